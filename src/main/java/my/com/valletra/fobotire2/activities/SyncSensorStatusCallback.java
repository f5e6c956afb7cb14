/*
 * Handles the server's answer for a synced spare sensor. Success, error and no-connection each
 * close the loading dialog, sync pending data, restart BLE scanning and reconnect, then run a
 * follow-up runnable three seconds later. The error and no-connection paths first store the sensor
 * for reposting. Completion refreshes the list and the multi- or single-tire view on the current
 * activity's UI thread.
 */
package my.com.valletra.fobotire2.activities;

import android.os.Handler;

import my.com.valletra.fobotire2.FoboApplication;
import app.document.AlertUtils;
import my.com.valletra.fobotire2.b.ConnectionHelper;
import app.document.BleUtils;
import app.document.DialogManager;
import my.com.valletra.fobotire2.d.ListRefreshHelper;
import my.com.valletra.fobotire2.d.MultiTireHelper;
import app.document.DocumentHelper;
import app.document.CacheMemoryHelper;
import my.com.valletra.fobotire2.d.SingleTireHelper;
import my.com.valletra.fobotire2.models.Sensor;

class SyncSensorStatusCallback implements DocumentHelper.RotateListener {
    final SyncSensorCallback syncSensorCallback;
    final Sensor sensor;

    SyncSensorStatusCallback(SyncSensorCallback syncSensorCallback, Sensor sensor) {
        this.syncSensorCallback = syncSensorCallback;
        this.sensor = sensor;
    }

    @Override
    public void onSuccess() {
        DialogManager.dismissLoadingDialog();
        DocumentHelper.syncPending();
        BleUtils.startScan();
        ConnectionHelper.reconnect();

        // Handler() with no arguments binds to the calling thread's Looper, so this callback must
        // run on a thread that has one; all three outcomes use the same 3000 ms delay.
        new Handler().postDelayed(new SyncSuccessRunnable(this), 3000);
    }

    @Override
    public void onError(String message) {
        DialogManager.dismissLoadingDialog();
        CacheMemoryHelper.storeSensorRepost(sensor);
        DocumentHelper.syncPending();
        BleUtils.startScan();
        ConnectionHelper.reconnect();
        new Handler().postDelayed(new SyncErrorRunnable(this), 3000);
    }

    @Override
    public void onNoInternetConnection() {
        DialogManager.dismissLoadingDialog();
        CacheMemoryHelper.storeSensorRepost(sensor);
        DocumentHelper.syncPending();
        BleUtils.startScan();
        ConnectionHelper.reconnect();
        new Handler().postDelayed(new SyncNoInternetRunnable(this), 3000);
    }

    @Override
    public void onComplete() {
        // Does nothing when no activity is tracked; otherwise the refresh runs on that activity's
        // UI thread.
        if (FoboApplication.activityTracker.getCurrentActivity() != null) {
            FoboApplication.activityTracker.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogManager.dismissLoadingDialog();
                    BleUtils.stopScan();
                    ListRefreshHelper.refresh();
                    // The tracked activity is read again when the runnable runs. The view-mode
                    // check and the cast to FoboBaseActivity both use that value, and an activity
                    // of another type throws ClassCastException.
                    if (BaseActivity.isMultiTireView(FoboApplication.activityTracker.getCurrentActivity())) {
                        MultiTireHelper.refresh();
                    } else {
                        SingleTireHelper.refresh();
                    }
                    ((FoboBaseActivity) FoboApplication.activityTracker.getCurrentActivity()).refreshViews();
                }
            });
        }
    }
}
