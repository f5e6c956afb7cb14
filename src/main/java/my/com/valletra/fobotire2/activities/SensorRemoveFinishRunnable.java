/*
 * Runs on the UI thread when the car document save after a sensor removal reports an error. It
 * closes the loading dialog, queues the activity's car for repost through CacheMemoryHelper,
 * restarts BLE scanning and refreshes the tyre views for the removed sensor.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.pager.MainTyresFragment;

class SensorRemoveFinishRunnable implements Runnable {
    final SensorRemoveSuccessCallback successCallback;

    SensorRemoveFinishRunnable(SensorRemoveSuccessCallback successCallback) {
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
