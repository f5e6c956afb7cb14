package my.com.valletra.fobotire2.activities;

import android.os.Handler;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.b.AlertHelper;
import my.com.valletra.fobotire2.b.ConnectionHelper;
import my.com.valletra.fobotire2.d.BluetoothHelper;
import my.com.valletra.fobotire2.d.DialogHelper;
import my.com.valletra.fobotire2.d.ListRefreshHelper;
import my.com.valletra.fobotire2.d.MultiTireHelper;
import my.com.valletra.fobotire2.d.SensorApi;
import my.com.valletra.fobotire2.d.SensorStore;
import my.com.valletra.fobotire2.d.SingleTireHelper;
import my.com.valletra.fobotire2.models.Sensor;

/**
 * Server result for the spare sensor update. Every outcome resumes scanning, reconnects and
 * redraws after a 3000 ms delay.
 */
class SyncSensorStatusCallback implements SensorApi.RotateListener {
    final SyncSensorCallback syncSensorCallback;
    final Sensor sensor;

    SyncSensorStatusCallback(SyncSensorCallback syncSensorCallback, Sensor sensor) {
        this.syncSensorCallback = syncSensorCallback;
        this.sensor = sensor;
    }

    @Override
    public void onSuccess() {
        DialogHelper.dismissProgress();
        SensorApi.syncPending();
        BluetoothHelper.resumeScanning();
        ConnectionHelper.reconnect();

        // new Handler() uses the looper of the calling thread, so this callback must arrive on a
        // thread that has one.
        new Handler().postDelayed(new SyncSuccessRunnable(this), 3000);
    }

    @Override
    public void onError(String message) {
        DialogHelper.dismissProgress();
        // The sensor is kept as pending, and a pending sync starts right away.
        SensorStore.savePendingSensor(sensor);
        SensorApi.syncPending();
        BluetoothHelper.resumeScanning();
        ConnectionHelper.reconnect();
        new Handler().postDelayed(new SyncErrorRunnable(this), 3000);
    }

    @Override
    public void onNoInternetConnection() {
        DialogHelper.dismissProgress();
        SensorStore.savePendingSensor(sensor);
        SensorApi.syncPending();
        BluetoothHelper.resumeScanning();
        ConnectionHelper.reconnect();
        new Handler().postDelayed(new SyncNoInternetRunnable(this), 3000);
    }

    @Override
    public void onComplete() {
        // Uses the current activity and skips the work if there is none. The multi-tire or
        // single-tire view is refreshed depending on that activity.
        if (FoboApplication.activityTracker.getCurrentActivity() != null) {
            FoboApplication.activityTracker.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.dismissProgress();
                    BluetoothHelper.pauseScanning();
                    ListRefreshHelper.refresh();
                    if (BaseActivity.isMultiTireView(FoboApplication.activityTracker.getCurrentActivity())) {
                        MultiTireHelper.refresh();
                    } else {
                        SingleTireHelper.refresh();
                    }
                    ((BaseActivity) FoboApplication.activityTracker.getCurrentActivity()).refreshViews();
                }
            });
        }
    }
}
