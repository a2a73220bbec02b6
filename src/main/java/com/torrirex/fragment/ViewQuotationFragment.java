/*
 * Shows a paged list of quotations for a chosen month and year, fetched through a Retrofit
 * service, with a local text filter. Loads start from QuotationsLoader, posted with a 200 ms delay
 * on a main-thread handler when the fragment becomes visible or resumes, after a new visit is
 * flagged in VisitHolder, or after a month is picked. The loader resets paging to page 0 and calls
 * getQuotations. Scrolling to the last row of the loaded window bumps page and end and fetches the
 * next page, which is appended to the shared FinalList. QuotationAdapter wraps FinalList and swaps
 * in a filtered copy while a search is active. hasLoadedOnce stops repeated automatic loads.
 */
package com.torrirex.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torrirex.Holder.VisitHolder;
import com.torrirex.Network.ApiClient;
import com.torrirex.Network.ApiService;
import com.torrirex.R;
import com.torrirex.activities.QuotationDetailsActivity;
import com.torrirex.model.QuotationListResponse;
import com.torrirex.utility.Common;
import com.torrirex.utility.LoadingDialog;
import com.torrirex.utility.MonthYearSheet;
import com.torrirex.utility.Preferences;
import com.torrirex.utility.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ViewQuotationFragment extends Fragment {

    /**
     * These view fields are assigned by the generated binder in onCreateView and set back to null
     * by its unbinder in onDestroyView, so they are only usable between those two calls.
     */
    RecyclerView quotations_recycler_view;

    AppCompatTextView textShowingData;

    AppCompatEditText inputSearch;

    AppCompatTextView textNoDataAvailable;

    LinearLayout searchLayout;

    /**
     * Bound to the main looper, so the posted loader touches views on the UI thread. onPause and
     * onStop remove any post that has not run yet.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    // Initializing runnable object
    private ViewQuotationFragment.QuotationsLoader quotationsLoader = new ViewQuotationFragment.QuotationsLoader();
    private LinearLayoutManager mLayoutManager;
    private Unbinder unbinder;
    private LoadingDialog loadingSheet;
    private Toast toast;
    private String selectedMonth, selectedYear;
    /**
     * isVisible holds the last setUserVisibleHint value. hasLoadedOnce blocks further automatic
     * loads until a new-visit flag resets it.
     */
    private boolean isVisible, hasLoadedOnce;
    private QuotationAdapter quotationAdapter;
    /**
     * limit is both the page size sent to the server and the step for end. end is the item count
     * expected once the current page is in: after page 0 it is 10, and reaching position 9
     * requests page 1 and moves end to 20.
     */
    private int limit = 10;
    private int page = 0;
    private int end = limit;
    /**
     * The adapter holds this same instance. Page 0 clears and refills it, and later pages append
     * to it.
     */
    private ArrayList<QuotationListResponse.Quotation> FinalList = new ArrayList<>();

    public ViewQuotationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_quotation, container, false);
        // Binding has to happen before any bound field below is used. The stored unbinder is
        // released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        // Without an activity, the inflated view is returned with no layout manager, dialogs or
        // listeners attached.
        if (getActivity() != null) {
            mLayoutManager = new LinearLayoutManager(getActivity());
            quotations_recycler_view.setNestedScrollingEnabled(false);
            toast = new Toast(getActivity());
            loadingSheet = new LoadingDialog(getActivity());
            quotations_recycler_view.setLayoutManager(mLayoutManager);
            // The default selection is the current month as two digits and the four-digit year,
            // formatted in the device locale. These same strings are later sent as request fields.
            selectedMonth = new SimpleDateFormat("MM", Locale.getDefault()).format(new Date());
            selectedYear = new SimpleDateFormat("yyyy", Locale.getDefault()).format(new Date());
            textShowingData.setText(String.format("%s, %s", selectedMonth, selectedYear));
            inputSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Before the first page arrives there is no adapter, so typing does nothing.
                    // Each edit refilters the whole list. An empty string matches every item whose
                    // name or date is non-null.
                    if (quotationAdapter != null) {
                        quotationAdapter.searchQuotations(editable.toString());
                    }
                }
            });
            quotations_recycler_view.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    Log.e("position", "" + mLayoutManager.findFirstVisibleItemPosition());
                    // Fires only when the last visible row is end - 1, the final row of the loaded
                    // window. With limit 10 and end 10, showing position 9 requests page 1 and
                    // sets end to 20. Because end moves ahead at once, further scroll callbacks at
                    // position 9 do not repeat the request.
                    if (mLayoutManager.findLastVisibleItemPosition() == end - 1) {
                        page++;
                        end = end + limit;
                        getQuotations();
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        // Requires an attached activity and the Fragment's own isVisible() state, which is
        // separate from the isVisible field set just above.
        if (getActivity() != null && isVisible()) {
            if (VisitHolder.isNewVisitAdded) {
                hasLoadedOnce = false;
                VisitHolder.isNewVisitAdded = false;

            }
            if (isVisible && !hasLoadedOnce) {
                // The 200 ms delay goes through the handler, so pausing or stopping before it
                // elapses cancels the load.
                handler.postDelayed(quotationsLoader, 200);
                hasLoadedOnce = true;
            }
        }
    }

    /**
     * Both click targets wired by the binder open the same month-year picker.
     */
    void onChangeDisplayPreference() {
        showMonthYearPicker();
    }

    void onChangeDisplayPreferenceByImage() {
        showMonthYearPicker();
    }

    private void showMonthYearPicker() {
        if (getActivity() != null) {
            // The cast requires the host activity to be an AppCompatActivity; any other host type
            // throws ClassCastException here.
            MonthYearSheet monthYearSheet = new MonthYearSheet((AppCompatActivity) getActivity());
            monthYearSheet.setOnMonthYearSelectedListener(new MonthYearSheet.OnMonthYearSelectedListener() {
                @Override
                public void onSelected(BottomSheetDialog bottomSheetDialog, String selectedMonth, String selectedYear) {
                    bottomSheetDialog.dismiss();
                    // The picked strings are stored as given and become the month and year request
                    // fields on the next load.
                    ViewQuotationFragment.this.selectedMonth = selectedMonth;
                    ViewQuotationFragment.this.selectedYear = selectedYear;
                    textShowingData.setText(String.format("%s, %s", ViewQuotationFragment.this.selectedMonth, ViewQuotationFragment.this.selectedYear));
                    // Loads through quotationsLoader, which resets to page 0, so the new month
                    // replaces the list instead of appending to it.
                    handler.postDelayed(quotationsLoader, 200);
                    hasLoadedOnce = true;
                }
            });
            monthYearSheet.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same reload check as setUserVisibleHint, so resuming a visible fragment after a new
        // visit refreshes once. isVisible is the field here, not the Fragment method.
        if (VisitHolder.isNewVisitAdded) {
            hasLoadedOnce = false;
            VisitHolder.isNewVisitAdded = false;

        }
        if(isVisible && !hasLoadedOnce){
            handler.postDelayed(quotationsLoader, 200);
            hasLoadedOnce = true;
        }
    }

    @Override
    public void onPause() {
        // Cancels a pending delayed load so that it never runs against a paused screen. The same
        // removal in onStop is harmless if nothing is queued.
        handler.removeCallbacks(quotationsLoader);
        super.onPause();
    }

    @Override
    public void onStop() {
        handler.removeCallbacks(quotationsLoader);
        super.onStop();
    }

    private void getQuotations() {
        // Every request shows the loading sheet, including page loads triggered by scrolling, and
        // both callbacks hide it again.
        loadingSheet.show("Getting quotations");
        if (getActivity() != null) {
            HashMap<String, String> map = new HashMap<>();
            map.put("month", selectedMonth);
            map.put("year", selectedYear);
            map.put("limit", String.valueOf(limit));
            map.put("page", String.valueOf(page));
            // The stored "TOKEN" preference goes in the first argument; month, year, limit and
            // page go in the form-field map as strings.
            ApiClient.getClient().create(ApiService.class).getQuotationsList(Preferences.getStringPreference(getActivity(), "TOKEN"), map).enqueue(new Callback<QuotationListResponse>() {
                @Override
                public void onResponse(Call<QuotationListResponse> call, Response<QuotationListResponse> response) {
                    loadingSheet.hide();
                    // Once the screen is left its views are unbound and nothing is shown.
                    if (getView() == null) return;
                    QuotationListResponse quotationListResponse = response.body();
                    // A successful response with a null body changes nothing beyond hiding the
                    // loading sheet.
                    if (response.isSuccessful()) {
                        if (quotationListResponse != null) {
                            // A false status shows the no-data text only on page 0. On later pages
                            // the current list stays as it is.
                            if (quotationListResponse.isStatus()) {
                                // An empty or missing list on a later page leaves the shown list
                                // unchanged, while page and end remain advanced.
                                if (quotationListResponse.getQuotationList() != null && quotationListResponse.getQuotationList().size() > 0) {
                                    textNoDataAvailable.setVisibility(View.GONE);
                                    quotations_recycler_view.setVisibility(View.VISIBLE);
                                    searchLayout.setVisibility(View.VISIBLE);

                                    ArrayList<QuotationListResponse.Quotation> quotationResponseList = quotationListResponse.getQuotationList();

                                        // Later pages append to the shared list and reuse the
                                        // adapter, filtered again while a search is on. Page 0
                                        // clears the list and installs a new adapter, which also
                                        // drops any active search filter.
                                        if (page != 0) {
                                            FinalList.addAll(quotationResponseList);
                                            // searchQuotations rebuilds the filtered copy from
                                            // FinalList, which now holds the new items, and
                                            // notifies the adapter itself.
                                            if (quotationAdapter.isSearch)
                                                quotationAdapter.searchQuotations(quotationAdapter.searchKeyword);
                                            else
                                                quotationAdapter.notifyDataSetChanged();
                                        } else {
                                            FinalList.clear();
                                            FinalList.addAll(quotationResponseList);
                                            quotationAdapter = new QuotationAdapter(FinalList);

                                            quotations_recycler_view.setAdapter(quotationAdapter);
                                        }


                                } else {

                                    if (page == 0) {
                                        textNoDataAvailable.setVisibility(View.VISIBLE);
                                        textNoDataAvailable.setText(getString(R.string.quotation_data_not_exists));
                                        quotations_recycler_view.setVisibility(View.GONE);
                                        searchLayout.setVisibility(View.GONE);
                                    }

                                }
                            } else {
                                if (page == 0) {
                                    textNoDataAvailable.setVisibility(View.VISIBLE);
                                    textNoDataAvailable.setText(getString(R.string.quotation_data_not_exists));
                                    quotations_recycler_view.setVisibility(View.GONE);
                                    searchLayout.setVisibility(View.GONE);
                                }
                            }
                        }
                    } else if (response.code() == 400) {
                        try {
                            ResponseBody errorBody = response.errorBody();
                            if (errorBody != null) {
                                // errorBody.string() consumes the body, so it is read once here.
                                // Malformed JSON or a missing "message" key lands in the catch
                                // block, which shows the default no-data text on page 0.
                                JSONObject jObj = new JSONObject(errorBody.string());
                                toast.show(jObj.getString("message"), R.drawable.ic_info, "ColorRed");
                                if (page == 0) {
                                    textNoDataAvailable.setVisibility(View.VISIBLE);
                                    textNoDataAvailable.setText(jObj.getString("message"));
                                    quotations_recycler_view.setVisibility(View.GONE);
                                    searchLayout.setVisibility(View.GONE);
                                }
                            } else {
                                if (page == 0) {
                                    textNoDataAvailable.setVisibility(View.VISIBLE);
                                    textNoDataAvailable.setText(getString(R.string.quotation_data_not_exists));
                                    quotations_recycler_view.setVisibility(View.GONE);
                                    searchLayout.setVisibility(View.GONE);
                                }
                            }
                        } catch (Exception e) {
                            if (page == 0) {
                                textNoDataAvailable.setVisibility(View.VISIBLE);
                                textNoDataAvailable.setText(getString(R.string.quotation_data_not_exists));
                                quotations_recycler_view.setVisibility(View.GONE);
                                searchLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<QuotationListResponse> call, Throwable t) {
                    loadingSheet.hide();
                    // A failed later page keeps the current list, with page and end already
                    // advanced, and changes views only on page 0.
                    if (getView() == null) return;
                    if (page == 0) {
                        textNoDataAvailable.setVisibility(View.VISIBLE);
                        textNoDataAvailable.setText(getString(R.string.quotation_data_not_exists));
                        quotations_recycler_view.setVisibility(View.GONE);
                        searchLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound fields and click listeners. Network callbacks that arrive afterwards
        // return early at their getView() null checks.
        unbinder.unbind();
    }


    /**
     * Resets page to 0 and end to limit before fetching, so the response replaces FinalList and
     * installs a new adapter. Skipped when the activity is gone or finishing. When offline, it
     * shows the no-internet text and hides the list and search bar.
     */
    private class QuotationsLoader implements Runnable {

        @Override
        public void run() {
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (Common.isInternetConnected(getActivity())) {
                    page = 0;
                    end = limit;
                    getQuotations();
                } else {
                    textNoDataAvailable.setText(getString(R.string.no_internet_description));
                    textNoDataAvailable.setVisibility(View.VISIBLE);
                    quotations_recycler_view.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * originalQuotations is the fragment's shared list itself. quotations is the same instance until a
     * search replaces it with a filtered copy.
     */
    private class QuotationAdapter extends RecyclerView.Adapter<QuotationAdapter.QuotationViewHolder> {
        ArrayList<QuotationListResponse.Quotation> originalQuotations;
        ArrayList<QuotationListResponse.Quotation> quotations;

        /**
         * Set true by the first search call and never reset within this adapter. A new adapter
         * created for page 0 starts unfiltered.
         */
        boolean isSearch;
        String searchKeyword;

        QuotationAdapter(ArrayList<QuotationListResponse.Quotation> originalQuotations) {
            this.originalQuotations = originalQuotations;
            this.quotations = originalQuotations;
        }

        @Override
        public int getItemCount() {
            // Counts the filtered copy while a search is active, otherwise FinalList itself.
            return quotations.size();
        }

        @Override
        public QuotationViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // Each row uses the visit item layout. The holder's description view is looked up but
            // not set during binding.
            return new QuotationAdapter.QuotationViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.visit_item_container, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(QuotationViewHolder viewHolder, int i) {
            // Rows read the item at getAdapterPosition rather than the passed index. A null or
            // blank name or date shows "N/A".
            if (quotations.get(viewHolder.getAdapterPosition()).getCom_name() != null && !quotations.get(viewHolder.getAdapterPosition()).getCom_name().trim().isEmpty()) {
                viewHolder.textPartyName.setText(quotations.get(viewHolder.getAdapterPosition()).getCom_name());
            } else {
                viewHolder.textPartyName.setText("N/A");
            }
            if (quotations.get(viewHolder.getAdapterPosition()).getDate() != null && !quotations.get(viewHolder.getAdapterPosition()).getDate().trim().isEmpty()) {
                viewHolder.textFollowUpDate.setText(quotations.get(viewHolder.getAdapterPosition()).getDate());
            } else {
                viewHolder.textFollowUpDate.setText("N/A");
            }



            // A send_email value of "0", or a null value, shows "Pending" in one colour. Any other
            // value shows "Sent" in the other colour.
            if (quotations.get(viewHolder.getAdapterPosition()).getSend_email() != null) {
                if (quotations.get(viewHolder.getAdapterPosition()).getSend_email().equals("0")) {
                    viewHolder.textStatus.setVisibility(View.VISIBLE);
                    viewHolder.textStatus.setText("Pending");
                    viewHolder.textStatus.setTextColor(Color.parseColor("#f44336"));

                } else {
                    viewHolder.textStatus.setVisibility(View.VISIBLE);
                    viewHolder.textStatus.setText("Sent");
                    viewHolder.textStatus.setTextColor(Color.parseColor("#2e7d32"));
                }
            } else {
                viewHolder.textStatus.setVisibility(View.VISIBLE);
                viewHolder.textStatus.setText("Pending");
                viewHolder.textStatus.setTextColor(Color.parseColor("#f44336"));
            }

            // A fresh listener is set on each bind and reads the position at click time. It opens
            // the details screen with the id of whichever item then sits at that position in the
            // filtered or full list.
            viewHolder.cardVisitItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), QuotationDetailsActivity.class);
                    intent.putExtra("id", quotations.get(viewHolder.getAdapterPosition()).getId());
                    startActivity(intent);

                }
            });

        }

        /**
         * Does a case-insensitive substring match on name or date over FinalList, so items from
         * later pages are searched once appended. Matches go into a new list, and FinalList stays
         * untouched. With no matches the list becomes INVISIBLE and the empty text shows, keeping
         * whatever message was last set on it.
         */
        void searchQuotations(String keyword) {
            this.isSearch = true;
            this.searchKeyword = keyword;
            ArrayList<QuotationListResponse.Quotation> searchSource = new ArrayList<>();
            for (QuotationListResponse.Quotation quotation : originalQuotations) {
                if ((quotation.getCom_name() != null && quotation.getCom_name().toLowerCase().contains(keyword.toLowerCase())) || (quotation.getDate() != null && quotation.getDate().toLowerCase().contains(keyword.toLowerCase()))) {
                    searchSource.add(quotation);
                }
            }
            quotations = searchSource;
            if (quotations.size() > 0) {
                quotations_recycler_view.setVisibility(View.VISIBLE);
                textNoDataAvailable.setVisibility(View.GONE);
            } else {
                quotations_recycler_view.setVisibility(View.INVISIBLE);
                textNoDataAvailable.setVisibility(View.VISIBLE);
            }
            notifyDataSetChanged();
        }

        class QuotationViewHolder extends RecyclerView.ViewHolder {
            AppCompatTextView textPartyName, textFollowUpDate, textStatus, textDescription;
            CardView cardVisitItem;

            /**
             * Looks up child views once per holder, so binding only sets their values.
             */
            QuotationViewHolder(@NonNull View itemView) {
                super(itemView);
                textPartyName = itemView.findViewById(R.id.text_party_name);
                textFollowUpDate = itemView.findViewById(R.id.text_follow_up_date);
                textStatus = itemView.findViewById(R.id.text_status);
                textDescription = itemView.findViewById(R.id.text_description);
                cardVisitItem = itemView.findViewById(R.id.card_visit_item);
            }
        }
    }

}
