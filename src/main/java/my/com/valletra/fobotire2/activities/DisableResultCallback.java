package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.alerts.AlertHelper;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.utils.BluetoothHelper;
import my.com.valletra.fobotire2.utils.DialogHelper;
import my.com.valletra.fobotire2.utils.ListRefreshHelper;
import my.com.valletra.fobotire2.utils.MultiTireHelper;
import my.com.valletra.fobotire2.utils.SensorApi;
import my.com.valletra.fobotire2.utils.SensorStore;
import my.com.valletra.fobotire2.utils.SingleTireHelper;

/**
 * Receives the sensor update result. On success it sends the pending car next. On error or no
 * connection it rolls back local sensor and car state and reselects the same alert position.
 */
class DisableResultCallback implements SensorApi.RotateListener {

    final ConfirmDisableListener confirmDisableListener;
    final Sensor sensor;

    DisableResultCallback(ConfirmDisableListener confirmDisableListener, Sensor sensor) {
        this.confirmDisableListener = confirmDisableListener;
        this.sensor = sensor;
    }

    @Override
    public void onSuccess() {
        // This is the activity's car that was marked pending before the sensor was sent. It is
        // null if none was found for inCarId.
        SensorStore.saveInCar(confirmDisableListener.disableWarningListener.sensorActivity.inCar);
        SensorApi.updateInCar(confirmDisableListener.disableWarningListener.sensorActivity.inCar, false, new ConnectionCallback(this));
    }

    @Override
    public void onError(String title) {
        DialogHelper.dismissLoading();
        // Both failure handlers restore the sensor, then save and restore the car in the same
        // order.
        SensorStore.restoreSensor(sensor);
        SensorApi.cancel();
        SensorStore.saveInCar(confirmDisableListener.disableWarningListener.sensorActivity.inCar);
        SensorStore.restoreInCar(confirmDisableListener.disableWarningListener.sensorActivity.inCar);
        BluetoothHelper.resume();
        AlertHelper.reset();
        confirmDisableListener.disableWarningListener.sensorActivity.refreshFragment();
        // Select runs after refreshFragment so the selection applies to the refreshed view.
        AlertHelper.select(confirmDisableListener.disableWarningListener.position);
    }

    @Override
    public void onNoInternetConnection() {
        DialogHelper.dismissLoading();
        SensorStore.restoreSensor(sensor);
        SensorApi.cancel();
        SensorStore.saveInCar(confirmDisableListener.disableWarningListener.sensorActivity.inCar);
        SensorStore.restoreInCar(confirmDisableListener.disableWarningListener.sensorActivity.inCar);
        BluetoothHelper.resume();
        AlertHelper.reset();
        confirmDisableListener.disableWarningListener.sensorActivity.refreshFragment();
        AlertHelper.select(confirmDisableListener.disableWarningListener.position);
    }

    @Override
    public void onComplete() {
        // When no activity is tracked, the whole UI refresh is skipped, including dismissing the
        // loading dialog.
        if (FoboApplication.activityTracker.getCurrentActivity() != null) { // only run DialogHelper when current onscreen
            FoboApplication.activityTracker.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    DialogHelper.dismissLoading();
                    BluetoothHelper.reload();
                    ListRefreshHelper.refresh();
                    // The helper is chosen from the current activity. The cast below requires that
                    // activity to be a BaseActivity.
                    if (BaseActivity.isMultiTire(FoboApplication.activityTracker.getCurrentActivity())) {
                        MultiTireHelper.update();
                    } else {
                        SingleTireHelper.update();
                    }
                    ((BaseActivity) FoboApplication.activityTracker.getCurrentActivity()).refreshViews();
                }
            });
        }
    }
}
