/*
 * Acts on the lookup's answer about whether a scanned sensor already exists. An existing sensor is
 * reported through the result callback instead of installed. A new one gets its airpair from the
 * scan and is handed to a SensorInstaller that reports progress to an InstallationProgressListener
 * chained to this object. Failure, cancellation and lost connectivity each end the flow with a
 * message, or with a reset and logout.
 */
package app.document;

import java.util.Arrays;

import app.ble.SensorInstaller;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

class SensorLookupCallback implements DocumentHelper.BooleanCallback {
    final String scanData;
    final PermissionResultCallback permissionResultCallback;

    SensorLookupCallback(PermissionResultCallback permissionResultCallback, String scanData) {
        this.permissionResultCallback = permissionResultCallback;
        this.scanData = scanData;
    }

    @Override
    public void onFailure(String message) {
        // A fixed connection-error string, not the incoming message, is reported with the bda.
        this.permissionResultCallback.sensorInstallTimer.resultCallback.onResult(FoboApplication.instance.getString( R.string.message_error_connect_server), null, this.permissionResultCallback.bda, null, null, null);
    }

    @Override
    public void onCancel() {
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new ResetToActivityRunnable(this));
        }
    }

    @Override
    public void onResult(boolean isExisting) {
        String airpair = "";
        if (isExisting) {
            // A sensor that exists and is also in the local list is reported with its car id,
            // owner, car label and tire position label.
            if (Sensor.getSensorList().containsKey(this.permissionResultCallback.bda)) {
                Sensor existingSensor = Sensor.getInstance(this.permissionResultCallback.bda);
                InCar incar = InCar.getInstance(existingSensor.getIncarId());
                String incarLabel = existingSensor.getIncarId();
                // The label is the car's name when the car is found and its name is non-empty, and
                // the car id otherwise; both branches report the same way.
                if (incar != null) {
                    if (!(incar.getName() == null || incar.getName().equals(""))) {
                        incarLabel = incar.getName();
                    }
                    this.permissionResultCallback.sensorInstallTimer.resultCallback.onResult(FoboApplication.instance.getString( R.string.message_exist_sensor), existingSensor.getIncarId(), this.permissionResultCallback.bda, existingSensor.getOwner(), incarLabel, Sensor.getTirePositionLabel(existingSensor.getTirePosition()));
                    return;
                }
                this.permissionResultCallback.sensorInstallTimer.resultCallback.onResult(FoboApplication.instance.getString( R.string.message_exist_sensor), existingSensor.getIncarId(), this.permissionResultCallback.bda, existingSensor.getOwner(), incarLabel, Sensor.getTirePositionLabel(existingSensor.getTirePosition()));
                return;
            }
            // Existing but missing from the local list, the sensor is reported as non-active with
            // only its bda.
            this.permissionResultCallback.sensorInstallTimer.resultCallback.onResult(FoboApplication.instance.getString( R.string.message_exist_non_active_sensor), null, this.permissionResultCallback.bda, null, null, null);
            return;
        }
        if (this.scanData.contains("E0FB")) {
            // Character index plus four, halved, is a byte offset into the shared best scan,
            // assuming two characters per record byte; with no marker the airpair stays empty.
            int airpairIndex = this.scanData.indexOf("E0FB") + 4;
            airpair = new String(Arrays.copyOfRange(InstallationHelper.bestScan.getScanRecord().getBytes(), airpairIndex / 2, (airpairIndex / 2) + 16));
        }
        // The installer is only constructed here; progress and results come back through the new
        // listener, which keeps this callback and the airpair.
        new SensorInstaller(this.permissionResultCallback.sensorInstallTimer.context, airpair, this.permissionResultCallback.sensorInstallTimer.inCarId, this.permissionResultCallback.sensorInstallTimer.sensorType, this.permissionResultCallback.sensorInstallTimer.tirePosition, false, null, "0000000000000000", InstallationHelper.bestScan.getDevice(), new InstallationProgressListener(this, airpair));
    }

    @Override
    public void onNoInternetConnection() {
        String message = FoboApplication.instance.getString( R.string.error_no_internet_connection);
        this.permissionResultCallback.sensorInstallTimer.resultCallback.onResult(message, null, null, null, null, null);
    }
}
