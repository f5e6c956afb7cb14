package my.com.valletra.fobotire2.activities;

import android.util.Log;

/**
 * Handled the same as an error: getLatestMlx1400Firmware on the final step, otherwise giveRate.
 */
class MlxFirmwareNoInternetRunnable implements Runnable {
    final MlxFirmwareListener listener;

    MlxFirmwareNoInternetRunnable(MlxFirmwareListener y1) {
        listener = y1;
    }

    @Override
    public void run() {
        Log.e("FoboActivity", "onNoInternetConnection");
        MlxFirmwareListener y1 = listener;
        if (y1.isFinalStep) {
            y1.activity.getLatestMlx1400Firmware();
        } else {
            y1.activity.giveRate();
        }
    }
}
