/*
 * Builds a bottom sheet that the user cannot cancel, from a success layout with one message text
 * and one action button, and passes button taps to a listener the caller supplies, along with the
 * dialog. Callers construct it with an activity, may set the message, the button label and the
 * listener, and then call show(). The listener field is read at click time, so setting it before
 * or after showing both work. The sheet never dismisses itself, so closing it is up to the
 * listener through the dialog it receives.
 */
package com.torrirex.utility;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torrirex.R;

public class SuccessSheet {
    private BottomSheetDialog successSheet;
    private AppCompatButton buttonSuccessAction;
    private AppCompatTextView textSuccessMessage;
    private OnActionListener onActionListener;

    public SuccessSheet(AppCompatActivity appCompatActivity){
        successSheet = new BottomSheetDialog(appCompatActivity);
        // With a non-null root, inflate attaches the layout to the new FrameLayout and returns
        // that FrameLayout, so bottomSheetView is a wrapper and the ids below are looked up inside
        // it.
        View bottomSheetView = LayoutInflater.from(appCompatActivity).inflate(R.layout.layout_success_sheet, new FrameLayout(appCompatActivity));
        successSheet.setContentView(bottomSheetView);
        // Clears the background of the Material container that hosts the content, leaving only the
        // inflated layout's own drawing; the check avoids an exception when there is no window.
        if(successSheet.getWindow() != null) {
            successSheet.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
        }
        bottomSheetView.findViewById(R.id.button_success_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, a tap does nothing and the sheet stays open.
                if (onActionListener != null) {
                    onActionListener.onAction(successSheet);
                }
            }
        });
        buttonSuccessAction = bottomSheetView.findViewById(R.id.button_success_action);
        textSuccessMessage = bottomSheetView.findViewById(R.id.text_success_message);
        successSheet.setCancelable(false);
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public void setActionText(String actionText) {
        if (buttonSuccessAction != null)
            buttonSuccessAction.setText(actionText);
    }

    public void setSuccessMessage(String successMessage) {
        if (textSuccessMessage != null)
            textSuccessMessage.setText(successMessage);
    }

    public void show() {
        successSheet.show();
    }

    public interface OnActionListener {
        void onAction(BottomSheetDialog successSheet);
    }
}
