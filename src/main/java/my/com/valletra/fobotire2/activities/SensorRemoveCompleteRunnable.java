/*
 * Runs on the UI thread when the car document save reports progress after a sensor removal. It
 * closes the loading dialog, shows the removed message with the slot label, runs
 * DocumentHelper.checkRepostData, restarts BLE scanning and refreshes the tyre views for the
 * removed sensor.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.pager.MainTyresFragment;

import my.com.valletra.fobotire2.models.Sensor;

class SensorRemoveCompleteRunnable implements Runnable {
    final SensorRemoveSuccessCallback successCallback;

    SensorRemoveCompleteRunnable(SensorRemoveSuccessCallback successCallback) {
        this.successCallback = successCallback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        successCallback.resultCallback.confirmListener.clickListener.activity.showSensorRemovedMessage(Sensor.getLabel(successCallback.resultCallback.confirmListener.clickListener.index, true));
        DocumentHelper.checkRepostData();
        BleUtils.startScan();
        MainTyresFragment.refreshSensors(false);
        MainTyresFragment.updateSensorViews(successCallback.resultCallback.sensor);
    }
}
