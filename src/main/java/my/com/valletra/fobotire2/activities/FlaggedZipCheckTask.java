package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import my.com.valletra.fobotire2.FoboApplication;

/**
 * Checks whether the downloaded zip file exists and unzips it, or falls back
 * to the next step based on the is900 flag.
 */
class FlaggedZipCheckTask implements Runnable {
    final FlaggedDownloadListener listener;

    FlaggedZipCheckTask(FlaggedDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // A missing zip after a successful download is not an error. The 900 step goes on to the
        // 1400 check, and the 1400 step ends the chain.
        List<String> fileList = new ArrayList<>();
        File siFile = new File(FoboApplication.instance.getExternalFilesDir(null),
                listener.version + ".zip");
        if (siFile.exists()) {
            fileList.add(listener.version + ".zip");
        }
        if (fileList.isEmpty()) {
            if (listener.is900) {
                listener.activity.checkLatestMlx1400Firmware();
            } else {
                DialogManager.dismissLoadingDialog();
            }
        } else {
            // isMlx is always true here, so unzipFirmware stores the version under the 900 or 1400
            // preference keys.
            listener.activity.unzipFirmware(fileList, listener.version, true, listener.is900);
        }
    }
}
