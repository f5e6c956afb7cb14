/*
 * On the UI thread, replaces the loading dialog with a confirm dialog saying the attachment upload
 * failed and the image is not kept. Retry and Remove go to the server-error listeners, which read
 * the upload details back through this object's parent handler.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import my.com.valletra.fobotire2.R;

class ServerErrorDialog implements Runnable{
    final UploadResponseHandler parent;
    ServerErrorDialog(UploadResponseHandler parent){
        this.parent = parent;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        DialogManager.showConfirmDialog(
                parent.activity,
                parent.activity.getString(R.string.error),
                parent.activity.getString(R.string.ticket_attachment_upload_failed) + "\n\n" +
                        parent.activity.getString(R.string.image_is_not_persisted),
                parent.activity.getString(R.string.retry),
                parent.activity.getString(R.string.remove),
                new ServerRetryClickListener(this),
                new ServerRemoveAttachmentClickListener(this));
    }
}
