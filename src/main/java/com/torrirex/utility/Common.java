/*
 * Static helpers that screens call directly: a network check read from ConnectivityManager, a
 * one-button dialog saying there is no connection, and an email format test against the platform's
 * address pattern.
 */
package com.torrirex.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import com.torrirex.R;

public class Common {

    /**
     * True when the active network is connected.
     */
    public static boolean isInternetConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, for example in airplane
        // mode, hence the null check before isConnected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Tells the user there is no connection; OK closes the dialog.
     */
    public static void NoInternetDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.no_internet_description);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public static boolean validateEmail(String email) {
        // matches() needs the whole string to fit the pattern, so leading or trailing spaces make
        // it fail; a null email throws inside matcher.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
