/*
 * Shows a single image full screen, with no title bar and the status bar hidden. The starting
 * Intent must carry a type extra. With "path", the imageUrl extra is decoded as a local file; with
 * any other value, it is loaded as a URL with Picasso. The progress bar hides once the image
 * shows, a failed network load closes the screen, and the close view finishes the activity in
 * either case.
 */
package com.torrirex.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import com.torrirex.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class FullScreenImageActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window requests come before setContentView, because a window feature cannot be
        // requested once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_full_screen_image);
        // The type extra must be present, since equals is called on it directly.
        if (getIntent().getStringExtra("type").equals("path")) {
            // decodeFile returns null when the file cannot be decoded, which leaves the image view
            // empty.
            Bitmap myBitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("imageUrl"));
            AppCompatImageView myImage = findViewById(R.id.image_full);
            myImage.setImageBitmap(myBitmap);
            findViewById(R.id.progress_bar).setVisibility(View.GONE);

        } else {
            Picasso.get().load(getIntent().getStringExtra("imageUrl")).into(findViewById(R.id.image_full), new Callback() {
                @Override
                public void onSuccess() {
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    // On a load error the screen closes rather than staying on an empty view with
                    // a spinner.
                    finish();
                }
            });
        }

        findViewById(R.id.image_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
