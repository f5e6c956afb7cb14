/*
 * Handles OK on the due-date picker by storing the chosen date at once, then opening a time picker
 * for that day. The date is joined with the fragment's saved hour and minute, moved to the current
 * time if that would be in the past, and written to both the due-date text and nextServiceTime.
 * The time dialog's OK is then handed to DueTimePickerListener, which reads the date from this
 * listener's picker.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Date;
import java.util.GregorianCalendar;

import my.com.valletra.fobotire2.R;

class DueDatePickerListener implements DialogInterface.OnClickListener {
    final DueDateClickListener clickListener;
    final DatePicker picker;

    DueDatePickerListener(DueDateClickListener listener, DatePicker dp){
        clickListener = listener;
        picker = dp;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Uses the device's time zone; seconds and milliseconds are 0, so dividing by 1000 below
        // loses nothing.
        GregorianCalendar calendar = new GregorianCalendar(picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), clickListener.fragment.pickerHour, clickListener.fragment.pickerMinute);
        long millis = calendar.getTimeInMillis();
        // Example: picking today with a saved time of 00:00 when it is 15:20 gives a past moment,
        // so hour and minute become 15 and 20 and the due time is today at 15:20; the fragment's
        // picker fields change too, so the time picker starts there.
        if (millis < new Date().getTime()) {
            clickListener.fragment.pickerHour = (new Date()).getHours();
            clickListener.fragment.pickerMinute = (new Date()).getMinutes();
            calendar = new GregorianCalendar(picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), clickListener.fragment.pickerHour, clickListener.fragment.pickerMinute);
            millis = calendar.getTimeInMillis();
            clickListener.dateView.setText(clickListener.fragment.dateFormat.format(new Date(millis)));
            clickListener.fragment.nextServiceTime = millis/1000L;
        } else {
            clickListener.dateView.setText(clickListener.fragment.dateFormat.format(new Date(millis)));
            clickListener.fragment.nextServiceTime = millis/1000L;
        }
        // The date is already saved at this point, so leaving the time dialog with Exit keeps it.
        dialog.dismiss();

        clickListener.fragment.pickerOpen = false;

        final AlertDialog.Builder builder1 = new AlertDialog.Builder(clickListener.fragment.getActivity());
        @SuppressLint("InflateParams") View timeView = View.inflate(clickListener.fragment.getActivity(), R.layout.time_picker_layout, null);
        final TimePicker timePicker = timeView.findViewById(R.id.time_picker);
        // Starts the time picker at the hour and minute used for the stored due time.
        if (clickListener.fragment.nextServiceTime != 0) {
            timePicker.setCurrentHour(clickListener.fragment.pickerHour);
            timePicker.setCurrentMinute(clickListener.fragment.pickerMinute);
        }
        builder1.setPositiveButton(clickListener.fragment.getString(R.string.ok), new DueDateCancelListener(this));
        builder1.setNegativeButton(clickListener.fragment.getString(R.string.exit), null);
        builder1.setView(timeView);
        AlertDialog dialog1 = builder1.create();
        dialog1.show();
        // overriding the shown button keeps the dialog open when the time is rejected
        Button positive = dialog1.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new DueTimePickerListener(DueDatePickerListener.this, timePicker, dialog1));
        dialog1.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(clickListener.fragment.getResources().getColor(R.color.colorAccent));
        dialog1.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(clickListener.fragment.getResources().getColor(R.color.colorAccent));

    }
}
