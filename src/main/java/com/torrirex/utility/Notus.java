package com.torrirex.utility;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a short message as an Android toast, which stands above every window of the app, an open
 * bottom sheet included.
 */
public class Notus {
    private AppCompatActivity appCompatActivity;

    public Notus(AppCompatActivity appCompatActivity) {
        this.appCompatActivity = appCompatActivity;
    }

    public void show(String message) {
        android.widget.Toast.makeText(appCompatActivity, message, android.widget.Toast.LENGTH_SHORT).show();
    }
}
