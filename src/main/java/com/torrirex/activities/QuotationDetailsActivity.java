/*
 * Shows one quotation fetched from the server by the "id" intent extra and lets the user open up
 * to four PDF documents linked to it. onCreate binds the views and, only when a connection is
 * present, calls getQuotationDetails, whose Retrofit callback fills the text fields, shows or
 * hides each document section and wires its click handler. Each handler looks for a cached PDF
 * under the app's external pictures directory; if it is there it opens it with viewPDF, otherwise
 * a DownloadFile task saves it there and then opens it. The cached file name is a per-section
 * prefix plus the quotation id, and it is the key shared by the row icon, the click handler and
 * the downloader.
 */
package com.torrirex.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.torrirex.Network.ApiClient;
import com.torrirex.Network.ApiService;
import com.torrirex.R;
import com.torrirex.model.ViewQuotationResponse;
import com.torrirex.utility.Common;
import com.torrirex.utility.Constants;
import com.torrirex.utility.LoadingDialog;
import com.torrirex.utility.Preferences;
import com.torrirex.utility.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QuotationDetailsActivity extends AppCompatActivity {

    AppCompatTextView text_date;
    AppCompatTextView text_company_name;
    AppCompatTextView text_person_name;
    AppCompatTextView text_address;
    AppCompatTextView text_mobile;
    AppCompatTextView text_email;
    AppCompatImageView quotation_form_data_ImageView;
    ConstraintLayout provisionDetailsLayout;
    ConstraintLayout labourContractDetails;
    AppCompatImageView labor_contractor_date_ImageView;
    ConstraintLayout securityServiceDetailsLayout;
    AppCompatImageView service_contract_dateImageView;

    /**
     * Each bar belongs to one section and is shown only while that section's download runs:
     * progressBar for provision, progressBar1 for labour contract, progressBar2 for work order,
     * progressBar3 for service contract.
     */
    ProgressBar progressBar;
    ProgressBar progressBar1;
    ProgressBar progressBar2;
    ProgressBar progressBar3;

    TextView attachment_text;
    LoadingDialog loadingDialog;
    Toast toast;
    LinearLayout backLayout;
    ConstraintLayout workOrderDetailsLayout;
    AppCompatImageView work_order_dateImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quotation_details);
        // Must be created before getQuotationDetails, which shows it at once.
        loadingDialog=new LoadingDialog(QuotationDetailsActivity.this);
        toast=new Toast(getApplicationContext());
        text_date=findViewById(R.id.text_date);
        text_company_name=findViewById(R.id.text_company_name);
        text_person_name=findViewById(R.id.text_person_name);
        text_address=findViewById(R.id.text_address);
        text_mobile=findViewById(R.id.text_mobile);
        text_email=findViewById(R.id.text_email);
        provisionDetailsLayout=findViewById(R.id.quotation_details_provision); // layout
        quotation_form_data_ImageView=findViewById(R.id.quotation_form_data_image); // image
        labourContractDetails=findViewById(R.id.labour_contract_details);
        labor_contractor_date_ImageView=findViewById(R.id.labor_contractor_date_image); //image
        workOrderDetailsLayout=findViewById(R.id.layout_work_order_details);
        work_order_dateImageView=findViewById(R.id.work_order_date_image); //image
        securityServiceDetailsLayout=findViewById(R.id.layout_security_service_details);
        service_contract_dateImageView=findViewById(R.id.service_contract_date_image); // image
        attachment_text=findViewById(R.id.attachment_text);
        progressBar=findViewById(R.id.progress);
        progressBar1=findViewById(R.id.progress1);
        progressBar2=findViewById(R.id.progress2);
        progressBar3=findViewById(R.id.progress3);
        backLayout = findViewById(R.id.layout_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Without a connection no request is sent, so the fields keep whatever the layout shows by
        // default.
        if(Common.isInternetConnected(getApplicationContext()))
            getQuotationDetails();
        else
            Common.NoInternetDialog(QuotationDetailsActivity.this);
    }
    /**
     * Sends the quotation request with the stored token and the intent id; the server's answer
     * drives every section's visibility and handler, so nothing below is wired until the callback
     * runs.
     */
    private void getQuotationDetails(){
        loadingDialog.show(getString(R.string.please_wait));
        // A missing extra leaves id empty, and the request is still sent with that empty id.
        String id="";
        if(getIntent().getStringExtra("id")!=null)
            id=getIntent().getStringExtra("id");
        ApiService apiService= ApiClient.getClient().create(ApiService.class);
        Call<ViewQuotationResponse> call=apiService.getQuotationDetails(Preferences.getStringPreference(getApplicationContext(),"TOKEN"),id);
        call.enqueue(new Callback<ViewQuotationResponse>() {
            @Override
            public void onResponse(@NonNull Call<ViewQuotationResponse> call, @NonNull Response<ViewQuotationResponse> response) {
                // Hidden first so every response path, success or error, ends with the dialog
                // closed.
                loadingDialog.hide();
                ViewQuotationResponse viewQuotationResponse=response.body();
                // A successful response whose body or quotation is null leaves the screen unfilled
                // and shows no message.
                if (response.isSuccessful()){
                    if (viewQuotationResponse!=null){
                        if (viewQuotationResponse.getQuotation()!=null){
                            text_date.setText(viewQuotationResponse.getQuotation().getDate());
                            text_company_name.setText(viewQuotationResponse.getQuotation().getCom_name());
                            text_person_name.setText(viewQuotationResponse.getQuotation().getPerson_name());
                            text_address.setText(viewQuotationResponse.getQuotation().getCom_address());
                            text_mobile.setText(viewQuotationResponse.getQuotation().getCom_mobile_no());
                            text_email.setText(viewQuotationResponse.getQuotation().getCom_email());
                            // A section is visible only when the server sent a value for it; that
                            // value is the URL handed to DownloadFile.
                            if (viewQuotationResponse.getQuotation().getQuotation_form_data()!=null){
                                provisionDetailsLayout.setVisibility(View.VISIBLE);
                                // The icon switches to the view drawable only if the PDF is
                                // already cached, so it shows whether a tap will open or download.
                                // For id 12 the path is the quotation media folder plus the
                                // provision prefix followed by "12.pdf".
                                File f = new File(QuotationDetailsActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), Constants.MEDIA_FOLDER_QUOTATION + "/" + Constants.QUOTATION_PROVISION+viewQuotationResponse.getQuotation().getId()+".pdf");
                                if(f.exists())
                                    quotation_form_data_ImageView.setImageResource(R.drawable.view);
                                quotation_form_data_ImageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The path is checked again at tap time rather than
                                        // reusing the earlier check, because a download started by
                                        // an earlier tap may have finished since the response
                                        // arrived.
                                        File f = new File(QuotationDetailsActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), Constants.MEDIA_FOLDER_QUOTATION + "/" + Constants.QUOTATION_PROVISION+viewQuotationResponse.getQuotation().getId()+".pdf");
                                        // Opens the cached file, or downloads it with this
                                        // section's own progress bar and icon so only this row
                                        // shows progress and turns to the view drawable on
                                        // success.
                                        if(f.exists())
                                            viewPDF(f, getApplicationContext());
                                        else
                                            new DownloadFile(progressBar,getApplicationContext(),quotation_form_data_ImageView).execute(new String[]{viewQuotationResponse.getQuotation().getQuotation_form_data(), Constants.QUOTATION_PROVISION+viewQuotationResponse.getQuotation().getId()+".pdf"});
                                    }
                                });
                            }else { provisionDetailsLayout.setVisibility(View.GONE); }

                            // Same open-or-download pattern as the provision section, keyed by the
                            // labour prefix and using progressBar1.
                            if (viewQuotationResponse.getQuotation().getLabor_contractor_date()!=null){
                                labourContractDetails.setVisibility(View.VISIBLE);
                                    File f = new File(QuotationDetailsActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), Constants.MEDIA_FOLDER_QUOTATION + "/" + Constants.QUOTATION_LABOUR +viewQuotationResponse.getQuotation().getId()+".pdf");
                                    if(f.exists())
                                        labor_contractor_date_ImageView.setImageResource(R.drawable.view);
                                labor_contractor_date_ImageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        File f = new File(QuotationDetailsActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), Constants.MEDIA_FOLDER_QUOTATION + "/" + Constants.QUOTATION_LABOUR+viewQuotationResponse.getQuotation().getId()+".pdf");
                                        if(f.exists())
                                            viewPDF(f, getApplicationContext());
                                        else
                                            new DownloadFile(progressBar1,getApplicationContext(), labor_contractor_date_ImageView).execute(new String[]{viewQuotationResponse.getQuotation().getLabor_contractor_date(), Constants.QUOTATION_LABOUR +viewQuotationResponse.getQuotation().getId()+".pdf"});

                                    }
                                });

                            }else {
                                labourContractDetails.setVisibility(View.GONE);
                            }
                            // Same pattern keyed by the work order prefix, using progressBar2.
                            if (viewQuotationResponse.getQuotation().getWork_order_date() != null){
                                workOrderDetailsLayout.setVisibility(View.VISIBLE);
                                    File f = new File(QuotationDetailsActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), Constants.MEDIA_FOLDER_QUOTATION + "/" + Constants.QUOTATION_WORK_ORDER+viewQuotationResponse.getQuotation().getId()+".pdf");
                                    if(f.exists())
                                        work_order_dateImageView.setImageResource(R.drawable.view);
                                work_order_dateImageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        File f = new File(QuotationDetailsActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), Constants.MEDIA_FOLDER_QUOTATION + "/" + Constants.QUOTATION_WORK_ORDER+viewQuotationResponse.getQuotation().getId()+".pdf");
                                        if(f.exists())
                                            viewPDF(f, getApplicationContext());
                                        else
                                            new DownloadFile(progressBar2,getApplicationContext(), work_order_dateImageView).execute(new String[]{viewQuotationResponse.getQuotation().getWork_order_date(), Constants.QUOTATION_WORK_ORDER+viewQuotationResponse.getQuotation().getId()+".pdf"});

                                    }
                                });
                            } else {
                                workOrderDetailsLayout.setVisibility(View.GONE);
                            }
                            // Same pattern keyed by the contract basis prefix, using progressBar3.
                            if (viewQuotationResponse.getQuotation().getService_contract_date()!=null){
                                securityServiceDetailsLayout.setVisibility(View.VISIBLE);
                                File f = new File(QuotationDetailsActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), Constants.MEDIA_FOLDER_QUOTATION + "/" + Constants.QUOTATION_CONTRACT_BASIS+viewQuotationResponse.getQuotation().getId()+".pdf");
                                if(f.exists())
                                    service_contract_dateImageView.setImageResource(R.drawable.view);
                                service_contract_dateImageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        File f = new File(QuotationDetailsActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), Constants.MEDIA_FOLDER_QUOTATION + "/" + Constants.QUOTATION_CONTRACT_BASIS+viewQuotationResponse.getQuotation().getId()+".pdf");
                                        if(f.exists())
                                            viewPDF(f, getApplicationContext());
                                        else
                                            new DownloadFile(progressBar3,getApplicationContext(), service_contract_dateImageView).execute(new String[]{viewQuotationResponse.getQuotation().getService_contract_date(), Constants.QUOTATION_CONTRACT_BASIS+viewQuotationResponse.getQuotation().getId()+".pdf"});

                                    }
                                });
                            }else {
                                securityServiceDetailsLayout.setVisibility(View.GONE);
                            }
                            // Attachments are rendered as HTML: a bold label, then each entry on
                            // its own line. For entries "a.pdf" and "b.pdf" the text is
                            // "<B>Attachment : </B><BR>a.pdf<BR>b.pdf".
                            if (viewQuotationResponse.getQuotation().getAttachments()!=null){
                                attachment_text.setVisibility(View.VISIBLE);
                                StringBuilder myBuilder = new StringBuilder();
                                myBuilder.append("<B>Attachment : </B>");
                                for (int i=0;i<viewQuotationResponse.getQuotation().getAttachments().size();++i){
                                    myBuilder.append("<BR>").append(viewQuotationResponse.getQuotation().getAttachments().get(i));
                                }
                                attachment_text.setText(Html.fromHtml(myBuilder.toString()));
                            }
                            else
                                attachment_text.setVisibility(View.GONE);


                        }
                    }
                }else{
                    // Only a 400 response produces a message; any other error code just leaves the
                    // dialog closed. The error body must be JSON with a "message" key, and parse
                    // or read failures are only logged.
                    if (response.code() == 400){
                        try {
                            if (response.errorBody()!=null){
                                loadingDialog.hide();
                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                                toast.show(jObjError.getString("message"), R.drawable.ic_info, "ColorRed");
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
            public void onFailure(Call<ViewQuotationResponse> call, Throwable t) {
                // Reached when the call could not complete or the body could not be converted; the
                // user gets a generic message.
                loadingDialog.hide();
                toast.show("The server encountered an error", R.drawable.ic_info, "ColorRed");
            }
        });
    }

    /**
     * Downloads one PDF and opens it when done. It is executed with two strings: the file URL
     * first, then the file name to save under. It holds its views and context only through weak
     * references so a running download does not keep them reachable, and callers pass the
     * application context.
     */
    private static class DownloadFile extends AsyncTask<String, Void, Void> {
        WeakReference<ProgressBar> progressBarWeakReference;
        WeakReference<Context> contextWeakReference;
        WeakReference<AppCompatImageView> imageViewWeakReference;

        DownloadFile(ProgressBar progressBar,Context context,AppCompatImageView imageView) {
            this.progressBarWeakReference=new WeakReference<>(progressBar);
            this.contextWeakReference=new WeakReference<>(context);
            this.imageViewWeakReference=new WeakReference<>(imageView);
        }
        /**
         * Set in the background step and read in onPostExecute; isPdfDownloaded starts true and
         * each failure path clears it.
         */
        File pdfFile;
        boolean isPdfDownloaded=true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, so the bar appears immediately on
            // tap.
            progressBarWeakReference.get().setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... strings) {
            String fileUrl = strings[0];
            String fileName = strings[1];
            // Must be the same folder the activity's existence checks use, or a downloaded file
            // would never be found on the next tap.
            File folder = new File(contextWeakReference.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES), Constants.MEDIA_FOLDER_QUOTATION);
            boolean isFolderCreated = true;
            // The mkdirs result matters only when the folder is absent; an existing folder counts
            // as created.
            if (!folder.exists())
                isFolderCreated = folder.mkdirs();

            if (isFolderCreated) {
                pdfFile = new File(folder, fileName);
                // The bytes go to a ".part" file that is renamed when complete, so the name the
                // callers' exists checks look for appears only for a whole PDF.
                File partFile = new File(folder, fileName + ".part");
                try {
                    // Any leftover part file from an earlier attempt is overwritten, since the
                    // output stream below opens it for writing from the start.
                    partFile.createNewFile();
                    URL url = new URL(fileUrl);
                    long startTime = 0;
                    URLConnection ucon = url.openConnection();
                    ucon.setRequestProperty("Range", "bytes=" + startTime + "-");
                    ucon.connect();
                    try (InputStream inStream = new BufferedInputStream(url.openStream(), 8192);
                         OutputStream outStream = new FileOutputStream(partFile.getAbsolutePath())) {
                        // Bytes are copied in 1 KB chunks through an 8 KB buffered stream until
                        // read returns -1; both streams are closed by try-with-resources before
                        // the rename.
                        byte[] buff = new byte[1024];
                        int len;
                        while ((len = inStream.read(buff)) != -1) {
                            outStream.write(buff, 0, len);
                        }
                        outStream.flush();
                    }
                    // Success depends on the rename, so a complete copy that cannot be renamed
                    // still counts as a failed download.
                    isPdfDownloaded = partFile.renameTo(pdfFile);
                } catch (Exception e) {
                    e.printStackTrace();
                    isPdfDownloaded = false;
                    partFile.delete();
                }
            } else {
                // Without the folder there is nowhere to write, so the task reports failure.
                isPdfDownloaded = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The bar is hidden in both outcomes; on success the row icon becomes the view
            // drawable and the file is opened right away.
            progressBarWeakReference.get().setVisibility(View.GONE);
            if (!isPdfDownloaded) {
                Toast toast = new Toast(contextWeakReference.get());
                toast.show("Error in downloading pdf.", R.drawable.ic_info, "ColorRed");
            } else {
                imageViewWeakReference.get().setImageResource(R.drawable.view);
                viewPDF(pdfFile,contextWeakReference.get());
            }
        }
    }

    /**
     * Opens a PDF in an external viewer. From Android N on, the file is shared through a
     * FileProvider content URI with the authority set to the package name plus ".provider" and a
     * read grant, because file URIs cannot be passed to other apps from that version. Below N, a
     * plain file URI is wrapped in a chooser. In both branches a missing viewer shows a message
     * instead of crashing.
     */
    public static void viewPDF(File pdfFile, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("application/pdf");
            Uri data = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", pdfFile);
            // NEW_TASK is required because callers pass the application context, which has no task
            // of its own; NO_HISTORY keeps the viewer out of the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(data, "application/pdf");
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast toast = new Toast(context);
                toast.show("No Viewer Found...!!", R.drawable.ic_info, "ColorRed");
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("application/pdf");
            // Below N the file URI is passed directly, so no FileProvider mapping is needed.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
            try {
                // The chooser gets the same flags because it is also started from a context that
                // may not be an activity.
                Intent intent1 = Intent.createChooser(intent, "Open File");
                intent1.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent1);
            } catch (ActivityNotFoundException e) {
                Toast toast = new Toast(context);
                toast.show("No Viewer Found...!!", R.drawable.ic_info, "ColorRed");
            }
        }
    }
}
