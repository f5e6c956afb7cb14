/*
 * Resends the attachment with the log id, support id and name kept in the first callback, so a
 * fresh callback handles the second reply.
 */
package my.com.valletra.fobotire2.activities;

class RetryServerUploadRunnable implements Runnable {

    final RetryServerUploadListener listener;

    RetryServerUploadRunnable(RetryServerUploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        final AttachmentUploadCallback callback = listener.serverErrorRunnable.callback;
        callback.activity.uploadAttachment(callback.logId, callback.supportId, callback.attachmentName);
    }
}
