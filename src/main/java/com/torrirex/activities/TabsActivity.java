/*
 * Hosts one section's two pages in a ViewPager with matching tabs. onCreate picks the title and an
 * Add and a View fragment from the "section" extra, hands both to a two-page adapter and links the
 * TabLayout to the pager. The back row acts like the system back button. Results for request code
 * 1000 are forwarded from the activity to every fragment the manager holds.
 */
package com.torrirex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.torrirex.R;
import com.torrirex.fragment.AddExpenseFragment;
import com.torrirex.fragment.AddQuotationFragment;
import com.torrirex.fragment.AddVisitFragment;
import com.torrirex.fragment.ViewExpenseFragment;
import com.torrirex.fragment.ViewQuotationFragment;
import com.torrirex.fragment.ViewVisitFragment;

/**
 * Shows the Add and View tabs of one section. The "section" extra is "visit", "expense" or
 * "quotation".
 */
public class TabsActivity extends AppCompatActivity {
    LinearLayout layout_back;
    AppCompatTextView text_title;
    TabLayout tab_layout;
    ViewPager view_pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        init();

        // Final so the anonymous adapter can capture them; each fragment is created once per
        // onCreate and the adapter hands back these same instances.
        final Fragment addFragment, viewFragment;
        String section = getIntent().getStringExtra("section");
        if ("visit".equals(section)) {
            text_title.setText("Visits");
            addFragment = new AddVisitFragment();
            viewFragment = new ViewVisitFragment();
        } else if ("expense".equals(section)) {
            text_title.setText("Expenses");
            addFragment = new AddExpenseFragment();
            viewFragment = new ViewExpenseFragment();
        } else {
            text_title.setText("Quotations");
            addFragment = new AddQuotationFragment();
            viewFragment = new ViewQuotationFragment();
        }

        // The View fragments load their list from setUserVisibleHint, which this behaviour calls
        // when a page is selected.
        view_pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Position 0 is Add and 1 is View, matching getPageTitle. FragmentPagerAdapter
                // asks for an item only when the fragment manager holds none for that position, so
                // after recreation the restored fragments are shown instead.
                return position == 0 ? addFragment : viewFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Nullable
            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Add" : "View";
            }
        });
        // Must follow setAdapter, since the tabs are built from the adapter's count and page
        // titles.
        tab_layout.setupWithViewPager(view_pager);

        layout_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * AddVisitFragment starts the location settings dialog through the activity with request code
     * 1000, so the result arrives here and is passed on to the fragments.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both pages get the result, because every fragment the manager holds is called, not only
        // the one that asked; other request codes go only to super.
        if (requestCode == 1000) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void init() {
        layout_back = findViewById(R.id.layout_back);
        text_title = findViewById(R.id.text_title);
        tab_layout = findViewById(R.id.tab_layout);
        view_pager = findViewById(R.id.view_pager);
    }
}
