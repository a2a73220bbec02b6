package com.torrirex.utility;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torrirex.R;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Bottom sheet to pick a month and a year, starting at the current ones. The listener gets the
 * month as "MM" and the year as "yyyy", the format the list screens send to the server.
 */
public class MonthYearSheet {
    private BottomSheetDialog monthYearSheet;
    private NumberPicker pickerMonth;
    private NumberPicker pickerYear;
    private OnMonthYearSelectedListener onMonthYearSelectedListener;

    public MonthYearSheet(AppCompatActivity appCompatActivity) {
        monthYearSheet = new BottomSheetDialog(appCompatActivity);
        // Passing a root makes inflate return the new FrameLayout holding the layout.
        View bottomSheetView = LayoutInflater.from(appCompatActivity).inflate(R.layout.layout_month_year_sheet, new FrameLayout(appCompatActivity));
        monthYearSheet.setContentView(bottomSheetView);
        if (monthYearSheet.getWindow() != null) {
            // Clears the sheet container's default background so the layout's own background
            // shows.
            monthYearSheet.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
        }
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);

        // Months 1 to 12, shown by name.
        pickerMonth = bottomSheetView.findViewById(R.id.picker_month);
        pickerMonth.setMinValue(1);
        pickerMonth.setMaxValue(12);
        pickerMonth.setDisplayedValues(Arrays.copyOf(DateFormatSymbols.getInstance().getMonths(), 12));
        pickerMonth.setValue(calendar.get(Calendar.MONTH) + 1);

        // The last five years, this one and the next.
        pickerYear = bottomSheetView.findViewById(R.id.picker_year);
        pickerYear.setMinValue(currentYear - 5);
        pickerYear.setMaxValue(currentYear + 1);
        pickerYear.setValue(currentYear);
        pickerYear.setWrapSelectorWheel(false);

        // The listener must dismiss the dialog it receives.
        bottomSheetView.findViewById(R.id.button_month_year_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onMonthYearSelectedListener != null) {
                    onMonthYearSelectedListener.onSelected(monthYearSheet,
                            String.format(Locale.getDefault(), "%02d", pickerMonth.getValue()),
                            String.format(Locale.getDefault(), "%04d", pickerYear.getValue()));
                }
            }
        });
    }

    public void setOnMonthYearSelectedListener(OnMonthYearSelectedListener onMonthYearSelectedListener) {
        this.onMonthYearSelectedListener = onMonthYearSelectedListener;
    }

    public void show() {
        monthYearSheet.show();
    }

    public interface OnMonthYearSelectedListener {
        void onSelected(BottomSheetDialog bottomSheetDialog, String month, String year);
    }
}
