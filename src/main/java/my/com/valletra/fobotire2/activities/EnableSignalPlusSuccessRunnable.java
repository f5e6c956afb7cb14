package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.b.AlertHelper;
import my.com.valletra.fobotire2.d.BluetoothHelper;
import my.com.valletra.fobotire2.d.DialogHelper;
import my.com.valletra.fobotire2.d.SensorApi;
import my.com.valletra.fobotire2.d.SensorStore;

/**
 * Runs after Signal Plus is enabled. It stores the updated sensor, refreshes the UI and reports
 * success.
 */
class EnableSignalPlusSuccessRunnable implements Runnable {
    private final EnableSignalPlusListener listener;

    EnableSignalPlusSuccessRunnable(EnableSignalPlusListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        DialogHelper.dismissProgress();

        // The sensor is saved locally before the sensor list refresh.
        SensorStore.saveSensor(listener.enableRequest.sensor);
        SensorApi.refreshSensors();

        AlertHelper.refreshAlerts();

        // Alerts are refreshed before the fragment so it redraws with current alerts.
        listener.enableRequest.enableCallback.enableStep.enableFlow.enableSetup.activity.refreshFragment();

        BluetoothHelper.resumeScan();
        DialogHelper.showMessage(
                listener.enableRequest.enableCallback.enableStep.enableFlow.enableSetup.activity,
                String.format(
                        listener.enableRequest.enableCallback.enableStep.enableFlow.enableSetup.activity.getString(R.string.enable_signal_plus_title),
                        listener.enableRequest.enableCallback.enableStep.enableFlow.enableSetup.tireName
                ),
                listener.enableRequest.enableCallback.enableStep.enableFlow.enableSetup.activity.getString(R.string.enable_signal_plus_complete_msg),
                null
        );
    }
}
