/*
 * Shows a date picker dialog for the React Native side and reports the chosen date through a
 * bridge callback. The constructor reads year, month, day and maxDate from the options map,
 * falling back to today and to a fixed latest date. onCreateDialog builds the dialog from those
 * fields and applies maxDate, and onDateSet invokes the callback with the year, month and day the
 * user confirms. The fragment is its own OnDateSetListener, so the fields must be set before the
 * dialog is created.
 */
package com.galdador.android.liquidlife.datetimepicker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("ValidFragment")
public class DatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private int year;
    private int month;
    private int day;
    private String maxDate;
    SimpleDateFormat dateFormat;
    private Callback callback;

    /**
     * Used by the system to re-create the picker after a rotation or restore. The caller's options
     * and callback are gone, so it opens on today's date and answers no one.
     */
    public DatePicker() {
        this(Arguments.createMap(), null);
    }

    public DatePicker(ReadableMap options, Callback fn) {
        final Calendar c = Calendar.getInstance();
        this.callback = fn;

        // Missing keys default to the current date. The month is handed to the dialog as is; both
        // the dialog and Calendar.MONTH count January as 0.
        this.year = options.hasKey("year") ? options.getInt("year") : c.get(Calendar.YEAR);
        this.month = options.hasKey("month") ? options.getInt("month") : c.get(Calendar.MONTH);
        this.day = options.hasKey("day") ? options.getInt("day") : c.get(Calendar.DATE);
        this.maxDate = options.hasKey("maxDate") ? options.getString("maxDate") : "2100-12-31T00:00:00.000Z";
        // The pattern's Z reads a numeric offset such as +0000, not the letter Z, which is why
        // onCreateDialog rewrites a trailing Z before parsing.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    /**
     * Subclass whose only change is an empty onStop, so DatePickerDialog's own onStop handling
     * never runs when the dialog stops.
     */
    class RCTDatePickDialog extends DatePickerDialog {
        public RCTDatePickDialog(Context context,
                                 int theme,
                                 OnDateSetListener callBack,
                                 int year,
                                 int monthOfYear,
                                 int dayOfMonth) {
            super(context, theme, callBack, year, monthOfYear, dayOfMonth);
        }

        @Override
        protected void onStop() {
            // Intentionally empty: the default onStop is not called
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RCTDatePickDialog dialog = new RCTDatePickDialog(
                getActivity(),
                AlertDialog.THEME_HOLO_LIGHT,
                this,
                this.year,
                this.month,
                this.day
        );

        try {
            // Example: the default 2100-12-31T00:00:00.000Z becomes 2100-12-31T00:00:00.000+0000,
            // which parses as midnight UTC and becomes the latest selectable day. A string that
            // fails to parse leaves the picker without a max date.
            Date max = this.dateFormat.parse(this.maxDate.replaceAll("Z$", "+0000"));
            dialog.getDatePicker().setMaxDate(max.getTime());
        } catch (ParseException e) {
            // fail silently
        }

        return dialog;
    }

    @Override
    public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
        // The callback is null for a fragment the system re-created, so a date picked then is not
        // reported anywhere.
        if (this.callback != null) {
            this.callback.invoke(year, month, day);
        }
    }


}
