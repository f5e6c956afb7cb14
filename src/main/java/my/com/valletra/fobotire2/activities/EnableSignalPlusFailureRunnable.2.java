package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.alerts.AlertHelper;
import my.com.valletra.fobotire2.helpers.DialogHelper;

/**
 * Reached from onError. Unlike the failed and offline runnables, it neither refreshes the fragment
 * nor restarts scanning, so scanning stays stopped.
 */
class EnableSignalPlusFailureRunnable implements Runnable {

    final EnableSignalPlusListener listener;

    EnableSignalPlusFailureRunnable(EnableSignalPlusListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        DialogHelper.dismissProgress();
        AlertHelper.clearAlerts();
        DialogHelper.showAlert(listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity,
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.enable_signal_plus_failed),
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.enable_signal_plus_failed_msg), null);
    }
}
