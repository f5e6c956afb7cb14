/*
 * Times the pairing scan and, when it expires, judges the device held in
 * InstallationHelper.bestScan. A match with the expected address hands off to a server version
 * check through PairingCheckCallback, which reads this timer's fields for the rest of the pairing.
 * A different device that is already a known sensor, an unknown device, or no device at all each
 * end with a message on resultCallback.
 */
package app.document;

import static app.document.InstallationHelper.bestScan;

import android.content.Context;
import android.os.CountDownTimer;

import app.document.InstallationHelper.ProgressListener;
import app.document.InstallationHelper.ResultCallback;
import app.document.InstallationHelper.SensorCallback;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.Sensor;

class PairingTimer extends CountDownTimer {
    final Context context;
    final Sensor sensor;
    final int sensorType;
    final boolean signalPlus;
    final SensorCallback sensorCallback;
    final ResultCallback resultCallback;
    final String address;
    final ProgressListener listener;

    PairingTimer(long millisInFuture, long countDownInterval, ProgressListener listener, String address, Context
            context, Sensor sensor, int sensorType, boolean signalPlus, SensorCallback sensorCallback,
                 ResultCallback resultCallback) {
        super(millisInFuture, countDownInterval);
        this.listener = listener;
        this.address = address;
        this.context = context;
        this.sensor = sensor;
        this.sensorType = sensorType;
        this.signalPlus = signalPlus;
        this.sensorCallback = sensorCallback;
        this.resultCallback = resultCallback;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Elapsed time is measured against a fixed 8000 ms span: 6000 ms remaining reports 2000 of
        // 8000.
        if (listener != null)
            listener.onProgress((int) (8000 - millisUntilFinished), 8000);
    }

    @Override
    public void onFinish() {
        BleUtils.stopScan();
        DialogManager.updateLoadingMessage(FoboApplication.instance.getString(R.string
                .dialog_loading_searching));
        if (bestScan != null) {
            String newAddress = bestScan.getDevice().getAddress().replace(":", "");
            // The scanned address has its colons stripped, so address must be supplied in the same
            // colon-free form to match.
            if (newAddress.equals(address)) {
                ApiClient.checkServerVersion(context, new PairingCheckCallback(PairingTimer.this));
            } else if (Sensor.getSensorList().containsKey(newAddress)) {
                Sensor sensor = Sensor.getInstance(newAddress);
                // For an already registered device, its in-car id, address and owner go out with
                // the message.
                resultCallback.onResult(FoboApplication.instance.getString(R.string.sensor_already_registered), sensor.getIncarId(), sensor.getBda(), sensor.getOwner(), null, null);
            } else
                resultCallback.onResult(FoboApplication.instance.getString(R.string.sensor_not_matched), null, null, null, null, null);
        } else
            resultCallback.onResult(String.format(FoboApplication.instance.getString(R.string
                    .text_in_car_no_install2), Sensor.getLabel(sensorType, false)), null, null, null, null, null);
    }
}
