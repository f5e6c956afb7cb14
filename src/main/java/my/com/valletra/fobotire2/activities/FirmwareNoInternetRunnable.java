package my.com.valletra.fobotire2.activities;

import android.util.Log;

/**
 * Having no connection is handled exactly like a download error, via getLatestMlx900Firmware.
 */
class FirmwareNoInternetRunnable implements Runnable {
    final FirmwareDownloadListener listener;

    FirmwareNoInternetRunnable(FirmwareDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Log.e("FoboActivity", "on No internet connection");
        listener.activity.getLatestMlx900Firmware();
    }
}
