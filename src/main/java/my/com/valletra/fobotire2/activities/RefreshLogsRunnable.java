/*
 * Runs after a 200 reply: it reloads the case logs, then closes the loading dialog that was opened
 * before the reply was saved.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

class RefreshLogsRunnable implements Runnable {

    final AttachmentUploadCallback callback;

    RefreshLogsRunnable(AttachmentUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.reloadSupportLogs();
        DialogManager.dismissLoadingDialog();
    }
}
