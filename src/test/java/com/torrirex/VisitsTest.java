/*
 * Drives the app's Visits screen under Robolectric, from sign-in on the hub through the Add and
 * View tabs to the detail and full-screen photo screens, against the server whose base URL the
 * shared test setup holds. Each test opens the screen with openVisits and then plays both the
 * person's taps and the host's part: location fixes, answers to permission requests, changes of
 * connectivity and results from camera or gallery apps. Helpers that tap or change state idle the
 * main looper afterwards, so the app's queued work has run before the next assertion. Conditions
 * that depend on a server answer are handed to idleUntil, or to idleFor when looper time must also
 * pass. Visits saved offline are read straight from the app's database to check what was stored
 * and what was uploaded.
 */
package com.torrirex;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.torrirex.Holder.VisitHolder;
import com.torrirex.activities.FullScreenImageActivity;
import com.torrirex.activities.TabsActivity;
import com.torrirex.activities.VisitDetailActivity;
import com.torrirex.database.DatabaseHandler;
import com.torrirex.fragment.AddVisitFragment;
import com.torrirex.model.AddVisitModel;
import com.torrirex.utility.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Visits from the hub: record one online and offline, upload the saved ones, photos, the month
 * list, a visit's detail and its photo full screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitsTest extends AppTest {
    /**
     * Uses the day-month-year pattern that the visit list and the saved end times are compared
     * against, formatted once in the default locale when the class loads.
     */
    private static final String TODAY = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
    /**
     * The text the failure sheet is expected to show both when the server can't be reached and
     * when it answers with an unexpected error code, so the checks compare with equals.
     */
    private static final String ERROR = "The server encountered an error";
    /**
     * The server's message for a token it never issued; the app shows it in a toast and as the
     * list's empty text.
     */
    private static final String EXPIRED = "Invalid token, please sign in again";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The hub after sign-in is kept, so a second openVisits in the same test taps Visits again
     * instead of signing in anew; it is null until the first call.
     */
    private Activity hub;

    @Test
    public void recordsAVisitOnline() throws Exception {
        // Storage and camera are granted up front, so only location remains to be explained and
        // asked for.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA);
        AppCompatActivity tabs = openVisits();
        // Without location permission the sheet explains first, then the system asks.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(text(sheet, R.id.text_permission_message).startsWith("We need to know your location"));
        tap(sheet, R.id.button_permission_action);
        // answer grants what was asked and returns the requested permissions, which proves that
        // both location permissions go out in one request, fine before coarse.
        assertEquals(Arrays.asList(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), answer(tabs, PERMISSION_GRANTED));
        // No Play services here: the connect fails, and the fix is the host's part.
        idleUntil(() -> "Connection failed!".equals(notus()));

        // The visit detail and submit cards of the Add form are expected to show only once a
        // location has arrived.
        fix(tabs);
        assertTrue(find(tabs, R.id.card_visit_detail).isShown() && find(tabs, R.id.card_submit_visit).isShown());
        // The end time is filled from the device clock, for example "on " + TODAY + " at
        // 14:05:09".
        assertTrue(text(tabs, R.id.text_visit_end_date_time).matches("on " + TODAY + " at \\d\\d:\\d\\d:\\d\\d"));

        // Each pair holds the warning for an empty required field and the value that clears it;
        // the order must match the order in which the form checks its fields.
        String[][] required = {{"Enter company name", "Harbor Logistics"}, {"Enter person name", "Ravi Kumar"},
                {"Enter mobile/phone", "9812345678"}, {"Enter address", "12 MG Road, Pune"}};
        int[] ids = {R.id.input_party_name, R.id.input_person_name, R.id.input_mobile_phone, R.id.input_building};
        // Trace: the first submit with everything empty warns "Enter company name" and the company
        // is then typed; the second submit warns about the person, and so on. After four rounds
        // every required field is filled, while the description stays optional.
        for (int i = 0; i < ids.length; i++) {
            tap(tabs, R.id.button_submit_visit);
            assertEquals(required[i][0], notus());
            type(tabs, ids[i], required[i][1]);
        }
        type(tabs, R.id.input_visit_description, "Wants night guards");
        pickPhoto(tabs, 0xFF3366CC);

        // The flag is static and shared, so it is cleared first; a true left by an earlier test
        // would make the final assertion prove nothing.
        VisitHolder.isNewVisitAdded = false;
        assertEquals("Visit added successfully", toastAfter(() -> tap(tabs, R.id.button_submit_visit)));
        // Joining the two fields checks that both were cleared in one assertion, because text left
        // in either makes the string non-empty.
        assertEquals("", text(tabs, R.id.input_party_name) + text(tabs, R.id.input_building));
        assertEquals(0, photos(tabs));
        assertTrue(VisitHolder.isNewVisitAdded);
    }

    @Test
    public void savesAVisitLocallyOffline() throws Exception {
        // Location is granted beforehand, so no permission sheet appears and the fix can go
        // straight in.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        AppCompatActivity tabs = openVisits();
        fix(tabs);
        // With no active network, the submit takes the local path instead of calling the server.
        network(null);
        fill(tabs, "Blue Ridge Mall", "");
        VisitHolder.isNewVisitAdded = false;
        tap(tabs, R.id.button_submit_visit);
        // A local save is confirmed by the success sheet, not by the server toast that online
        // submits bring.
        assertEquals("Save Visit Locally", text(ShadowDialog.getLatestDialog(), R.id.text_success_message));
        // Read from the database under the signed-in user's id: exactly one row, whose end time
        // starts with today's date.
        List<AddVisitModel> saved = saved();
        assertEquals(1, saved.size());
        assertEquals("Blue Ridge Mall", saved.get(0).getCompany_name());
        assertTrue(saved.get(0).getVisit_end().startsWith(TODAY));
        assertEquals("", text(tabs, R.id.input_party_name));
        assertTrue(VisitHolder.isNewVisitAdded);
    }

    @Test
    public void uploadsSavedVisitsWhenOnlineAgain() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, WRITE_EXTERNAL_STORAGE, CAMERA);
        AppCompatActivity tabs = openVisits();
        // The live connection is read while going offline, so it can be put back once both visits
        // below, one with a photo and one without, have been saved locally.
        NetworkInfo online = network(null);
        fix(tabs);
        fill(tabs, "Saved With Photo", "Two floors");
        pickPhoto(tabs, 0xFF2E7D32);
        tap(tabs, R.id.button_submit_visit);
        fix(tabs);
        fill(tabs, "Saved Without Photo", "");
        tap(tabs, R.id.button_submit_visit);
        // Putting the saved connection back makes the next opening of the screen see itself
        // online.
        network(online);

        // A fresh screen that is online and has two saved visits offers to upload them; the
        // dialog's wording is asserted exactly as the app writes it.
        AppCompatActivity again = openVisits();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have 2 visit to upload in server, Do you want to continue?", shadowOf(ask).getMessage().toString());
        tap(ask.getButton(BUTTON_POSITIVE));
        // The wait ends when the database holds no saved visit for the user.
        idleUntil(() -> saved().isEmpty());
        RecyclerView list = showList(again);
        // Newest first: the visit saved second heads the list and the one with the photo follows.
        assertEquals("Saved Without Photo", row(list, 0, R.id.text_party_name));
        assertEquals("Saved With Photo", row(list, 1, R.id.text_party_name));
    }

    @Test
    public void attachesPhotosFromCameraAndGallery() throws Exception {
        // Only location is granted, so tapping the images link first brings up the storage sheet.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        AppCompatActivity tabs = openVisits();
        fix(tabs);
        tap(tabs, R.id.text_images);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(text(sheet, R.id.text_permission_message).startsWith("Allow this app to access your storage"));
        tap(sheet, R.id.button_permission_action);
        // Storage and camera are asked for together in one request.
        assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE, CAMERA), answer(tabs, PERMISSION_GRANTED));

        // The camera app writes the photo where it is told, then answers.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        // The handler for ACTION_IMAGE_CAPTURE is registered with the package manager before
        // Camera is picked in the chooser below.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // Camera is item 0 and Gallery item 1; the clicks below rely on this order.
        assertEquals(Arrays.asList("Camera", "Gallery"), Arrays.asList(shadowOf(choose).getItems()));
        shadowOf(choose).clickOnItem(0);
        ShadowActivity.IntentForResult shot = shadowOf(tabs).getNextStartedActivityForResult();
        // The app names the output file through EXTRA_OUTPUT, and only the last path segment is
        // used to write the JPEG into the app's external Pictures folder.
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(0xFFC62828, new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()));
        // The result carries no data intent, so the app can only use the path it chose itself.
        shadowOf(tabs).receiveResult(shot.intent, Activity.RESULT_OK, null);
        idleUntil(() -> photos(tabs) == 1);

        // The gallery answers with two images at once.
        tap(tabs, R.id.text_images);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(tabs).getNextStartedActivityForResult();
        // Two items in one ClipData answer as a gallery does for a multiple selection.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(photo(0xFF1565C0)));
        clip.addItem(new ClipData.Item(Uri.fromFile(photo(0xFFF9A825))));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(tabs).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // One photo from the camera plus two from the gallery makes three.
        idleUntil(() -> photos(tabs) == 3);
        File compressed = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SmartSecurity/Images/Compressed");
        // Every attached photo also leaves a compressed copy in this public folder, so there are
        // three by now.
        assertEquals(3, compressed.list().length);

        // The remove icon on the first thumbnail asks for confirmation before anything is dropped.
        tap(images(tabs).getChildAt(0).findViewById(R.id.image_remove));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to remove image?", shadowOf(confirm).getMessage().toString());
        tap(confirm.getButton(BUTTON_POSITIVE));
        assertEquals(2, photos(tabs));

        // The gallery answers with a shared picture that is gone meanwhile: nothing more is attached.
        tap(tabs, R.id.text_images);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The file is never written, so the content uri points at nothing and the count must stay
        // at two.
        File gone = new File(app.getExternalFilesDir(null), "deleted.jpg");
        Intent shared = new Intent();
        shared.setClipData(ClipData.newRawUri("", FileProvider.getUriForFile(app, "com.torrirex.provider", gone)));
        shadowOf(tabs).receiveResult(shadowOf(tabs).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shared);
        // A plain idle, because no count can be waited for when nothing should change.
        idle();
        assertEquals(2, photos(tabs));

        // The camera answers a screen made anew meanwhile, which no longer knows the photo's path.
        AppCompatActivity fresh = openVisits();
        Fragment form = fresh.getSupportFragmentManager().getFragments().get(0);
        // Calling onActivityResult directly hands the fragment a camera result with no data intent
        // on a form that never started the camera.
        form.onActivityResult(101, Activity.RESULT_OK, null);
        // The form hides its progress bar once it has given up on the result.
        idleUntil(() -> form.getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(0, photos(fresh));
        // A full record afterwards shows that the form still works after the lost result.
        record(fresh, "India House");
    }

    @Test
    public void leavingBeforeTheServerAnswersIsSafe() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        AppCompatActivity tabs = openVisits();
        record(tabs, "Foxtrot Hall");
        // Tapping the first row starts the detail screen, whose intent is taken below.
        tap(showList(tabs).getChildAt(0));
        // The detail, the month list and a new visit, each left while its call is out.
        leave(Robolectric.buildActivity(VisitDetailActivity.class, shadowOf(tabs).getNextStartedActivity()).create());
        // A second Visits screen under the test's control; its View tab is clicked without idling,
        // so the list call is still out when the screen is left.
        ActivityController<TabsActivity> list = visitsScreen();
        ((TabLayout) list.get().findViewById(R.id.tab_layout)).getTabAt(1).view.performClick();
        leave(list);
        ActivityController<TabsActivity> form = visitsScreen();
        fix(form.get());
        fill(form.get(), "Golf Court", "");
        // performClick is used instead of tap, because tap idles and the add call would be
        // answered before the screen is left.
        find(form.get(), R.id.button_submit_visit).performClick();
        leave(form);
    }

    @Test
    public void listsTheMonthSearchesPagesAndPicksAnotherMonth() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        AppCompatActivity tabs = openVisits();
        // Eleven visits, one more than a page of ten, so the list has a second page to ask for.
        for (int i = 1; i <= 11; i++) {
            // Two-digit numbers give names such as "Client 07"; Locale.US keeps the digits ASCII.
            record(tabs, String.format(Locale.US, "Client %02d", i));
        }
        RecyclerView list = showList(tabs);
        // The header shows the month on display as MM, yyyy, which is the current month at first.
        assertEquals(new SimpleDateFormat("MM, yyyy", Locale.getDefault()).format(new Date()), text(tabs, R.id.text_showing_data));
        // Newest first: the last visit recorded heads the list, dated today.
        assertEquals("Client 11", row(list, 0, R.id.text_party_name));
        assertEquals(TODAY, row(list, 0, R.id.text_follow_up_date));
        // The first page holds ten rows.
        assertEquals(10, list.getAdapter().getItemCount());
        // Reaching the tenth row asks for the next page.
        list.scrollToPosition(9);
        idleUntil(() -> list.getAdapter().getItemCount() > 10);

        // The search ignores case: the lower-case "client 07" finds "Client 07" alone.
        type(tabs, R.id.input_search, "client 07");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Client 07", row(list, 0, R.id.text_party_name));
        // Searching for today's date matches every row, since every visit was recorded today.
        type(tabs, R.id.input_search, TODAY);
        assertTrue(list.getAdapter().getItemCount() > 10);
        // No match empties the list and shows the search message rather than the no-data one.
        type(tabs, R.id.input_search, "no such visit");
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(find(tabs, R.id.text_no_data_available).isShown());
        assertEquals(app.getString(R.string.no_search_match), text(tabs, R.id.text_no_data_available));

        tap(tabs, R.id.text_change_display_preference);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) find(picker, R.id.picker_month)).setValue(1);
        // Month 1 together with the earliest year the picker offers is expected to hold no visits,
        // so the list empties; the header then reads "01, " followed by that year.
        NumberPicker year = (NumberPicker) find(picker, R.id.picker_year);
        year.setValue(year.getMinValue());
        tap(picker, R.id.button_month_year_action);
        // later lets the screen's short delay pass before it calls the server.
        later();
        idleUntil(() -> text(tabs, R.id.text_no_data_available).equals(app.getString(R.string.no_visit_data)));
        assertEquals("01, " + year.getMinValue(), text(tabs, R.id.text_showing_data));

        // A next page that can't be had closes its loading sheet.
        tap(tabs, R.id.text_change_display_preference);
        // Confirming the picker as it opens brings back the first ten rows of the recorded month.
        tap(ShadowDialog.getLatestDialog(), R.id.button_month_year_action);
        later();
        idleUntil(() -> list.getAdapter().getItemCount() == 10);
        // serverAt points the app at a port nothing listens on; the value it returns is handed
        // back in finally, so later tests reach the server again even if this part fails.
        String url = serverAt("http://localhost:1/");
        try {
            // Scrolling to the tenth row asks for page two, which can't be had.
            list.scrollToPosition(9);
            idle();
            // Right after the request, the latest dialog is the loading sheet, and the wait ends
            // once the failure has closed it.
            Dialog loading = ShadowDialog.getLatestDialog();
            idleUntil(() -> !loading.isShowing());
        } finally {
            serverAt(url);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h760dp")
    public void showsAVisitsDetailWithItsPhotos() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, WRITE_EXTERNAL_STORAGE, CAMERA);
        AppCompatActivity tabs = openVisits();
        fix(tabs);
        fill(tabs, "Sunrise Textiles", "Needs CCTV at the gate");
        // Two photos, so the detail below has two thumbnails to load.
        pickPhoto(tabs, 0xFF6A1B9A);
        pickPhoto(tabs, 0xFFEF6C00);
        // The toast's text is not checked here; toastAfter only serves to wait for the server's
        // answer.
        toastAfter(() -> tap(tabs, R.id.button_submit_visit));
        record(tabs, "Lotus Pharma");
        RecyclerView list = showList(tabs);
        // Three seconds of main-looper time pass, so anything the list schedules within them has
        // run before the screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        StartTest.save(tabs, shot("visit-list.png"));

        // Position 1 is the older visit, Sunrise Textiles, because Lotus Pharma was recorded after
        // it.
        Activity detail = openRow(tabs, list, 1);
        assertEquals("Sunrise Textiles", text(detail, R.id.text_party_name));
        // The status field of the detail shows the contact person's name.
        assertEquals("Ravi Kumar", text(detail, R.id.text_status));
        assertEquals("9812345678", text(detail, R.id.text_mobile_phone));
        assertEquals("Needs CCTV at the gate", text(detail, R.id.text_visit_description));
        assertTrue(text(detail, R.id.text_visit_end_date_time).startsWith(TODAY + " "));
        // The geocoder found no address: the typed one stands for where the visit ended.
        assertEquals("12 MG Road, Pune", text(detail, R.id.text_building));
        assertEquals("12 MG Road, Pune", text(detail, R.id.text_visit_end_address));
        RecyclerView thumbs = (RecyclerView) find(detail, R.id.image_recycler);
        assertEquals(2, thumbs.getAdapter().getItemCount());
        // Both rows must be bound and both filled by Picasso; idleFor moves the clock between
        // checks, so Picasso's delayed delivery can arrive.
        idleFor(() -> thumbs.getChildCount() == 2 && loaded(thumbs.getChildAt(0)) && loaded(thumbs.getChildAt(1)));
        StartTest.save(detail, shot("visit-detail.png"));

        // Lotus Pharma was recorded without a description or photos, so its detail shows N/A and
        // the no-images text.
        Activity bare = openRow(tabs, list, 0);
        assertEquals("Lotus Pharma", text(bare, R.id.text_party_name));
        assertEquals("N/A", text(bare, R.id.text_visit_description));
        assertTrue(find(bare, R.id.text_no_images).isShown());
    }

    @Test
    public void opensAPhotoFullScreen() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, WRITE_EXTERNAL_STORAGE, CAMERA);
        AppCompatActivity tabs = openVisits();
        fix(tabs);
        fill(tabs, "Orchid Hotel", "");
        pickPhoto(tabs, 0xFF00838F);
        toastAfter(() -> tap(tabs, R.id.button_submit_visit));
        Activity detail = openRow(tabs, showList(tabs), 0);
        RecyclerView thumbs = (RecyclerView) find(detail, R.id.image_recycler);
        idleUntil(() -> thumbs.getChildCount() == 1);
        tap(thumbs.getChildAt(0).findViewById(R.id.image));
        Intent open = shadowOf(detail).getNextStartedActivity();
        // "url" makes the full-screen screen download the picture; the "path" case below shows a
        // local file.
        assertEquals("url", open.getStringExtra("type"));
        String url = open.getStringExtra("imageUrl");
        // The full image and not its thumbnail: a .jpg under the server's files path without the
        // thumb_ prefix. The url doubles as the failure message, so a mismatch shows it.
        assertTrue(url, url.startsWith(server.getBaseUrl() + "files/") && url.endsWith(".jpg") && !url.contains("thumb_"));
        Activity full = StartTest.start(open);
        // The progress bar is hidden once the download is done; idleFor moves the clock so delayed
        // delivery can arrive.
        idleFor(() -> !find(full, R.id.progress_bar).isShown());
        assertNotNull(((ImageView) find(full, R.id.image_full)).getDrawable());
        tap(full, R.id.image_close);
        // The close icon finishes the activity.
        assertTrue(full.isFinishing());

        // A local file ("path") shows at once.
        Activity local = StartTest.start(new Intent(app, FullScreenImageActivity.class)
                .putExtra("type", "path").putExtra("imageUrl", photo(0xFF558B2F).getPath()));
        assertNotNull(((ImageView) find(local, R.id.image_full)).getDrawable());
        assertEquals(View.GONE, find(local, R.id.progress_bar).getVisibility());
    }

    @Test
    public void recordingAndUploadingTellWhatWentWrong() throws Exception {
        // No permission is granted at all in this test.
        AppCompatActivity tabs = openVisits();
        // Location permission refused.
        tap(ShadowDialog.getLatestDialog(), R.id.button_permission_action);
        // When denied, answer grants nothing, and the app reports the refusal.
        answer(tabs, PERMISSION_DENIED);
        assertEquals("Permission denied", notus());

        // A 400's message: the server no longer knows the session; the form stays filled.
        String token = token("expired");
        fix(tabs);
        fill(tabs, "Delta Foods", "");
        assertEquals(EXPIRED, toastAfter(() -> tap(tabs, R.id.button_submit_visit)));
        // After the error the form keeps what was typed.
        assertEquals("Delta Foods", text(tabs, R.id.input_party_name));
        token(token);

        // A failed call: the server can't be reached, for a new visit and for saved ones.
        String url = serverAt("http://localhost:1/");
        try {
            // Submitting against the unreachable address brings up the failure sheet.
            tap(tabs, R.id.button_submit_visit);
            idleUntil(() -> ERROR.equals(failure()));
            // Offline, the same filled form is saved to the database, which gives the one saved
            // visit uploaded below.
            NetworkInfo online = network(null);
            tap(tabs, R.id.button_submit_visit);
            network(online);
            // Back online, a new screen offers the upload; confirming it fails, and the visit
            // stays saved.
            openVisits();
            tap(ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE));
            idleUntil(() -> ERROR.equals(failure()));
            assertEquals(1, saved().size());
            // Another error code (an address the server doesn't know): the sheet closes and says so.
            serverAt(url + "gone/");
            openVisits();
            tap(ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE));
            // The unknown address answers with an error code rather than a failed connection, yet
            // the sheet shows the same text.
            idleUntil(() -> ERROR.equals(failure()));
        } finally {
            serverAt(url);
        }
    }

    @Test
    public void listAndDetailTellWhatWentWrong() throws Exception {
        AppCompatActivity tabs = openVisits();
        // An id that no visit carries, since none is added in this test.
        Intent detail = new Intent(app, VisitDetailActivity.class).putExtra("l_id", "0");

        // A 400's message.
        String token = token("expired");
        // The month's list call already carries the bad token, and its message ends up as the
        // empty text.
        viewTab(tabs);
        idleUntil(() -> text(tabs, R.id.text_no_data_available).equals(EXPIRED));
        // The detail screen shows the same message in a toast.
        assertEquals(EXPIRED, toastAfter(() -> StartTest.start(detail)));
        token(token);

        // Status false: a visit the server does not have.
        StartTest.start(detail);
        idleUntil(() -> "No visit found, try changing month and year of display preference.".equals(failure()));

        // A failed call.
        String url = serverAt("http://localhost:1/");
        try {
            // Reloading the month against the unreachable address leaves the list showing its
            // no-data text.
            tap(tabs, R.id.text_change_display_preference);
            tap(ShadowDialog.getLatestDialog(), R.id.button_month_year_action);
            later();
            idleUntil(() -> text(tabs, R.id.text_no_data_available).equals(app.getString(R.string.no_visit_data)));
            StartTest.start(detail);
            idleUntil(() -> ERROR.equals(failure()));
            // Another error code: an address the server doesn't know.
            serverAt(url + "gone/");
            StartTest.start(detail);
            idleUntil(() -> ERROR.equals(failure()));
        } finally {
            serverAt(url);
        }
    }

    // Steps a person takes, and the host's part

    /**
     * Signs in once, taps Visits on the hub and starts the screen it opens, under the host's
     * control.
     */
    private ActivityController<TabsActivity> visitsScreen() throws Exception {
        // JUnit makes a new instance for each test, so each test signs in at most once and later
        // calls reuse the hub.
        if (hub == null) {
            hub = StartTest.start(signIn());
        }
        tap(hub, R.id.card_visits);
        // setup() takes the activity through create, start and resume; the controller is returned,
        // so a caller can drive its lifecycle further.
        return Robolectric.buildActivity(TabsActivity.class, shadowOf(hub).getNextStartedActivity()).setup();
    }

    /** Signs in once, taps Visits on the hub and starts the screen it opens. */
    private AppCompatActivity openVisits() throws Exception {
        return visitsScreen().get();
    }

    /** The host's part: a location fix reaches the Add tab (the geocoder finds no address). */
    private static void fix(AppCompatActivity tabs) {
        // A fixed position; the form is taken to be the first fragment of the tab screen.
        Location location = new Location("gps");
        location.setLatitude(18.5204);
        location.setLongitude(73.8567);
        ((AddVisitFragment) tabs.getSupportFragmentManager().getFragments().get(0)).onLocationChanged(location);
        // Idling lets the form react to the fix, for example by showing its cards, before the
        // caller goes on.
        idle();
    }

    /** The host's part: the person answers the system's permission dialog. */
    private List<String> answer(AppCompatActivity tabs, int result) {
        // Only the latest request is answered, so the caller must have triggered the request it
        // means to answer.
        ShadowActivity.PermissionsRequest asked = shadowOf(tabs).getLastRequestedPermission();
        // Granting in the shadow before the callback makes the app's later permission checks agree
        // with the answer.
        if (result == PERMISSION_GRANTED) shadowOf(app).grantPermissions(asked.requestedPermissions);
        // Two results, one for each of the two permissions that these requests ask for, both set
        // to the same answer.
        tabs.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result, result});
        idle();
        return Arrays.asList(asked.requestedPermissions);
    }

    /** Sets the session's token (one the server no longer knows, or back); returns the one there was. */
    private String token(String token) {
        // TOKEN is the preference the app keeps its session token in; the old value is returned,
        // so the caller can restore it.
        String before = Preferences.getStringPreference(app, "TOKEN");
        Preferences.setStringPreference(app, "TOKEN", token);
        return before;
    }

    /** The host's connection: null for none; returns the one there was. */
    private NetworkInfo network(NetworkInfo info) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The old network is read before it is replaced, so passing it back later restores the
        // online state.
        NetworkInfo before = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(info);
        return before;
    }

    /**
     * Fills every field the form requires with the same person, phone and address each time; only
     * the company and the description vary.
     */
    private static void fill(Activity tabs, String company, String description) {
        type(tabs, R.id.input_party_name, company);
        type(tabs, R.id.input_person_name, "Ravi Kumar");
        type(tabs, R.id.input_mobile_phone, "9812345678");
        type(tabs, R.id.input_building, "12 MG Road, Pune");
        type(tabs, R.id.input_visit_description, description);
    }

    /** Records a visit without description or photos online, after a fresh fix. */
    private static void record(AppCompatActivity tabs, String company) throws Exception {
        fix(tabs);
        fill(tabs, company, "");
        // The toast confirms that the server accepted the visit before the next step starts.
        assertEquals("Visit added successfully", toastAfter(() -> tap(tabs, R.id.button_submit_visit)));
    }

    /** Taps the images link, picks Gallery and answers as the gallery app with one image. */
    private void pickPhoto(AppCompatActivity tabs, int color) throws Exception {
        // The count taken beforehand makes the wait end on exactly one more photo, not on any
        // change.
        int before = photos(tabs);
        tap(tabs, R.id.text_images);
        // Item 1 of the chooser is Gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(tabs).getNextStartedActivityForResult();
        // A single picture comes as the intent's data uri, unlike the ClipData used for several.
        shadowOf(tabs).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(color))));
        idleUntil(() -> photos(tabs) == before + 1);
    }

    private File photo(int color) throws Exception {
        // Each call gets a fresh temp file in the app's cache, so two photos in one test never
        // overwrite each other.
        return jpeg(color, File.createTempFile("photo", ".jpg", app.getCacheDir()));
    }

    /** A real JPEG in one colour, as a camera or gallery app leaves it. */
    private static File jpeg(int color, File file) throws Exception {
        // A 640 by 480 bitmap erased to one colour, written as a JPEG at quality 90 through a
        // stream that try-with-resources closes.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * The form's photo list carries the id image_expenses.
     */
    private static RecyclerView images(Activity tabs) {
        return tabs.findViewById(R.id.image_expenses);
    }

    private static int photos(Activity tabs) {
        // Until an adapter is set the list counts as empty, which gives zero instead of a null
        // dereference.
        return images(tabs).getAdapter() == null ? 0 : images(tabs).getAdapter().getItemCount();
    }

    private List<AddVisitModel> saved() {
        // Saved visits are looked up under the user id that the app keeps in its "id" preference.
        return new DatabaseHandler(app).getAllVisit(Preferences.getStringPreference(app, "id"));
    }

    private static void viewTab(AppCompatActivity tabs) {
        // Tab 1 is the View tab; later lets the screen's short delay pass before its list call
        // goes out.
        tap(((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(1).view);
        later();
    }

    /** Taps the View tab and waits for the month's list. */
    private static RecyclerView showList(AppCompatActivity tabs) {
        viewTab(tabs);
        RecyclerView list = tabs.findViewById(R.id.visits_recycler_view);
        // Both checks are needed: the adapter may be set before any row is laid out, and row reads
        // need a laid-out row.
        idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    private static String row(RecyclerView list, int position, int id) {
        // Idling first lets pending layout bind the row; findViewHolderForAdapterPosition gives
        // null for a row that is not laid out, and the dereference would then throw.
        idle();
        return text(list.findViewHolderForAdapterPosition(position).itemView.findViewById(id));
    }

    /** Taps a row of the list and starts the detail screen it opens, once filled. */
    private static Activity openRow(Activity tabs, RecyclerView list, int position) throws Exception {
        // getChildAt takes a child index, which equals the adapter position only while the top of
        // the list is on screen, as it is for the short lists here.
        tap(list.getChildAt(position));
        Activity detail = StartTest.start(shadowOf(tabs).getNextStartedActivity());
        // The party name stays empty until the detail call has been answered and bound.
        idleUntil(() -> !text(detail, R.id.text_party_name).isEmpty());
        return detail;
    }

    private static void idle() {
        // Runs everything due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screens' short delays pass. */
    private static void later() {
        // Moves the main looper's clock 300 ms, running whatever falls due meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Like idleUntil, letting time pass too: Picasso batches its results after a delay. */
    private static void idleFor(BooleanSupplier condition) {
        // Each check first moves the clock 300 ms, so delayed work can run between checks.
        idleUntil(() -> {
            later();
            return condition.getAsBoolean();
        });
    }

    /** Whether Picasso has put the downloaded picture into the row's image. */
    private static boolean loaded(View row) {
        Drawable drawable = ((ImageView) row.findViewById(R.id.image)).getDrawable();
        // The class is matched by its simple name rather than by instanceof; a placeholder or any
        // other drawable counts as not loaded.
        return drawable != null && drawable.getClass().getSimpleName().equals("PicassoDrawable");
    }

    private static File shot(String name) {
        // Screenshots go to the folder named by the screenshot.dir system property, or to "target"
        // when it is unset.
        return new File(System.getProperty("screenshot.dir", "target"), name);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void tap(View view) {
        // Idling after the click lets the click's effects run before the caller continues.
        view.performClick();
        idle();
    }

    private static void tap(Object screen, int id) {
        tap(find(screen, id));
    }

    private static View find(Object screen, int id) {
        // A screen is either a Dialog or an Activity; anything else fails the cast.
        return screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String text(Object screen, int id) {
        return text(find(screen, id));
    }

    /** The message of the latest failure sheet, if the latest dialog is one. */
    private static String failure() {
        View message = ShadowDialog.getLatestDialog().findViewById(R.id.text_failure_message);
        // Null when the latest dialog has no failure message view, so callers compare with
        // ERROR.equals(...) and need no null check.
        return message == null ? null : text(message);
    }

    /**
     * Does something and returns the text of the app's toast it brings (after a server answer).
     * The app's toasts have a view; a Notus message (a plain toast) may come between.
     */
    private static String toastAfter(Step step) throws Exception {
        // The live list of shown toasts; its size now marks where the step's toasts begin.
        List<android.widget.Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        int toasts = shown.size();
        step.run();
        // Example: with 4 toasts before, a step that adds a plain toast and then the app's own
        // toast gives skip(4) both new ones, and the filter picks the second.
        idleUntil(() -> shown.stream().skip(toasts).anyMatch(toast -> toast.getView() != null));
        // get() can't fail here, because the wait above ended only once such a toast existed.
        return text(shown.stream().skip(toasts).filter(toast -> toast.getView() != null).findFirst().get().getView().findViewById(R.id.text_toast));
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so steps can call helpers that declare
     * Exception.
     */
    private interface Step {
        void run() throws Exception;
    }
}
