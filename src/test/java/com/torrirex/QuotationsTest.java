/*
 * Robolectric tests that drive the quotation screens the way a user would, starting from a
 * signed-in hub activity and the tabs activity that its quotations card starts. Each step types
 * into or taps a view and then idles the main looper, so posted work runs before the assertions.
 * Results are read from toasts, view text and visibility, shared preferences, captured started
 * intents, and PDF text extracted with PDFBox. The hub field is shared state: openQuotations (or a
 * test itself) must set it before quotations() or submit() run, because both tap its card. The
 * submit helper builds saved quotations that the list, detail and download tests then open.
 */
package com.torrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.torrirex.activities.TabsActivity;
import com.torrirex.utility.Constants;
import com.torrirex.utility.Preferences;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Quotations from the hub: the form's header, sections and sums, submit, the month list and the
 * detail with its PDFs, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class QuotationsTest extends AppTest {
    /**
     * Captured once when the class loads, so every test picks the same form date and builds the
     * matching "dd-MM-yyyy" strings from it.
     */
    private static final Calendar TODAY = Calendar.getInstance();
    /**
     * Set by openQuotations and by leavingTheListBeforeItsAnswerIsSafe, then reused by
     * quotations() to start each new tabs screen from the same hub.
     */
    private Activity hub;

    /**
     * The header is validated one field at a time in a fixed order, the saved values are spread
     * into the section fields, and they prefill a fresh form.
     */
    @Test
    public void headerIsCheckedInOrderSavedAndPrefilled() throws Exception {
        Activity form = openQuotations();
        // Each pair is the value typed before saving and the toast that save must then show; a
        // field is filled only after its own message has been seen, so this proves the order
        // company, person, address, mobile, email presence, email format.
        String[][] steps = {{"", "Enter company"}, {"Sentinel Mills", "Enter Person name"}, {"Asha Rao", "Enter address"},
                {"12 Park Street", "Enter mobile"}, {"9876501234", "Enter Email"}, {"asha@", "Enter Valid Email"}};
        int[] fields = {0, R.id.edit_company_name, R.id.edit_person_name, R.id.edit_address, R.id.edit_mobile, R.id.edit_email};
        for (int i = 0; i < steps.length; i++) {
            // A zero in fields means nothing is typed, so the first save runs on an empty form and
            // must complain about the company.
            if (fields[i] != 0) type(form, fields[i], steps[i][0]);
            tap(form, R.id.card_save);
            assertEquals(steps[i][1], toastText());
        }
        type(form, R.id.edit_email, "asha@mills.in");
        tap(form, R.id.card_save);
        assertEquals("select date", toastText());
        // The month is the zero-based Calendar value, so 2 is March and the shown date reads
        // "05-03-2024" in day-month-year order.
        String date = pickDate(form, 2024, 2, 5);
        assertEquals("05-03-2024", date);
        tap(form, R.id.card_save);
        assertEquals("Applied", toastText());

        // The saved header goes to preferences under keys that match the view id names.
        assertEquals("Sentinel Mills", Preferences.getStringPreference(form, "edit_company_name"));
        assertEquals("05-03-2024", Preferences.getStringPreference(form, "text_date"));
        assertEquals("Sentinel Mills", text(form, R.id.edit_provision_company_title));
        assertEquals("Sentinel Mills", text(form, R.id.edit_work_order_company));
        // The labour contract address joins company and address with a newline, while the contract
        // basis address on the next line joins person name and address.
        assertEquals("Sentinel Mills\n12 Park Street", text(form, R.id.labour_contract_address));
        assertEquals("Asha Rao\n12 Park Street", text(form, R.id.edit_contract_basis_address));
        assertEquals("05-03-2024", text(form, R.id.labour_contract_date));
        assertEquals("05-03-2024", text(form, R.id.text_work_order_date));
        assertEquals("05-03-2024", text(form, R.id.text_contract_basis_date));

        // A second tabs screen from the same hub reads the saved values back into the header
        // fields.
        Activity again = quotations();
        assertEquals("Sentinel Mills", text(again, R.id.edit_company_name));
        assertEquals("Asha Rao", text(again, R.id.edit_person_name));
        assertEquals("12 Park Street", text(again, R.id.edit_address));
        assertEquals("9876501234", text(again, R.id.edit_mobile));
        assertEquals("asha@mills.in", text(again, R.id.edit_email));
        assertEquals("05-03-2024", text(again, R.id.text_date));
        assertEquals("Sentinel Mills", text(again, R.id.edit_provision_company_title));
    }

    /**
     * A section opens only when its box is ticked and the header has been saved; after that its
     * title toggles it, and the calculations are checked along with a screenshot.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h1000dp")
    public void sectionsOpenOnlyTickedAfterSaveAndCalculate() throws Exception {
        Activity form = openQuotations();
        View provision = form.findViewById(R.id.layout_security);
        // Tapping the title before ticking leaves the section hidden, and ticking without a saved
        // header (next two taps) still leaves it hidden.
        tap(form, R.id.quatation_provision);
        assertEquals(View.GONE, provision.getVisibility());
        tap(form, R.id.provison_chk);
        tap(form, R.id.quatation_provision);
        assertEquals(View.GONE, provision.getVisibility());
        // Once the header is saved, each tap on the title flips visibility: visible, gone,
        // visible.
        header(form, "Harbour Logistics", TODAY);
        tap(form, R.id.quatation_provision);
        assertEquals(View.VISIBLE, provision.getVisibility());
        tap(form, R.id.quatation_provision);
        assertEquals(View.GONE, provision.getVisibility());
        tap(form, R.id.quatation_provision);
        assertEquals(View.VISIBLE, provision.getVisibility());

        // Guard 12000 x 3 = 36000, head 15000 x 1 = 15000, supervisor 18000 with an empty qty
        // gives 0, so the sum is 51000; 10% management is 5100, leaving 45900; 18% GST of 45900 is
        // 8262, leaving 37638, so both charges are subtracted.
        provision(form, "12000", "3", "15000", "1", "18000", "", "10", "18");
        tap(form, R.id.calculate);
        assertEquals("36000.00", text(form, R.id.text_provision_security_guard_total));
        assertEquals("15000.00", text(form, R.id.text_provision_security_guard_head_total));
        assertEquals("0.00", text(form, R.id.text_provision_security_supervisor_total));
        assertEquals("51000.00", text(form, R.id.text_provision_grand_total));
        assertEquals("5100.00", text(form, R.id.text_provision_management_charge));
        assertEquals("45900.00", text(form, R.id.text_provision_total));
        assertEquals("8262.00", text(form, R.id.text_provision_gov_GST));
        assertEquals("37638.00", text(form, R.id.text_provision_grand_total_final));

        tap(form, R.id.labour_contract_chk);
        tap(form, R.id.quotation_labour_contract);
        assertEquals(View.VISIBLE, form.findViewById(R.id.layout_labour_contract).getVisibility());
        type(form, R.id.edit_chief, "15000");
        type(form, R.id.edit_security_guard, "9000");
        type(form, R.id.edit_bouncer, "7500.5");
        // 15000 + 9000 + 7500.5 = 31500.50, shown with two decimals.
        tap(form, R.id.calculate_labour_contract);
        assertEquals("31500.50", text(form, R.id.labour_contract_total));

        // Climbs from the provision layout to its enclosing ScrollView so the section title can be
        // scrolled to the top for the screenshot.
        View scroll = provision;
        while (!(scroll instanceof ScrollView)) scroll = (View) scroll.getParent();
        scroll.scrollTo(0, form.findViewById(R.id.quatation_provision).getTop());
        // Settles ripple and pressed-state drawables so the picture shows the resting look rather
        // than a mid-animation frame.
        form.getWindow().getDecorView().jumpDrawablesToCurrentState();
        StartTest.save(form, shot("quotation-form.png"));
    }

    /**
     * Submit is refused until a section is ticked; after that it posts, clears the saved header
     * and finishes, and the detail and PDF reflect what was sent.
     */
    @Test
    public void submitNeedsASectionThenPostsAndLeaves() throws Exception {
        Activity form = openQuotations();
        header(form, "Riverside Tower", TODAY);
        // The header is saved but no section is ticked, so submit shows a toast and the form stays
        // open.
        tap(form, R.id.submit);
        assertEquals("Quotation can't blank", toastText());
        assertFalse(form.isFinishing());

        tap(form, R.id.work_order_chk);
        tap(form, R.id.quotation_work_order);
        type(form, R.id.edit_work_order_contract_value, "250000");
        type(form, R.id.edit_work_order_number_of_person, "14");
        tap(form, R.id.attachment_chk);
        tap(form, R.id.quotation_attachment);
        tap(form, R.id.minWage);
        tap(form, R.id.submit);
        // Posting is asynchronous, so the test waits for the activity to start finishing before
        // reading the toast.
        idleUntil(form::isFinishing);
        assertEquals("Quotation added successfully", toastText());
        // After a successful submit the header preferences are reset to "N/A", which the reopened
        // form below shows as empty fields.
        assertEquals("N/A", Preferences.getStringPreference(form, "edit_company_name"));
        assertEquals("N/A", Preferences.getStringPreference(form, "text_date"));

        Activity again = quotations();
        assertEquals("", text(again, R.id.edit_company_name));
        assertEquals("", text(again, R.id.text_date));
        Activity detail = openRow(showList(again), "Riverside Tower");
        // The detail shows only the ticked sections: work order is visible and provision is gone.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_work_order_details).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.quotation_details_provision).getVisibility());
        assertEquals("Attachment : \nMinimum Wages", text(detail, R.id.attachment_text));
        String pdf = download(detail, R.id.work_order_date_image);
        // The work order PDF holds the typed contract value, person count and company as "key:
        // value" text.
        assertTrue(pdf, pdf.contains("amount: 250000") && pdf.contains("no_person: 14") && pdf.contains("Company: Riverside Tower"));
    }

    /**
     * The month list shows the current month, filters by search, switches months through the
     * picker and loads a second page while a search is active.
     */
    @Test
    public void listLoadsMonthSearchesPicksAnotherAndPages() throws Exception {
        openQuotations();
        submit("Lakeview Clinic", TODAY);
        submit("Orchid Hotel", TODAY);
        // Three years back keeps these January rows apart from the current month's rows.
        int pastYear = TODAY.get(Calendar.YEAR) - 3;
        // Eleven quotations in one month are one more than the first page holds, as the count of
        // 10 below shows.
        for (int i = 1; i <= 11; i++) {
            Calendar day = Calendar.getInstance();
            day.set(pastYear, Calendar.JANUARY, i);
            submit("Depot " + i, day);
        }

        Activity tabs = quotations();
        RecyclerView list = showList(tabs);
        // The header label reads "MM, yyyy" for the current month, for example "03, 2024".
        assertEquals(String.format(Locale.US, "%1$tm, %1$tY", TODAY), text(tabs, R.id.text_showing_data));
        List<String> rows = rows(list);
        // A new quotation is listed with its company and date and the status Pending.
        assertTrue(rows.toString(), rows.contains("Lakeview Clinic|" + date(TODAY) + "|Pending"));
        assertTrue(rows.toString(), rows.contains("Orchid Hotel|" + date(TODAY) + "|Pending"));

        // The search ignores case: "orchid" keeps only Orchid Hotel.
        type(tabs, R.id.input_search, "orchid");
        assertEquals(1, rows(list).size());
        assertTrue(rows(list).get(0).startsWith("Orchid Hotel|"));
        // A search with no match shows the no-search-match message rather than the no-data one.
        type(tabs, R.id.input_search, "Zeta Plaza");
        assertTrue(tabs.findViewById(R.id.text_no_data_available).isShown());
        assertEquals(tabs.getString(R.string.no_search_match), text(tabs, R.id.text_no_data_available));
        // Searching by the date string matches at least the two rows submitted today.
        type(tabs, R.id.input_search, date(TODAY));
        assertTrue(rows(list).size() >= 2);

        // The month picker here is one-based, so 1 is January, as the "01, " label confirms.
        pickMonth(tabs, 1, pastYear);
        assertEquals("01, " + pastYear, text(tabs, R.id.text_showing_data));
        // Waits until the January page has arrived with Depot 11, the last one submitted and the
        // latest dated, at the top.
        idleUntil(() -> rows(list).size() > 0 && rows(list).get(0).startsWith("Depot 11|"));
        assertEquals(10, list.getAdapter().getItemCount());
        // The next page comes in while a search that matches every row is on.
        type(tabs, R.id.input_search, "depot");
        // Scrolling to the last loaded row asks for the next page; the wait ends when the eleventh
        // row is in the adapter.
        list.scrollToPosition(9);
        idleUntil(() -> list.getAdapter().getItemCount() == 11);
        // Scrolling again lays out the eleventh row so rows(), which reads only laid-out children,
        // can see it.
        list.scrollToPosition(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows(list).contains("Depot 1|01-01-" + pastYear + "|Pending"));

        // February of that year has no quotations, so the empty message is shown and the list is
        // hidden.
        pickMonth(tabs, 2, pastYear);
        TextView none = tabs.findViewById(R.id.text_no_data_available);
        idleUntil(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(tabs.getString(R.string.quotation_data_not_exists), none.getText().toString());
        assertEquals(View.GONE, list.getVisibility());
    }

    /**
     * The detail lists the header and the ticked sections and attachments, writes each section's
     * PDF once, and reuses the stored files on a later tap or reopen.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h1000dp")
    public void detailShowsSectionsAndOpensStoredPdfs() throws Exception {
        Activity form = openQuotations();
        header(form, "Crescent Mall", TODAY);
        tap(form, R.id.provison_chk);
        tap(form, R.id.quatation_provision);
        // 11000 x 4 = 44000, and every other provision field is left empty.
        provision(form, "11000", "4", "", "", "", "", "", "");
        tap(form, R.id.calculate);
        tap(form, R.id.labour_contract_chk);
        tap(form, R.id.quotation_labour_contract);
        type(form, R.id.edit_gunman, "21000");
        tap(form, R.id.calculate_labour_contract);
        tap(form, R.id.attachment_chk);
        tap(form, R.id.quotation_attachment);
        tap(form, R.id.brochure);
        tap(form, R.id.certificate);
        tap(form, R.id.submit);
        idleUntil(form::isFinishing);

        Activity detail = openRow(showList(quotations()), "Crescent Mall");
        // The id extra in the detail intent names the stored PDFs as prefix + id + ".pdf".
        String id = detail.getIntent().getStringExtra("id");
        assertEquals("Crescent Mall", text(detail, R.id.text_company_name));
        assertEquals("Asha Rao", text(detail, R.id.text_person_name));
        assertEquals("12 Park Street", text(detail, R.id.text_address));
        assertEquals("9876501234", text(detail, R.id.text_mobile));
        assertEquals("asha@mills.in", text(detail, R.id.text_email));
        assertEquals(date(TODAY), text(detail, R.id.text_date));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.quotation_details_provision).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.labour_contract_details).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.layout_work_order_details).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.layout_security_service_details).getVisibility());
        assertEquals("Attachment : \nCompany Brochure\nCertificates", text(detail, R.id.attachment_text));

        File stored = pdfFile(Constants.QUOTATION_PROVISION + id + ".pdf");
        String pdf = download(detail, R.id.quotation_form_data_image);
        // The download has written the provision PDF to the quotation media folder under the app's
        // Pictures directory.
        assertTrue(stored.isFile());
        assertTrue(pdf, pdf.contains("title: Charge For  Security Guard,  charge: 11000,  qty: 4,  total: 44000.00"));
        assertTrue(pdf, pdf.contains("total: 44000.00"));
        // After a successful download the icon switches from download to view.
        assertEquals(R.drawable.view, drawable(detail, R.id.quotation_form_data_image));
        StartTest.save(detail, shot("quotation-detail.png"));
        // Tapping view again opens a viewer, and the unchanged modification time shows the stored
        // file was reused rather than written again.
        long modified = stored.lastModified();
        tap(detail, R.id.quotation_form_data_image);
        assertNotNull(shadowOf(application()).getNextStartedActivity());
        assertEquals(modified, stored.lastModified());
        assertTrue(download(detail, R.id.labor_contractor_date_image).contains("total: 21000.00"));
        assertTrue(pdfFile(Constants.QUOTATION_LABOUR + id + ".pdf").isFile());

        // Restarting the detail with the same intent finds both PDFs already on disk, so both
        // icons start as view.
        Activity reopened = StartTest.start(detail.getIntent());
        idleUntil(() -> text(reopened, R.id.text_company_name).equals("Crescent Mall"));
        assertEquals(R.drawable.view, drawable(reopened, R.id.quotation_form_data_image));
        assertEquals(R.drawable.view, drawable(reopened, R.id.labor_contractor_date_image));
    }

    /**
     * Empty figures count as zero: a row missing a charge or a qty totals 0.00, and empty
     * percentages add no charge.
     */
    @Test
    public void sumsWithoutPercentagesAndRowsMissingAFigure() throws Exception {
        Activity form = openQuotations();
        header(form, "Northgate School", TODAY);
        tap(form, R.id.provison_chk);
        tap(form, R.id.quatation_provision);
        // Guard has no charge, so 5 guards total 0; head 20000 x 2 = 40000 plus supervisor 17000 x
        // 1 = 17000 gives 57000, and with no percentages the final equals the sum.
        provision(form, "", "5", "20000", "2", "17000", "1", "", "");
        tap(form, R.id.calculate);
        assertEquals("0.00", text(form, R.id.text_provision_security_guard_total));
        assertEquals("57000.00", text(form, R.id.text_provision_grand_total));
        assertEquals("57000.00", text(form, R.id.text_provision_total));
        assertEquals("0.00", text(form, R.id.text_provision_management_charge));
        assertEquals("0.00", text(form, R.id.text_provision_gov_GST));
        assertEquals("57000.00", text(form, R.id.text_provision_grand_total_final));

        // GST 12% of 57000 is 6840, leaving 50160 with no management charge.
        type(form, R.id.gst_percentage, "12");
        tap(form, R.id.calculate);
        assertEquals("6840.00", text(form, R.id.text_provision_gov_GST));
        assertEquals("50160.00", text(form, R.id.text_provision_grand_total_final));
        type(form, R.id.gst_percentage, "");
        // Management 5% of 57000 is 2850, leaving 54150, and with GST cleared no tax is taken.
        type(form, R.id.text_percentage, "5");
        tap(form, R.id.calculate);
        assertEquals("2850.00", text(form, R.id.text_provision_management_charge));
        assertEquals("54150.00", text(form, R.id.text_provision_total));
        assertEquals("54150.00", text(form, R.id.text_provision_grand_total_final));
        assertEquals("0.00", text(form, R.id.text_provision_gov_GST));
        // Clearing the percentage brings the final back to the plain sum of 57000.
        type(form, R.id.text_percentage, "");
        tap(form, R.id.calculate);
        assertEquals("0.00", text(form, R.id.text_provision_management_charge));
        assertEquals("57000.00", text(form, R.id.text_provision_grand_total_final));

        tap(form, R.id.labour_contract_chk);
        tap(form, R.id.quotation_labour_contract);
        // Calculating the labour contract with nothing typed gives 0.00.
        tap(form, R.id.calculate_labour_contract);
        assertEquals("0.00", text(form, R.id.labour_contract_total));
    }

    /**
     * The tabs activity is built through a controller so the test owns its lifecycle; the View tab
     * starts the month load, and leave runs right after the click without idling, so the screen
     * goes away while the reply is still pending, and the test passes if nothing throws.
     */
    @Test
    public void leavingTheListBeforeItsAnswerIsSafe() throws Exception {
        hub = StartTest.start(signIn());
        tap(hub, R.id.card_quotations);
        // The captured intent from the hub is handed to the controller rather than to
        // StartTest.start, keeping control of the activity's lifecycle.
        ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class, shadowOf(hub).getNextStartedActivity()).setup();
        ((TabLayout) tabs.get().findViewById(R.id.tab_layout)).getTabAt(1).view.performClick();
        leave(tabs);
    }

    @Test
    public void failedDownloadKeepsTheIconAndOpensNothing() throws Exception {
        openQuotations();
        submit("Bayside Port", TODAY);
        Activity detail = openRow(showList(quotations()), "Bayside Port");
        // The storage the PDFs go to can't take the file: a plain file stands where the folder goes.
        File folder = pdfFile("x").getParentFile();
        // Only the parent is created, so createNewFile can put a plain file where the quotation
        // folder should be.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        tap(detail, R.id.work_order_date_image);
        // The download runs asynchronously, so the test waits for the error toast.
        idleUntil(() -> "Error in downloading pdf.".equals(toastText()));
        assertNull(shadowOf(application()).getNextStartedActivity());
        assertEquals(R.drawable.ic_download, drawable(detail, R.id.work_order_date_image));
        assertEquals(View.GONE, detail.findViewById(R.id.progress2).getVisibility());
    }

    // The person's steps

    private Activity openQuotations() throws Exception {
        // Signs in, starts the hub and keeps it in hub, then opens the quotations tabs from it.
        hub = StartTest.start(signIn());
        return quotations();
    }

    /** Taps Quotations on the hub and starts the tabs screen it asks for. */
    private Activity quotations() throws Exception {
        // Each call taps the card again and takes the new intent, so every call gives a fresh tabs
        // screen.
        tap(hub, R.id.card_quotations);
        Intent intent = shadowOf(hub).getNextStartedActivity();
        // The hub sends the section name in the intent so the tabs screen opens on quotations.
        assertEquals("quotation", intent.getStringExtra("section"));
        return StartTest.start(intent);
    }

    /**
     * Fills the header with fixed person, address, mobile and email values plus the given company
     * and date, saves it, and checks that the save was accepted.
     */
    private static void header(Activity form, String company, Calendar day) {
        type(form, R.id.edit_company_name, company);
        type(form, R.id.edit_person_name, "Asha Rao");
        type(form, R.id.edit_address, "12 Park Street");
        type(form, R.id.edit_mobile, "9876501234");
        type(form, R.id.edit_email, "asha@mills.in");
        pickDate(form, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        tap(form, R.id.card_save);
        assertEquals("Applied", toastText());
    }

    /** A quotation with the work order section, sent from a new form. */
    private void submit(String company, Calendar day) throws Exception {
        // The work order box is ticked but its fields are left empty, and the helper waits until
        // the form finishes so the quotation has been posted before the next one.
        Activity form = quotations();
        header(form, company, day);
        tap(form, R.id.work_order_chk);
        tap(form, R.id.submit);
        idleUntil(form::isFinishing);
    }

    /**
     * Values go into the fields in the order of ids, so callers pass all eight: guard charge and
     * qty, head charge and qty, supervisor charge and qty, management percentage, GST percentage.
     */
    private static void provision(Activity form, String... values) {
        int[] ids = {R.id.edit_provision_security_guard_charge, R.id.edit_provision_security_guard_qty,
                R.id.edit_provision_security_guard_head_charge, R.id.edit_provision_security_guard_head_qty,
                R.id.edit_provision_security_supervisor_charge, R.id.edit_provision_security_supervisor_qty,
                R.id.text_percentage, R.id.gst_percentage};
        for (int i = 0; i < ids.length; i++) type(form, ids[i], values[i]);
    }

    /**
     * Opens the date dialog from the date field, sets a zero-based month, confirms, and returns
     * the text the form then shows.
     */
    private static String pickDate(Activity form, int year, int month, int day) {
        tap(form, R.id.text_date);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, matching Calendar.MONTH, so callers pass Calendar
        // values straight through.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text(form, R.id.text_date);
    }

    /** Taps the View tab and waits for the month's rows or its empty message. */
    private static RecyclerView showList(Activity tabs) {
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(1).view.performClick();
        // Running the looper for 300 ms lets delayed work from the tab switch run before the wait
        // below begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        RecyclerView list = tabs.findViewById(R.id.quotations_recycler_view);
        // The wait ends when either an adapter is attached or the no-data message appears, so an
        // empty month does not hang.
        idleUntil(() -> list.getAdapter() != null || tabs.findViewById(R.id.text_no_data_available).getVisibility() == View.VISIBLE);
        return list;
    }

    /**
     * Sets the month sheet's pickers, confirms, and gives the reload 300 ms of looper time;
     * callers wait on the result themselves.
     */
    private static void pickMonth(Activity tabs, int month, int year) {
        tap(tabs, R.id.text_change_display_preference);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((NumberPicker) sheet.findViewById(R.id.picker_month)).setValue(month);
        ((NumberPicker) sheet.findViewById(R.id.picker_year)).setValue(year);
        sheet.findViewById(R.id.button_month_year_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The rows laid out, as "company|date|status". */
    private static List<String> rows(RecyclerView list) {
        // Idling first applies pending adapter changes, so the children read below are current.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read, so rows scrolled out of view are absent from the
        // result.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.text_party_name) + "|" + text(row, R.id.text_follow_up_date) + "|" + text(row, R.id.text_status));
        }
        return rows;
    }

    /** Taps the row of the company and starts the detail it asks for, once it has loaded. */
    private static Activity openRow(RecyclerView list, String company) throws Exception {
        // Matching on the "company|" prefix keeps "Depot 1" from matching "Depot 11".
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(company + "|")) {
                list.getChildAt(i).findViewById(R.id.card_visit_item).performClick();
            }
        }
        // The row click starts the detail from the tabs activity, so its next started intent is
        // the one to launch.
        Activity detail = StartTest.start(shadowOf((Activity) list.getContext()).getNextStartedActivity());
        idleUntil(() -> text(detail, R.id.text_company_name).equals(company));
        return detail;
    }

    /** Taps a section's icon, waits for the viewer intent and returns the text of the PDF it names. */
    private static String download(Activity detail, int icon) throws Exception {
        // The wait ends when any activity start is queued on the application, which the assertions
        // below check is a PDF viewer.
        tap(detail, icon);
        idleUntil(() -> shadowOf(application()).peekNextStartedActivity() != null);
        Intent view = shadowOf(application()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer needs read permission on the content URI to open the file.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.torrirex.provider", uri.getAuthority());
        // The file the provider's path names, under its external-files root.
        File file = new File(application().getExternalFilesDir(null), uri.getPath().substring("/external_files/".length()));
        try (PDDocument document = PDDocument.load(file)) {
            return new PDFTextStripper().getText(document);
        }
    }

    private static File pdfFile(String name) {
        // Resolves a name inside the quotation media folder under the app's Pictures directory,
        // which is where the stored PDFs are checked.
        return new File(application().getExternalFilesDir(Environment.DIRECTORY_PICTURES), Constants.MEDIA_FOLDER_QUOTATION + "/" + name);
    }

    private static String date(Calendar day) {
        // Day-month-year with leading zeros, so 5 March 2024 gives "05-03-2024".
        return String.format(Locale.US, "%1$td-%1$tm-%1$tY", day);
    }

    private static void tap(Activity activity, int id) {
        // The click is followed by an idle so work posted by the click has run before the caller
        // asserts.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
        // Idling after setText lets text listeners, such as the list search, apply the change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id), id);
    }

    private static String text(View parent, int id) {
        // If the given view itself carries the id it is used directly, so this works on a row's
        // own text view as well as on a container.
        View view = parent.getId() == id ? parent : parent.findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static int drawable(Activity activity, int id) {
        // Reports the drawable resource the image was created from, compared against R.drawable
        // ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String toastText() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        // The app's toasts use a custom view, so the message is read from its text_toast field;
        // null means no toast has been shown yet.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text_toast)).getText().toString();
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    private static File shot(String name) {
        // Screenshots go to the directory in the screenshot.dir system property, or to "target"
        // when it is not set.
        return new File(System.getProperty("screenshot.dir", "target"), name);
    }
}
