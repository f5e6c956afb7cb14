/*
 * Closes the no-internet warning raised when the connection check fails, then resets alerts,
 * refreshes the fragment and restarts scanning.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;

class RotateErrorDismissListener implements DialogInterface.OnClickListener {
    final TokenCheckCallback tokenCheck;

    RotateErrorDismissListener(TokenCheckCallback tokenCheck) {
        this.tokenCheck = tokenCheck;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogManager.dismissInfoWarningDialog();
        AlertUtils.reset();
        // Reaches the activity through the TokenCheckCallback, ProceedClickListener,
        // RotateStepRunnable, RotateLookupCallback chain.
        tokenCheck.proceed.step.lookup.activity.refreshFragment();
        BleUtils.startScan();
    }
}
