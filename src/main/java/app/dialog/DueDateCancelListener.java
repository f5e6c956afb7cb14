/*
 * Ignores its click; it only gives the time dialog's OK button a listener when the dialog is
 * built, and that button's click handling is replaced after showing.
 */
package app.dialog;

import android.content.DialogInterface;

class DueDateCancelListener implements DialogInterface.OnClickListener {
    final DueDatePickerListener datePickerListener;

    DueDateCancelListener(DueDatePickerListener listener){
        datePickerListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // replaced by DueTimePickerListener once the dialog is shown
    }
}
