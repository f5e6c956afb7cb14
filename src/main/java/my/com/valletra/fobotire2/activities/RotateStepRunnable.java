/*
 * Converts the received value into a numeric target position and asks the user to confirm the
 * move. Both dialog listeners keep this step so they can reach the activity and the lookup data.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.DialogManager;

class RotateStepRunnable implements Runnable {
    final RotateLookupCallback lookup;
    final String value;

    RotateStepRunnable(RotateLookupCallback lookup, String value) {
        this.lookup = lookup;
        this.value = value;
    }

    @Override
    public void run() {
        lookup.activity.getTirePositionCode(true, value);

        String positionStr = lookup.activity.getTirePositionCode(false, value);
        // A code that is not a plain integer throws NumberFormatException here, before any dialog
        // is shown.
        int position = Integer.parseInt(positionStr);

        // The title takes the tire name, and the message takes the tire number and the raw value.
        DialogManager.showConfirmDialog(lookup.activity,
                String.format(lookup.activity.getString(R.string.rotate_title), lookup.tireName),
                String.format(lookup.activity.getString(R.string.rotate_step), lookup.tireNumber, value),
                lookup.activity.getString(R.string.proceed), lookup.activity.getString(R.string.cancel),
                new ProceedClickListener(this, position), new CancelClickListener(this));
    }
}
