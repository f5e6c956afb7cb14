/*
 * Opens a date picker for the last-service date when its button is pressed. It clears the
 * fragment's picker fields, refills them from lastServiceTime by splitting its formatted text, and
 * starts the picker on that date with future days blocked. OK passes the picker to
 * LastServiceDatePickerListener, which continues with a time picker.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Date;

import my.com.valletra.fobotire2.R;

class LastServiceClickListener implements View.OnClickListener{
    /**
     * The fragment holds the shared picker fields and lastServiceTime; dateView is the
     * last-service text that the later listeners update.
     */
    final AddServiceDialog fragment;
    final TextView dateView;

    LastServiceClickListener(AddServiceDialog f, TextView d){
        fragment = f;
        dateView = d;
    }

    @Override
    public void onClick(View v) {
        // Zeroed first so that, with no last-service time, hour and minute stay 0 and the chosen
        // day starts at midnight.
        fragment.pickerYear = 0;
        fragment.pickerMonth = 0;
        fragment.pickerDay = 0;
        fragment.pickerHour = 0;
        fragment.pickerMinute = 0;
        if (fragment.lastServiceTime != 0) {
            String date = fragment.dateFormat.format(new Date(fragment.lastServiceTime * 1000));
            // The "dd/MM/yyyy, HH:mm" text splits on ',' into date and time, then on '/' into day,
            // month and year and on ':' into hour and minute; the month stays 1-based here.
            String[] dateTime = date.split(",");
            if (dateTime.length > 0) {
                String pDate = dateTime[0].trim();
                String pTime = dateTime[1].trim();
                String[] pureDate = pDate.split("/");
                String[] pureTime = pTime.split(":");
                if (pureDate.length == 3) {
                    fragment.pickerYear = Integer.parseInt(pureDate[2]);
                    fragment.pickerMonth = Integer.parseInt(pureDate[1]);
                    fragment.pickerDay = Integer.parseInt(pureDate[0]);
                }
                if (pureTime.length == 2) {
                    fragment.pickerHour = Integer.parseInt(pureTime[0]);
                    fragment.pickerMinute = Integer.parseInt(pureTime[1]);
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        // This local dateView is the inflated picker layout and hides the dateView field, which
        // still refers to the last-service text.
        @SuppressLint("InflateParams") View dateView = View.inflate(fragment.getActivity(), R.layout.fobo_lute_date_picker_layout, null);
        final DatePicker datePicker = dateView.findViewById(R.id.date_picker);
        if (fragment.lastServiceTime != 0) {
            // DatePicker months are 0-based, hence the minus 1.
            datePicker.updateDate(fragment.pickerYear, fragment.pickerMonth - 1, fragment.pickerDay);
        }
        // Days after today cannot be picked; choosing today with a later time is corrected by
        // LastServiceDatePickerListener.
        datePicker.setMaxDate(new Date().getTime());
        // Exit has no listener, so it only closes the picker and leaves lastServiceTime unchanged.
        builder.setPositiveButton(fragment.getString(R.string.ok), new LastServiceDatePickerListener(this, datePicker));
        builder.setNegativeButton(fragment.getString(R.string.exit), null);
        builder.setView(dateView);
        AlertDialog dialog = builder.create();
        dialog.show();
        // The button colours are set after show because getButton returns null before the dialog
        // is shown.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(fragment.getResources().getColor(R.color.colorAccent));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(fragment.getResources().getColor(R.color.colorAccent));
    }
}
