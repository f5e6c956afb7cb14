package my.com.valletra.fobotire2.activities;

import android.util.Log;

/**
 * Handled the same as an error: getLatestMlx1400Firmware on the final step, otherwise giveRate.
 */
class MlxFirmwareNoInternetRunnable implements Runnable {
    final MlxFirmwareListener listener;

    MlxFirmwareNoInternetRunnable(MlxFirmwareListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Log.e("FoboActivity", "onNoInternetConnection");
        if (listener.isFinalStep) {
            listener.activity.getLatestMlx1400Firmware();
        } else {
            listener.activity.giveRate();
        }
    }
}
