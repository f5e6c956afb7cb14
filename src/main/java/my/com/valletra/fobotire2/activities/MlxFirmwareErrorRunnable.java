package my.com.valletra.fobotire2.activities;

import android.util.Log;

/**
 * The error text is ignored; branches on isFinalStep just as a missing zip does.
 */
class MlxFirmwareErrorRunnable implements Runnable {
    final MlxFirmwareListener listener;

    MlxFirmwareErrorRunnable(MlxFirmwareListener y1) {
        listener = y1;
    }

    @Override
    public void run() {
        Log.e("FoboActivity", "onError");
        MlxFirmwareListener y1 = listener;
        if (y1.isFinalStep) {
            y1.activity.getLatestMlx1400Firmware();
        } else {
            y1.activity.giveRate();
        }
    }
}
