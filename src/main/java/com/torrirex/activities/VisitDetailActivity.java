/*
 * Shows the details of one visit fetched from the server. onCreate inflates the layout and binds
 * the views. If the device is online it calls getVisitDetails, which shows a loading dialog and
 * sends the stored token and the "l_id" intent extra in an asynchronous request. A successful
 * response fills each text view with the matching lead field or "N/A", stores the lead in
 * VisitHolder.visit and hands its photos to RecyclerViewVisitImage; other outcomes show a toast or
 * a failure sheet. onDestroy unbinds the views, so both callbacks check isDestroyed before
 * touching them.
 */
package com.torrirex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torrirex.Holder.VisitHolder;
import com.torrirex.Network.ApiClient;
import com.torrirex.Network.ApiService;
import com.torrirex.R;
import com.torrirex.model.VisitDetailResponse;
import com.torrirex.utility.Common;
import com.torrirex.utility.FailureSheet;
import com.torrirex.utility.LoadingDialog;
import com.torrirex.utility.Preferences;
import com.torrirex.utility.Toast;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VisitDetailActivity extends AppCompatActivity {

    @BindView(R.id.text_visit_end_date_time)
    AppCompatTextView textVisitEndDateTime;

    @BindView(R.id.text_visit_end_address)
    AppCompatTextView textVisitEndAddress;

    @BindView(R.id.text_party_name)
    AppCompatTextView textPartyName;

    @BindView(R.id.text_mobile_phone)
    AppCompatTextView textMobilePhone;

    @BindView(R.id.text_visit_description)
    AppCompatTextView textVisitDescription;

    @BindView(R.id.text_status)
    AppCompatTextView textStatus;

    @BindView(R.id.text_building)
    AppCompatTextView textBuilding;

    @BindView(R.id.image_recycler)
    RecyclerView imageRecycler;

    @BindView(R.id.text_no_images)
    AppCompatTextView noImages;

    @BindView(R.id.layout_back)
    LinearLayout layoutBack;

    /**
     * Returned by ButterKnife.bind in onCreate and used once in onDestroy to null the bound views.
     */
    private Unbinder unbinder;
    /**
     * Created only when the response has at least one photo; it stays null otherwise.
     */
    RecyclerViewVisitImage recyclerViewVisitImage;
    /**
     * Shown when the request starts and hidden first thing in both callbacks, before the destroyed
     * check, so it closes even after the screen is gone.
     */
    private LoadingDialog loadingSheet;
    Toast toast;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit_detail);
        toast = new Toast(this.getApplicationContext());
        // Must follow setContentView, because the views are found in the layout set just above;
        // every bound field is null before this call.
        this.unbinder = ButterKnife.bind(this);
        loadingSheet = new LoadingDialog(this);

        // Uses the bound layoutBack, so it must come after the bind call.
        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Without a connection no request is made, and only the no-internet dialog appears.
        if (Common.isInternetConnected(getApplicationContext()))
            getVisitDetails();
        else Common.NoInternetDialog(this);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * The loading dialog is shown before the call is queued; the result arrives later on one of
     * the two callbacks below.
     */
    private void getVisitDetails() {
        loadingSheet.show("Getting visit Details");
        ApiService service = ApiClient.getClient().create(ApiService.class);
        // The visit id comes from the "l_id" extra, and getStringExtra yields null when that extra
        // is absent.
        service.getVisitDetail(Preferences.getStringPreference(getApplicationContext(), "TOKEN"), getIntent().getStringExtra("l_id"))
                .enqueue(new Callback<VisitDetailResponse>() {
                    @Override
                    public void onResponse(Call<VisitDetailResponse> call, Response<VisitDetailResponse> response) {
                        loadingSheet.hide();
                        // Once the screen is left its views are unbound and nothing is shown.
                        if (isDestroyed()) return;
                        VisitDetailResponse visitDetailResponse = response.body();
                        // The body is read before this check; for a non-2xx code Retrofit gives a
                        // null body, and the error text sits in errorBody instead.
                        if (response.isSuccessful()) {
                            // A successful response with an empty body shows nothing further.
                            if (visitDetailResponse != null) {
                                if (visitDetailResponse.getStatus()) {
                                    // Stored before the null check, so VisitHolder.visit becomes
                                    // null when the lead data is missing.
                                    VisitHolder.visit = visitDetailResponse.getLeadData();
                                    if (visitDetailResponse.getLeadData() != null) {

                                        // Each text field follows the same rule: a null or
                                        // whitespace-only value such as "  " shows "N/A", and any
                                        // other value is shown untrimmed.
                                        if (visitDetailResponse.getLeadData().getVisitEnd() != null && !visitDetailResponse.getLeadData().getVisitEnd().trim().isEmpty()) {
                                            textVisitEndDateTime.setText(visitDetailResponse.getLeadData().getVisitEnd());
                                        } else {
                                            textVisitEndDateTime.setText("N/A");
                                        }

                                        if (visitDetailResponse.getLeadData().getLocationEndAddress() != null && !visitDetailResponse.getLeadData().getLocationEndAddress().trim().isEmpty()) {
                                            textVisitEndAddress.setText(visitDetailResponse.getLeadData().getLocationEndAddress());
                                        } else {
                                            textVisitEndAddress.setText("N/A");
                                        }

                                        if (visitDetailResponse.getLeadData().getCompanyName() != null && !visitDetailResponse.getLeadData().getCompanyName().trim().isEmpty()) {
                                            textPartyName.setText(visitDetailResponse.getLeadData().getCompanyName());
                                        } else {
                                            textPartyName.setText("N/A");
                                        }

                                        if (visitDetailResponse.getLeadData().getPersonMobile() != null && !visitDetailResponse.getLeadData().getPersonMobile().trim().isEmpty()) {
                                            // VisitHolder.visit was set to this same lead data
                                            // above, so this shows the value just checked.
                                            textMobilePhone.setText(VisitHolder.visit.getPersonMobile());
                                        } else {
                                            textMobilePhone.setText("N/A");
                                        }

                                        if (visitDetailResponse.getLeadData().getAddress() != null && !visitDetailResponse.getLeadData().getAddress().trim().isEmpty()) {
                                            textBuilding.setText(visitDetailResponse.getLeadData().getAddress());
                                        } else {
                                            textBuilding.setText("N/A");
                                        }

                                        if (visitDetailResponse.getLeadData().getNote() != null && !visitDetailResponse.getLeadData().getNote().trim().isEmpty()) {
                                            textVisitDescription.setText(visitDetailResponse.getLeadData().getNote());
                                        } else {
                                            textVisitDescription.setText("N/A");
                                        }

                                        // Only null is checked here, so an empty or blank name is
                                        // shown as is, not as N/A.
                                        if (visitDetailResponse.getLeadData().getPersonName() != null) {
                                            textStatus.setText(visitDetailResponse.getLeadData().getPersonName());
                                        } else {
                                            textStatus.setText("N/A");
                                        }

                                        // With one or more photos the list gets a new adapter and
                                        // is made visible; with a null or empty list only the
                                        // no-images text is made visible.
                                        if (visitDetailResponse.getLeadData().getPhoto() != null && visitDetailResponse.getLeadData().getPhoto().size() > 0) {
                                            recyclerViewVisitImage = new RecyclerViewVisitImage(VisitDetailActivity.this.getApplicationContext(), visitDetailResponse.getLeadData().getPhoto());
                                            imageRecycler.setAdapter(recyclerViewVisitImage);
                                            imageRecycler.setVisibility(View.VISIBLE);
                                        } else {
                                            noImages.setVisibility(View.VISIBLE);
                                        }

                                    }

                                } else {
                                    // The server reported status false, and its message is shown
                                    // with a hint appended; for example, "No visits" becomes "No
                                    // visits, try changing month and year of display preference."
                                    showFailureSheet(visitDetailResponse.getMessage() + ", try changing month and year of display preference.");
                                }
                            }
                        } else if(response.code()==400) {
                            // The error body carries a JSON object with a "message" field
                            try {
                                if (response.errorBody() != null) {
                                    loadingSheet.hide();
                                    // string() reads the body stream and can throw IOException; a
                                    // missing "message" key throws JSONException; both are caught
                                    // below, and then no toast appears.
                                    JSONObject jObjError = new JSONObject(response.errorBody().string());
                                    toast.show(jObjError.getString("message"), R.drawable.ic_info, "ColorRed");
                                }
                            } catch (JSONException e) {
                                // Read or parse failures are only logged, so the user sees nothing
                                // for this response.
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any other non-2xx code gets the generic failure sheet.
                            showFailureSheet("The server encountered an error");
                        }
                    }

                    @Override
                    public void onFailure(Call<VisitDetailResponse> call, Throwable t) {
                        // Reached on network or conversion errors, when no HTTP response could be
                        // used.
                        loadingSheet.hide();
                        if (isDestroyed()) return;
                        showFailureSheet("The server encountered an error");
                    }
                });
    }


    /**
     * Builds a new bottom sheet on each call, with an OKAY button that only dismisses it.
     */
    private void showFailureSheet(String errorMessage) {
        FailureSheet sheet = new FailureSheet(this);
        sheet.setActionText("OKAY");
        sheet.setFailureMessage(errorMessage);
        sheet.setOnActionListener(new FailureSheet.OnActionListener() {
            @Override
            public void onAction(BottomSheetDialog dialog) {
                dialog.dismiss();
            }
        });

        sheet.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulls every bound field. A second unbind would throw, so this is the only call.
        this.unbinder.unbind();
    }

    /**
     * An inner, non-static class, so its click handler can call the activity's
     * getApplicationContext and startActivity.
     */
    public class RecyclerViewVisitImage extends RecyclerView.Adapter<RecyclerViewVisitImage.ViewHolder> {

        private List<VisitDetailResponse.LeadData.Image> mData;
        private LayoutInflater mInflater;

        /**
         * Keeps a reference to the given list; the activity passes the response's photo list
         * directly.
         */
        RecyclerViewVisitImage(Context context, List<VisitDetailResponse.LeadData.Image> list) {
            this.mInflater = LayoutInflater.from(context);
            this.mData = list;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches item views itself.
            View view = mInflater.inflate(R.layout.layout_image, parent, false);
            return new ViewHolder(view);
        }


        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
            if (mData == null) {
                holder.image.setImageResource(R.drawable.smart_security_logo);
            } else {
                // The thumbnail is resized to the view's bounds and center-cropped; the logo shows
                // while loading and the user icon if the load fails.
                Picasso.get()
                        .load(mData.get(holder.getAdapterPosition()).getThumbImg())
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.smart_security_logo)
                        .error(R.drawable.ic_user)
                        .into(holder.image);

                // The position is read through getAdapterPosition at click time, so the opened
                // image matches the item's current place in the list, not the one it had at bind
                // time.
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), FullScreenImageActivity.class);
                        // The full-size image URL, not the thumbnail, is passed along with a type
                        // of "url".
                        intent.putExtra("imageUrl", mData.get(holder.getAdapterPosition()).getImage());
                        intent.putExtra("type", "url");
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // The count equals the photo list size; the activity creates this adapter only for a
            // non-empty list.
            return mData.size();
        }

        /**
         * Caches the image view, found once per inflated item, so later binds skip findViewById.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView image;

            ViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image);
            }
        }
    }
}
