/*
 * Fetches visits for a chosen month and year through ApiService, sending the stored TOKEN
 * preference, and shows them in a paged, searchable RecyclerView. A load starts when VisitsLoader
 * is posted to a main-thread handler, which happens when the fragment becomes visible, resumes, or
 * gets a new month from the picker. The loader resets paging and calls getVisits, and scrolling to
 * the last loaded row calls getVisits for the next page. Page 0 refills FinalList and installs a
 * new VisitsAdapter, later pages append to that list, and inputSearch text filters it.
 * hasLoadedOnce and the static VisitHolder.isNewVisitAdded flag decide when visibility reloads.
 */
package com.torrirex.fragment;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.torrirex.activities.VisitDetailActivity;
import com.torrirex.model.ViewVisitsResponse;
import com.torrirex.utility.Common;
import com.torrirex.utility.LoadingDialog;
import com.torrirex.utility.MonthYearSheet;
import com.torrirex.utility.Preferences;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ViewVisitFragment extends Fragment
{

    /**
     * Set by ButterKnife.bind in onCreateView and reset to null by unbind in onDestroyView, so
     * they may only be touched while the view exists.
     */
    RecyclerView visitsRecyclerView;
    CardView visitSearchCardView;
    AppCompatTextView textShowingData;
    AppCompatEditText inputSearch;
    AppCompatTextView textNoDataAvailable;

    //Responsible for handling execution of runnable
    private Handler handler = new Handler(Looper.getMainLooper());

    //Visits Loader
    private VisitsLoader visitsLoader = new VisitsLoader();

    //Layout manager
    private LinearLayoutManager mLayoutManager;
    /**
     * Null until the first page 0 response with visits arrives; each later page 0 response
     * replaces it, and the search watcher skips filtering while it is null.
     */
    private VisitsAdapter visitsAdapter;

    /**
     * Paging state: page is the zero-based page requested next, and end is the row count at which
     * the scroll listener asks for more. With limit 10, end starts at 10; when row 9 becomes the
     * last visible one, page goes to 1 and end to 20, and the next request fires at row 19.
     */
    private int limit = 10;
    private int page = 0;
    private int end = limit;

    /**
     * Created only when onCreateView has an activity; getVisits shows it before each request and
     * both callbacks hide it.
     */
    private LoadingDialog loadingSheet;

    private Unbinder unbinder;
    /**
     * Set whenever a load is posted, so later visibility and resume events skip reloading until a
     * new-visit flag clears it.
     */
    private boolean hasLoadedOnce;
    /**
     * Last value passed to setUserVisibleHint; onResume posts a load only while this is true.
     */
    private boolean isVisible;

    /**
     * Month and year sent with every request, as a two-digit month and a four-digit year, starting
     * from the current date.
     */
    private String selectedMonth;
    private String selectedYear;

    /**
     * Backing list for the adapter: VisitsAdapter keeps this same list as originalVisits, so pages
     * appended here are seen by the next search.
     */
    private ArrayList<ViewVisitsResponse.Visit> FinalList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_view_visit, container, false);
        // Fills the view fields from the inflated layout and wires the two click handlers; the
        // returned Unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(ViewVisitFragment.this, view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        // Without an activity the listeners, loading dialog and default month are not set up, and
        // only the inflated view is returned.
        if (getActivity() != null)
        {
            visitsRecyclerView.setLayoutManager(mLayoutManager);

            loadingSheet = new LoadingDialog(getActivity());

            // Two separate formatters give the current month and year, shown in textShowingData as
            // "month, year".
            selectedMonth = new SimpleDateFormat("MM", Locale.getDefault()).format(new Date());
            selectedYear = new SimpleDateFormat("yyyy", Locale.getDefault()).format(new Date());

            textShowingData.setText(String.format("%s, %s", selectedMonth, selectedYear));
            inputSearch.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // The watcher is added before any data arrives, so typing before the first
                    // successful load changes nothing.
                    if (visitsAdapter != null)
                    {
                        visitsAdapter.searchVisits(s.toString());
                    }
                }
            });

            visitsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);
                    Log.e("position", mLayoutManager.findFirstVisibleItemPosition() + "");
                    // Load the next page once the last item of the current pages is shown
                    if (mLayoutManager.findLastVisibleItemPosition() == end - 1) {
                        // Advances to the following page and moves the trigger one page further
                        // on, so the same last row does not request again.
                        page++;
                        end = end + limit;
                        getVisits(selectedMonth, selectedYear);
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        // Calls Fragment.isVisible(), not the isVisible field just set, so a hint that arrives
        // before the view is shown loads nothing here; onResume checks the field instead.
        if ((getActivity() != null) && isVisible())
        {

            // Clearing this static flag together with hasLoadedOnce makes the check below reload
            // the list.
            if (VisitHolder.isNewVisitAdded == true)
            {
                hasLoadedOnce = false;
                VisitHolder.isNewVisitAdded = false;
            }

            if (isVisibleToUser && !hasLoadedOnce)
            {
                // The load runs 200 ms later on the main thread; onPause and onStop cancel it if
                // it is still pending.
                handler.postDelayed(visitsLoader, 200);
                hasLoadedOnce = true;
            }
        }
    }

    /**
     * The text view and the image both open the same month and year picker.
     */
    void onChangeDisplayPreference() {
        showMonthYearPicker();
    }

    void onChangeDisplayPreferenceByImage() {
        showMonthYearPicker();
    }

    /**
     * Does nothing without an activity, since the sheet needs one cast to AppCompatActivity.
     */
    private void showMonthYearPicker() {
        if (getActivity() != null) {

            MonthYearSheet monthYearSheet = new MonthYearSheet((AppCompatActivity) getActivity());
            monthYearSheet.setOnMonthYearSelectedListener(new MonthYearSheet.OnMonthYearSelectedListener() {

                @Override
                public void onSelected(BottomSheetDialog bottomSheetDialog, String month, String year) {
                    bottomSheetDialog.dismiss();
                    selectedMonth = month;
                    selectedYear = year;
                    textShowingData.setText(String.format("%s, %s", selectedMonth, selectedYear));
                    // A newly picked month always reloads from page 0 through VisitsLoader, even
                    // if the list was already loaded.
                    handler.postDelayed(visitsLoader, 200);
                    hasLoadedOnce = true;
                }
            });
            monthYearSheet.show();

        }

    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Same new-visit check as setUserVisibleHint, so a flag raised while the fragment was
        // paused causes a reload on resume.
        if (VisitHolder.isNewVisitAdded == true)
        {
            hasLoadedOnce = false;
            VisitHolder.isNewVisitAdded = false;
        }
        if (isVisible && !hasLoadedOnce)
        {
            handler.postDelayed(visitsLoader, 200);
            hasLoadedOnce = true;
        }

    }

    @Override
    public void onPause()
    {
        // Cancels a load posted but not yet run; a request already sent is not stopped.
        handler.removeCallbacks(visitsLoader);
        super.onPause();
    }

    @Override
    public void onStop()
    {
        handler.removeCallbacks(visitsLoader);
        super.onStop();
    }

    /**
     * Responsible for managing visiting API
     */
    private class VisitsLoader implements Runnable
    {

        @Override
        public void run()
        {
            // Skips everything once the activity is gone or finishing, since getVisits and
            // getString need a live context.
            if (getActivity() != null && !getActivity().isFinishing())
            {
                if (Common.isInternetConnected(getActivity()))
                {
                     // Resets paging before the request so the response is handled as page 0,
                     // which clears FinalList and installs a new adapter.
                     page = 0;
                     end = limit;
                     getVisits(selectedMonth, selectedYear);
                }
                else
                {
                    // When offline, the list and search card are hidden and the message view
                    // explains the missing connection.
                    visitSearchCardView.setVisibility(GONE);
                    visitsRecyclerView.setVisibility(GONE);
                    textNoDataAvailable.setVisibility(VISIBLE);
                    textNoDataAvailable.setText(getString(R.string.no_internet_description));
                }
            }
        }
    }

    /**
     * Requests one page of visits with the current limit and page, and updates the views from
     * Retrofit's callback on the main thread. page is read when the response arrives, not when the
     * request was sent. Most empty or failing results change the views only when that value is 0,
     * so an empty or failed later page leaves the loaded rows in place.
     */
    private void getVisits(String month, String year) {
        /**
         * Method responsible for getting visits
         */

        loadingSheet.show("Getting visits");
        if (getActivity() != null) {

            // All query values go as strings; for example, page 2 with limit 10 sends limit=10 and
            // page=2.
            HashMap<String, String> param = new HashMap<>();

            param.put("month", month);
            param.put("year", year);
            param.put("limit", String.valueOf(limit));
            param.put("page", String.valueOf(page));
            ApiClient.getClient().create(ApiService.class)
                    .getVisit(Preferences.getStringPreference(getActivity(), "TOKEN"), param)
                    .enqueue(new Callback<ViewVisitsResponse>() {
                    @Override
                    public void onResponse(Call<ViewVisitsResponse> call, Response<ViewVisitsResponse> response)
                    {
                        loadingSheet.hide();
                        // Once the screen is left its views are unbound and nothing is shown.
                        if (getView() == null) return;
                        // body() is null for unsuccessful responses, so the null check below only
                        // matters on the success path.
                        ViewVisitsResponse viewVisitsResponse = response.body();

                        if (response.isSuccessful())
                        {
                            if (viewVisitsResponse != null)
                            {
                                // A status of false in a successful response is treated like an
                                // empty result.
                                if (viewVisitsResponse.getStatus()) {

                                    if ((viewVisitsResponse.getVisit() != null) && (viewVisitsResponse.getVisit().size() > 0)) {

                                        visitsRecyclerView.setVisibility(VISIBLE);
                                        textNoDataAvailable.setVisibility(GONE);
                                        visitSearchCardView.setVisibility(VISIBLE);
                                        List<ViewVisitsResponse.Visit> visits = viewVisitsResponse.getVisit();
                                        // Later pages append to the shared list and only notify,
                                        // or filter again while a search is on; page 0 clears it
                                        // and installs a new adapter, which starts with no search
                                        // filter applied.
                                        if(page != 0) {
                                            FinalList.addAll(visits);
                                            if (visitsAdapter.isSearch)
                                                visitsAdapter.searchVisits(visitsAdapter.searchKeyword);
                                            else
                                                visitsAdapter.notifyDataSetChanged();

                                        } else {
                                            FinalList.clear();
                                            FinalList.addAll(visits);
                                            visitsAdapter = new VisitsAdapter(FinalList);
                                            visitsRecyclerView.setAdapter(visitsAdapter);
                                        }
                                    }else {
                                            // An empty later page changes nothing, so rows already
                                            // shown stay.
                                            if (page == 0) {
                                                textNoDataAvailable.setVisibility(VISIBLE);
                                                textNoDataAvailable.setText(getString(R.string.no_visit_data));
                                                visitsRecyclerView.setVisibility(GONE);
                                                visitSearchCardView.setVisibility(GONE);
                                            }
                                    }
                                } else {

                                    if (page == 0) {
                                        textNoDataAvailable.setVisibility(VISIBLE);
                                        textNoDataAvailable.setText(getString(R.string.no_visit_data));
                                        visitsRecyclerView.setVisibility(GONE);
                                        visitSearchCardView.setVisibility(GONE);
                                    }
                                }
                            }
                        }
                        else if (response.code() == 400) {

                            // A 400 response carries a JSON error body whose "message" is shown on
                            // page 0; any other unsuccessful code only hides the loading sheet.
                            try {
                                if (response.errorBody() != null)
                                {
                                    loadingSheet.hide();
                                    JSONObject jsonObject = new JSONObject(response.errorBody().string());

                                    if (page == 0)
                                    {
                                        loadingSheet.hide();
                                        textNoDataAvailable.setVisibility(VISIBLE);
                                        textNoDataAvailable.setText(jsonObject.getString("message"));
                                        visitsRecyclerView.setVisibility(GONE);
                                        visitSearchCardView.setVisibility(GONE);
                                    }
                                }
                            }
                            catch (JSONException exception)
                            {
                                // A body that is not JSON or lacks "message" falls back to the
                                // generic no-data text.
                                if (page == 0)
                                {
                                    loadingSheet.hide();
                                    textNoDataAvailable.setVisibility(VISIBLE);
                                    textNoDataAvailable.setText(getString(R.string.no_visit_data));
                                    visitsRecyclerView.setVisibility(GONE);
                                    visitSearchCardView.setVisibility(GONE);
                                }
                                exception.printStackTrace();
                            }
                            catch (IOException exception)
                            {
                                // Reading the error body can fail with IOException, which is
                                // handled the same way.
                                if (page == 0)
                                {
                                    loadingSheet.hide();
                                    textNoDataAvailable.setVisibility(VISIBLE);
                                    textNoDataAvailable.setText(getString(R.string.no_visit_data));
                                    visitsRecyclerView.setVisibility(GONE);
                                    visitSearchCardView.setVisibility(GONE);
                                }
                                exception.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ViewVisitsResponse> call, Throwable t) {
                        loadingSheet.hide();
                        // Stops if the view is gone, because the bound fields would be null by
                        // then.
                        if (getView() == null) return;
                        // A network failure on a later page keeps the rows already loaded.
                        if (page == 0)
                        {
                            loadingSheet.hide();
                            textNoDataAvailable.setVisibility(VISIBLE);
                            textNoDataAvailable.setText(getString(R.string.no_visit_data));
                            visitsRecyclerView.setVisibility(GONE);
                            visitSearchCardView.setVisibility(GONE);
                        }
                    }
                });

        }

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Nulls the bound view fields and detaches the click listeners; a callback that arrives
        // afterwards returns early through its getView() check.
        unbinder.unbind();
    }

    /**
     * Adapter for the list of visits
     */
    private class VisitsAdapter extends RecyclerView.Adapter<VisitsAdapter.VisitViewHolder>
    {
        /**
         * originalVisits is the full list, FinalList itself; visits is what is shown, the same
         * list until the first search and a filtered copy after it.
         */
        List<ViewVisitsResponse.Visit> originalVisits, visits;
        String searchKeyword;
        boolean isSearch;

        VisitsAdapter(List<ViewVisitsResponse.Visit> originalVisits)
        {
            this.originalVisits = originalVisits;
            this.visits = originalVisits;
        }

        @Override
        public int getItemCount()
        {
            // Counts the shown list, so during a search only matching rows are laid out.
            return visits.size();
        }

        @NonNull
        @Override
        public VisitViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            return new VisitViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.visit_item_container, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final VisitViewHolder visitViewHolder, int i)
        {

            // Blank or missing company names and dates are shown as "N/A".
            if ((visits.get(visitViewHolder.getAdapterPosition()).getCompanyName() != null) && !visits.get(visitViewHolder.getAdapterPosition()).getCompanyName().trim().isEmpty())
            {
                visitViewHolder.textPartyName.setText(visits.get(visitViewHolder.getAdapterPosition()).getCompanyName());
            }
            else
            {
                visitViewHolder.textPartyName.setText("N/A");
            }

            if ((visits.get(visitViewHolder.getAdapterPosition()).getDate() != null) && !visits.get(visitViewHolder.getAdapterPosition()).getDate().trim().isEmpty())
            {
                visitViewHolder.textFollowUpDate.setText(visits.get(visitViewHolder.getAdapterPosition()).getDate());
            }
            else
            {
                visitViewHolder.textFollowUpDate.setText("N/A");
            }

            visitViewHolder.cardVisitItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(getActivity(), VisitDetailActivity.class);
                    // Looks up the row at click time, so the id matches what the row shows after a
                    // search or a new page.
                    intent.putExtra("l_id", visits.get(visitViewHolder.getAdapterPosition()).getId());
                    startActivity(intent);
                }
            });

        }

        /**
         * Filters originalVisits case-insensitively on company name or date and shows the matches.
         * keyword and the search flag are kept so getVisits can reapply the filter after appending
         * a page. For example, "ab" matches a company name containing "AB", and an empty keyword
         * matches every visit with a non-null name or date.
         */
        void searchVisits(String keyword)
        {
            isSearch = true;
            searchKeyword = keyword;
            List<ViewVisitsResponse.Visit> finalVisits = new ArrayList<>();
            for (ViewVisitsResponse.Visit visit : originalVisits)
            {
                if ((visit.getCompanyName() != null && visit.getCompanyName().toLowerCase().contains(keyword.toLowerCase())) || (visit.getDate() != null && visit.getDate().toLowerCase().contains(keyword.toLowerCase())))
                {
                    finalVisits.add(visit);
                }
            }
            visits = finalVisits;
            if (visits.size() > 0)
            {
                visitsRecyclerView.setVisibility(VISIBLE);
                textNoDataAvailable.setVisibility(GONE);
            }
            else
            {
                // No matches hide the list with INVISIBLE, keeping its space, and show
                // textNoDataAvailable with whatever text it last had.
                visitsRecyclerView.setVisibility(INVISIBLE);
                textNoDataAvailable.setVisibility(VISIBLE);
            }
            notifyDataSetChanged();
        }

        class VisitViewHolder extends RecyclerView.ViewHolder
        {
            CardView cardVisitItem;
            AppCompatTextView textPartyName;
            AppCompatTextView textFollowUpDate;
            AppCompatTextView textDescription;

            VisitViewHolder(@NonNull View itemView)
            {
                super(itemView);
                // Views are looked up once per holder and reused as rows are recycled.
                textPartyName = itemView.findViewById(R.id.text_party_name);
                textFollowUpDate = itemView.findViewById(R.id.text_follow_up_date);
                textDescription = itemView.findViewById(R.id.text_description);
                cardVisitItem = itemView.findViewById(R.id.card_visit_item);
            }
        }
    }
}
