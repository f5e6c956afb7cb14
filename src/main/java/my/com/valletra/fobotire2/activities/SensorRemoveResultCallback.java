/*
 * Handles the outcome of saving the removed sensor's document. On success it caches the car and
 * saves the car document next, with SensorRemoveSuccessCallback taking that outcome. On an error
 * or no connection it runs the same local fallback, and on an unauthorized response it logs the
 * user out through the current activity.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.pager.MainTyresFragment;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.Sensor;

class SensorRemoveResultCallback implements DocumentHelper.ResultCallback {
    final SensorRemoveConfirmListener confirmListener;
    final Sensor sensor;

    SensorRemoveResultCallback(SensorRemoveConfirmListener confirmListener, Sensor sensor) {
        this.confirmListener = confirmListener;
        this.sensor = sensor;
    }

    @Override
    public void onSuccess() {
        // The car is the one SensorRemoveConfirmListener loaded onto the activity; if that lookup
        // returned null, null is passed along here.
        CacheMemoryHelper.storeInCar(confirmListener.clickListener.activity.inCar);
        DocumentHelper.saveInCarDocument(confirmListener.clickListener.activity.inCar, false, new SensorRemoveSuccessCallback(this));
    }

    @Override
    public void onError(String error) {
        // The fallback queues both the sensor and the car for repost, runs checkRepostData, then
        // restarts scanning and refreshes the views with the removed sensor. It does this
        // directly, without posting to the UI thread.
        DialogManager.dismissLoadingDialog();
        CacheMemoryHelper.storeSensorRepost(sensor);
        DocumentHelper.checkRepostData();
        CacheMemoryHelper.storeInCar(confirmListener.clickListener.activity.inCar);
        CacheMemoryHelper.storeInCarRepost(confirmListener.clickListener.activity.inCar);
        BleUtils.startScan();
        MainTyresFragment.refreshSensors(false);
        MainTyresFragment.updateSensorViews(sensor);
    }

    @Override
    public void onNoInternetConnection() {
        // Same steps as onError, in the same order.
        DialogManager.dismissLoadingDialog();
        CacheMemoryHelper.storeSensorRepost(sensor);
        DocumentHelper.checkRepostData();
        CacheMemoryHelper.storeInCar(confirmListener.clickListener.activity.inCar);
        CacheMemoryHelper.storeInCarRepost(confirmListener.clickListener.activity.inCar);
        BleUtils.startScan();
        MainTyresFragment.refreshSensors(false);
        MainTyresFragment.updateSensorViews(sensor);
    }

    @Override
    public void onUnauthorized() {
        // The logout posts to the application's current activity and is skipped when there is
        // none.
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new SensorRemoveRelogRunnable(this));
        }
    }
}
