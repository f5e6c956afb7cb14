/*
 * Failure counterpart of the Signal Plus success step. On the UI thread it closes the loading
 * dialog, clears alerts, redraws the fragment, resumes BLE scanning and shows a failure dialog.
 * Every screen call goes through the activity reached by walking the listener chain back to the
 * original click listener.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;

/**
 * This is the failure path, reached from onError. Unlike success, it saves no sensor and does not
 * refresh the sensor list.
 */
class EnableSignalPlusFailureRunnable implements Runnable {
    private final EnableSignalPlusListener listener;

    EnableSignalPlusFailureRunnable(EnableSignalPlusListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();

        // Alerts are cleared here, where the success step calls refreshAlerts instead.
        AlertUtils.clearAlerts();

        listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.refreshFragment();

        BleUtils.startScan();
        DialogManager.showInfoWarningDialog(
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity,
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.enable_signal_plus_failed),
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.enable_signal_plus_failed_msg),
                null
        );
    }
}
