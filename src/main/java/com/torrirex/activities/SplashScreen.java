/*
 * Shows a full-screen logo and spinner fading in, then after a two-second delay opens
 * LoginActivity and finishes itself.
 */
package com.torrirex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.ybq.android.spinkit.SpinKitView;
import com.torrirex.R;

public class SplashScreen extends AppCompatActivity {


    ImageView imageView;
    SpinKitView spinKitView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash_screen);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        imageView=findViewById(R.id.imageView);
        spinKitView=findViewById(R.id.spin_kit);

        Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        imageView.startAnimation(animationFadeIn);
        Animation animationFadeIn1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        spinKitView.startAnimation(animationFadeIn1);
        final Handler handler=new Handler();
        // Posted to the main thread's looper; finish keeps the splash out of the back stack, so
        // pressing back from login does not return here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                finish();
            }
        },2000);
    }
}
