/*
 * Acts on the connection check that ProceedClickListener started. On success it stops scanning,
 * opens a rotating loading dialog, reloads the vehicle by id and passes the sensor at the source
 * position to DocumentHelper.rotateSensorDocument with a RotateCallback. On failure it shows a
 * no-internet warning, and RotateErrorDismissListener handles its dismissal.
 */
package my.com.valletra.fobotire2.activities;

import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import my.com.valletra.fobotire2.utils.PermissionHelper;
import app.document.DocumentHelper;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

class TokenCheckCallback implements PermissionHelper.ConnectionListener {
    final ProceedClickListener proceed;

    TokenCheckCallback(ProceedClickListener proceed) {
        this.proceed = proceed;
    }

    @Override
    public void onTokenChecked(boolean valid) {
        // Closes the please-wait dialog from ProceedClickListener in both branches before any
        // other dialog opens.
        DialogManager.dismissLoadingDialog();

        if (valid) {
            // Scanning stops only on this branch, and each failure branch below restarts it.
            BleUtils.stopScan();
            Log.e("Rotate Sensor", "From "+proceed.step.lookup.fromPosition+" to "+proceed.position);
            //display rotating dialog
            DialogManager.showLoadingDialog(proceed.step.lookup.activity, proceed.step.lookup.activity.getString(R.string.sensor_rotate), proceed.step.lookup.activity.getString(R.string.rotating));
            // The vehicle is read again from inCarId on every attempt and stored on the activity.
            proceed.step.lookup.activity.inCar = InCar.getInstance(proceed.step.lookup.activity.inCarId);

            if (proceed.step.lookup.activity.inCar!=null) {
                // The sensor map is looked up with the int position as its key.
                if (proceed.step.lookup.sensors.get(proceed.step.lookup.fromPosition) != null) {
                    Sensor sensor = (Sensor) proceed.step.lookup.sensors.get(proceed.step.lookup.fromPosition);
                    if(sensor != null) {
                        DocumentHelper.rotateSensorDocument(sensor, proceed.step.lookup.fromPosition, Sensor.getTirePositionLabel(proceed.step.lookup.fromPosition), proceed.position, Sensor.getTirePositionLabel(proceed.position), new RotateCallback(this));
                    }else{
                        Log.e(NewSensorActivity.TAG, "rotateSensor: failed");
                        DialogManager.dismissLoadingDialog();
                        AlertUtils.reset();
                        proceed.step.lookup.activity.refreshFragment();
                        DialogManager.showInfoWarningDialog(proceed.step.lookup.activity, proceed.step.lookup.activity.getString(R.string.rotate_failed), proceed.step.lookup.activity.getString(R.string.rotate_failed_msg), null);
                        BleUtils.startScan();
                    }
                } else {
                    // Each failure path closes the rotating dialog, resets alerts, refreshes the
                    // fragment, shows a rotate-failed warning with no click listener and restarts
                    // scanning.
                    Log.e(NewSensorActivity.TAG, "rotateSensor: failed");
                    DialogManager.dismissLoadingDialog();
                    AlertUtils.reset();
                    proceed.step.lookup.activity.refreshFragment();
                    DialogManager.showInfoWarningDialog(proceed.step.lookup.activity, proceed.step.lookup.activity.getString(R.string.rotate_failed), proceed.step.lookup.activity.getString(R.string.rotate_failed_msg), null);
                    BleUtils.startScan();
                }
            } else {
                // Reached when InCar.getInstance returns null for the stored id.
                DialogManager.dismissLoadingDialog();
                AlertUtils.reset();
                proceed.step.lookup.activity.refreshFragment();
                DialogManager.showInfoWarningDialog(proceed.step.lookup.activity, proceed.step.lookup.activity.getString(R.string.rotate_failed), proceed.step.lookup.activity.getString(R.string.rotate_failed_msg), null);
                BleUtils.startScan();
            }

        } else {
            // The warning opens on the activity the tracker reports as current, which may differ
            // from this activity, though the strings still come from this activity.
            DialogManager.showInfoWarningDialog(FoboApplication.activityTracker.getCurrentActivity(), proceed.step.lookup.activity.getString(R.string.sensor_no_internet), proceed.step.lookup.activity.getString(R.string.rotate_failed_msg), new RotateErrorDismissListener(this));
        }
    }
}
