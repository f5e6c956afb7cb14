/*
 * Receives the server result of the sensor update started by PressureSaveClickListener. On success
 * it caches the sensor. If the activity holds an in-car, it caches that too and sends it with a
 * PressureSaveConnectionListener; otherwise it goes straight to that listener's success path. On
 * error or no connection it rolls back: the dialog closes, the cached sensor and in-car are
 * restored, pending work is cleared, BLE scanning restarts and the screen and pressure display
 * refresh.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.FoboApplication;
import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import my.com.valletra.fobotire2.utils.ListRefreshHelper;
import my.com.valletra.fobotire2.utils.MultiTireHelper;
import app.document.DocumentHelper;
import app.document.CacheMemoryHelper;
import my.com.valletra.fobotire2.models.Sensor;

class PressureSaveListener implements DocumentHelper.RotateListener {
    final PressureSaveClickListener clickListener;
    final Sensor sensor;

    PressureSaveListener(PressureSaveClickListener clickListener, Sensor sensor) {
        this.clickListener = clickListener;
        this.sensor = sensor;
    }

    @Override
    public void onSuccess() {
        // Stored again after the server accepted it, so the cache holds the copy that was sent.
        CacheMemoryHelper.storeSensor(sensor);
        if (clickListener.sensorActivity.inCar == null) {
            // Only the sensor was saved and sent: the save ends as after the in-car update.
            new PressureSaveConnectionListener(this).onSuccess("");
            return;
        }
        CacheMemoryHelper.storeInCar(clickListener.sensorActivity.inCar);

        // The in-car update is sent only after the sensor update succeeded. A failed sensor save
        // therefore never sends the in-car version raised in PressureSaveClickListener.
        DocumentHelper.updateInCar(clickListener.sensorActivity.inCar, false, new PressureSaveConnectionListener(this));
    }

    @Override
    public void onError(String message) {
        DialogManager.dismissLoadingDialog();

        // Undoes the cache writes made in PressureSaveClickListener before the save began: the
        // sensor is restored first, then pending entries are cleared, then the in-car is restored.
        CacheMemoryHelper.restoreSensor(sensor);
        DocumentHelper.clearPending();
        CacheMemoryHelper.restoreInCar(clickListener.sensorActivity.inCar);

        BleUtils.startScan();

        AlertUtils.refresh();

        clickListener.sensorActivity.refreshFragment();

        // Pushes the sensor's pressure back to the alert display for the tire slot held in
        // clickListener.index.
        AlertUtils.updatePressure(clickListener.index, sensor.getPressure());
    }

    @Override
    public void onUnauthorized() {
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogManager.dismissLoadingDialog();
                    BleUtils.stopScan();

                    ListRefreshHelper.clear();

                    if (BaseActivity.isMultiTire(FoboApplication.instance.getCurrentActivity())) {
                        MultiTireHelper.reset();
                    } else {
                        AlertUtils.reset();
                    }

                    ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).handleUnauthorized();
                }
            });
        }
    }

    @Override
    public void onNoInternetConnection() {
        // Performs the same rollback as onError; the two paths differ only in which callback
        // reaches them.
        DialogManager.dismissLoadingDialog();

        CacheMemoryHelper.restoreSensor(sensor);
        DocumentHelper.clearPending();
        CacheMemoryHelper.restoreInCar(clickListener.sensorActivity.inCar);

        BleUtils.startScan();

        AlertUtils.refresh();

        clickListener.sensorActivity.refreshFragment();

        AlertUtils.updatePressure(clickListener.index, sensor.getPressure());
    }
}
