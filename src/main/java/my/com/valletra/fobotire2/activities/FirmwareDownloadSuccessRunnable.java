/*
 * Runs on the UI thread after a firmware download reports success and looks in the app's external
 * files directory for firmwareName plus ".zip".
 */
package my.com.valletra.fobotire2.activities;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import my.com.valletra.fobotire2.FoboApplication;

class FirmwareDownloadSuccessRunnable implements Runnable {
    final FirmwareDownloadListener listener;

    FirmwareDownloadSuccessRunnable(FirmwareDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Log.e("FoboActivity", "download firmware successful");
        List list = new ArrayList();

        if (new File(FoboApplication.instance.getExternalFilesDir(null), listener.firmwareName + ".zip").exists()) {
            Log.e("FoboActivity", "cannot find the zip file");
            list.add(listener.firmwareName + ".zip");
        }

        // The list holds at most one name. When it is empty the zip is absent and
        // getLatestMlx900Firmware is tried; otherwise unzipFirmware gets, for example, ["abc.zip"]
        // with false, false.
        if (list.isEmpty()) {
            listener.activity.getLatestMlx900Firmware();
        } else {
            listener.activity.unzipFirmware(list, listener.firmwareName, false, false);
        }
    }
}
