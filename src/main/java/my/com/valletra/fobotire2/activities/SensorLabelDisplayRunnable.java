/*
 * Closes out a sensor sync reported through SyncResultListener. It dismisses the loading dialog,
 * runs DocumentHelper.checkRepostData, shows the enabled message with the slot's label, restarts
 * BLE scanning and refreshes the tyre views for the synced sensor.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.pager.MainTyresFragment;

import my.com.valletra.fobotire2.models.Sensor;

class SensorLabelDisplayRunnable implements Runnable {
    final SyncResultListener syncResultListener;

    SensorLabelDisplayRunnable(SyncResultListener syncResultListener) {
        this.syncResultListener = syncResultListener;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        DocumentHelper.checkRepostData();
        // The label is derived from the stored slot index, not from the sensor object.
        syncResultListener.sensorSyncCallback.addSensorClickListener.sensorActivity.showSensorEnabledMessage(Sensor.getLabel(syncResultListener.sensorSyncCallback.addSensorClickListener.sensorIndex, true));
        BleUtils.startScan();
        MainTyresFragment.refreshSensors(false);
        MainTyresFragment.updateSensorViews(syncResultListener.sensorSyncCallback.sensor);
    }
}
