/*
 * Runs after a sensor rotation once the car list has been reloaded. It recomputes the alert type
 * of each of the car's sensors, saves only those whose type changed, refreshes the tyre view and
 * shows a closing dialog. It reaches the activity and its car through the chain of callbacks that
 * scheduled it. Save failures go to SensorLogCallback, and the dialog button goes to
 * DismissListener.
 */
package my.com.valletra.fobotire2.activities;

import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.DocumentHelper;

import app.pager.MainTyresFragment;

import android.util.Log;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.Sensor;

class CheckAlertTypesRunnable implements Runnable {
    final DelayedRefreshCallback delayedRefreshCallback;

    CheckAlertTypesRunnable(DelayedRefreshCallback delayedRefreshCallback) {
        this.delayedRefreshCallback = delayedRefreshCallback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        // A null or empty sensor map skips the loop, but the refresh and the dialog below still
        // run.
        if (delayedRefreshCallback.rotateSensorRunnable.rotateCallback.rotateConfirmCallback.rotateConfirmListener.showRotate.rotateStart.activity.inCar.getSensors() != null && delayedRefreshCallback.rotateSensorRunnable.rotateCallback.rotateConfirmCallback.rotateConfirmListener.showRotate.rotateStart.activity.inCar.getSensors().size() > 0)
            for (String sensorId : delayedRefreshCallback.rotateSensorRunnable.rotateCallback.rotateConfirmCallback.rotateConfirmListener.showRotate.rotateStart.activity.inCar.getSensors().values()) {

                Sensor sensor = Sensor.getInstance(sensorId);
                // The stored type is read before checkAlertType so the two can be compared, and
                // only a difference leads to a cache write and a document save.
                int oldAlertType = sensor.getAlertType();
                int newAlertType = Sensor.checkAlertType(sensor);
                Log.e("SensorActivity", "run: checkAlert after rotate, old = " + oldAlertType + " vs new = " + newAlertType );
                if (newAlertType != oldAlertType) {
                    sensor.setAlertType(newAlertType);
                    // The last-seen time is raised by exactly one, for example 1000 to 1001, so
                    // the rewritten copy carries a later timestamp than the one it replaces.
                    sensor.setLastSeenTimestamp(sensor.getLastSeenTimestamp() + 1l);
                    CacheMemoryHelper.storeSensor(sensor);
                    DocumentHelper.saveSensorDocument(sensor, false, new SensorLogCallback(this, sensor));
                }
            }
        MainTyresFragment.refreshSensors(true);
        DialogManager.showInfoWarningDialog(delayedRefreshCallback.rotateSensorRunnable.rotateCallback.rotateConfirmCallback.rotateConfirmListener.showRotate.rotateStart.activity, delayedRefreshCallback.rotateSensorRunnable.rotateCallback.rotateConfirmCallback.rotateConfirmListener.showRotate.rotateStart.activity.getString(R.string.rotate_dialog_1), delayedRefreshCallback.rotateSensorRunnable.rotateCallback.rotateConfirmCallback.rotateConfirmListener.showRotate.rotateStart.activity.getString(R.string.rotate_dialog_2), new DismissListener(this));
    }
}
