/*
 * Runs on the UI thread after an Mlx firmware download fails: on the final step it calls
 * getLatestMlx1400Firmware, otherwise giveRate.
 */
package my.com.valletra.fobotire2.activities;

import android.util.Log;

class MlxFirmwareErrorRunnable implements Runnable {
    final MlxFirmwareListener listener;

    MlxFirmwareErrorRunnable(MlxFirmwareListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Log.e("FoboActivity", "onError");
        if (listener.isFinalStep) {
            listener.activity.getLatestMlx1400Firmware();
        } else {
            listener.activity.giveRate();
        }
    }
}
