/*
 * Robolectric tests that drive the sign-in, hub and profile screens by clicking views and typing
 * into fields, then check the toasts, the stored preferences and the intents each screen starts.
 * Activities are never launched by the framework here: a click only records an intent on the
 * activity's shadow, and StartTest.start builds and sets up the activity that intent names. Server
 * replies arrive asynchronously, so each check that depends on one first passes idleUntil a
 * condition that only becomes true after the reply. The stored preferences, the server from
 * AppTest and the torrirex.api.url property are shared between tests, so tests that change them
 * put them back in finally blocks.
 */
package com.torrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.torrirex.activities.LoginActivity;
import com.torrirex.activities.MainActivity;
import com.torrirex.activities.ProfileActivity;
import com.torrirex.activities.SplashScreen;
import com.torrirex.activities.TabsActivity;
import com.torrirex.fragment.AddExpenseFragment;
import com.torrirex.fragment.AddQuotationFragment;
import com.torrirex.fragment.AddVisitFragment;
import com.torrirex.fragment.ViewExpenseFragment;
import com.torrirex.fragment.ViewQuotationFragment;
import com.torrirex.fragment.ViewVisitFragment;
import com.torrirex.utility.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Signing in, the hub and the profile, through the screens and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInProfileTest extends AppTest {
    /**
     * Pictures go to the directory named by the screenshot.dir system property, falling back to
     * "target" relative to the working directory, the same default StartTest uses.
     */
    private static final String SHOTS = System.getProperty("screenshot.dir", "target");

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Reads a stored string from the application context; the tests compare these values against
     * what a sign-in or update should have written.
     */
    private static String pref(String key) {
        return Preferences.getStringPreference(app(), key);
    }

    /** The latest toast's text; its card colour must be the given one. */
    private static String toast(int color) {
        // Only the most recent toast is available, so each check has to follow the action that
        // produced it before another toast can replace it.
        android.widget.Toast toast = ShadowToast.getLatestToast();
        CardView card = toast.getView().findViewById(R.id.card_toast);
        // The toast uses a custom layout; its card colour separates refusals (colorAccent) from
        // success (colorPrimary) in these tests.
        assertEquals(app().getResources().getColor(color), card.getCardBackgroundColor().getDefaultColor());
        return ((TextView) toast.getView().findViewById(R.id.text_toast)).getText().toString();
    }

    /**
     * Sets the text directly, without key events; the id must name an EditText or the cast fails.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Signs in and opens the profile from the hub, as a person would. */
    private static ProfileActivity openProfile() throws Exception {
        // signIn() yields an intent naming the hub; start() creates, starts and shows that
        // activity.
        Activity hub = StartTest.start(signIn());
        hub.findViewById(R.id.card_profile).performClick();
        // getNextStartedActivity removes the recorded intent from the queue, so it can be taken
        // only once.
        return (ProfileActivity) StartTest.start(shadowOf(hub).getNextStartedActivity());
    }

    @Test
    public void theSplashFadesInItsLogoAndSpinner() {
        // Only create() runs, so the check relies on each view already carrying its animation by
        // then.
        Activity splash = Robolectric.buildActivity(SplashScreen.class).create().get();
        for (int id : new int[]{R.id.imageView, R.id.spin_kit}) {
            Animation fade = splash.findViewById(id).getAnimation();
            Transformation frame = new Transformation();
            // The first sample at time 0 must give alpha 0; full alpha at 1000 requires the fade,
            // timed from that first frame, to finish within one second (tolerance 0.01).
            fade.getTransformation(0, frame);
            assertEquals(0f, frame.getAlpha(), 0.01f);
            fade.getTransformation(1000, frame);
            assertEquals(1f, frame.getAlpha(), 0.01f);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signInStoresTheUserAndOpensTheHub() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With both fields empty the mobile check comes first; these validation toasts appear at
        // once, with no waiting.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Enter mobile", toast(R.color.colorAccent));
        type(login, R.id.input_mobile, "9876543210");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Enter password", toast(R.color.colorAccent));
        type(login, R.id.input_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        // The wrong password goes to the server, so its toast is the third one and only appears
        // after the reply.
        idleUntil(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("Invalid mobile number or password", toast(R.color.colorAccent));
        // A refused sign-in starts nothing and leaves the login screen open.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        type(login, R.id.input_password, "secret123");
        login.findViewById(R.id.btn_login).performClick();
        // peek, not get, so the hub intent stays queued for the start below.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(login.isFinishing());
        assertEquals("1", pref("id"));
        // Only the token's length is fixed by the test, not its content.
        assertEquals(36, pref("TOKEN").length());
        assertEquals("9876543210", pref("MOBILE_NUMBER"));
        // Each of name, address and profile must hold something other than "N/A" after sign-in.
        assertFalse(pref("NAME").equals("N/A") || pref("ADDRESS").equals("N/A") || pref("PROFILE").equals("N/A"));
        Activity hub = StartTest.start(shadowOf(login).getNextStartedActivity());
        assertEquals(MainActivity.class, hub.getClass());
        assertEquals(pref("NAME"), ((TextView) hub.findViewById(R.id.text_welcome)).getText().toString());
        // The NATIVE graphics mode on this test lets the saved picture carry real pixels.
        StartTest.save(hub, new File(SHOTS, "hub.png"));
    }

    @Test
    public void theHubOpensEachSectionAndTheProfile() throws Exception {
        Activity hub = StartTest.start(signIn());
        // The three arrays run in parallel: card i must open a tab screen titled titles[i] whose
        // Add and View pages are fragments[i][0] and fragments[i][1].
        int[] cards = {R.id.card_visits, R.id.card_expenses, R.id.card_quotations};
        String[] titles = {"Visits", "Expenses", "Quotations"};
        Class<?>[][] fragments = {{AddVisitFragment.class, ViewVisitFragment.class},
                {AddExpenseFragment.class, ViewExpenseFragment.class},
                {AddQuotationFragment.class, ViewQuotationFragment.class}};
        for (int i = 0; i < cards.length; i++) {
            hub.findViewById(cards[i]).performClick();
            Activity tabs = StartTest.start(shadowOf(hub).getNextStartedActivity());
            assertEquals(TabsActivity.class, tabs.getClass());
            assertEquals(titles[i], ((TextView) tabs.findViewById(R.id.text_title)).getText().toString());
            TabLayout tabLayout = tabs.findViewById(R.id.tab_layout);
            assertEquals(2, tabLayout.getTabCount());
            assertEquals("Add", tabLayout.getTabAt(0).getText().toString());
            assertEquals("View", tabLayout.getTabAt(1).getText().toString());
            ViewPager pager = tabs.findViewById(R.id.view_pager);
            for (int page = 0; page < 2; page++) {
                // instantiateItem returns the page's fragment; isAdded shows it is attached to the
                // tab screen, not merely constructed.
                Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, page);
                assertEquals(fragments[i][page], fragment.getClass());
                assertTrue(fragment.isAdded());
            }
        }
        hub.findViewById(R.id.card_profile).performClick();
        // For the profile only the intent's target class is checked; nothing is started.
        assertEquals(ProfileActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileUpdateIsSavedAndStoredByTheServer() throws Exception {
        ProfileActivity profile = openProfile();
        // The original values are kept so the finally block can restore them for the other tests.
        String name = pref("NAME"), address = pref("ADDRESS");
        assertEquals(name, ((EditText) profile.findViewById(R.id.input_name)).getText().toString());
        assertEquals("9876543210", ((EditText) profile.findViewById(R.id.input_mobile)).getText().toString());
        // The mobile number is shown but cannot be edited.
        assertFalse(profile.findViewById(R.id.input_mobile).isEnabled());
        assertEquals(address, ((EditText) profile.findViewById(R.id.input_address)).getText().toString());

        // The name check comes first; the name is then filled and the address emptied to reach the
        // second check.
        type(profile, R.id.input_name, "");
        profile.findViewById(R.id.btn_update).performClick();
        assertEquals("Enter name", toast(R.color.colorAccent));
        type(profile, R.id.input_name, "Anita Desai");
        type(profile, R.id.input_address, "");
        profile.findViewById(R.id.btn_update).performClick();
        assertEquals("Enter address", toast(R.color.colorAccent));
        type(profile, R.id.input_address, "45 Hill Road, Nashik");
        try {
            profile.findViewById(R.id.btn_update).performClick();
            // A successful update both toasts and starts the hub, and the started intent is waited
            // on because it only follows the server's reply.
            idleUntil(() -> shadowOf(profile).peekNextStartedActivity() != null);
            assertEquals("Profile updated successfully", toast(R.color.colorPrimary));
            assertEquals(MainActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
            assertEquals("Anita Desai", pref("NAME"));
            assertEquals("45 Hill Road, Nashik", pref("ADDRESS"));
            StartTest.save(profile, new File(SHOTS, "profile-after-update.png"));

            // Signing in again reads them back from the server.
            Preferences.setStringPreference(app(), "NAME", null);
            Preferences.setStringPreference(app(), "ADDRESS", null);
            // The returned intent is ignored; only the values the sign-in stores are checked.
            signIn();
            assertEquals("Anita Desai", pref("NAME"));
            assertEquals("45 Hill Road, Nashik", pref("ADDRESS"));
        } finally {
            // Puts the sample user back for the other tests sharing the server.
            type(profile, R.id.input_name, name);
            type(profile, R.id.input_address, address);
            // The finally block runs even when an assertion above fails, so the sample user is
            // restored in every case.
            profile.findViewById(R.id.btn_update).performClick();
            // Waits until the stored name is back, so the restoring update has been answered
            // before the next test runs.
            idleUntil(() -> name.equals(pref("NAME")));
        }
    }

    @Test
    public void profilePhotoIsPickedCompressedAndUploaded() throws Exception {
        ProfileActivity profile = openProfile();
        // Tapping the photo first shows a sheet explaining the storage access, before any system
        // request is made.
        profile.findViewById(R.id.profile).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertTrue(((TextView) sheet.findViewById(R.id.text_permission_message)).getText().toString().contains("storage"));
        sheet.findViewById(R.id.button_permission_action).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(profile).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // The request must ask for storage first and camera second, matching the grant results
        // passed below.
        assertEquals(Manifest.permission.CAMERA, asked[1]);
        // The system's permission dialog is the host's part: it grants both.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(profile).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        profile.onRequestPermissionsResult(request.requestCode, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Once access is granted, a list offers Camera at position 0 and Gallery at 1; choosing 1
        // starts a chooser.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Camera", choice.getListView().getAdapter().getItem(0).toString());
        assertEquals("Gallery", choice.getListView().getAdapter().getItem(1).toString());
        shadowOf(choice).clickOnItem(1);
        Intent picker = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());

        // The gallery answers with a 2400x1600 picture; the compressor halves it twice to 600x400.
        Bitmap picture = Bitmap.createBitmap(2400, 1600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // The picture is written as a JPEG in the cache directory and returned as a file Uri, as a
        // gallery result would be.
        File file = new File(profile.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers the picker's result to the profile screen as if the chooser had returned.
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ImageView photo = profile.findViewById(R.id.profile);
        Object placeholder = photo.getDrawable();
        // Decoding and compressing happen off the click, so the test waits until the placeholder
        // drawable is replaced.
        idleUntil(() -> photo.getDrawable() != placeholder);
        // Only the width is checked on screen; both sides are checked on the copy the server
        // holds.
        assertEquals(600, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // Updating uploads the compressed photo; the started hub intent marks the reply.
        profile.findViewById(R.id.btn_update).performClick();
        idleUntil(() -> shadowOf(profile).peekNextStartedActivity() != null);
        String url = pref("PROFILE");
        // The URL is passed as the failure message so a wrong address shows in the report.
        assertTrue(url, url.startsWith(server.getBaseUrl() + "files/"));
        // Fetches the stored file straight from the server over HTTP; its JPEG type and 600x400
        // size show the compressed picture was uploaded, not the picked one.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals("image/jpeg", connection.getContentType());
        BufferedImage served = ImageIO.read(connection.getInputStream());
        assertEquals(600, served.getWidth());
        assertEquals(400, served.getHeight());

        // Another app shares a picture by a content address with no file path: it is read whole.
        File shared = new File(profile.getExternalFilesDir(null), "shared.jpg");
        try (FileOutputStream out = new FileOutputStream(shared)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        profile.findViewById(R.id.profile).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        picker = shadowOf(profile).getNextStartedActivity();
        // The authority must match a provider declared for the app, and getUriForFile throws
        // IllegalArgumentException if the file lies outside that provider's configured paths.
        Uri content = FileProvider.getUriForFile(profile, "com.torrirex.provider", shared);
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(content));
        Object blue = photo.getDrawable();
        // Passes once the photo shown changes from the previous blue picture, proving the content
        // address was read.
        idleUntil(() -> photo.getDrawable() != blue);
    }

    @Test
    public void serverRefusalsAndSilenceShowRedToasts() throws Exception {
        ProfileActivity profile = openProfile();
        // An unknown token: the server's 400 message is shown.
        Preferences.setStringPreference(app(), "TOKEN", "expired");
        // The bad token reaches the server, which refuses the update.
        profile.findViewById(R.id.btn_update).performClick();
        idleUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Invalid token, please sign in again", toast(R.color.colorAccent));
        // A refused update starts nothing.
        assertNull(shadowOf(profile).getNextStartedActivity());

        // A server that does not answer.
        int port;
        // Port 0 takes a free port, and the socket closes at once, so nothing is listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // With the API address pointed at that port, both the update and a fresh sign-in fail to
        // connect.
        System.setProperty("torrirex.api.url", "http://localhost:" + port + "/");
        try {
            profile.findViewById(R.id.btn_update).performClick();
            idleUntil(() -> ShadowToast.shownToastCount() == 2);
            assertEquals("The server encountered an error", toast(R.color.colorAccent));
            // A correct sign-in also fails with the same red toast and starts nothing.
            AppCompatActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            type(login, R.id.input_mobile, "9876543210");
            type(login, R.id.input_password, "secret123");
            login.findViewById(R.id.btn_login).performClick();
            idleUntil(() -> ShadowToast.shownToastCount() == 3);
            assertEquals("The server encountered an error", toast(R.color.colorAccent));
            assertNull(shadowOf(login).getNextStartedActivity());
        } finally {
            // Restores the shared server's address so later tests reach it even when an assertion
            // above fails.
            System.setProperty("torrirex.api.url", server.getBaseUrl());
        }
    }
}
