package my.com.valletra.fobotire2.activities;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import my.com.valletra.fobotire2.FoboApplication;

/**
 * Like the plain firmware success path, but unzipFirmware also receives true and isFinalStep. With
 * no zip on disk, the final step goes to getLatestMlx1400Firmware and any other step to giveRate.
 */
class MlxFirmwareSuccessRunnable implements Runnable {
    final MlxFirmwareListener listener;

    MlxFirmwareSuccessRunnable(MlxFirmwareListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Log.e("FoboActivity", "startDownloadMlxFirmware success");
        List list = new ArrayList();

        if (new File(FoboApplication.instance.getExternalFilesDir(null), listener.firmwareName + ".zip").exists()) {
            Log.e("FoboActivity", "cannot find the zip file");
            list.add(listener.firmwareName + ".zip");
        }

        if (list.isEmpty()) {
            if (listener.isFinalStep) {
                listener.activity.getLatestMlx1400Firmware();
            } else {
                listener.activity.giveRate();
            }
        } else {
            listener.activity.unzipFirmware(list, listener.firmwareName, true, listener.isFinalStep);
        }
    }
}
