/*
 * Shows one expense. It reads an expense_id extra from the starting Intent and fetches that
 * expense's detail from the server with the stored TOKEN. It then fills in the date, the grand
 * total, a list of line items and a row of receipt thumbnails. onCreate binds views, creates the
 * loading dialog and toast, and starts the request only when the device is online; otherwise it
 * shows a message and the screen stays unfilled. The request runs asynchronously, and its success
 * callback hands the item list to ExpensesAdapter and the image list to RecyclerViewExpenseImage.
 * Tapping a thumbnail starts FullScreenImageActivity with the full image URL and type url.
 */
package com.torrirex.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.torrirex.Network.ApiClient;
import com.torrirex.Network.ApiService;
import com.torrirex.R;
import com.torrirex.model.ExpenseDetailResponse;
import com.torrirex.utility.Common;
import com.torrirex.utility.LoadingDialog;
import com.torrirex.utility.Preferences;
import com.torrirex.utility.Toast;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExpenseDetailActivity extends AppCompatActivity {


    Unbinder unbinder;

    @BindView(R.id.text_checked_in_date_time)
    AppCompatTextView textCheckedInDate;
    @BindView(R.id.text_grand_total)
    AppCompatTextView textGrandTotal;
    @BindView(R.id.image_expense_recycler)
    RecyclerView imageExpenseRecycler;
    @BindView(R.id.expenses_recycler_view)
    RecyclerView expenseRecyclerView;
    @BindView(R.id.text_no_expense_image)
    AppCompatTextView textNoExpenseImage;
    @BindView(R.id.progress_bar_expense_images)
    ProgressBar progressBarExpenseImages;
    @BindView(R.id.layout_back)
    LinearLayout back;

    LoadingDialog loadingDialog;
    Toast toast;
    ExpensesAdapter expensesAdapter;
    RecyclerViewExpenseImage recyclerViewExpenseImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_detail);
        // Must run after setContentView so the annotated views exist in the inflated layout;
        // otherwise back would be null when its listener is set below.
        unbinder = ButterKnife.bind(this);
        loadingDialog = new LoadingDialog(this);
        toast = new Toast(getApplicationContext());

        // When offline, no request is made and the views keep their layout defaults.
        if (Common.isInternetConnected(getApplicationContext())) {
            getExpenseDetails();
        } else {
            toast.show(getString(R.string.no_internet_description), R.drawable.ic_info, "ColorRed");
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();

            }
        });

    }

    @Override
    public void onBackPressed() {
        // Only delegates to the default behaviour, which finishes this activity.
        super.onBackPressed();
    }

    /**
     * Starts the detail request for the Intent's expense_id. It clears the item list first so no
     * stale rows show while waiting, and applies the result in the callback on the main thread.
     */
    private void getExpenseDetails() {
        loadingDialog.show("Getting expenses");
        expenseRecyclerView.setAdapter(null);
        Call<ExpenseDetailResponse> expenseDetailCall = ApiClient.getClient().create(ApiService.class).GetExpenseDetail(
                Preferences.getStringPreference(getApplicationContext(), "TOKEN"),
                getIntent().getStringExtra("expense_id")
        );
        expenseDetailCall.enqueue(new Callback<ExpenseDetailResponse>() {
            @Override
            public void onResponse(Call<ExpenseDetailResponse> call, @NonNull Response<ExpenseDetailResponse> response) {
                // Hidden first, so every response, success or error, dismisses the dialog.
                loadingDialog.hide();
                ExpenseDetailResponse expenseDetailResponse = response.body();
                if (response.isSuccessful()) {
                    if (expenseDetailResponse != null) {
                        // A successful response whose status is false changes nothing on screen.
                        if (expenseDetailResponse.getStatus()) {
                            textCheckedInDate.setText(expenseDetailResponse.getDetail().getDate());
                            // Example: an amount of 250 renders as "₹ 250", with the symbol and
                            // the amount joined by a space.
                            textGrandTotal.setText(String.format(Locale.US, "%s %s", "₹", expenseDetailResponse.getDetail().getAmount()));
                            // With a null or empty item list, no adapter is set and the list keeps
                            // its layout visibility with no rows.
                            if (expenseDetailResponse.getDetail().getItemDetail() != null && expenseDetailResponse.getDetail().getItemDetail().size() > 0) {
                                expensesAdapter = new ExpensesAdapter(expenseDetailResponse.getDetail().getItemDetail());
                                expenseRecyclerView.setAdapter(expensesAdapter);
                                expenseRecyclerView.setVisibility(View.VISIBLE);
                            }
                            // Only when at least one image exists are the no-image text and the
                            // progress bar hidden; otherwise both stay as laid out.
                            if (expenseDetailResponse.getDetail().getImage() != null && expenseDetailResponse.getDetail().getImage().size() > 0) {
                                textNoExpenseImage.setVisibility(View.GONE);
                                recyclerViewExpenseImage = new RecyclerViewExpenseImage(getApplicationContext(), expenseDetailResponse.getDetail().getImage());
                                imageExpenseRecycler.setAdapter(recyclerViewExpenseImage);
                                imageExpenseRecycler.setVisibility(View.VISIBLE);
                                progressBarExpenseImages.setVisibility(View.GONE);
                            }
                        }
                    }
                } else {
                    // Only status 400 is handled: its error body is parsed as JSON and its
                    // "message" field is shown. Other error codes show nothing.
                    if (response.code() == 400) {
                        JSONObject jObjError;
                        try {
                            if (response.errorBody() != null) {
                                loadingDialog.hide();
                                // string() consumes the error body stream, so it can be read only
                                // once.
                                jObjError = new JSONObject(response.errorBody().string());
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
            public void onFailure(Call<ExpenseDetailResponse> call, Throwable t) {
                loadingDialog.hide();
                toast.show("The server encountered an error", R.drawable.ic_info, "ColorRed");
            }
        });
    }

    /**
     * Lists the line items with date, amount and description. The list must be non-null because
     * getItemCount calls size on it.
     */
    private class ExpensesAdapter extends RecyclerView.Adapter<ExpensesAdapter.ExpenseViewHolder> {

        List<ExpenseDetailResponse.Detail.ItemDetail> expenseItems;

        ExpensesAdapter(List<ExpenseDetailResponse.Detail.ItemDetail> expenseItems) {
            this.expenseItems = expenseItems;
        }

        @Override
        public int getItemCount() {
            return expenseItems.size();
        }

        @Override
        public ExpenseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ExpenseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.expense_item_container, parent, false));
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(ExpenseViewHolder holder, final int position) {
            // The shared row layout's action text is not used on this screen, so it is hidden.
            holder.text_action.setVisibility(View.GONE);
            // Example: a date D with amount 120 shows "D | ₹120", with no space between the symbol
            // and the amount.
            holder.textDateAmount.setText(expenseItems.get(holder.getAdapterPosition()).getDate().concat(" | ₹".concat(expenseItems.get(holder.getAdapterPosition()).getAmount())));
            holder.textDescription.setText(expenseItems.get(holder.getAdapterPosition()).getDescription());
            // Hides the divider only under the last row. The else branch restores it because a
            // recycled holder may come from that last position.
            if (position == expenseItems.size() - 1) {
                holder.expenseDivider.setVisibility(View.INVISIBLE);
            } else {
                holder.expenseDivider.setVisibility(View.VISIBLE);
            }

        }

        class ExpenseViewHolder extends RecyclerView.ViewHolder {

            AppCompatTextView textDateAmount;
            AppCompatTextView text_action;
            AppCompatTextView textDescription;
            View expenseDivider;

            ExpenseViewHolder(View view) {
                super(view);
                textDateAmount = view.findViewById(R.id.text_date_amount);
                textDescription = view.findViewById(R.id.text_description);
                expenseDivider = view.findViewById(R.id.expense_divider);
                text_action = view.findViewById(R.id.text_action);
            }

        }
    }

    /**
     * Thumbnail row. Tapping a thumbnail opens its full-size image.
     */
    public class RecyclerViewExpenseImage extends RecyclerView.Adapter<RecyclerViewExpenseImage.ViewHolder> {

        /**
         * Image entries from the response: getThumbImg supplies the thumbnail and getImage the
         * full-size picture opened on tap.
         */
        private List<ExpenseDetailResponse.Detail.Image> mData;
        private LayoutInflater mInflater;

        // data is passed into the constructor
        RecyclerViewExpenseImage(Context context, List<ExpenseDetailResponse.Detail.Image> data) {
            // The inflater comes from the context passed in, which here is the application
            // context.
            this.mInflater = LayoutInflater.from(context);
            this.mData = data;

        }

        // inflates the row layout from xml when needed
        @Override
        public RecyclerViewExpenseImage.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.layout_image, parent, false);
            return new ViewHolder(view);
        }

        @SuppressLint("CheckResult")
        @Override
        public void onBindViewHolder(RecyclerViewExpenseImage.ViewHolder holder, final int position) {
            if (mData == null) {
                holder.image.setImageResource(R.drawable.smart_security_logo);

            } else {
                // Picasso loads the thumbnail asynchronously, scales it to fill the view with
                // center cropping, and shows ic_user if loading fails.
                Picasso.get().load(mData.get(holder.getAdapterPosition()).getThumbImg()).fit().centerCrop().error(R.drawable.ic_user).into(holder.image);
                // The position is read at click time, so a holder recycled to another row opens
                // that row's image.
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getApplicationContext(), FullScreenImageActivity.class);
                        i.putExtra("imageUrl", mData.get(holder.getAdapterPosition()).getImage());
                        // "url" makes FullScreenImageActivity load the extra through Picasso
                        // instead of decoding it as a local file path.
                        i.putExtra("type", "url");
                        startActivity(i);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Counts every image; each entry gets one thumbnail.
            return mData.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            ImageView image;

            ViewHolder(View myView) {
                super(myView);
                image = myView.findViewById(R.id.image);
            }

        }

    }
}
