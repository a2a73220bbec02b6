/*
 * Shows one month's expenses as a paged, searchable list fetched from the API, for a month and
 * year the user can change. Loads are queued on the main-thread handler as the ExpensesLoader
 * runnable 200 ms after the fragment becomes visible, resumes or gets a new month pick. The loader
 * resets paging to page 0 before calling getExpenses. Scrolling to the last row of the current
 * window fetches the next page, which is appended to FinalList, the same list object the adapter
 * filters and shows. The ExpenseHolder.isNewExpenseAdded flag clears hasLoadedOnce so that the
 * next visible moment reloads.
 */
package com.torrirex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torrirex.Holder.ExpenseHolder;
import com.torrirex.Network.ApiClient;
import com.torrirex.Network.ApiService;
import com.torrirex.R;
import com.torrirex.activities.ExpenseDetailActivity;
import com.torrirex.model.ExpenseResponse;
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

public class ViewExpenseFragment extends Fragment {

    private AppCompatTextView textNoDataAvailable, textChangeDisplayPreference, textShowingData;
    private AppCompatImageView imageChangeDisplayPreference;
    private RecyclerView expensesRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ExpensesAdapter expensesAdapter;
    /**
     * Bound to the main looper, so the loader and its view changes run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared runnable instance, so removeCallbacks in onPause and onStop can drop a load that
     * is queued but has not run yet.
     */
    private ExpensesLoader expensesLoader = new ExpensesLoader();
    private AppCompatEditText inputSearch;
    private LoadingDialog loadingDialog;
    /**
     * Month and year strings sent as the request map and shown in the header label; set to the
     * current month and year in onCreateView.
     */
    private String selectedMonth, selectedYear;
    /**
     * Last value passed to setUserVisibleHint; onResume reads it to decide whether to load.
     */
    private boolean isVisible;
    /**
     * Stops repeat loads when visibility or resume events fire again for the same data; cleared
     * only when a new expense was added.
     */
    private boolean hasLoadedOnce;
    private LinearLayout searchLayout;
    //Paging
    private int limit = 10, page = 0, end = limit;
    /**
     * Holds every row loaded so far across pages. The adapter keeps this same reference as its
     * source, so appending here feeds the adapter without building a new one.
     */
    private ArrayList<ExpenseResponse.Expense> FinalList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_view_expense, container, false);

        init(view);

        if (getActivity() != null) {
            // The layout manager must be set before an adapter can lay out rows, and the scroll
            // listener reads it for the last visible position.
            expensesRecyclerView.setLayoutManager(mLayoutManager);

            SimpleDateFormat month_date, current_year;
            // MM yields a two-digit month with a leading zero, and yyyy a four-digit year, in the
            // device locale.
            month_date = new SimpleDateFormat("MM", Locale.getDefault());
            current_year = new SimpleDateFormat("yyyy", Locale.getDefault());

            selectedMonth = month_date.format(new Date());
            selectedYear = current_year.format(new Date());

            // Header label in the form "month, year", using the same strings that go to the
            // server.
            textShowingData.setText(String.format("%s, %s", selectedMonth, selectedYear));

            inputSearch.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The adapter exists only after the first page-0 response, so typing before
                    // that has no effect.
                    if (expensesAdapter != null) {
                        expensesAdapter.searchExpenses(s.toString());
                    }
                }
            });
        }

        textChangeDisplayPreference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonthYearPicker();
            }
        });

        imageChangeDisplayPreference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showMonthYearPicker();
            }
        });

        expensesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();
                // Example with limit 10: end starts at 10, and when row 9 becomes the last
                // visible, page becomes 1, end becomes 20 and page 1 is requested. The next fetch
                // fires at row 19.
                if (lastVisiblePosition == end - 1) {
                    page++;
                    end = end + limit;
                    getExpenses(selectedMonth, selectedYear);
                }
            }
        });

        return view;
    }


    private void init(View view) {

        textNoDataAvailable = view.findViewById(R.id.text_no_data_available);
        textChangeDisplayPreference = view.findViewById(R.id.text_change_display_preference);
        imageChangeDisplayPreference = view.findViewById(R.id.image_change_display_preference);
        expensesRecyclerView = view.findViewById(R.id.expenses_recycler_view);
        inputSearch = view.findViewById(R.id.input_search);
        textShowingData = view.findViewById(R.id.text_showing_data);
        // Shown by getExpenses and hidden in both network callbacks.
        loadingDialog = new LoadingDialog(getActivity());
        searchLayout = view.findViewById(R.id.layout_search);
        mLayoutManager = new LinearLayoutManager(getActivity());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisible = isVisibleToUser;
        // Fragment.isVisible() also requires the fragment to be added with a shown view, so an
        // early hint before the view exists does nothing here.
        if (getActivity() != null && isVisible()) {

            // Consumes the shared flag, so only one reload follows each added expense.
            if (ExpenseHolder.isNewExpenseAdded) {
                hasLoadedOnce = false;
                ExpenseHolder.isNewExpenseAdded = false;
            }

            if (isVisibleToUser && !hasLoadedOnce) {
                // Queued rather than run at once; onPause or onStop can still cancel it within the
                // 200 ms.
                handler.postDelayed(expensesLoader, 200);
                hasLoadedOnce = true;
            }
        }
    }

    /**
     * Opens a bottom sheet for picking a month and year; a pick replaces the month and year and
     * reloads from the first page.
     */
    private void showMonthYearPicker() {

        if (getActivity() != null) {
            MonthYearSheet monthYearSheet = new MonthYearSheet((AppCompatActivity) getActivity());
            monthYearSheet.setOnMonthYearSelectedListener(new MonthYearSheet.OnMonthYearSelectedListener() {
                @Override
                public void onSelected(BottomSheetDialog sheetDialog, String month, String year) {
                    sheetDialog.dismiss();
                    selectedMonth = month;
                    selectedYear = year;
                    textShowingData.setText(String.format("%s, %s", selectedMonth, selectedYear));
                    // The loader resets page and end, so the new month starts with a fresh list
                    // and adapter.
                    handler.postDelayed(expensesLoader, 200);
                    hasLoadedOnce = true;
                }
            });

            monthYearSheet.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Same flag check as in setUserVisibleHint, so returning from adding an expense refreshes
        // the list.
        if (ExpenseHolder.isNewExpenseAdded) {
            hasLoadedOnce = false;
            ExpenseHolder.isNewExpenseAdded = false;
        }

        // Uses the stored hint value instead of Fragment.isVisible(), because the view may not yet
        // count as shown during resume.
        if (isVisible && !hasLoadedOnce) {
            handler.postDelayed(expensesLoader, 200);
            hasLoadedOnce = true;
        }
    }

    @Override
    public void onPause() {
        // Only drops a queued loader. A request already enqueued still completes, and its
        // callbacks check getView() before touching views.
        handler.removeCallbacks(expensesLoader);
        super.onPause();
    }

    @Override
    public void onStop() {
        handler.removeCallbacks(expensesLoader);
        super.onStop();
    }

    private void getExpenses(String month, String year) {

        // Shown before the activity check; both callbacks hide it.
        loadingDialog.show("Getting expenses");
        if (getActivity() != null) {
            HashMap<String, String> map = new HashMap<>();
            map.put("month", month);
            map.put("year", year);

            // Sends the stored TOKEN preference, the month and year map, and limit and page as
            // strings, then handles the reply asynchronously on Retrofit's callback.
            ApiClient.getClient().create(ApiService.class).GetExpense(Preferences.getStringPreference(getActivity(), "TOKEN"), map, String.valueOf(limit), String.valueOf(page)).enqueue(new Callback<ExpenseResponse>() {
                @Override
                public void onResponse(Call<ExpenseResponse> call, Response<ExpenseResponse> response) {

                    loadingDialog.hide();
                    // Once the screen is left its views are gone and nothing is shown.
                    if (getView() == null) return;

                    ExpenseResponse expenseResponse = response.body();


                    // Outcomes: rows returned, success with no rows, status false with a message,
                    // HTTP 400 with a JSON message, and transport failure. Only page 0 replaces
                    // the screen with a message.
                    if (response.isSuccessful()) {

                        if (expenseResponse != null) {

                            if (expenseResponse.getStatus()) {
                                if (expenseResponse.getExpense() != null && expenseResponse.getExpense().size() > 0) {

                                    textNoDataAvailable.setVisibility(View.GONE);
                                    expensesRecyclerView.setVisibility(View.VISIBLE);
                                    searchLayout.setVisibility(View.VISIBLE);

                                    List<ExpenseResponse.Expense> list = expenseResponse.getExpense();

                                    // Later pages are appended to FinalList, which the adapter
                                    // already holds as its source list, filtered again while a
                                    // search is on. Page 0 starts over with a fresh list and a new
                                    // adapter.
                                    if (page != 0) {
                                        // Appending to the adapter's source list and then either
                                        // re-filtering or notifying keeps an active search applied
                                        // to the new rows.
                                        FinalList.addAll(list);
                                        if (expensesAdapter.isSearch)
                                            expensesAdapter.searchExpenses(expensesAdapter.searchKeyword);
                                        else
                                            expensesAdapter.notifyDataSetChanged();
                                    } else {
                                        // Cleared and refilled in place rather than replaced, so
                                        // FinalList stays the single shared list.
                                        FinalList.clear();
                                        FinalList.addAll(list);
                                        expensesAdapter = new ExpensesAdapter(FinalList);
                                        expensesRecyclerView.setAdapter(expensesAdapter);
                                    }
                                } else {
                                    // On a later page an empty result leaves the rows already
                                    // shown untouched.
                                    if (page == 0) {
                                        textNoDataAvailable.setText(getString(R.string.expense_data_not_exists));
                                        textNoDataAvailable.setVisibility(View.VISIBLE);
                                        expensesRecyclerView.setVisibility(View.GONE);
                                        searchLayout.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                if (page == 0) {
                                    textNoDataAvailable.setText(expenseResponse.getMessage());
                                    textNoDataAvailable.setVisibility(View.VISIBLE);
                                    expensesRecyclerView.setVisibility(View.GONE);
                                    searchLayout.setVisibility(View.GONE);
                                }
                            }
                        }
                    } else {
                            // Only HTTP 400 is read; other error codes leave the screen as it was.
                            if (response.code() == 400) {
                                try {
                                    if (response.errorBody() != null) {
                                        if(page==0) {
                                            // Reads the error body as text and shows its "message"
                                            // field. A body that is not JSON or lacks that field
                                            // is only logged.
                                            JSONObject object = new JSONObject(response.errorBody().string());
                                            textNoDataAvailable.setText(object.getString("message"));
                                            textNoDataAvailable.setVisibility(View.VISIBLE);
                                            expensesRecyclerView.setVisibility(View.GONE);
                                            searchLayout.setVisibility(View.GONE);
                                        }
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
                public void onFailure(Call<ExpenseResponse> call, Throwable t) {

                    loadingDialog.hide();
                    if (getView() == null) return;

                    // A network failure on a later page keeps the loaded rows; on page 0 it shows
                    // the no-data text.
                    if(page==0) {
                        textNoDataAvailable.setText(getString(R.string.expense_data_not_exists));
                        textNoDataAvailable.setVisibility(View.VISIBLE);
                        expensesRecyclerView.setVisibility(View.GONE);
                        searchLayout.setVisibility(View.GONE);
                    }

                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Shows either every loaded expense or a date-filtered subset, and opens the detail screen
     * when a row is tapped.
     */
    private class ExpensesAdapter extends RecyclerView.Adapter<ExpensesAdapter.ExpenseViewHolder> {

        /**
         * originalExpenses is the source, FinalList by reference; expenses is what is displayed.
         * Both point to the same list until a search builds a filtered copy.
         */
        List<ExpenseResponse.Expense> expenses, originalExpenses;
        /**
         * Set by the first search and never cleared, so later pages are always re-filtered once
         * any text was typed.
         */
        boolean isSearch;
        String searchKeyword;

        ExpensesAdapter(List<ExpenseResponse.Expense> originalExpenses) {
            this.originalExpenses = originalExpenses;
            this.expenses = originalExpenses;
        }

        @Override
        public int getItemCount() {
            return expenses.size();
        }

        @NonNull
        @Override
        public ExpenseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ExpenseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.expense_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ExpenseViewHolder expenseViewHolder, int position) {


            // Reads through getAdapterPosition instead of the bound position argument, repeating
            // the list lookup for each field. A null or blank date shows N/A.
            if (expenses.get(expenseViewHolder.getAdapterPosition()).getDate() != null && !expenses.get(expenseViewHolder.getAdapterPosition()).getDate().trim().isEmpty()) {
                expenseViewHolder.textDate.setText(expenses.get(expenseViewHolder.getAdapterPosition()).getDate());
            } else {
                expenseViewHolder.textDate.setText("N/A");
            }

            if (expenses.get(expenseViewHolder.getAdapterPosition()).getAmount() != null && !expenses.get(expenseViewHolder.getAdapterPosition()).getAmount().trim().isEmpty()) {
                // The amount string is shown after a rupee sign unchanged, with no number
                // formatting; null or blank shows N/A.
                expenseViewHolder.textGrandTotal.setText(String.format("₹%s", expenses.get(expenseViewHolder.getAdapterPosition()).getAmount()));
            } else {
                expenseViewHolder.textGrandTotal.setText("N/A" );
            }

            expenseViewHolder.cardExpenseItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent expenseViewIntent = new Intent(getActivity(), ExpenseDetailActivity.class);
                    // The position is looked up at tap time, so the id matches the row currently
                    // in that holder; the detail activity receives it as "expense_id".
                    expenseViewIntent.putExtra("expense_id", expenses.get(expenseViewHolder.getAdapterPosition()).getId());
                    startActivity(expenseViewIntent);
                }
            });
        }

        /**
         * Case-insensitive substring match on the date text only. An empty keyword matches every
         * row with a non-null date, so rows with a null date stay hidden while a search is active.
         */
        void searchExpenses(String searchKeyword) {
            isSearch = true;
            this.searchKeyword = searchKeyword;
            List<ExpenseResponse.Expense> expenses = new ArrayList<>();

            for (ExpenseResponse.Expense expense : originalExpenses) {
                if (expense.getDate() != null && expense.getDate().toLowerCase().contains(searchKeyword.toLowerCase())) {
                    expenses.add(expense);
                }
            }

            this.expenses = expenses;
            // Toggles the list and the no-data text directly; the no-data text keeps whatever
            // message it last held.
            if (this.expenses.size() > 0) {
                expensesRecyclerView.setVisibility(View.VISIBLE);
                textNoDataAvailable.setVisibility(View.GONE);
            } else {
                // INVISIBLE keeps the list's space in the layout, unlike the GONE used for load
                // errors.
                expensesRecyclerView.setVisibility(View.INVISIBLE);
                textNoDataAvailable.setVisibility(View.VISIBLE);
            }

            notifyDataSetChanged();
        }

        /**
         * Holds the date, total and tappable card views of one expense row.
         */
        class ExpenseViewHolder extends RecyclerView.ViewHolder {

            AppCompatTextView textDate, textGrandTotal;
            CardView cardExpenseItem;

            ExpenseViewHolder(View itemView) {
                super(itemView);

                textDate = itemView.findViewById(R.id.text_date);
                textGrandTotal = itemView.findViewById(R.id.text_grand_total);
                cardExpenseItem = itemView.findViewById(R.id.card_expense_item);
            }
        }
    }

    /**
     * Scheduled load step: restarts paging and fetches the selected month, or shows the
     * no-internet message when offline.
     */
    private class ExpensesLoader implements Runnable {

        @Override
        public void run() {
            // Skips the load when the fragment is detached or its activity is finishing.
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (Common.isInternetConnected(getActivity())) {
                    // Every scheduled load starts again from the first page.
                    page=0;
                    end=limit;
                    getExpenses(selectedMonth, selectedYear);
                } else {
                    // Hides both the list and the search box, matching the page-0 error layout in
                    // getExpenses.
                    textNoDataAvailable.setText(getString(R.string.no_internet_description));
                    textNoDataAvailable.setVisibility(View.VISIBLE);
                    expensesRecyclerView.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.GONE);
                }
            }
        }
    }
}
