/*
 * Runs on the UI thread when the car save after a sensor removal finds no connection. Its steps
 * match SensorRemoveFinishRunnable: close the loading dialog, queue the car for repost, restart
 * BLE scanning and refresh the tyre views for the removed sensor.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.pager.MainTyresFragment;

class SensorRemoveNoInternetRunnable implements Runnable {
    final SensorRemoveSuccessCallback successCallback;

    SensorRemoveNoInternetRunnable(SensorRemoveSuccessCallback successCallback) {
        this.successCallback = successCallback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        CacheMemoryHelper.storeInCarRepost(successCallback.resultCallback.confirmListener.clickListener.activity.inCar);
        BleUtils.startScan();
        MainTyresFragment.refreshSensors(false);
        MainTyresFragment.updateSensorViews(successCallback.resultCallback.sensor);
    }
}
