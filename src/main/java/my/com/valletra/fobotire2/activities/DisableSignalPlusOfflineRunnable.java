package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.alerts.AlertHelper;
import my.com.valletra.fobotire2.helpers.BluetoothHelper;
import my.com.valletra.fobotire2.helpers.DialogHelper;

class DisableSignalPlusOfflineRunnable implements Runnable {

    final DisableSignalPlusListener listener;

    DisableSignalPlusOfflineRunnable(DisableSignalPlusListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Same steps as the failed path, but the alert body is the internet error text instead of
        // the failure message.
        DialogHelper.dismissProgress();
        AlertHelper.clearAlerts();
        listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.refreshFragment();
        BluetoothHelper.startScan();

        DialogHelper.showAlert(listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity,
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.disable_signal_plus_failed),
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.error_internet), null);
    }
}
