package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.alerts.AlertHelper;
import my.com.valletra.fobotire2.helpers.BluetoothHelper;
import my.com.valletra.fobotire2.helpers.DialogHelper;

class EnableSignalPlusOfflineRunnable implements Runnable {

    final EnableSignalPlusListener listener;

    EnableSignalPlusOfflineRunnable(EnableSignalPlusListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Same steps and same message as the onFinished path: progress closed, alerts cleared,
        // fragment refreshed, scanning restarted, then the failed alert.
        DialogHelper.dismissProgress();
        AlertHelper.clearAlerts();
        listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.refreshFragment();
        BluetoothHelper.startScan();

        DialogHelper.showAlert(listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity,
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.enable_signal_plus_failed),
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.enable_signal_plus_failed_msg), null);
    }
}
