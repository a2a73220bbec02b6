/*
 * Drives a quotation form with a header (company, contact person, address, mobile, email, date)
 * and five sections (provision charges, labour contract, work order, contract basis and
 * attachments) that open from cards once their checkboxes are ticked. onCreateView inflates the
 * layout, binds the views in init, attaches every listener and prefills fields from Preferences.
 * The two Calculate buttons write two-decimal totals into text views, and submit reads those texts
 * back, so the figures sent are the ones last calculated. Save stores the header in Preferences,
 * which the card toggles check; submit validates the header, builds JSON for each section and
 * sends the ticked ones through addQuotation.
 */
package com.torrirex.fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.torrirex.Network.ApiClient;
import com.torrirex.Network.ApiService;
import com.torrirex.R;
import com.torrirex.model.CommonResponse;
import com.torrirex.utility.Common;
import com.torrirex.utility.LoadingDialog;
import com.torrirex.utility.Preferences;
import com.torrirex.utility.Toast;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps all form state in its view fields and the five section flags. No fragment arguments are
 * read, so each new view starts from the layout plus whatever Preferences hold for the header.
 */
public class AddQuotationFragment extends Fragment
{
    /**
     * Public no-argument constructor, which the fragment framework calls when it recreates the
     * fragment, so setup belongs in onCreateView rather than here.
     */
    public AddQuotationFragment()
    {

    }
    /**
     * Text views that display figures and headers. The provision totals and labour_contract_total
     * are written as two-decimal text by the Calculate listeners and read back as strings by
     * submit, so they carry the calculated results from one click to the next. card_save, submit,
     * calculate and calculate_labour_contract are text views used as buttons.
     */
    private AppCompatTextView text_provision_security_guard_head_total,text_provision_security_supervisor_total,calculate_labour_contract,calculate,labour_contract_total,labour_contract_date,labour_contract_address,text_work_order_date,edit_work_order_company,edit_contract_basis_address,card_save,submit,text_provision_grand_total,text_provision_grand_total_final,text_provision_gov_GST,text_provision_management_charge,text_provision_total,text_provision_security_guard_total,text_date,edit_provision_company_title,text_contract_basis_date;
    /**
     * Shown before the quotation request is sent and hidden on every callback path of
     * addQuotation.
     */
    private LoadingDialog loadingDialog;
    /**
     * App-specific toast, called here with a message, a drawable resource and a colour name
     * string.
     */
    private Toast toast;
    /**
     * Input fields: the header, the provision charge and quantity pairs with the management and
     * GST percentages, the twelve labour contract rates, the work order value and head count, and
     * the nine contract basis rates. Their text is read again on each click and never cached in
     * other fields.
     */
    private AppCompatEditText edit_company_name,edit_person_name,edit_address,edit_mobile,edit_email,edit_provision_security_guard_charge,edit_provision_security_guard_head_charge,edit_provision_security_supervisor_charge,management_percentage,gst_percentage,edit_provision_security_guard_qty,edit_provision_security_guard_head_qty,edit_provision_security_supervisor_qty,edit_chief,edit_security_officer,edit_asstt_security,edit_supervisor,edit_head_guard,edit_security_guard,edit_lady_searcher,edit_lady_guard,edit_gunman,edit_investigator,edit_x_driver_man,edit_bouncer,edit_work_order_contract_value,edit_work_order_number_of_person,edit_contract_basis_chief,edit_contract_basis_officer,edit_contract_basis_ass_security,edit_contract_basis_supervisor,edit_contract_basis_security_guard,edit_contract_basis_lady_searcher,edit_contract_basis_gunman,edit_contract_basis_investigator,edit_contract_basis_x_driverman;
    /**
     * Tappable headers of the five sections; each click listener toggles the matching layout in
     * the LinearLayout group below.
     */
    private CardView provisionCard, labourContractCard, workOrderCard, contractBasisCard, attachmentCard;
    /**
     * One flag per section, true while its layout is hidden. All start true, so the first click
     * that passes a card's checks makes its section visible.
     */
    private boolean provisionHidden = true, labourContractHidden = true, workOrderHidden = true, contractBasisHidden = true, attachmentHidden = true;
    /**
     * Section bodies that the cards switch between VISIBLE and GONE; GONE also frees the space
     * they take in the layout.
     */
    private LinearLayout securityLayout, labourContractLayout, workOrderLayout, securityServiceContract, attachmentLayout;
    /**
     * brochure, customerList, minWage and certificate pick attachments: the text of each ticked
     * box goes into the attachments array. The five *_chk boxes decide both which sections go into
     * the request and whether their cards toggle at all.
     */
    private CheckBox brochure, customerList, minWage, certificate, provison_chk, work_order_chk, labour_contract_chk, contract_basis_chk, attachment_chk;

    /**
     * Only defers to the base class. No views exist yet at this point, so all wiring happens in
     * onCreateView.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_add_quotation, container, false);

        // init must run before any listener below, since every listener and the prefill block use
        // the fields it assigns.
        init(view);

        // Sums the twelve labour contract rates into labour_contract_total. Empty fields count as
        // 0; for example 15000 for chief, 9000 for security guard and the rest empty give
        // "24000.00".
        calculate_labour_contract.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // g_total gathers the sum; each total_* local receives one field's parsed value.
                double total_chief = 0, total_so = 0, total_asstt = 0, total_sup = 0, total_hg = 0, total_sg = 0, total_ls = 0, total_lg = 0, total_gm = 0, total_inv = 0, total_xdr = 0, total_bouncer = 0, g_total = 0;
                // Every block below follows one pattern: read the text, skip it when empty,
                // otherwise parse it as a double and add it to g_total.
                Editable chief = edit_chief.getText();
                if (chief != null && !edit_chief.getText().toString().isEmpty()) {
                    total_chief = Double.parseDouble(edit_chief.getText().toString());
                    g_total = g_total + total_chief;
                }
                Editable officer = edit_security_officer.getText();
                if (officer != null && !edit_security_officer.getText().toString().isEmpty()) {
                    total_so = Double.parseDouble(edit_security_officer.getText().toString());
                    g_total = g_total + total_so;
                }
                Editable asstt = edit_asstt_security.getText();
                if (asstt != null && !edit_asstt_security.getText().toString().isEmpty()) {
                    total_asstt = Double.parseDouble(edit_asstt_security.getText().toString());
                    g_total = g_total + total_asstt;
                }
                Editable supervisor = edit_supervisor.getText();
                if (supervisor != null && !edit_supervisor.getText().toString().isEmpty()) {
                    total_sup = Double.parseDouble(edit_supervisor.getText().toString());
                    g_total = g_total + total_sup;
                }
                Editable head = edit_head_guard.getText();
                if (head != null && !edit_head_guard.getText().toString().isEmpty()) {
                    total_hg = Double.parseDouble(edit_head_guard.getText().toString());
                    g_total = g_total + total_hg;
                }
                Editable security = edit_security_guard.getText();
                if (security != null && !edit_security_guard.getText().toString().isEmpty()) {
                    total_sg = Double.parseDouble(edit_security_guard.getText().toString());
                    g_total = g_total + total_sg;
                }
                Editable ladySearcher = edit_lady_searcher.getText();
                if (ladySearcher != null && !edit_lady_searcher.getText().toString().isEmpty()) {
                    total_ls = Double.parseDouble(edit_lady_searcher.getText().toString());
                    g_total = g_total + total_ls;
                }
                Editable ladyGuard = edit_lady_guard.getText();
                if (ladyGuard != null && !edit_lady_guard.getText().toString().isEmpty()) {
                    total_lg = Double.parseDouble(edit_lady_guard.getText().toString());
                    g_total = g_total + total_lg;
                }
                Editable gunman = edit_gunman.getText();
                if (gunman != null && !edit_gunman.getText().toString().isEmpty()) {
                    total_gm = Double.parseDouble(edit_gunman.getText().toString());
                    g_total = g_total + total_gm;
                }
                Editable investigator = edit_investigator.getText();
                if (investigator != null && !edit_investigator.getText().toString().isEmpty()) {
                    total_inv = Double.parseDouble(edit_investigator.getText().toString());
                    g_total = g_total + total_inv;
                }
                Editable xDriver = edit_x_driver_man.getText();
                if (xDriver != null && !edit_x_driver_man.getText().toString().isEmpty()) {
                    total_xdr = Double.parseDouble(edit_x_driver_man.getText().toString());
                    g_total = g_total + total_xdr;
                }
                Editable bouncer = edit_bouncer.getText();
                if (bouncer != null && !edit_bouncer.getText().toString().isEmpty()) {
                    total_bouncer = Double.parseDouble(edit_bouncer.getText().toString());
                    g_total = g_total + total_bouncer;
                }
                // Locale.US fixes a dot as the decimal separator and two decimals, so 24000 shows
                // as "24000.00"; submit sends this string as the labour block's total.
                labour_contract_total.setText(String.format(Locale.US, "%.2f", g_total));
            }
        });
        // Computes the provision table: three rows of charge times quantity, their sum, a
        // management charge and a GST line, each shown as two-decimal text.
        calculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // total1 to total3 are the row totals for security guard, head guard and
                // supervisor; grand_total is their sum.
                double total1 = 0, total2 = 0, total3 = 0, grand_total = 0;
                Editable guard = edit_provision_security_guard_charge.getText();
                // A row counts only when both its charge and its quantity are filled. Otherwise
                // its total stays 0 and its text view shows "0.00".
                if (guard != null && !edit_provision_security_guard_charge.getText().toString().isEmpty() && edit_provision_security_guard_qty.getText() != null && !edit_provision_security_guard_qty.getText().toString().isEmpty()) {
                    double charge = Double.parseDouble(edit_provision_security_guard_charge.getText().toString());
                    double qty = Double.parseDouble(edit_provision_security_guard_qty.getText().toString());
                    // For example a charge of 500 with a quantity of 2 gives total1 = 1000.
                    total1 = charge * qty;
                    // Plain assignment is enough here because this is the first row and
                    // grand_total still holds 0.
                    grand_total = total1;
                }
                Editable headGuard = edit_provision_security_guard_head_charge.getText();
                // Same rule for the head guard row: both fields must be filled for total2 to be
                // set and added.
                if (headGuard != null && !edit_provision_security_guard_head_charge.getText().toString().isEmpty() && edit_provision_security_guard_head_qty.getText() != null && !edit_provision_security_guard_head_qty.getText().toString().isEmpty()) {
                    double charge = Double.parseDouble(edit_provision_security_guard_head_charge.getText().toString());
                    double qty = Double.parseDouble(edit_provision_security_guard_head_qty.getText().toString());
                    total2 = charge * qty;
                    grand_total = grand_total + total2;
                }
                Editable supervisor = edit_provision_security_supervisor_charge.getText();
                // Same rule for the supervisor row, feeding total3.
                if (supervisor != null && !edit_provision_security_supervisor_charge.getText().toString().isEmpty() && edit_provision_security_supervisor_qty.getText() != null && !edit_provision_security_supervisor_qty.getText().toString().isEmpty()) {
                    double charge = Double.parseDouble(edit_provision_security_supervisor_charge.getText().toString());
                    double qty = Double.parseDouble(edit_provision_security_supervisor_qty.getText().toString());
                    total3 = charge * qty;
                    grand_total = grand_total + total3;
                }
                // Locale.US keeps a dot as the decimal separator. Double.parseDouble in the GST
                // branch needs that when it reads text_provision_total back, and a comma would
                // make the read throw NumberFormatException.
                text_provision_security_guard_total.setText(String.format(Locale.US, "%.2f", total1));
                text_provision_security_guard_head_total.setText(String.format(Locale.US, "%.2f", total2));
                text_provision_security_supervisor_total.setText(String.format(Locale.US, "%.2f", total3));
                // text_provision_grand_total shows the sum before any management charge or GST is
                // applied.
                text_provision_grand_total.setText(String.format(Locale.US, "%.2f", grand_total));
                // With the percentage field empty, the total is the plain sum of the three rows and
                // the charge is 0.
                if (management_percentage.getText() != null) {
                    if (management_percentage.getText().toString().isEmpty()) {
                        double total = total1 + total2 + total3;
                        text_provision_total.setText(String.format(Locale.US, "%.2f", total));
                        text_provision_management_charge.setText(String.format(Locale.US, "%.2f", 0.0));
                    } else {
                        // gt is the same sum as grand_total, worked out again from the three rows.
                        double gt = total1 + total2 + total3;
                        // Double.valueOf returns a boxed Double; unboxing into pn makes it act
                        // like parseDouble.
                        double pn = Double.valueOf(management_percentage.getText().toString());
                        // tt is pn percent of gt: with gt 1000 and 10 in the field, tt = (1000 /
                        // 100) * 10 = 100 and result = 900. The charge is taken off the sum, so
                        // the total shown is lower than the grand total.
                        double tt = (gt / 100) * pn;
                        double result = gt - tt;
                        // The GST branch reads this text back, so it must stay in the Locale.US
                        // format.
                        text_provision_total.setText(String.format(Locale.US, "%.2f", result));
                        text_provision_management_charge.setText(String.format(Locale.US, "%.2f", tt));
                    }
                }
                // GST is evaluated only after the management block, so it sees the total that
                // block just wrote.
                if (gst_percentage.getText() != null) {
                    // With no GST percentage, the final figure is copied as text from the total and
                    // the GST is 0.
                    if (gst_percentage.getText().toString().isEmpty()) {
                        text_provision_grand_total_final.setText(text_provision_total.getText().toString());
                        text_provision_gov_GST.setText(String.format(Locale.US, "%.2f", 0.0));
                    } else {
                        // GST is worked out from the total the management branch just wrote, so
                        // that block must run first. With 900 there and 18 in the field, tx is 9,
                        // r is 162 and the final figure is 738. Like the management charge, the
                        // tax is subtracted.
                        double tx = Double.parseDouble(text_provision_total.getText().toString()) / 100;
                        double gp = Double.valueOf(gst_percentage.getText().toString());
                        double r = tx * gp;
                        double gt = Double.parseDouble(text_provision_total.getText().toString()) - r;
                        text_provision_grand_total_final.setText(String.format(Locale.US, "%.2f", gt));
                        text_provision_gov_GST.setText(String.format(Locale.US, "%.2f", r));
                    }
                }
            }
        });
        // Tapping the date text opens the picker. getActivity() is checked because the picker
        // needs an activity context and returns null while the fragment is detached.
        text_date.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (getActivity() != null) {
                    onDateSelection();
                }
            }
        });
        // Submit validates the header, builds the JSON for every section and sends the ticked
        // ones.
        submit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // If any header getText() returns null, the click does nothing and shows no
                // message. Otherwise the checks run in the order below, and only the first one
                // that fails shows a toast.
                if (getActivity() != null && edit_company_name.getText() != null && edit_person_name.getText() != null && edit_address.getText() != null && edit_mobile.getText() != null && edit_email.getText() != null && text_date.getText() != null)
                {
                    if (edit_company_name.getText().toString().isEmpty()) {
                        toast.show("Enter company", R.drawable.ic_info, "colorRed");
                    } else if (edit_person_name.getText().toString().isEmpty()) {
                        toast.show("Enter Person name", R.drawable.ic_info, "colorRed");
                    } else if (edit_address.getText().toString().isEmpty()) {
                        toast.show("Enter address", R.drawable.ic_info, "colorRed");
                    } else if (edit_mobile.getText().toString().isEmpty()) {
                        toast.show("Enter mobile", R.drawable.ic_info, "colorRed");
                    } else if (edit_email.getText().toString().isEmpty()) {
                        toast.show("Enter Email", R.drawable.ic_info, "colorRed");
                    } else if (!Common.validateEmail(edit_email.getText().toString())) {
                        toast.show("Enter Valid Email", R.drawable.ic_info, "colorRed");
                    } else if (text_date.getText().toString().isEmpty()) {
                        toast.show("select date", R.drawable.ic_info, "colorRed");
                    } else {
                        // Every section's JSON is built whether or not its checkbox is ticked. The
                        // checkbox checks below only decide which sections go into the request.
                        JSONObject provision = new JSONObject();
                        // A JSONException here leaves provision with whatever keys were added so
                        // far; the stack trace is printed and submit carries on.
                        try {
                            // An empty string is the fallback when getText() is null, so each row
                            // still has all four keys.
                            String charge = "", qty = "";
                            if (edit_provision_security_guard_charge.getText() != null) {
                                charge = edit_provision_security_guard_charge.getText().toString();
                            }
                            if (edit_provision_security_guard_qty.getText() != null) {
                                qty = edit_provision_security_guard_qty.getText().toString();
                            }
                            // charges holds three rows in a fixed order (guard, head guard,
                            // supervisor), each with title, raw charge and quantity text, and the
                            // row total text.
                            JSONArray jsonArray = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("title", "Charge For  Security Guard");
                            jsonObject.put("charge", charge);
                            jsonObject.put("qty", qty);
                            // The total is the text from the last Calculate click; editing a
                            // charge or quantity afterwards does not change it until Calculate
                            // runs again.
                            jsonObject.put("total", text_provision_security_guard_total.getText().toString());
                            jsonArray.put(jsonObject);

                            // Head guard row, built the same way as the guard row.
                            String charge1 = "", qty1 = "";
                            if (edit_provision_security_guard_head_charge.getText() != null) {
                                charge1 = edit_provision_security_guard_head_charge.getText().toString();
                            }
                            if (edit_provision_security_guard_head_qty.getText() != null) {
                                qty1 = edit_provision_security_guard_head_qty.getText().toString();
                            }
                            JSONObject jsonObject1 = new JSONObject();
                            jsonObject1.put("title", "Charge For Security Head Guard");
                            jsonObject1.put("charge", charge1);
                            jsonObject1.put("qty", qty1);
                            jsonObject1.put("total", text_provision_security_guard_head_total.getText().toString());
                            jsonArray.put(jsonObject1);

                            // Supervisor row, built the same way.
                            String charge2 = "", qty2 = "";
                            if (edit_provision_security_supervisor_charge.getText() != null) {
                                charge2 = edit_provision_security_supervisor_charge.getText().toString();
                            }
                            if (edit_provision_security_supervisor_qty.getText() != null) {
                                qty2 = edit_provision_security_supervisor_qty.getText().toString();
                            }
                            JSONObject jsonObject2 = new JSONObject();
                            jsonObject2.put("title", "Charge For Security Supervisor");
                            jsonObject2.put("charge", charge2);
                            jsonObject2.put("qty", qty2);
                            jsonObject2.put("total", text_provision_security_supervisor_total.getText().toString());
                            jsonArray.put(jsonObject2);

                            // provision gets charges, the row array, and total, the pre-charge sum
                            // text; Provider is added below.
                            provision.put("charges", jsonArray);
                            provision.put("total", text_provision_grand_total.getText().toString());
                            // jsonArray1 lists four summary lines in display order: management
                            // charge, total, GST and grand total.
                            JSONArray jsonArray1 = new JSONArray();

                            String percent = "";
                            if (management_percentage.getText() != null) {
                                percent = management_percentage.getText().toString();
                            }
                            JSONObject jsonObject3 = new JSONObject();
                            // The percentage text follows a space, so 10 gives "Management Charge
                            // 10"; with the field empty the title ends in that space.
                            jsonObject3.put("title", "Management Charge ".concat(percent));
                            jsonObject3.put("charge", text_provision_management_charge.getText().toString());
                            jsonArray1.put(jsonObject3);

                            // The total line carries the text left after the management charge, as
                            // the Calculate listener wrote it.
                            JSONObject jsonObject4 = new JSONObject();
                            jsonObject4.put("title", "Total");
                            jsonObject4.put("charge", text_provision_total.getText().toString());
                            jsonArray1.put(jsonObject4);

                            String percent1 = "";
                            if (gst_percentage.getText() != null) {
                                percent1 = gst_percentage.getText().toString();
                            }
                            JSONObject jsonObject5 = new JSONObject();
                            // Here the percentage is appended directly, so 18 gives "As Per
                            // Government Rules GST Tax18".
                            jsonObject5.put("title", "As Per Government Rules GST Tax".concat(percent1));
                            jsonObject5.put("charge", text_provision_gov_GST.getText().toString());
                            jsonArray1.put(jsonObject5);

                            // The grand total line carries the final figure after GST, or the
                            // copied total when no GST percentage was given.
                            JSONObject jsonObject6 = new JSONObject();
                            jsonObject6.put("title", "Grand Total");
                            jsonObject6.put("charge", text_provision_grand_total_final.getText().toString());
                            jsonArray1.put(jsonObject6);
                            // The summary lines go under the key Provider, next to charges and
                            // total.
                            provision.put("Provider", jsonArray1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Logs the built JSON at error level under the tag Provision; nothing else
                        // reads this output.
                        Log.e("Provision", String.valueOf(provision));

                        // Twelve rows in the order of the labour contract calculation. Each row
                        // carries the raw text typed, and the block adds the total last shown by its
                        // Calculate button.
                        JSONObject labourLawBlock = new JSONObject();
                        try {
                            JSONArray labour = new JSONArray();
                            // Each raw text defaults to an empty string when getText() is null, so
                            // all twelve rows exist even when nothing was typed.
                            String chief = "", officer = "", asstt = "", supervisor = "", head_guard = "", security_guard = "", lady_searcher = "", lady_guard = "", gunman = "", investigator = "", xdriver = "", bouncer = "";
                            if (edit_chief.getText() != null) {
                                chief = edit_chief.getText().toString();
                            }
                            if (edit_security_officer.getText() != null) {
                                officer = edit_security_officer.getText().toString();
                            }
                            if (edit_asstt_security.getText() != null) {
                                asstt = edit_asstt_security.getText().toString();
                            }
                            if (edit_supervisor.getText() != null) {
                                supervisor = edit_supervisor.getText().toString();
                            }
                            if (edit_head_guard.getText() != null) {
                                head_guard = edit_head_guard.getText().toString();
                            }
                            if (edit_security_guard.getText() != null) {
                                security_guard = edit_security_guard.getText().toString();
                            }
                            if (edit_lady_searcher.getText() != null) {
                                lady_searcher = edit_lady_searcher.getText().toString();
                            }
                            if (edit_lady_guard.getText() != null) {
                                lady_guard = edit_lady_guard.getText().toString();
                            }
                            if (edit_gunman.getText() != null) {
                                gunman = edit_gunman.getText().toString();
                            }
                            if (edit_investigator.getText() != null) {
                                investigator = edit_investigator.getText().toString();
                            }
                            if (edit_x_driver_man.getText() != null) {
                                xdriver = edit_x_driver_man.getText().toString();
                            }
                            if (edit_bouncer.getText() != null) {
                                bouncer = edit_bouncer.getText().toString();
                            }

                            // Each row has only title and charge: unlike the provision rows there
                            // is no quantity or per-row total.
                            JSONObject jsonObject9 = new JSONObject();
                            jsonObject9.put("title", "Chief Security Officer");
                            jsonObject9.put("charge", chief);
                            labour.put(jsonObject9);

                            JSONObject jsonObject10 = new JSONObject();
                            jsonObject10.put("title", "Security Officer");
                            jsonObject10.put("charge", officer);
                            labour.put(jsonObject10);

                            JSONObject jsonObject11 = new JSONObject();
                            jsonObject11.put("title", "Asstt. Security Officer");
                            jsonObject11.put("charge", asstt);
                            labour.put(jsonObject11);

                            JSONObject jsonObject12 = new JSONObject();
                            jsonObject12.put("title", "Security Supervisor");
                            jsonObject12.put("charge", supervisor);
                            labour.put(jsonObject12);

                            JSONObject jsonObject13 = new JSONObject();
                            jsonObject13.put("title", "Security Head Guard");
                            jsonObject13.put("charge", head_guard);
                            labour.put(jsonObject13);

                            JSONObject jsonObject14 = new JSONObject();
                            jsonObject14.put("title", "Security Guard");
                            jsonObject14.put("charge", security_guard);
                            labour.put(jsonObject14);

                            JSONObject jsonObject15 = new JSONObject();
                            jsonObject15.put("title", "Lady Searcher");
                            jsonObject15.put("charge", lady_searcher);
                            labour.put(jsonObject15);

                            JSONObject jsonObject16 = new JSONObject();
                            jsonObject16.put("title", "Lady Guard");
                            jsonObject16.put("charge", lady_guard);
                            labour.put(jsonObject16);

                            JSONObject jsonObject17 = new JSONObject();
                            jsonObject17.put("title", "Gunman");
                            jsonObject17.put("charge", gunman);
                            labour.put(jsonObject17);

                            JSONObject jsonObject18 = new JSONObject();
                            jsonObject18.put("title", "Investigator");
                            jsonObject18.put("charge", investigator);
                            labour.put(jsonObject18);

                    JSONObject jsonObject19 = new JSONObject();
                    jsonObject19.put("title", "X Driverman");
                    jsonObject19.put("charge", xdriver);
                    labour.put(jsonObject19);

                    JSONObject jsonObject20 = new JSONObject();
                    jsonObject20.put("title", "Bouncer");
                    jsonObject20.put("charge", bouncer);
                    labour.put(jsonObject20);
                    // labourLawBlock holds charges and total, the latter taken from
                    // labour_contract_total as it is displayed.
                    labourLawBlock.put("charges", labour);
                    labourLawBlock.put("total", labour_contract_total.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.e("labourContract", String.valueOf(labourLawBlock));
                        // The work order block holds three string values: the section date text,
                        // the contract value and the number of persons, all as typed.
                        JSONObject workOrder = new JSONObject();
                        // Both default to an empty string when getText() is null, so the keys are
                        // always present.
                        String contract_value = "", work_order_number_of_person = "";
                        if (edit_work_order_contract_value.getText() != null) {
                            contract_value = edit_work_order_contract_value.getText().toString();
                        }
                        if (edit_work_order_number_of_person.getText() != null) {
                            work_order_number_of_person = edit_work_order_number_of_person.getText().toString();
                        }
                        try {
                            // The section date goes in under contract_date; it is the text set by
                            // the prefill or by Save.
                            workOrder.put("contract_date", text_work_order_date.getText().toString());
                            workOrder.put("amount", contract_value);
                            workOrder.put("no_person", work_order_number_of_person);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.e("workOrder", String.valueOf(workOrder));

                        // Nine rows in a fixed order, each with title and raw charge text. Unlike
                        // the labour block there is no lady guard or bouncer row and no total key.
                        JSONObject contractBasis= new JSONObject();
                        try {
                            JSONArray jsonArray19 = new JSONArray();
                            // Same empty-string defaults as the labour block, one per contract
                            // basis field.
                            String chief = "", officer = "", asstt = "", supervisor = "", security_guard = "", lady_searcher = "", gunman = "", investigator = "", xdriver = "";
                            if (edit_contract_basis_chief.getText() != null) {
                                chief = edit_contract_basis_chief.getText().toString();
                            }
                            if (edit_contract_basis_officer.getText() != null) {
                                officer = edit_contract_basis_officer.getText().toString();
                            }
                            if (edit_contract_basis_ass_security.getText() != null) {
                                asstt = edit_contract_basis_ass_security.getText().toString();
                            }
                            if (edit_contract_basis_supervisor.getText() != null) {
                                supervisor = edit_contract_basis_supervisor.getText().toString();
                            }
                            if (edit_contract_basis_security_guard.getText() != null) {
                                security_guard = edit_contract_basis_security_guard.getText().toString();
                            }
                            if (edit_contract_basis_lady_searcher.getText() != null) {
                                lady_searcher = edit_contract_basis_lady_searcher.getText().toString();
                            }
                            if (edit_contract_basis_gunman.getText() != null) {
                                gunman = edit_contract_basis_gunman.getText().toString();
                            }
                            if (edit_contract_basis_investigator.getText() != null) {
                                investigator = edit_contract_basis_investigator.getText().toString();
                            }
                            if (edit_contract_basis_x_driverman.getText() != null) {
                                xdriver = edit_contract_basis_x_driverman.getText().toString();
                            }
                            JSONObject jsonObject21 = new JSONObject();
                            jsonObject21.put("title", "Chief Security Officer");
                            jsonObject21.put("charge", chief);
                            jsonArray19.put(jsonObject21);

                            JSONObject jsonObject22 = new JSONObject();
                            jsonObject22.put("title", "Security Officer");
                            jsonObject22.put("charge", officer);
                            jsonArray19.put(jsonObject22);

                            JSONObject jsonObject23 = new JSONObject();
                            jsonObject23.put("title", "Asstt. Security Officer");
                            jsonObject23.put("charge", asstt);
                            jsonArray19.put(jsonObject23);

                            JSONObject jsonObject24 = new JSONObject();
                            jsonObject24.put("title", "Security Supervisor");
                            jsonObject24.put("charge", supervisor);
                            jsonArray19.put(jsonObject24);

                            JSONObject jsonObject25 = new JSONObject();
                            jsonObject25.put("title", "Security Guard");
                            jsonObject25.put("charge", security_guard);
                            jsonArray19.put(jsonObject25);

                            JSONObject jsonObject26 = new JSONObject();
                            jsonObject26.put("title", "Lady Searcher");
                            jsonObject26.put("charge", lady_searcher);
                            jsonArray19.put(jsonObject26);

                            JSONObject jsonObject27 = new JSONObject();
                            jsonObject27.put("title", "Gunman/rifle man");
                            jsonObject27.put("charge", gunman);
                            jsonArray19.put(jsonObject27);

                            JSONObject jsonObject28 = new JSONObject();
                            jsonObject28.put("title", "Investigator");
                            jsonObject28.put("charge", investigator);
                            jsonArray19.put(jsonObject28);

                            JSONObject jsonObject29 = new JSONObject();
                            jsonObject29.put("title", "X Driverman");
                            jsonObject29.put("charge", xdriver);
                            jsonArray19.put(jsonObject29);
                            // charges is this block's only key.
                            contractBasis.put("charges", jsonArray19);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.e("contractBasis", String.valueOf(contractBasis));

                        // Collects the text of each ticked attachment box, in the order brochure,
                        // customerList, minWage, certificate.
                        JSONArray attachments = new JSONArray();
                        if (brochure.isChecked()) {
                            attachments.put(brochure.getText().toString());
                        }
                        if (customerList.isChecked()) {
                            attachments.put(customerList.getText().toString());
                        }
                        if (minWage.isChecked()) {
                            attachments.put(minWage.getText().toString());
                        }
                        if (certificate.isChecked()) {
                            attachments.put(certificate.getText().toString());
                        }

                        // Header values go in as plain strings, and each section goes in as its
                        // JSON text under its own key, so every value in the map is a String.
                        HashMap<String, String> map = new HashMap<>();
                        map.put("com_name", edit_company_name.getText().toString());
                        map.put("person_name", edit_person_name.getText().toString());
                        map.put("com_address", edit_address.getText().toString());
                        map.put("com_email", edit_email.getText().toString());
                        map.put("com_mobile_no", edit_mobile.getText().toString());
                        // The date is the header text, in the day-month-year form written by
                        // onDateSelection or restored from Preferences.
                        map.put("date", text_date.getText().toString());

                        // Keys pair with sections as follows: quotation_data carries provision,
                        // labor_contractor_date the labour block, work_order_date the work order
                        // and service_contract_date the contract basis.
                        if (provison_chk.isChecked()) {
                            map.put("quotation_data", String.valueOf(provision));
                        }
                        if (labour_contract_chk.isChecked()) {
                            map.put("labor_contractor_date", String.valueOf(labourLawBlock));
                        }
                        if (work_order_chk.isChecked()) {
                            map.put("work_order_date", String.valueOf(workOrder));
                        }
                        if (contract_basis_chk.isChecked()) {
                            map.put("service_contract_date", String.valueOf(contractBasis));
                        }
                        // attachments goes in only when the attachment section is ticked and at
                        // least one box is checked. Ticking the section with no boxes checked
                        // still lets the request go, without this key.
                        if (attachment_chk.isChecked() && attachments.length() > 0) {
                            map.put("attachments", String.valueOf(attachments));
                        }

                        // The blank check looks only at the five section boxes, not at whether any
                        // field was filled, so a ticked section with empty fields still passes.
                        if (!provison_chk.isChecked() && !labour_contract_chk.isChecked() && !work_order_chk.isChecked() && !contract_basis_chk.isChecked() && !attachment_chk.isChecked()) {
                            toast.show("Quotation can't blank", R.drawable.ic_info, "colorRed");
                        } else {
                            // Common.isInternetConnected gates the call; without a connection
                            // Common.NoInternetDialog is shown and nothing is sent.
                            if (Common.isInternetConnected(getActivity())) {
                                addQuotation(map);
                            } else {
                                Common.NoInternetDialog(getActivity());
                            }
                        }
                    }

                }
            }
        });
        // Prefill: copies the saved header from Preferences into the form and into the section
        // headers. A stored value counts only when it is neither null nor "N/A".
        if(getActivity() != null)
        {
            // The company name also fills the work order company and the provision title.
            if (Preferences.getStringPreference(getActivity(), "edit_company_name") != null && !Preferences.getStringPreference(getActivity(), "edit_company_name").equals("N/A"))
            {
                edit_company_name.setText(Preferences.getStringPreference(getActivity(), "edit_company_name"));
                edit_work_order_company.setText(Preferences.getStringPreference(getActivity(), "edit_company_name"));
                edit_provision_company_title.setText(Preferences.getStringPreference(getActivity(), "edit_company_name"));
            }
            if (Preferences.getStringPreference(getActivity(), "edit_person_name") != null && !Preferences.getStringPreference(getActivity(), "edit_person_name").equals("N/A"))
            {
                edit_person_name.setText(Preferences.getStringPreference(getActivity(), "edit_person_name"));
            }
            // The address check also decides the two combined address texts below, which read the
            // company and person names without checking them.
            if (Preferences.getStringPreference(getActivity(), "edit_address") != null && !Preferences.getStringPreference(getActivity(), "edit_address").equals("N/A"))
            {
                edit_address.setText(Preferences.getStringPreference(getActivity(), "edit_address"));
                // The labour contract address shows the company name above the address. The
                // contract basis address on the next line shows the person name above the address.
                labour_contract_address.setText(Preferences.getStringPreference(getActivity(), "edit_company_name") +"\n"+ Preferences.getStringPreference(getActivity(), "edit_address"));
                edit_contract_basis_address.setText(Preferences.getStringPreference(getActivity(), "edit_person_name") +"\n"+ Preferences.getStringPreference(getActivity(), "edit_address"));
            }
            if (Preferences.getStringPreference(getActivity(), "edit_mobile") != null && !Preferences.getStringPreference(getActivity(), "edit_mobile").equals("N/A"))
            {
                edit_mobile.setText(Preferences.getStringPreference(getActivity(), "edit_mobile"));
            }
            if (Preferences.getStringPreference(getActivity(), "edit_email") != null && !Preferences.getStringPreference(getActivity(), "edit_email").equals("N/A"))
            {
                edit_email.setText(Preferences.getStringPreference(getActivity(), "edit_email"));
            }
            // One stored date fills the header date and the three section dates.
            if (Preferences.getStringPreference(getActivity(), "text_date") != null && !Preferences.getStringPreference(getActivity(), "text_date").equals("N/A"))
            {
                text_date.setText(Preferences.getStringPreference(getActivity(), "text_date"));
                labour_contract_date.setText(Preferences.getStringPreference(getActivity(), "text_date"));
                text_work_order_date.setText(Preferences.getStringPreference(getActivity(), "text_date"));
                text_contract_basis_date.setText(Preferences.getStringPreference(getActivity(), "text_date"));
            }
        }
        // Save runs the same checks as submit, stores the header fields in Preferences and copies
        // them into the section headers. It sends nothing. The stored company name is what the
        // section cards below test before they open.
        card_save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same guard and check order as submit; only the final branch differs.
                if (getActivity() != null && edit_company_name.getText() != null && edit_person_name.getText() != null && edit_address.getText() != null && edit_mobile.getText() != null && edit_email.getText() != null && text_date.getText() != null)
                {
                    if (edit_company_name.getText().toString().isEmpty()) {
                        toast.show("Enter company", R.drawable.ic_info, "colorRed");
                    } else if (edit_person_name.getText().toString().isEmpty()) {
                        toast.show("Enter Person name", R.drawable.ic_info, "colorRed");
                    } else if (edit_address.getText().toString().isEmpty()) {
                        toast.show("Enter address", R.drawable.ic_info, "colorRed");
                    } else if (edit_mobile.getText().toString().isEmpty()) {
                        toast.show("Enter mobile", R.drawable.ic_info, "colorRed");
                    } else if (edit_email.getText().toString().isEmpty()) {
                        toast.show("Enter Email", R.drawable.ic_info, "colorRed");
                    } else if (!Common.validateEmail(edit_email.getText().toString())) {
                        toast.show("Enter Valid Email", R.drawable.ic_info, "colorRed");
                    } else if (text_date.getText().toString().isEmpty()) {
                        toast.show("select date", R.drawable.ic_info, "colorRed");
                    } else {
                        // The success toast is shown before the values are stored.
                        toast.show("Applied", R.drawable.ic_right, "colorGreen");
                        // These six keys are the ones the prefill reads in onCreateView and
                        // addQuotation clears after a successful send.
                        Preferences.setStringPreference(getActivity(), "edit_company_name", edit_company_name.getText().toString());
                        Preferences.setStringPreference(getActivity(), "edit_person_name", edit_person_name.getText().toString());
                        Preferences.setStringPreference(getActivity(), "edit_address", edit_address.getText().toString());
                        Preferences.setStringPreference(getActivity(), "edit_mobile", edit_mobile.getText().toString());
                        Preferences.setStringPreference(getActivity(), "edit_email", edit_email.getText().toString());
                        Preferences.setStringPreference(getActivity(), "text_date", text_date.getText().toString());
                        // Reads the values just stored back to refresh the section headers;
                        // edit_company_name itself is left alone because it is the source.
                        if (Preferences.getStringPreference(getActivity(), "edit_company_name") != null && !Preferences.getStringPreference(getActivity(), "edit_company_name").equals("N/A"))
                        {
                            edit_work_order_company.setText(Preferences.getStringPreference(getActivity(), "edit_company_name"));
                            edit_provision_company_title.setText(Preferences.getStringPreference(getActivity(), "edit_company_name"));
                        }
                        // Builds the same company-above-address and person-above-address texts as
                        // the prefill.
                        if (Preferences.getStringPreference(getActivity(), "edit_address") != null && !Preferences.getStringPreference(getActivity(), "edit_address").equals("N/A"))
                        {
                            labour_contract_address.setText(Preferences.getStringPreference(getActivity(), "edit_company_name") +"\n"+ Preferences.getStringPreference(getActivity(), "edit_address"));
                            edit_contract_basis_address.setText(Preferences.getStringPreference(getActivity(), "edit_person_name") +"\n"+ Preferences.getStringPreference(getActivity(), "edit_address"));

                        }
                        // Copies the saved date into the three section dates, which is the only
                        // way they follow a newly picked date.
                        if (Preferences.getStringPreference(getActivity(), "text_date") != null && !Preferences.getStringPreference(getActivity(), "text_date").equals("N/A"))
                        {
                            labour_contract_date.setText(Preferences.getStringPreference(getActivity(), "text_date"));
                            text_work_order_date.setText(Preferences.getStringPreference(getActivity(), "text_date"));
                            text_contract_basis_date.setText(Preferences.getStringPreference(getActivity(), "text_date"));
                        }
                    }
                }
            }
        });
        // A card toggles its section only while the section's checkbox is ticked. With the box
        // unticked, clicks do nothing and an open section stays open. Each section's flag
        // (provisionHidden here) is true while the section is hidden: a click shows the section
        // and clears the flag, and the next click hides it and sets the flag again. While no
        // company name has been saved ("N/A"), a click always hides the section.
        provisionCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (getActivity() != null)
                {
                    if(getActivity() != null)
                    {
                        if (provison_chk.isChecked()) {
                            // The company name preference is read on every click, so saving the
                            // header lets sections open without recreating the view.
                            if (provisionHidden && !Preferences.getStringPreference(getActivity(), "edit_company_name").equals("N/A")) {
                                securityLayout.setVisibility(View.VISIBLE);
                                provisionHidden = false;
                            } else {
                                securityLayout.setVisibility(View.GONE);
                                provisionHidden = true;
                            }
                        }
                    }
                }
            }
        });
        // Same toggle for the labour contract section, with labourContractHidden.
        labourContractCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (getActivity() != null)
                {
                    // Same checkbox gate as the provision card, with labour_contract_chk.
                    if (labour_contract_chk.isChecked()) {
                        if (labourContractHidden && !Preferences.getStringPreference(getActivity(), "edit_company_name").equals("N/A")) {
                            labourContractLayout.setVisibility(View.VISIBLE);
                            labourContractHidden = false;
                        } else {
                            labourContractLayout.setVisibility(View.GONE);
                            labourContractHidden = true;
                        }
                    }
                }
            }
        });
        // Same toggle for the work order section, with workOrderHidden.
        workOrderCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (getActivity() != null)
                {
                    // Same checkbox gate, with work_order_chk.
                    if (work_order_chk.isChecked()) {
                        if (workOrderHidden && !Preferences.getStringPreference(getActivity(), "edit_company_name").equals("N/A")) {
                            workOrderLayout.setVisibility(View.VISIBLE);
                            workOrderHidden = false;
                        } else {
                            workOrderLayout.setVisibility(View.GONE);
                            workOrderHidden = true;
                        }
                    }
                }
            }
        });
        // Same toggle for the contract basis section, with contractBasisHidden.
        contractBasisCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (getActivity() != null)
                {
                    // Same checkbox gate, with contract_basis_chk.
                    if (contract_basis_chk.isChecked()) {
                        if (contractBasisHidden && !Preferences.getStringPreference(getActivity(), "edit_company_name").equals("N/A")) {
                            securityServiceContract.setVisibility(View.VISIBLE);
                            contractBasisHidden = false;
                        } else {
                            securityServiceContract.setVisibility(View.GONE);
                            contractBasisHidden = true;
                        }
                    }
                }
            }
        });
        // Same toggle for the attachment section, with attachmentHidden.
        attachmentCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (getActivity() != null)
                {
                    // Same checkbox gate, with attachment_chk.
                    if (attachment_chk.isChecked()) {
                        if (attachmentHidden && !Preferences.getStringPreference(getActivity(), "edit_company_name").equals("N/A")) {
                            attachmentLayout.setVisibility(View.VISIBLE);
                            attachmentHidden = false;
                        } else {
                            attachmentLayout.setVisibility(View.GONE);
                            attachmentHidden = true;
                        }

                    }
                }
            }
        });

        // The returned view is the one init searched, so every bound field belongs to it.
        return view;
    }

    /**
     * Binds every view field by id against the inflated view. findViewById returns null for an id
     * missing from fragment_add_quotation, and the first use of that field would then throw
     * NullPointerException.
     */
    private void init(View view)
    {
        // LoadingDialog and Toast are built with the host activity as context.
        loadingDialog = new LoadingDialog(getActivity());
        toast = new Toast(getActivity());
        securityLayout = view.findViewById(R.id.layout_security);
        labourContractLayout = view.findViewById(R.id.layout_labour_contract);
        workOrderLayout = view.findViewById(R.id.layout_work_order);
        securityServiceContract = view.findViewById(R.id.layout_security_service_contract);
        attachmentLayout = view.findViewById(R.id.layout_attachment);
        // The five cards are bound here; their click listeners in onCreateView toggle the layouts
        // bound just above.
        provisionCard = view.findViewById(R.id.quatation_provision);
        labourContractCard = view.findViewById(R.id.quotation_labour_contract);
        workOrderCard = view.findViewById(R.id.quotation_work_order);
        contractBasisCard = view.findViewById(R.id.quotation_contract_basis);
        attachmentCard = view.findViewById(R.id.quotation_attachment);
        card_save = view.findViewById(R.id.card_save);
        edit_company_name = view.findViewById(R.id.edit_company_name);
        edit_person_name = view.findViewById(R.id.edit_person_name);
        edit_address = view.findViewById(R.id.edit_address);
        edit_mobile = view.findViewById(R.id.edit_mobile);
        edit_email = view.findViewById(R.id.edit_email);
        text_date = view.findViewById(R.id.text_date);
        submit = view.findViewById(R.id.submit);
        calculate = view.findViewById(R.id.calculate);
        brochure = view.findViewById(R.id.brochure);
        customerList = view.findViewById(R.id.customerList);
        minWage = view.findViewById(R.id.minWage);
        certificate = view.findViewById(R.id.certificate);
        // The five section checkboxes, read by the card toggles and by submit.
        provison_chk = view.findViewById(R.id.provison_chk);
        work_order_chk = view.findViewById(R.id.work_order_chk);
        labour_contract_chk = view.findViewById(R.id.labour_contract_chk);
        contract_basis_chk = view.findViewById(R.id.contract_basis_chk);
        attachment_chk = view.findViewById(R.id.attachment_chk);
        edit_provision_company_title = view.findViewById(R.id.edit_provision_company_title);
        edit_provision_security_guard_charge = view.findViewById(R.id.edit_provision_security_guard_charge);
        edit_provision_security_guard_head_charge = view.findViewById(R.id.edit_provision_security_guard_head_charge);
        edit_provision_security_supervisor_charge = view.findViewById(R.id.edit_provision_security_supervisor_charge);
        edit_provision_security_guard_qty = view.findViewById(R.id.edit_provision_security_guard_qty);
        edit_provision_security_guard_head_qty = view.findViewById(R.id.edit_provision_security_guard_head_qty);
        edit_provision_security_supervisor_qty = view.findViewById(R.id.edit_provision_security_supervisor_qty);
        text_provision_security_guard_total = view.findViewById(R.id.text_provision_security_guard_total);
        text_provision_security_guard_head_total = view.findViewById(R.id.text_provision_security_guard_head_total);
        text_provision_security_supervisor_total = view.findViewById(R.id.text_provision_security_supervisor_total);
        text_provision_management_charge = view.findViewById(R.id.text_provision_management_charge);
        text_provision_total = view.findViewById(R.id.text_provision_total);
        text_provision_gov_GST = view.findViewById(R.id.text_provision_gov_GST);
        text_provision_grand_total_final = view.findViewById(R.id.text_provision_grand_total_final);
        text_provision_grand_total = view.findViewById(R.id.text_provision_grand_total);
        gst_percentage = view.findViewById(R.id.gst_percentage);
        // Unlike most fields here, management_percentage is bound to the view with id
        // text_percentage.
        management_percentage = view.findViewById(R.id.text_percentage);
        labour_contract_address = view.findViewById(R.id.labour_contract_address);
        edit_chief = view.findViewById(R.id.edit_chief);
        edit_security_officer = view.findViewById(R.id.edit_security_officer);
        edit_asstt_security = view.findViewById(R.id.edit_asstt_security);
        edit_supervisor = view.findViewById(R.id.edit_supervisor);
        edit_head_guard = view.findViewById(R.id.edit_head_guard);
        edit_security_guard = view.findViewById(R.id.edit_security_guard);
        edit_lady_searcher = view.findViewById(R.id.edit_lady_searcher);
        edit_lady_guard = view.findViewById(R.id.edit_lady_guard);
        edit_gunman = view.findViewById(R.id.edit_gunman);
        edit_investigator = view.findViewById(R.id.edit_investigator);
        edit_x_driver_man = view.findViewById(R.id.edit_x_driver_man);
        edit_bouncer = view.findViewById(R.id.edit_bouncer);
        labour_contract_total = view.findViewById(R.id.labour_contract_total);
        calculate_labour_contract = view.findViewById(R.id.calculate_labour_contract);
        labour_contract_date = view.findViewById(R.id.labour_contract_date);
        text_work_order_date = view.findViewById(R.id.text_work_order_date);
        edit_work_order_company = view.findViewById(R.id.edit_work_order_company);
        edit_work_order_contract_value = view.findViewById(R.id.edit_work_order_contract_value);
        edit_work_order_number_of_person = view.findViewById(R.id.edit_work_order_number_of_person);
        edit_contract_basis_address = view.findViewById(R.id.edit_contract_basis_address);
        edit_contract_basis_chief = view.findViewById(R.id.edit_contract_basis_chief);
        edit_contract_basis_officer = view.findViewById(R.id.edit_contract_basis_officer);
        edit_contract_basis_ass_security = view.findViewById(R.id.edit_contract_basis_ass_security);
        edit_contract_basis_supervisor = view.findViewById(R.id.edit_contract_basis_supervisor);
        edit_contract_basis_security_guard = view.findViewById(R.id.edit_contract_basis_security_guard);
        edit_contract_basis_lady_searcher = view.findViewById(R.id.edit_contract_basis_lady_searcher);
        edit_contract_basis_gunman = view.findViewById(R.id.edit_contract_basis_gunman);
        edit_contract_basis_investigator = view.findViewById(R.id.edit_contract_basis_investigator);
        edit_contract_basis_x_driverman = view.findViewById(R.id.edit_contract_basis_x_driverman);
        text_contract_basis_date = view.findViewById(R.id.text_contract_basis_date);


    }

    /**
     * Opens a DatePickerDialog that starts on today and writes the chosen day as day-month-year
     * text into text_date.
     */
    private void onDateSelection()
    {
        // calendar supplies both the initial selection and, below, the basis for the maximum date.
        Calendar calendar = Calendar.getInstance();
        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        // The dialog needs an activity context; with none, the tap does nothing.
        if (getActivity() != null)
        {
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener()
            {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
                {
                    // DatePicker months are zero-based, hence month + 1; index 2 becomes "3".
                    String month1 = String.valueOf(month + 1);
                    String date = String.valueOf(dayOfMonth);
                    // Pads single digits to two: "3" becomes "03" and a day of 7 becomes "07";
                    // two-digit values are kept as they are.
                    String month2 = month1.length() == 1 ? "0".concat(month1) : month1;
                    String date1 = date.length() == 1 ? "0".concat(date) : date;
                    // Joined with hyphens as day-month-year, the text submit later sends under
                    // date.
                    String selectedDate = date1.concat("-").concat(month2).concat("-").concat(String.valueOf(year));

                    // Only text_date changes here. The section dates set by the prefill pick up the
                    // new value only after Save stores it.
                    text_date.setText(selectedDate);
                }
            }, mYear, mMonth, mDay);
            // maximumCalendar keeps the current time of day, so the limit is one second before now.
            // Today can still be picked, but later days cannot.
            Calendar maximumCalendar = Calendar.getInstance();
            maximumCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.getDatePicker().setMaxDate(maximumCalendar.getTimeInMillis() - 1000);
            datePickerDialog.show();
        }
    }

    /**
     * Posts the form map asynchronously. The result only produces toasts and, on success, clears
     * the saved header and leaves the screen.
     */
    private void addQuotation(HashMap<String, String> map)
    {
        if (getActivity() != null)
        {
            // The dialog is shown before the call, and every callback path hides it.
            loadingDialog.show(getString(R.string.please_wait));
            // ApiClient.getClient() supplies the Retrofit instance; create builds an
            // implementation of ApiService from it.
            ApiService apiService = ApiClient.getClient().create(ApiService.class);
            // The first argument is the string stored under TOKEN in Preferences, sent together
            // with the map.
            Call<CommonResponse> call = apiService.addQuotation(Preferences.getStringPreference(getActivity(), "TOKEN"), map);
            // enqueue runs the request off the main thread; Retrofit on Android delivers both
            // callbacks on the main thread, so they can touch views.
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
                {
                    loadingDialog.hide();
                    // body() is null for a non-2xx response, so the body is used only inside the
                    // isSuccessful branch.
                    CommonResponse commonResponse = response.body();
                    if (response.isSuccessful())
                    {
                        // A 2xx response with no body shows nothing beyond closing the dialog.
                        if (commonResponse != null)
                        {
                            // The server's message is shown as the success toast.
                            toast.show(commonResponse.getMessage(), R.drawable.ic_right, "ColorGreen");
                            // getActivity() is null if the fragment was detached while the request
                            // ran; the stored header then stays as it was and the screen is not
                            // left.
                            if (getActivity() != null)
                            {
                                // Setting these keys to null makes the prefill checks in
                                // onCreateView skip them when the form next opens.
                                Preferences.setStringPreference(getActivity(), "edit_company_name", null);
                                Preferences.setStringPreference(getActivity(), "edit_person_name", null);
                                Preferences.setStringPreference(getActivity(), "edit_address", null);
                                Preferences.setStringPreference(getActivity(), "edit_mobile", null);
                                Preferences.setStringPreference(getActivity(), "edit_email", null);
                                Preferences.setStringPreference(getActivity(), "text_date", null);
                                // onBackPressed leaves this screen once the quotation has been
                                // added.
                                getActivity().onBackPressed();
                            }
                        }
                    }
                    else
                        {
                        // Only status 400 gets a message, read from the message field of the JSON
                        // error body; other failure codes just close the dialog.
                        if (response.code() == 400)
                        {
                            try {
                                if (response.errorBody() != null)
                                {
                                    loadingDialog.hide();
                                    // errorBody().string() reads the body once and throws
                                    // IOException if the read fails; a body that is not JSON or
                                    // has no message key throws JSONException. Both are only
                                    // printed.
                                    JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                    toast.show(jsonObject.getString("message"), R.drawable.ic_info, "ColorRed");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t)
                {
                    // onFailure covers requests that got no HTTP response, such as connection
                    // errors, and shows a fixed message.
                    loadingDialog.hide();
                    toast.show("The server encountered an error", R.drawable.ic_info, "ColorRed");
                }
            });
        }
    }
}
