package com.torrirex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import com.torrirex.R;
import com.torrirex.utility.Preferences;

/**
 * The hub after sign in: opens visits, expenses and quotations (each as Add and View tabs) and
 * the profile.
 */
public class MainActivity extends AppCompatActivity {
    AppCompatTextView text_welcome;
    CardView card_visits, card_expenses, card_quotations, card_profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();
        card_visits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSection("visit");
            }
        });
        card_expenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSection("expense");
            }
        });
        card_quotations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSection("quotation");
            }
        });
        card_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ProfileActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a name changed on the profile screen shows here.
        text_welcome.setText(Preferences.getStringPreference(getApplicationContext(), "NAME"));
    }

    /**
     * section is "visit", "expense" or "quotation"; TabsActivity shows its Add and View tabs.
     */
    private void openSection(String section) {
        Intent intent = new Intent(getApplicationContext(), TabsActivity.class);
        intent.putExtra("section", section);
        startActivity(intent);
    }

    private void init() {
        text_welcome = findViewById(R.id.text_welcome);
        card_visits = findViewById(R.id.card_visits);
        card_expenses = findViewById(R.id.card_expenses);
        card_quotations = findViewById(R.id.card_quotations);
        card_profile = findViewById(R.id.card_profile);
    }
}
