/*
 * Opens a date picker for the next-service date when the due-date button is pressed. It clears the
 * fragment's picker fields, refills them from nextServiceTime by splitting its formatted text, and
 * starts the picker on that date with past days blocked. OK passes the picker to
 * DueDatePickerListener, which continues with a time picker.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Date;

import my.com.valletra.fobotire2.R;

class DueDateClickListener implements View.OnClickListener{
    /**
     * The fragment holds the shared picker fields and nextServiceTime; dateView is the due-date
     * text that the later listeners update.
     */
    final AddServiceDialog fragment;
    final TextView dateView;

    DueDateClickListener(AddServiceDialog f, TextView d){
        fragment = f;
        dateView = d;
    }

    @Override
    public void onClick(View v) {
        // Zeroed first so that, with no due date, hour and minute stay 0 and DueDatePickerListener
        // starts from midnight of the chosen day.
        fragment.pickerYear = 0;
        fragment.pickerMonth = 0;
        fragment.pickerDay = 0;
        fragment.pickerHour = 0;
        fragment.pickerMinute = 0;
        if (fragment.nextServiceTime != 0) {
            String date = fragment.dateFormat.format(new Date(fragment.nextServiceTime * 1000));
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
        // still refers to the due-date text.
        @SuppressLint("InflateParams") View dateView = View.inflate(fragment.getActivity(), R.layout.fobo_lute_date_picker_layout, null);
        final DatePicker datePicker = dateView.findViewById(R.id.date_picker);

        if(fragment.nextServiceTime !=0){
            // DatePicker months are 0-based, hence the minus 1.
            datePicker.updateDate(fragment.pickerYear, fragment.pickerMonth - 1, fragment.pickerDay);
        }
        // Days before today cannot be picked; choosing today with an earlier time is corrected by
        // DueDatePickerListener.
        datePicker.setMinDate(new Date().getTime());
        // Exit has no listener, so it only closes the picker and leaves nextServiceTime unchanged.
        builder.setPositiveButton(fragment.getString(R.string.ok), new DueDatePickerListener(this, datePicker));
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
