package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.helpers.AlertHelper;
import my.com.valletra.fobotire2.utils.BluetoothHelper;
import my.com.valletra.fobotire2.utils.DialogHelper;
import my.com.valletra.fobotire2.utils.ListRefreshHelper;
import my.com.valletra.fobotire2.utils.MultiTireHelper;
import my.com.valletra.fobotire2.utils.SensorApi;
import my.com.valletra.fobotire2.utils.SensorStore;
import my.com.valletra.fobotire2.models.Sensor;

/**
 * Receives the result of the sensor update. On success it sends the in-car record next. On error
 * or no connection it undoes the local saves made by the click handler.
 */
class PressureSaveListener implements SensorApi.RotateListener {
    final PressureSaveClickListener clickListener;
    final Sensor sensor;

    PressureSaveListener(PressureSaveClickListener clickListener, Sensor sensor) {
        this.clickListener = clickListener;
        this.sensor = sensor;
    }

    @Override
    public void onSuccess() {
        SensorStore.saveSensor(sensor);
        // This reads the activity's inCar field as it is at callback time, not a copy taken at
        // click time.
        SensorStore.saveInCar(clickListener.sensorActivity.inCar);

        // The in-car result is handled by PressureSaveConnectionListener.
        SensorApi.updateInCar(clickListener.sensorActivity.inCar, false, new PressureSaveConnectionListener(this));
    }

    @Override
    public void onError(String message) {
        DialogHelper.dismiss();

        // Rollback: restore the sensor, clear the pending flag, then restore the in-car record.
        // This undoes the saves in PressureSaveClickListener.
        SensorStore.restoreSensor(sensor);
        SensorApi.clearPending();
        SensorStore.restoreInCar(clickListener.sensorActivity.inCar);

        BluetoothHelper.resume();

        AlertHelper.refresh();

        clickListener.sensorActivity.refreshFragment();

        // Uses the tire's index and the sensor object's pressure as it stands after the restore
        // call.
        AlertHelper.updatePressure(clickListener.index, sensor.getPressure());
    }

    @Override
    public void onUnauthorized() {
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.dismiss();
                    BluetoothHelper.pause();

                    ListRefreshHelper.clear();

                    if (BaseActivity.isMultiTire(FoboApplication.instance.getCurrentActivity())) {
                        MultiTireHelper.reset();
                    } else {
                        // This is the utils AlertHelper, written out in full. The imported
                        // AlertHelper used elsewhere in this class is the helpers one.
                        my.com.valletra.fobotire2.utils.AlertHelper.reset();
                    }

                    ((BaseActivity) FoboApplication.instance.getCurrentActivity()).handleUnauthorized();
                }
            });
        }
    }

    @Override
    public void onNoInternetConnection() {
        DialogHelper.dismiss();

        SensorStore.restoreSensor(sensor);
        SensorApi.clearPending();
        SensorStore.restoreInCar(clickListener.sensorActivity.inCar);

        BluetoothHelper.resume();

        AlertHelper.refresh();

        clickListener.sensorActivity.refreshFragment();

        AlertHelper.updatePressure(clickListener.index, sensor.getPressure());
    }
}
