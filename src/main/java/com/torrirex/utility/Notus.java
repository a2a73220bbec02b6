package com.torrirex.utility;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows a short message at the bottom of the activity's content.
 */
public class Notus {
    private AppCompatActivity appCompatActivity;

    public Notus(AppCompatActivity appCompatActivity) {
        this.appCompatActivity = appCompatActivity;
    }

    public void show(String message) {
        Snackbar.make(appCompatActivity.findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
    }
}
