/*
 * Runs on the UI thread after a Melexis download reports an error. If a download was started, it
 * shows the failed dialog, and tapping that dialog finishes the activity. Otherwise a 900 listener
 * moves on to the 1400 check and a 1400 listener closes the loading dialog.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import my.com.valletra.fobotire2.R;

/**
 * Handles a Melexis download failure; behaviour controlled by the is900 flag.
 */
class FlaggedFailureTask implements Runnable {
    final FlaggedDownloadListener listener;

    FlaggedFailureTask(FlaggedDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.activity.downloadStarted) {
            listener.activity.showDownloadError(
                    listener.activity.getString(R.string.error_download_failed));
        } else {
            if (listener.is900) {
                listener.activity.checkLatestMlx1400Firmware();
            } else {
                DialogManager.dismissLoadingDialog();
            }
        }
    }
}
