/*
 * Shows a short Android toast with a custom view that holds a text, an image and a colored card.
 * The constructor inflates and attaches that view once. Each show call then rewrites the text and
 * image, may recolor the card, and displays the same toast object, so repeated calls share one
 * view and its last color.
 */
package com.torrirex.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import com.torrirex.R;

public class Toast {
    private android.widget.Toast toast;
    private Context mContext;
    private AppCompatTextView appCompatTextView;
    private ImageView toastImage;
    private CardView toastCardView;

    public Toast(Context mContext){
        // android.widget.Toast is written out in full because this class has the same simple name.
        toast  = new android.widget.Toast(mContext);
        this.mContext  = mContext;
        // inflate attaches the layout to the new LinearLayout and returns that LinearLayout, and
        // the three lookups below search inside it.
        View toastView = LayoutInflater.from(mContext).inflate(R.layout.layout_toast, new LinearLayout(mContext));
        appCompatTextView = toastView.findViewById(R.id.text_toast);
        toastImage = toastView.findViewById(R.id.image_toast);
        toastCardView = toastView.findViewById(R.id.card_toast);
        toast.setDuration(android.widget.Toast.LENGTH_SHORT);
        toast.setView(toastView);
    }
    /**
     * imageResource is a drawable resource id, set again on every call.
     */
    public void show(String text, int imageResource, String color){
        appCompatTextView.setText(text);
        toastImage.setImageResource(imageResource);
        // "colorRed" and "colorGreen", in any case, change the card; any other value keeps its
        // current color, and null throws.
        if(color.equalsIgnoreCase("colorRed"))
            toastCardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.colorAccent));
        else if (color.equalsIgnoreCase("colorGreen"))
            toastCardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
        toast.show();

    }
}
