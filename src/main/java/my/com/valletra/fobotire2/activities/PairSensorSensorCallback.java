/*
 * Receives install failures from SensorApi2 and posts them to the main looper. The follow-up
 * therefore runs on the UI thread, whichever thread reports the failure.
 */
package my.com.valletra.fobotire2.activities;

import android.os.Handler;
import android.os.Looper;

import my.com.valletra.fobotire2.d.SensorApi2;

class PairSensorSensorCallback implements SensorApi2.FailureListener {
    final PairSensorRequestRunnable requestRunnable;

    PairSensorSensorCallback(PairSensorRequestRunnable requestRunnable) {
        this.requestRunnable = requestRunnable;
    }

    @Override
    public void onFailure(String bda, String fallbackId, String spareId, String sensorName, String secretKey, String pairCode) {
        // The runnable's constructor expects spareId first and fallbackId last, which differs from
        // the order of onFailure's parameters.
        new Handler(Looper.getMainLooper()).post(new PairSensorUiUpdateRunnable(PairSensorSensorCallback.this, spareId, bda, sensorName, secretKey, pairCode, fallbackId));
    }
}
