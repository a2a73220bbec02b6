/*
 * Builds a bottom sheet that can't be cancelled, showing a failure message and one action button.
 * The constructor inflates the layout once and keeps the button and message views. Callers then
 * set the button text and the message, register a listener, and call show. Pressing the button
 * hands the dialog to the listener, which decides what comes next, closing it included; with no
 * listener set, the press does nothing.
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

public class FailureSheet {
    private BottomSheetDialog failureSheet;
    private AppCompatButton buttonFailureAction;
    private AppCompatTextView textFailureMessage;
    /**
     * Read at click time, not at construction, so a listener set after the constructor or even
     * after show still receives the press.
     */
    private OnActionListener onActionListener;

    public FailureSheet(AppCompatActivity appCompatActivity){
        failureSheet = new BottomSheetDialog(appCompatActivity);
        // Passing a root makes inflate return the new FrameLayout holding the layout.
        View bottomSheetView = LayoutInflater.from(appCompatActivity).inflate(R.layout.layout_failure_sheet, new FrameLayout(appCompatActivity));
        failureSheet.setContentView(bottomSheetView);
        if(failureSheet.getWindow() != null) {
            // Clears the sheet container's default background so the layout's own background
            // shows.
            failureSheet.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
        }
        // The listener must dismiss the dialog it receives.
        bottomSheetView.findViewById(R.id.button_failure_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onActionListener != null) {
                    onActionListener.onAction(failureSheet);
                }
            }
        });
        // Kept so setActionText can relabel the same button whose click handler was set above.
        buttonFailureAction = bottomSheetView.findViewById(R.id.button_failure_action);
        textFailureMessage = bottomSheetView.findViewById(R.id.text_failure_message);
        // Back press and outside taps won't close the sheet.
        failureSheet.setCancelable(false);
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public void setActionText(String actionText) {
        // With either id missing from the layout, findViewById gives null and the matching setter
        // does nothing.
        if (buttonFailureAction != null)
            buttonFailureAction.setText(actionText);
    }

    public void setFailureMessage(String failureMessage) {
        if (textFailureMessage != null)
            textFailureMessage.setText(failureMessage);
    }

    public void show() {
        failureSheet.show();
    }

    public interface OnActionListener {
        void onAction(BottomSheetDialog failureSheet);
    }
}
