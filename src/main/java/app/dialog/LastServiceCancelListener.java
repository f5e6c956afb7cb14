/*
 * Ignores its click; it only gives the last-service time dialog's OK button a listener when the
 * dialog is built, and that button's click handling is replaced after showing.
 */
package app.dialog;

import android.content.DialogInterface;

class LastServiceCancelListener implements DialogInterface.OnClickListener{
    final LastServiceDatePickerListener datePickerListener;

    LastServiceCancelListener(LastServiceDatePickerListener listener){
        datePickerListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // replaced by LastServiceTimePickerListener once the dialog is shown
    }
}
