package my.com.valletra.fobotire2.activities;

import android.util.Log;

/**
 * Handled the same as an error: access$1100 on the final step, otherwise giveRate.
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
            FoboBaseActivity.access$1100(y1.activity);
        } else {
            y1.activity.giveRate();
        }
    }
}
