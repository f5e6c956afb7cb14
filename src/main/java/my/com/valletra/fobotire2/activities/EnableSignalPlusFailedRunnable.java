package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.alerts.AlertHelper;
import my.com.valletra.fobotire2.helpers.BluetoothHelper;
import my.com.valletra.fobotire2.helpers.DialogHelper;

class EnableSignalPlusFailedRunnable implements Runnable {

    final EnableSignalPlusListener listener;

    EnableSignalPlusFailedRunnable(EnableSignalPlusListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Progress is dismissed and old alerts cleared before the fragment refresh. Scanning
        // restarts before the alert is shown, because stopScan ran when the flow began.
        DialogHelper.dismissProgress();
        AlertHelper.clearAlerts();
        listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.refreshFragment();
        BluetoothHelper.startScan();

        DialogHelper.showAlert(listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity,
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.enable_signal_plus_failed),
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.enable_signal_plus_failed_msg), null);
    }
}
