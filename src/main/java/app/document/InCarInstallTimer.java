/*
 * When the scan time runs out, reads the device kept in InstallationHelper.bestScan and checks
 * that every tire position of the car is blank or names a known sensor, then opens a connection to
 * that device. The timer's fields hold the context, car, install flag and callbacks that
 * InCarGattCallback reads later. Missing scans or sensors end with a message on resultCallback
 * instead.
 */
package app.document;

import static app.document.BleUtils.connectInCarSensors;
import static app.document.InstallationHelper.bestScan;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import java.util.HashMap;

import app.document.InstallationHelper.BooleanCallback;
import app.document.InstallationHelper.ProgressListener;
import app.document.InstallationHelper.ResultCallback;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

class InCarInstallTimer extends CountDownTimer {
    final Context context;
    final boolean installing;
    final InCar car;
    final ResultCallback resultCallback;
    final BooleanCallback booleanCallback;
    final ProgressListener listener;

    InCarInstallTimer(long millisInFuture, long countDownInterval, ProgressListener progressListener, InCar incar,
                      Context context, boolean installing, ResultCallback resultCallback, BooleanCallback
                              booleanCallback) {
        super(millisInFuture, countDownInterval);
        this.listener = progressListener;
        this.car = incar;
        this.context = context;
        this.installing = installing;
        this.resultCallback = resultCallback;
        this.booleanCallback = booleanCallback;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Progress counts elapsed time against a fixed 8000 ms span: with 6000 ms left the
        // listener gets 2000 of 8000.
        if (listener != null)
            listener.onProgress((int) (8000 - millisUntilFinished), 8000);
    }

    @Override
    public void onFinish() {
        BleUtils.stopScan();

        if (bestScan != null) {
            HashMap<Integer, Sensor> sensorMap = new HashMap<>();

            // Positions 1 to 4 are mapped; a blank or missing label maps to null, which still
            // counts as an entry.
            for (int i = 1; i <= 4; i++) {
                if (car.getSensors().get(Sensor.getTirePositionLabel(i)) != null && !car.getSensors
                        ().get(Sensor.getTirePositionLabel(i)).isEmpty() && !car.getSensors().get(Sensor
                        .getTirePositionLabel(i)).equals("")) {
                    Sensor sensor = Sensor.getInstance(car.getSensors().get(Sensor.getTirePositionLabel(i)));
                    // an unknown sensor leaves the map incomplete
                    if (sensor == null) {
                        // Stopping here leaves fewer than four entries, so the size check below
                        // reports missing sensors; for example, positions 1 and 2 set and 3
                        // unknown gives a map of size 2.
                        break;
                    }

                    sensorMap.put(i, sensor);
                } else {
                    sensorMap.put(i, null);
                }
            }

            if (sensorMap.size() == 4) {
                Log.e("InstallationHelper", "onFinish: sensorMap " + sensorMap);

                Log.e("InstallationHelper", "onSuccess: start connection >>> ");
                // The new InCarGattCallback keeps a reference to this timer, from which it reads
                // installing, the listener and the callbacks.
                connectInCarSensors(context, bestScan.getDevice(), car, sensorMap, installing, new
                        InCarGattCallback(this));
            } else {
                resultCallback.onResult(FoboApplication.instance.getString(R.string
                        .sensor_check_some_sensors_missing), null, null, null, null, null);
            }
        } else {
            // With no scan result, the message depends on whether the caller is installing or not.
            if (installing)
                resultCallback.onResult(FoboApplication.instance.getString(R.string
                        .sensor_check_no_sensors_no_install), null, null, null, null, null);
            else
                resultCallback.onResult(FoboApplication.instance.getString(R.string
                        .text_in_car_no_uninstall), null, null, null, null, null);
        }
    }
}
