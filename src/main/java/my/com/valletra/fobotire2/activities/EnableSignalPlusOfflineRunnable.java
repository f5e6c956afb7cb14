/*
 * Runs on the UI thread when updating the enabled sensor finds no internet connection. It repeats
 * the cleanup of the failed path (dismiss loading, clear alerts, refresh the fragment, restart
 * scanning). It then shows a warning built from the same enable failure title and message
 * resources that EnableSignalPlusFailedRunnable uses.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;

class EnableSignalPlusOfflineRunnable implements Runnable {

    final EnableSignalPlusListener listener;

    EnableSignalPlusOfflineRunnable(EnableSignalPlusListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        AlertUtils.clearAlerts();
        listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.refreshFragment();
        BleUtils.startScan();

        DialogManager.showInfoWarningDialog(listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity,
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.enable_signal_plus_failed),
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.enable_signal_plus_failed_msg), null);
    }
}
