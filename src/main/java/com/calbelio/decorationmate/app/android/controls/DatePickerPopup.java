/*
 * Wraps the platform date dialog. A single Calendar holds the last picked day and seeds each new
 * dialog, so the picker reopens where the user left it.
 */
package com.calbelio.decorationmate.app.android.controls;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker that opens on the last picked date (today at first) and reports the picked day.
 */
public class DatePickerPopup {

    public interface OnDateSelectedListener {
        void onDateSelected(Date date);
    }

    private final Activity activity;
    private OnDateSelectedListener listener;
    /**
     * Kept across show() calls; it starts at the current moment and is overwritten by each pick.
     */
    private final Calendar calendar = Calendar.getInstance();

    public DatePickerPopup(Activity activity) {
        this.activity = activity;
    }

    public void setListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    public void show() {
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker and Calendar both count months from 0, so the month is passed through
                // unchanged. The time is set to midnight in the default time zone.
                calendar.set(year, month, dayOfMonth, 0, 0, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                if (listener != null) {
                    // getTime returns a new Date each time, so later picks do not change a date
                    // already handed out.
                    listener.onDateSelected(calendar.getTime());
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
