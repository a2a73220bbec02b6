/*
 * Robolectric tests that drive the expense screens as a user would: sign in, open Expenses from
 * the hub, fill the add form, and read the list and detail tabs, all against the test API server
 * that AppTest starts. The helpers at the bottom tap views and run the main looper; the others
 * call the server directly over OkHttp to seed expenses and to read back what the app sent. The
 * fields tabs and form hold the current tabs activity and the add form's view, and they are
 * replaced whenever a test rebuilds the screen. Dates come from monthsAgo, so tests don't share a
 * month on the server.
 */
package com.torrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;
import com.torrirex.Holder.ExpenseHolder;
import com.torrirex.activities.FullScreenImageActivity;
import com.torrirex.activities.TabsActivity;
import com.torrirex.database.DatabaseHandler;
import com.torrirex.fragment.AddExpenseFragment;
import com.torrirex.fragment.ViewExpenseFragment;
import com.torrirex.model.AddExpenseDetailModel;
import com.torrirex.model.AddExpenseModel;
import com.torrirex.utility.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * Expenses, from the hub: record one online and offline, upload the saved ones, the month list and
 * an expense's detail, against the server stand-in. Each test keeps to months of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpensesTest extends AppTest {
    /**
     * Set by openExpenses and again by tests that restart or recreate the screen; every helper
     * reads these, so they must point at the live activity.
     */
    private AppCompatActivity tabs;
    private View form;

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h760dp")
    public void recordsAnExpenseOnline() throws Exception {
        openExpenses();
        // Day 10 of the previous month; format writes it as day, month and year joined by dashes.
        Calendar day = monthsAgo(1, 10);
        String date = format(day);
        pickDate(day);
        addItem("Taxi", "120");
        addItem("Lunch", "80");
        addItem("Parking", "30");
        // The grand total is the sum of the items: 120 + 80 + 30 = 230.
        assertEquals("₹230", text(form, R.id.text_grand_total));
        RecyclerView items = form.findViewById(R.id.expenses_recycler_view);
        // Taps the action of the third row, Parking, which removes it; the total drops to 120 + 80
        // = 200.
        tap(items.getChildAt(2), R.id.text_action);
        assertEquals("₹200", text(form, R.id.text_grand_total));
        // Each row shows the date picked on the form and its amount; the second row is still Lunch
        // at 80.
        assertEquals(date + " | ₹80", text(items.getChildAt(1), R.id.text_date_amount));
        attachPhoto();
        // The screenshot needs the NATIVE graphics mode and the fixed screen size set on this
        // test.
        StartTest.save(tabs, shot("expense-form.png"));

        tap(form, R.id.text_submit_expense);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Expense Submit Successfully", toastText());
        // After a successful submit the form resets: the date is cleared and the item and image
        // lists are hidden.
        assertEquals("", text(form, R.id.text_date));
        assertEquals(View.GONE, form.findViewById(R.id.layout_expense_items).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.image_expenses).getVisibility());
        // The submit sets the static ExpenseHolder.isNewExpenseAdded flag to true.
        assertTrue(ExpenseHolder.isNewExpenseAdded);

        // Reads the expense back from the server by its date, so the asserts check what the app
        // actually sent: a total of 200, two items and one image.
        JsonObject sent = serverExpense(day);
        assertEquals("200", sent.get("amount").getAsString());
        assertEquals(2, sent.getAsJsonArray("item_detail").size());
        assertEquals("Taxi", item(sent, 0, "description"));
        assertEquals("80", item(sent, 1, "amount"));
        assertEquals(date, item(sent, 1, "date"));
        assertEquals(1, sent.getAsJsonArray("image").size());
    }

    @Test
    public void savesAnExpenseLocallyWhenOffline() throws Exception {
        openExpenses();
        Calendar day = monthsAgo(2, 5);
        pickDate(day);
        addItem("Train ticket", "450");
        addItem("Hotel", "1200");

        // Going offline only after the items are in means only the submit sees no connection.
        setOnline(false);
        tap(form, R.id.text_submit_expense);
        // The success sheet is a dialog of its own, so its message is read from the latest
        // dialog's decor view rather than from form.
        assertEquals("Save Expense Locally", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.text_success_message));
        DatabaseHandler db = new DatabaseHandler(tabs);
        // Saved rows are keyed by the "id" preference set at sign-in; the amount is 450 + 1200 =
        // 1650.
        List<AddExpenseModel> saved = db.getAllExpenses(Preferences.getStringPreference(tabs, "id"));
        assertEquals(format(day), saved.get(0).getAdd_date());
        assertEquals("1650", saved.get(0).getAmount());
        List<AddExpenseDetailModel> items = db.getAllExpenseDetails();
        assertEquals("Hotel", items.get(1).getDescription());
        // Hotel's expense id equals the saved expense's row id, which links each item to its
        // expense.
        assertEquals(saved.get(0).getId(), String.valueOf(items.get(1).getExpense_id()));
    }

    @Test
    public void uploadsSavedExpensesEachWithItsOwnItems() throws Exception {
        openExpenses();
        // Offline from the start, so both submits save locally.
        setOnline(false);
        Calendar first = monthsAgo(3, 4), second = monthsAgo(3, 9);
        pickDate(first);
        addItem("Fuel", "300");
        addItem("Toll", "50");
        tap(form, R.id.text_submit_expense);
        // Closes the local-save success sheet before the second expense is entered.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.button_success_action);
        pickDate(second);
        addItem("Courier", "75");
        tap(form, R.id.text_submit_expense);

        setOnline(true);
        // A new tabs screen started from the same intent shows the upload offer checked next.
        tabs = (AppCompatActivity) StartTest.start(tabs.getIntent());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The count of 2 covers both saved expenses; the message is matched exactly.
        assertEquals("You have 2 expense to upload in server, Do you want to continue...", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Expense Submit Successfully", toastText());
        DatabaseHandler db = new DatabaseHandler(tabs);
        // After the upload, both local tables are empty.
        assertEquals(0, db.getAllExpenses(Preferences.getStringPreference(tabs, "id")).size());
        assertEquals(0, db.getAllExpenseDetails().size());

        // On the server each expense keeps only its own items: two for the first date, one for the
        // second.
        JsonObject one = serverExpense(first), two = serverExpense(second);
        assertEquals(2, one.getAsJsonArray("item_detail").size());
        assertEquals("Toll", item(one, 1, "description"));
        assertEquals(1, two.getAsJsonArray("item_detail").size());
        assertEquals("Courier", item(two, 0, "description"));

        // One more saved offline, offered again when the pager rebuilds the form's view
        form = fragment(AddExpenseFragment.class).getView();
        Calendar third = monthsAgo(3, 14);
        setOnline(false);
        pickDate(third);
        addItem("Stamps", "20");
        tap(form, R.id.text_submit_expense);
        setOnline(true);
        // Clears the earlier toast, so the wait below sees only the new upload's toast.
        ShadowToast.reset();
        Fragment add = fragment(AddExpenseFragment.class);
        tabs.getSupportFragmentManager().beginTransaction().detach(add).commitNow();
        tabs.getSupportFragmentManager().beginTransaction().attach(add).commitNow();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Expense Submit Successfully", toastText());
        assertEquals("Stamps", item(serverExpense(third), 0, "description"));
    }

    @Test
    public void listsTheMonthSearchesAndPicksAnotherMonth() throws Exception {
        openExpenses();
        Calendar earlier = monthsAgo(5, 21);
        // Two expenses in the current month and one five months back; the list opens on the
        // current month, so it shows two.
        seed(format(monthsAgo(0, 3)), "500", null, null);
        seed(format(monthsAgo(0, 8)), "120", null, null);
        seed(format(earlier), "999", null, null);

        View list = showViewTab();
        RecyclerView rows = list.findViewById(R.id.expenses_recycler_view);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Day 8 comes first although it was seeded after day 3.
        assertEquals(format(monthsAgo(0, 8)), text(rows.getChildAt(0), R.id.text_date));
        assertEquals("₹120", text(rows.getChildAt(0), R.id.text_grand_total));

        ((EditText) list.findViewById(R.id.input_search)).setText(format(monthsAgo(0, 3)));
        // The search filters the loaded rows by their date text; only the 500 row matches.
        idle();
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("₹500", text(rows.getChildAt(0), R.id.text_grand_total));

        // After the month change, the list holds only the earlier month's expense, the 999.
        pickMonth(list, earlier);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("₹999", text(rows.getChildAt(0), R.id.text_grand_total));

        ((EditText) list.findViewById(R.id.input_search)).setText("Zeta Plaza");
        idle();
        // A search with no match shows the no-match text instead of an empty list.
        assertTrue(list.findViewById(R.id.text_no_data_available).isShown());
        assertEquals(tabs.getString(R.string.no_search_match), text(list, R.id.text_no_data_available));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h760dp")
    public void showsAnExpensesDetailAndOpensItsImage() throws Exception {
        // The host's part at process start: Picasso's provider hands Picasso the context.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.torrirex.com.squareup.picasso");
        openExpenses();
        Calendar day = monthsAgo(4, 12);
        String date = format(day);
        // Two items totalling 200 and one photo, seeded on the server for that day.
        seed(date, "200", "[{\"description\":\"Taxi\",\"amount\":\"120\",\"date\":\"" + date
                + "\"},{\"description\":\"Lunch\",\"amount\":\"80\",\"date\":\"" + date + "\"}]", photo());
        View list = showViewTab();
        pickMonth(list, day);
        tap(((RecyclerView) list.findViewById(R.id.expenses_recycler_view)).getChildAt(0), R.id.card_expense_item);

        // Tapping the card asks for the detail activity; the test starts it from that intent.
        Activity detail = StartTest.start(shadowOf(tabs).getNextStartedActivity());
        View screen = detail.getWindow().getDecorView();
        waitFor(() -> text(screen, R.id.text_grand_total).length() > 0);
        assertEquals(date, text(screen, R.id.text_checked_in_date_time));
        // The detail screen puts a space after the rupee sign, unlike the list.
        assertEquals("₹ 200", text(screen, R.id.text_grand_total));
        RecyclerView items = detail.findViewById(R.id.expenses_recycler_view);
        assertEquals(2, items.getChildCount());
        assertEquals(date + " | ₹120", text(items.getChildAt(0), R.id.text_date_amount));
        assertEquals("Lunch", text(items.getChildAt(1), R.id.text_description));
        ImageView thumb = ((RecyclerView) detail.findViewById(R.id.image_expense_recycler)).getChildAt(0).findViewById(R.id.image);
        // Picasso sets the thumbnail later; waitFor keeps time moving until a bitmap is in place.
        waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // Picasso's fade-in
        StartTest.save(detail, shot("expense-detail.png"));

        thumb.performClick();
        Intent full = shadowOf(detail).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), full.getComponent().getClassName());
        // The full-screen viewer gets type "url" and the server's image URL, which ends as seeded
        // with bill.jpg.
        assertEquals("url", full.getStringExtra("type"));
        assertTrue(full.getStringExtra("imageUrl").endsWith("_bill.jpg"));
        Activity image = StartTest.start(full);
        // The viewer hides its progress bar once its load ends, and by then a drawable is set.
        waitFor(() -> image.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertTrue(((ImageView) image.findViewById(R.id.image_full)).getDrawable() != null);
    }

    @Test
    public void formRulesShowTheirMessages() throws Exception {
        openExpenses();
        // Both Submit and Add item need a date first.
        tap(form, R.id.text_submit_expense);
        assertEquals("Select expense date", notus());
        tap(form, R.id.text_add_expense_item);
        assertEquals("Select expense date", notus());
        pickDate(monthsAgo(6, 2));
        tap(form, R.id.text_submit_expense);
        // With a date but no items, submit asks for at least one item.
        assertEquals("At least one expense is necessary", notus());

        // A single space is rejected as an empty description.
        Dialog sheet = addItem(" ", "50");
        assertEquals("Enter description", notus());
        ((EditText) sheet.findViewById(R.id.input_description)).setText("Tea");
        ((EditText) sheet.findViewById(R.id.input_amount)).setText("");
        tap(sheet.getWindow().getDecorView(), R.id.button_add_expense);
        assertEquals("Enter amount", notus());
        ((EditText) sheet.findViewById(R.id.input_amount)).setText("0");
        tap(sheet.getWindow().getDecorView(), R.id.button_add_expense);
        // Zero is rejected as an invalid amount, and the sheet stays open for a correction.
        assertEquals("Enter valid amount", notus());
        assertTrue(sheet.isShowing());
        // No rejected item reached the form's list.
        assertEquals(View.GONE, form.findViewById(R.id.layout_expense_items).getVisibility());
    }

    @Test
    public void listShowsTheServersAnswersAndAsksForTheNextPage() throws Exception {
        openExpenses();
        Calendar full = monthsAgo(7, 1);
        // Eleven expenses in one month, one for each day, with the amount equal to the day.
        for (int day = 1; day <= 11; day++) seed(format(monthsAgo(7, day)), String.valueOf(day), null, null);
        View list = showViewTab();
        RecyclerView rows = list.findViewById(R.id.expenses_recycler_view);
        pickMonth(list, full);
        // The first page holds 10, one short of the month.
        assertEquals(10, rows.getAdapter().getItemCount());
        // The next page comes in while a search that matches the whole month is on.
        ((EditText) list.findViewById(R.id.input_search)).setText(format(full).substring(2));
        // The search text is the date without its day, "-MM-yyyy", which every row of the month
        // contains; scrolling far down then loads the eleventh.
        rows.scrollBy(0, 5000);
        waitForList();
        assertEquals(11, rows.getAdapter().getItemCount());

        pickMonth(list, monthsAgo(8, 1));
        // A month with no expenses shows the server's empty message.
        assertEquals("No expense found", text(list, R.id.text_no_data_available));

        // An unknown token makes the server answer with the invalid-token text, shown in place of
        // the list.
        Preferences.setStringPreference(tabs, "TOKEN", "expired");
        pickMonth(list, full);
        assertEquals("Invalid token, please sign in again", text(list, R.id.text_no_data_available));

        // Nothing listens on port 1 of localhost, so the load fails; finally restores the real URL
        // for the tests that follow.
        String url = serverAt("http://localhost:1/");
        try {
            pickMonth(list, full);
        } finally {
            serverAt(url);
        }
        // A failed call shows the expense_data_not_exists string.
        assertEquals(tabs.getString(R.string.expense_data_not_exists), text(list, R.id.text_no_data_available));
    }

    @Test
    public void listLeftBeforeItsAnswerComesStaysQuiet() throws Exception {
        ActivityController<TabsActivity> screen = openExpenses();
        String url = serverAt("http://localhost:1/");
        try {
            ((ViewGroup) ((ViewGroup) tabs.findViewById(R.id.tab_layout)).getChildAt(0)).getChildAt(1).performClick();
            // Leaves while the call to the unreachable server is still out; the test passes if
            // nothing fails when the error comes back to the destroyed screen.
            leave(screen);
        } finally {
            serverAt(url);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picksThatGiveNoImageAddNone() throws Exception {
        ActivityController<TabsActivity> screen = openExpenses();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Two gallery items with no file path whose content isn't an image
        Uri item = Uri.parse("content://com.example.photos/media/7");
        // The cursor answers the DATA column with null, so there is no file path, and the stream
        // is empty, so no image can be decoded.
        RoboCursor row = new RoboCursor();
        row.setColumnNames(List.of(MediaStore.Images.Media.DATA));
        row.setResults(new Object[][]{{null}});
        shadowOf(tabs.getContentResolver()).setCursor(item, row);
        shadowOf(tabs.getContentResolver()).registerInputStreamSupplier(item, () -> new ByteArrayInputStream(new byte[0]));
        Intent picked = new Intent();
        // Two clip items for the same URI, as a gallery that allows several picks returns them.
        picked.setClipData(ClipData.newRawUri("", item));
        picked.getClipData().addItem(new ClipData.Item(item));
        tap(form, R.id.text_add_expense_image);
        // Item 1 of the chooser is the gallery and item 0 the camera, as used below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(tabs).receiveResult(shadowOf(tabs).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        idle();
        // Neither unreadable pick adds an image, so the image list stays hidden.
        assertEquals(View.GONE, form.findViewById(R.id.image_expenses).getVisibility());

        // The system ends the app while the camera is open; the photo's path is gone with it
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        // A camera that resolves the capture intent lets the camera option start an activity for
        // result.
        shadowOf(tabs.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        tap(form, R.id.text_add_expense_image);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        int shot = shadowOf(tabs).getNextStartedActivityForResult().requestCode;
        // recreate rebuilds the activity and its fragments, so form must be fetched again before
        // the result arrives.
        tabs = screen.recreate().get();
        form = fragment(AddExpenseFragment.class).getView();
        // RESULT_OK with null data, after the activity was rebuilt, must add no image.
        shadowOf(tabs).callOnActivityResult(shot, Activity.RESULT_OK, null);
        idleUntil(() -> form.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(View.GONE, form.findViewById(R.id.image_expenses).getVisibility());
    }

    @Test
    public void rejectedSubmitAndUploadKeepTheExpense() throws Exception {
        openExpenses();
        pickDate(monthsAgo(6, 3));
        addItem("Snacks", "40");
        String token = Preferences.getStringPreference(tabs, "TOKEN");
        // The real token is saved first so the last part can restore it.
        Preferences.setStringPreference(tabs, "TOKEN", "expired");
        tap(form, R.id.text_submit_expense);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid token, please sign in again", toastText());
        // The rejected submit keeps the form filled; the date still shows.
        assertEquals(format(monthsAgo(6, 3)), text(form, R.id.text_date));

        setOnline(false);
        // The offline submit stores the expense; back online, a new tabs screen offers to upload
        // it.
        tap(form, R.id.text_submit_expense);
        setOnline(true);
        ShadowToast.reset();
        StartTest.start(tabs.getIntent());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid token, please sign in again", toastText());
        // The upload rejected for its token leaves the expense saved.
        assertEquals(1, new DatabaseHandler(tabs).getAllExpenses(Preferences.getStringPreference(tabs, "id")).size());

        // An answer other than 400 closes the loading dialog and says so
        Preferences.setStringPreference(tabs, "TOKEN", token);
        // The base URL plus "gone/" sends every call to a path where the server answers with that
        // error.
        String url = serverAt(server.getBaseUrl() + "gone/");
        try {
            StartTest.start(tabs.getIntent());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits until the failure sheet is the latest dialog.
            idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.text_failure_message) != null);
        } finally {
            serverAt(url);
        }
        // getShownDialogs keeps the order of showing, so the failure sheet is last and the dialog
        // before it is the one checked as closed.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertFalse(shown.get(shown.size() - 2).isShowing()); // the loading dialog
        assertEquals("The server encountered an error", text(shown.get(shown.size() - 1).getWindow().getDecorView(), R.id.text_failure_message));
        // The expense stays saved after the error too.
        assertEquals(1, new DatabaseHandler(tabs).getAllExpenses(Preferences.getStringPreference(tabs, "id")).size());
    }

    // The host's part and the person's taps

    /** Signs in, taps Expenses on the hub and starts the tabs screen it asks for; returns its controller. */
    private ActivityController<TabsActivity> openExpenses() throws Exception {
        Activity hub = StartTest.start(signIn());
        hub.findViewById(R.id.card_expenses).performClick();
        // The hub only asks for the activity; the test builds it from that intent, and setup runs
        // it through create, start and resume.
        ActivityController<TabsActivity> screen = Robolectric.buildActivity(TabsActivity.class, shadowOf(hub).getNextStartedActivity()).setup();
        tabs = screen.get();
        form = fragment(AddExpenseFragment.class).getView();
        return screen;
    }

    /**
     * Returns the first fragment of that type that the manager holds, and fails the test when
     * there is none, for example before the pager has made it.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps the date, sets it in the date picker and presses OK. */
    private void pickDate(Calendar day) {
        tap(form, R.id.text_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes Calendar's 0-based month as it is.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps "Add item", types into the sheet and presses its add button; returns the sheet. */
    private Dialog addItem(String description, String amount) {
        tap(form, R.id.text_add_expense_item);
        // The add sheet is taken as the latest dialog, so no other dialog may open between the tap
        // and this line.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.input_description)).setText(description);
        ((EditText) sheet.findViewById(R.id.input_amount)).setText(amount);
        tap(sheet.getWindow().getDecorView(), R.id.button_add_expense);
        return sheet;
    }

    /** Taps "Add images", picks Gallery and answers as the gallery does, with a photo file. */
    private void attachPhoto() throws Exception {
        // Granted beforehand, so the test never has to answer a permission request in the image
        // flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        tap(form, R.id.text_add_expense_image);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent asked = shadowOf(tabs).getNextStartedActivityForResult().intent;
        // Answers the gallery request with a file URI to a new JPEG from photo().
        shadowOf(tabs).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        RecyclerView images = form.findViewById(R.id.image_expenses);
        // Waits with idleUntil, since the image list fills only after the result has been handled.
        idleUntil(() -> images.getVisibility() == View.VISIBLE && images.getAdapter().getItemCount() == 1);
    }

    /** Turns the connection off or back on, as the phone's settings would. */
    private static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Changes only the state of the current active network info, which
        // Common.isInternetConnected reads.
        shadowOf(manager.getActiveNetworkInfo()).setConnectionStatus(online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Taps the View tab and waits for the month's list the server sends. */
    private View showViewTab() {
        ((ViewGroup) ((ViewGroup) tabs.findViewById(R.id.tab_layout)).getChildAt(0)).getChildAt(1).performClick();
        waitForList();
        return fragment(ViewExpenseFragment.class).getView();
    }

    /** Opens the month/year sheet, turns both pickers to day's month and presses its button. */
    private static void pickMonth(View list, Calendar day) {
        tap(list, R.id.text_change_display_preference);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((NumberPicker) sheet.findViewById(R.id.picker_month)).setValue(day.get(Calendar.MONTH) + 1);
        ((NumberPicker) sheet.findViewById(R.id.picker_year)).setValue(day.get(Calendar.YEAR));
        tap(sheet.getWindow().getDecorView(), R.id.button_month_year_action);
        waitForList();
    }

    /** Lets the list's delayed load run and waits for its loading dialog to close. */
    private static void waitForList() {
        // The list load is posted with a delay, so 250 ms of looper time pass before the wait for
        // the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** A bill photo as a camera would write it. */
    private static File photo() throws Exception {
        // A 400 by 300 bitmap of one colour, saved as a JPEG of quality 90 in the app's cache
        // folder.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(70, 130, 180));
        File file = File.createTempFile("bill", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A day of the month that many months back, so each test has a month of its own. */
    private static Calendar monthsAgo(int months, int dayOfMonth) {
        // The day is set before the months are taken off, so day 10 with months 1 gives the 10th
        // of the previous month; the days used here are at most 21, which every month has.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        calendar.add(Calendar.MONTH, -months);
        return calendar;
    }

    private static String format(Calendar day) {
        // Day, month and year with zero padding, so day 5 of month 3 becomes 05-03 followed by the
        // year; Locale.US keeps ASCII digits.
        return String.format(Locale.US, "%02d-%02d-%04d", day.get(Calendar.DAY_OF_MONTH),
                day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR));
    }

    private static File shot(String name) {
        // Screenshots go to the folder in the screenshot.dir property, or to target when it is
        // unset.
        return new File(System.getProperty("screenshot.dir", "target"), name);
    }

    private static void tap(View parent, int id) {
        parent.findViewById(id).performClick();
        // Each tap lets 50 ms of main-looper time run, so the click's posted work and a layout
        // pass happen.
        idle();
    }

    /** Runs what is due on the main thread, a layout pass included. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Like idleUntil, letting time pass too (layout passes, Picasso's batched results). */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        // Idles inside the condition, so each poll also moves time on by 50 ms, which idleUntil's
        // own idle does not.
        idleUntil(() -> {
            idle();
            return condition.getAsBoolean();
        });
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String toastText() {
        // The app's toasts carry a custom view, so the text is read from its text_toast view.
        return text(ShadowToast.getLatestToast().getView(), R.id.text_toast);
    }

    // The server stand-in, asked as the app asks it

    private static JsonObject send(String endpoint, RequestBody body) throws Exception {
        // Uses the torrirex.api.url property the tests point the app at, and the stored TOKEN as
        // the token header, so the call is made as the signed-in user.
        okhttp3.Request request = new okhttp3.Request.Builder().url(System.getProperty("torrirex.api.url") + endpoint)
                .header("token", Preferences.getStringPreference(RuntimeEnvironment.getApplication(), "TOKEN"))
                .post(body).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            // try-with-resources closes the response; the body is parsed as one JSON object.
            return new Gson().fromJson(response.body().string(), JsonObject.class);
        }
    }

    /** Adds an expense on the server as another phone of the same user would. */
    private static void seed(String date, String amount, String items, File image) throws Exception {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("date", date).addFormDataPart("amount", amount)
                .addFormDataPart("item_detail", items == null ? "[]" : items);
        // The image goes as an image[] part named bill.jpg, which the detail test later finds by
        // its _bill.jpg ending.
        if (image != null) body.addFormDataPart("image[]", "bill.jpg", RequestBody.create(MediaType.parse("image/jpeg"), image));
        send("add_expense", body.build());
    }

    /** The server's detail of the expense dated day. */
    private static JsonObject serverExpense(Calendar day) throws Exception {
        // Asks for the first page, up to 10 of that month, finds the row whose date matches and
        // fetches its detail by id; only that page is searched.
        JsonObject list = send("get_expense", new FormBody.Builder().add("month", String.valueOf(day.get(Calendar.MONTH) + 1))
                .add("year", String.valueOf(day.get(Calendar.YEAR))).add("limit", "10").add("page", "0").build());
        for (JsonElement row : list.getAsJsonArray("expense")) {
            if (row.getAsJsonObject().get("date").getAsString().equals(format(day))) {
                return send("get_expense_detail", new FormBody.Builder()
                        .add("expense_id", row.getAsJsonObject().get("id").getAsString()).build()).getAsJsonObject("detail");
            }
        }
        throw new AssertionError("the server has no expense dated " + format(day));
    }

    private static String item(JsonObject detail, int index, String key) {
        // Reads one field of the item at index in the detail's item_detail array, as a string.
        return detail.getAsJsonArray("item_detail").get(index).getAsJsonObject().get(key).getAsString();
    }
}
