package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.helpers.AlertHelper;
import my.com.valletra.fobotire2.utils.BluetoothHelper;
import my.com.valletra.fobotire2.utils.DialogHelper;

class CancelClickListener implements DialogInterface.OnClickListener {
    final RotateStepRunnable step;

    CancelClickListener(RotateStepRunnable step) {
        this.step = step;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // No server call was made. It closes the confirm dialog and restores alerts, fragment and
        // scanning like the other exits.
        DialogHelper.dismissConfirmDialog();
        AlertHelper.reset();
        step.lookup.activity.refreshFragment();
        BluetoothHelper.resumeScanning();
    }
}
