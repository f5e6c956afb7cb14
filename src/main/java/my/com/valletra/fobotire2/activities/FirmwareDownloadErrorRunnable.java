package my.com.valletra.fobotire2.activities;

import android.util.Log;

/**
 * The error text is dropped; takes the same access$900 path as a missing zip.
 */
class FirmwareDownloadErrorRunnable implements Runnable {
    final FirmwareDownloadListener listener;

    FirmwareDownloadErrorRunnable(FirmwareDownloadListener u1) {
        listener = u1;
    }

    @Override
    public void run() {
        Log.e("FoboActivity", "on error");
        FoboBaseActivity.access$900(listener.activity);
    }
}
