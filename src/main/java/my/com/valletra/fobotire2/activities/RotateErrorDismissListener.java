package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.helpers.AlertHelper;
import my.com.valletra.fobotire2.utils.BluetoothHelper;
import my.com.valletra.fobotire2.utils.DialogHelper;

class RotateErrorDismissListener implements DialogInterface.OnClickListener {
    final TokenCheckCallback tokenCheck;

    RotateErrorDismissListener(TokenCheckCallback tokenCheck) {
        this.tokenCheck = tokenCheck;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cleanup for the no-connection alert. It only runs once the user dismisses that alert,
        // and restores alerts, fragment and scanning.
        DialogHelper.dismissAlertDialog();
        AlertHelper.reset();
        tokenCheck.proceed.step.lookup.activity.refreshFragment();
        BluetoothHelper.resumeScanning();
    }
}
