/*
 * Handles OK in the last-service time dialog by joining the date still held by the date picker
 * with the chosen hour and minute. Any moment after now raises an alert and leaves the dialog
 * open, with no tolerance, unlike the one-minute allowance for due dates; otherwise the text and
 * lastServiceTime are updated and the dialog closes.
 */
package app.dialog;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TimePicker;

import java.util.Date;
import java.util.GregorianCalendar;

import my.com.valletra.fobotire2.R;

class LastServiceTimePickerListener implements View.OnClickListener{
    final AlertDialog dialog;
    final LastServiceDatePickerListener datePickerListener;
    final TimePicker timePicker;

    LastServiceTimePickerListener(LastServiceDatePickerListener listener, TimePicker tp, AlertDialog d){
        datePickerListener = listener;
        timePicker = tp;
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        GregorianCalendar calendar = new GregorianCalendar(datePickerListener.picker.getYear(), datePickerListener.picker.getMonth(), datePickerListener.picker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        long millis = calendar.getTimeInMillis();
        if (millis > new Date().getTime()) {
            new AlertDialog.Builder(datePickerListener.clickListener.fragment.getActivity())
                    .setTitle(datePickerListener.clickListener.fragment.getString(R.string.fobo_2))
                    .setMessage(datePickerListener.clickListener.fragment.getString(R.string.no_future_date))
                    .setPositiveButton(datePickerListener.clickListener.fragment.getString(R.string.ok), null)
                    .show();
        } else {
            datePickerListener.clickListener.dateView.setText(datePickerListener.clickListener.fragment.dateFormat.format(new Date(millis)));
            datePickerListener.clickListener.fragment.lastServiceTime = millis/1000L;
            // Dismissed by hand because the replaced button listener does not close the dialog by
            // itself.
            dialog.dismiss();
        }
    }
}
