/*
 * A date picker dialog that replaces the standard title with a custom view inflated from
 * R.layout.date_picker_dialog_tital and hides the calendar view. setTitleText stores the text and
 * writes it into that view's R.id.title field. onDateChanged applies the stored text again after
 * the superclass handles each change, so the custom title stays shown while the user moves the
 * date. Until setTitleText is called the stored title is null, and TextView shows null as empty.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import io.id123.unionid.R;

public class TitledDatePickerDialog extends DatePickerDialog {

    private View titleView;
    private CharSequence title;

    @SuppressLint("InflateParams")
    public TitledDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int day) {
        // The five-argument constructor fixes the Holo light theme; the other lets the caller
        // choose a theme resource.
        super(context, AlertDialog.THEME_HOLO_LIGHT, listener, year, month, day);
        titleView = getLayoutInflater().inflate(R.layout.date_picker_dialog_tital, null);
        getDatePicker().setCalendarViewShown(false);
        setCustomTitle(titleView);
    }

    @SuppressLint("InflateParams")
    public TitledDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int day, int themeResId) {
        super(context, themeResId, listener, year, month, day);
        titleView = getLayoutInflater().inflate(R.layout.date_picker_dialog_tital, null);
        getDatePicker().setCalendarViewShown(false);
        setCustomTitle(titleView);
    }

    public void setTitleText(CharSequence title) {
        this.title = title;
        ((TextView) titleView.findViewById(R.id.title)).setText(title);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        // The superclass runs first so the picker's own handling is done before the stored title
        // is applied to both the dialog and the custom view.
        super.onDateChanged(view, year, month, day);
        setTitle(title);
        ((TextView) titleView.findViewById(R.id.title)).setText(title);
    }

}
