/*
 * Runs on the UI thread when EnableSignalPlusListener.onFinished posts it. It dismisses the
 * loading dialog, clears alerts, refreshes the activity's fragment and restarts BLE scanning, then
 * shows a warning built from the enable failure title and message resources.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;

class EnableSignalPlusFailedRunnable implements Runnable {

    final EnableSignalPlusListener listener;

    EnableSignalPlusFailedRunnable(EnableSignalPlusListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        AlertUtils.clearAlerts();
        listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.refreshFragment();
        // EnableSignalPlusScanRunnable stopped scanning before the sync began, so scanning is
        // restarted here, before the warning is shown.
        BleUtils.startScan();

        DialogManager.showInfoWarningDialog(listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity,
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.enable_signal_plus_failed),
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.enable_signal_plus_failed_msg), null);
    }
}
