/*
 * Runs on a 500 reply and on any status the callback does not list. It closes the loading dialog,
 * then shows a confirm dialog with the generic server-error text plus the remove-attachment
 * prompt. The dialog's retry and remove listeners reach back through this task to the callback's
 * ids.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import my.com.valletra.fobotire2.R;

class ShowServerErrorRunnable implements Runnable {

    final AttachmentUploadCallback callback;

    ShowServerErrorRunnable(AttachmentUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();

        DialogManager.showConfirmDialog(callback.activity, callback.activity.getString(R.string.text_warning), callback.activity.getString(R.string.toast_server_error) + "\n\n" + callback.activity.getString(R.string.toast_remove_attachment), callback.activity.getString(R.string.text_retry), callback.activity.getString(R.string.text_okay), new RetryServerUploadListener(this), new RemoveServerAttachmentListener(this));
    }

}
