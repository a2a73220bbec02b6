package com.torrirex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.squareup.picasso.PicassoProvider;
import com.torrirex.activities.LoginActivity;
import com.torrirex.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the screens' tests share: the server stand-in, started once on a free port with the app's
 * setting pointed at it, and the host's part of waiting for a call's answer.
 */
public abstract class AppTest {
    protected static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = ApiServer.start(0);
            // Removes the stand-in's temporary folder when the run ends.
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        }
        System.setProperty("torrirex.api.url", server.getBaseUrl());
    }

    @Before
    public void startAsANewProcess() throws Exception {
        // The host's part at process start: Picasso's provider hands Picasso the context.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.torrirex.com.squareup.picasso");
        forgetFilePaths();
    }

    /** FileProvider keeps its roots in a static cache, made under the first test's folders. */
    @After
    public void forgetFilePaths() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Points the app at a server (one that can't be reached, or back); returns the one there was. */
    protected static String serverAt(String url) {
        return System.setProperty("torrirex.api.url", url);
    }

    /** Runs the main looper until the condition holds: the server answers on another thread. */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the screen to update");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The person leaves the screen as soon as its call is out (its loading sheet shows), and the
     * answer then comes back.
     */
    protected static void leave(ActivityController<?> screen) {
        for (int i = 0; i < 1000 && !ShadowDialog.getLatestDialog().isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Dialog loading = ShadowDialog.getLatestDialog();
        screen.pause().stop().destroy();
        idleUntil(() -> !loading.isShowing());
    }

    /** The text of the Notus message (a plain Android toast) shown since the last read, or null. */
    protected static String notus() {
        shadowOf(Looper.getMainLooper()).idle();
        String text = ShadowToast.shownToastCount() == 0 ? null : ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    /** Signs in on the login screen as the sample user; returns the intent it started. */
    protected static Intent signIn() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_mobile)).setText("9876543210");
        ((EditText) login.findViewById(R.id.input_password)).setText("secret123");
        login.findViewById(R.id.btn_login).performClick();
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }
}
