/*
 * Runs on the UI thread when a Melexis download finds no connection, and branches exactly like the
 * error task. It shows the failed dialog once a download has started; otherwise it runs the 1400
 * check for a 900 listener, or closes the loading dialog for a 1400 listener.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import my.com.valletra.fobotire2.R;

/**
 * Handles a Melexis download with no internet; behaviour controlled by is900 flag.
 */
class FlaggedNoInternetTask implements Runnable {
    final FlaggedDownloadListener listener;

    FlaggedNoInternetTask(FlaggedDownloadListener listener) {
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
