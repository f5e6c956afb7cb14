package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.alerts.AlertHelper;
import my.com.valletra.fobotire2.helpers.BluetoothHelper;
import my.com.valletra.fobotire2.helpers.DialogHelper;

class DisableSignalPlusFailedRunnable implements Runnable {

    final DisableSignalPlusListener listener;

    DisableSignalPlusFailedRunnable(DisableSignalPlusListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Same order as the success path: progress closed, alerts cleared, fragment refreshed,
        // scanning restarted, then the failure alert.
        DialogHelper.dismissProgress();
        AlertHelper.clearAlerts();
        listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.refreshFragment();
        BluetoothHelper.startScan();

        DialogHelper.showAlert(listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity,
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.disable_signal_plus_failed),
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.disable_signal_plus_failed_msg), null);
    }
}
