/*
 * Handles OK in the due-date time dialog by joining the date still held by the date picker with
 * the chosen hour and minute. A time more than a minute in the past raises an alert and leaves the
 * dialog open; otherwise the due-date text and nextServiceTime are updated and the dialog closes.
 */
package app.dialog;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.TimePicker;

import java.util.Date;
import java.util.GregorianCalendar;

import my.com.valletra.fobotire2.R;

class DueTimePickerListener implements View.OnClickListener{
    final AlertDialog dialog;
    final DueDatePickerListener datePickerListener;
    final TimePicker timePicker;

    DueTimePickerListener(DueDatePickerListener listener, TimePicker tp, AlertDialog d){
        datePickerListener = listener;
        timePicker = tp;
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        // The date picker's values remain readable after its own dialog was dismissed.
        GregorianCalendar calendar = new GregorianCalendar(datePickerListener.picker.getYear(), datePickerListener.picker.getMonth(), datePickerListener.picker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        long millis = calendar.getTimeInMillis();
        // allow up to one minute in the past
        if (new Date().getTime()-millis> 60000L) {
            // Example: at 12:00:30, choosing 12:00 is 30,000 ms past and is accepted, while
            // choosing 11:59 is 90,000 ms past and lands here.
            new AlertDialog.Builder(datePickerListener.clickListener.fragment.getActivity())
                    .setTitle(datePickerListener.clickListener.fragment.getString(R.string.fobo_2))
                    .setMessage(datePickerListener.clickListener.fragment.getString(R.string.no_past_date))
                    .setPositiveButton(datePickerListener.clickListener.fragment.getString(R.string.ok), null)
                    .show();
            Log.e("checkk", "onClick: time selected = " + millis + ", current = " + new Date().getTime() );
        } else {
            datePickerListener.clickListener.dateView.setText(datePickerListener.clickListener.fragment.dateFormat.format(new Date(millis)));
            datePickerListener.clickListener.fragment.nextServiceTime = millis/1000L;
            // Dismissed by hand because the replaced button listener does not close the dialog by
            // itself.
            dialog.dismiss();
        }
    }
}
