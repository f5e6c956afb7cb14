/*
 * Times the scan for a sensor to release and, on expiry, compares the device in
 * InstallationHelper.bestScan with the expected address. A match starts a server version check
 * whose SensorCheckCallback reads this timer's context, sensor, name and callbacks. A known
 * sensor, an unmatched device or no device each end with a message on resultCallback.
 */
package app.document;

import android.content.Context;
import android.os.CountDownTimer;

import app.document.InstallationHelper.ProgressListener;
import app.document.InstallationHelper.ResultCallback;
import app.document.InstallationHelper.SensorCallback;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.Sensor;

class SensorScanTimer extends CountDownTimer {
    final String address;
    final Context context;
    final Sensor sensor;
    final ProgressListener listener;
    final SensorCallback sensorCallback;
    final String name;
    final ResultCallback resultCallback;

    SensorScanTimer(long millisInFuture, long countDownInterval, ProgressListener listener, String address, Context context, Sensor sensor, String name, SensorCallback sensorCallback, ResultCallback resultCallback) {
        super(millisInFuture, countDownInterval);
        this.listener = listener;
        this.address = address;
        this.context = context;
        this.sensor = sensor;
        this.name = name;
        this.sensorCallback = sensorCallback;
        this.resultCallback = resultCallback;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // With 6000 ms of the fixed 8000 ms span left, the listener receives 2000 of 8000.
        if (listener != null)
            listener.onProgress((int) (8000 - millisUntilFinished), 8000);
    }

    @Override
    public void onFinish() {
        BleUtils.stopScan();
        DialogManager.updateLoadingMessage(FoboApplication.instance.getString(R.string.dialog_loading_searching_for_sensor));
        // Without a scan result, the message is formatted with the label for sensor type 5, the
        // same label used when the release markers are missing.
        if(InstallationHelper.bestScan != null) {
            String newAddress = InstallationHelper.bestScan.getDevice().getAddress().replace(":", "");
            // The scanned address is colon-free, so address must be given in that form to match.
            if(address.equals(newAddress))
            {
                ApiClient.checkServerVersion(context, new SensorCheckCallback(SensorScanTimer.this));
            }
            else if(Sensor.getSensorList().containsKey(newAddress))
            {
                Sensor sensor = Sensor.getInstance(newAddress);
                // The already-registered result carries that sensor's in-car id, address and
                // owner.
                resultCallback.onResult(FoboApplication.instance.getString(R.string.sensor_already_registered), sensor.getIncarId(), sensor.getBda(), sensor.getOwner(), null, null);
            }
            else
                resultCallback.onResult(FoboApplication.instance.getString(R.string.sensor_not_matched), null, null, null, null, null);
        }
        else
            resultCallback.onResult(String.format(FoboApplication.instance.getString(R.string.text_in_car_no_install2), Sensor.getLabel(5, false)), null, null, null, null, null);
    }
}
