package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.b.AlertHelper;
import my.com.valletra.fobotire2.d.BluetoothHelper;
import my.com.valletra.fobotire2.d.DialogHelper;

/**
 * This is the failure path. Unlike success, it saves no sensor and does not refresh the sensor
 * list.
 */
class EnableSignalPlusFailureRunnable implements Runnable {
    private final EnableSignalPlusListener listener;

    EnableSignalPlusFailureRunnable(EnableSignalPlusListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        DialogHelper.dismissProgress();

        // Alerts and the fragment still refresh, and scanning resumes before the failure message
        // shows.
        AlertHelper.refreshAlerts();

        listener.enableRequest.enableCallback.enableStep.enableFlow.enableSetup.activity.refreshFragment();

        BluetoothHelper.resumeScan();
        DialogHelper.showMessage(
                listener.enableRequest.enableCallback.enableStep.enableFlow.enableSetup.activity,
                listener.enableRequest.enableCallback.enableStep.enableFlow.enableSetup.activity.getString(R.string.enable_signal_plus_failed),
                listener.enableRequest.enableCallback.enableStep.enableFlow.enableSetup.activity.getString(R.string.enable_signal_plus_failed_msg),
                null
        );
    }
}
