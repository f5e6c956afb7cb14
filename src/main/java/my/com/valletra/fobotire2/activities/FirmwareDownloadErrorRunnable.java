package my.com.valletra.fobotire2.activities;

import android.util.Log;

/**
 * The error text is dropped; takes the same getLatestMlx900Firmware path as a missing zip.
 */
class FirmwareDownloadErrorRunnable implements Runnable {
    final FirmwareDownloadListener listener;

    FirmwareDownloadErrorRunnable(FirmwareDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Log.e("FoboActivity", "on error");
        listener.activity.getLatestMlx900Firmware();
    }
}
