/*
 * Wraps a Material bottom sheet built from layout_permission_sheet that holds a message and one
 * action button. The constructor wires the button and makes the sheet non-cancellable. The caller
 * then sets the message and listener in any order and calls show. The sheet stays open until the
 * listener dismisses it.
 */
package com.torrirex.utility;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torrirex.R;

/**
 * Explains why a permission is needed before the system asks for it.
 */
public class PermissionSheet {
    private BottomSheetDialog permissionSheet;
    private AppCompatTextView textPermissionMessage;
    private OnActionListener onActionListener;

    public PermissionSheet(AppCompatActivity appCompatActivity){
        permissionSheet = new BottomSheetDialog(appCompatActivity);
        // Passing a root makes inflate return the new FrameLayout holding the layout.
        View bottomSheetView = LayoutInflater.from(appCompatActivity).inflate(R.layout.layout_permission_sheet, new FrameLayout(appCompatActivity));
        permissionSheet.setContentView(bottomSheetView);
        if(permissionSheet.getWindow() != null) {
            // design_bottom_sheet is the Material library's container around the content, so
            // clearing its background lets the layout's own background show.
            permissionSheet.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
        }
        // The listener must dismiss the dialog it receives.
        bottomSheetView.findViewById(R.id.button_permission_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onActionListener != null) {
                    // The listener is read at click time, so setOnActionListener may come after
                    // construction. A click with no listener does nothing.
                    onActionListener.onAction(permissionSheet);
                }
            }
        });
        textPermissionMessage = bottomSheetView.findViewById(R.id.text_permission_message);
        // Back presses and taps outside leave the sheet open.
        permissionSheet.setCancelable(false);
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public void setPermissionMessage(String permissionMessage) {
        // If the layout has no text_permission_message view, the message is silently dropped.
        if (textPermissionMessage != null)
            textPermissionMessage.setText(permissionMessage);
    }

    public void show() {
        permissionSheet.show();
    }

    public interface OnActionListener {
        void onAction(BottomSheetDialog permissionSheet);
    }
}
