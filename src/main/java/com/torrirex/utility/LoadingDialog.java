package com.torrirex.utility;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

import androidx.appcompat.widget.AppCompatTextView;

import com.torrirex.R;

/**
 * A progress dialog with a message. It can't be cancelled by the user; callers close it with
 * hide.
 */
public class LoadingDialog {
    private Dialog loadingDialog;
    private AppCompatTextView textLoadingMessage;

    public LoadingDialog(Activity activity) {
        loadingDialog = new Dialog(activity);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.layout_loading_dialog);
        loadingDialog.setCancelable(false);
        textLoadingMessage = loadingDialog.findViewById(R.id.text_loading_message);
    }

    public void show(String message) {
        textLoadingMessage.setText(message);
        loadingDialog.show();
    }

    public void hide() {
        loadingDialog.dismiss();
    }
}
