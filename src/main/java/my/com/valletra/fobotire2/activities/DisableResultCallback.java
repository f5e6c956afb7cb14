/*
 * Receives the outcome of sending the disabled sensor. On success it caches the activity's pending
 * car and sends it, handing that result to ConnectionCallback, so the car update only starts after
 * the sensor update succeeds. The error and no-connection paths run identical steps. They dismiss
 * the loading dialog, restore the sensor and the car through the cache helper, call
 * DocumentHelper.cancel, restart scanning and reselect the alert at the original position.
 * Completion refreshes the current on-screen activity.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.FoboApplication;
import app.document.AlertUtils;
import my.com.valletra.fobotire2.models.Sensor;
import app.document.BleUtils;
import app.document.DialogManager;
import my.com.valletra.fobotire2.utils.ListRefreshHelper;
import my.com.valletra.fobotire2.utils.MultiTireHelper;
import app.document.DocumentHelper;
import app.document.CacheMemoryHelper;
import my.com.valletra.fobotire2.utils.SingleTireHelper;

class DisableResultCallback implements DocumentHelper.RotateListener {

    final ConfirmDisableListener confirmDisableListener;
    /**
     * This is the same sensor object that ConfirmDisableListener changed, kept so both failure
     * paths can hand it to restoreSensor.
     */
    final Sensor sensor;

    DisableResultCallback(ConfirmDisableListener confirmDisableListener, Sensor sensor) {
        this.confirmDisableListener = confirmDisableListener;
        this.sensor = sensor;
    }

    @Override
    public void onSuccess() {
        // inCar may be null here when ConfirmDisableListener found no car for inCarId; it is
        // passed on to the cache and the update as is.
        CacheMemoryHelper.storeInCar(confirmDisableListener.disableWarningListener.sensorActivity.inCar);
        DocumentHelper.updateInCar(confirmDisableListener.disableWarningListener.sensorActivity.inCar, false, new ConnectionCallback(this));
    }

    @Override
    public void onError(String title) {
        DialogManager.dismissLoadingDialog();
        CacheMemoryHelper.restoreSensor(sensor);
        DocumentHelper.cancel();
        CacheMemoryHelper.storeInCar(confirmDisableListener.disableWarningListener.sensorActivity.inCar);
        CacheMemoryHelper.restoreInCar(confirmDisableListener.disableWarningListener.sensorActivity.inCar);
        BleUtils.startScan();
        AlertUtils.reset();
        // AlertUtils.select runs after reset and the fragment refresh, using the position from
        // DisableWarningListener, so the alert the user chose is selected again.
        confirmDisableListener.disableWarningListener.sensorActivity.refreshFragment();
        AlertUtils.select(confirmDisableListener.disableWarningListener.position);
    }

    /**
     * Performs the same steps, in the same order, as onError.
     */
    @Override
    public void onNoInternetConnection() {
        DialogManager.dismissLoadingDialog();
        CacheMemoryHelper.restoreSensor(sensor);
        DocumentHelper.cancel();
        CacheMemoryHelper.storeInCar(confirmDisableListener.disableWarningListener.sensorActivity.inCar);
        CacheMemoryHelper.restoreInCar(confirmDisableListener.disableWarningListener.sensorActivity.inCar);
        BleUtils.startScan();
        AlertUtils.reset();
        confirmDisableListener.disableWarningListener.sensorActivity.refreshFragment();
        AlertUtils.select(confirmDisableListener.disableWarningListener.position);
    }

    @Override
    public void onComplete() {
        // Runs on the UI thread of whichever activity is tracked as current; if none is tracked,
        // the whole refresh is skipped.
        if (FoboApplication.activityTracker.getCurrentActivity() != null) { // only run DialogHelper when current onscreen
            FoboApplication.activityTracker.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    DialogManager.dismissLoadingDialog();
                    BleUtils.reset();
                    ListRefreshHelper.refresh();
                    // The dialog dismissal, BLE reset and list refresh always run. The tire
                    // helpers and refreshViews are skipped when the current activity is not a
                    // FoboBaseActivity, which keeps the cast below from failing.
                    if (!(FoboApplication.activityTracker.getCurrentActivity() instanceof FoboBaseActivity)) {
                        return;
                    }
                    // Captured once, so the multi-tire check and refreshViews use the same
                    // activity.
                    final FoboBaseActivity current = (FoboBaseActivity) FoboApplication.activityTracker.getCurrentActivity();
                    if (BaseActivity.isMultiTire(current)) {
                        MultiTireHelper.update();
                    } else {
                        SingleTireHelper.update();
                    }
                    current.refreshViews();
                }
            });
        }
    }
}
