/*
 * Runs on the UI thread when updating the disabled sensor finds no internet connection. It repeats
 * the cleanup of the failed path: dismiss loading, clear alerts, refresh the fragment and restart
 * scanning. It then shows the disable failure title with the internet error message.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;

class DisableSignalPlusOfflineRunnable implements Runnable {

    final DisableSignalPlusListener listener;

    DisableSignalPlusOfflineRunnable(DisableSignalPlusListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        AlertUtils.clearAlerts();
        listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.refreshFragment();
        BleUtils.startScan();

        // Only the message resource differs from DisableSignalPlusFailedRunnable; both use the
        // same title.
        DialogManager.showInfoWarningDialog(listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity,
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.disable_signal_plus_failed),
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.error_internet), null);
    }
}
