/*
 * Reads the ids from the callback behind the 400 error task and calls uploadAttachment again,
 * which builds a new callback for the new result.
 */
package my.com.valletra.fobotire2.activities;

class RetryUploadRunnable implements Runnable {

    final RetryUploadListener listener;

    RetryUploadRunnable(RetryUploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        final AttachmentUploadCallback callback = listener.errorRunnable.callback;
        callback.activity.uploadAttachment(callback.logId, callback.supportId, callback.attachmentName);
    }
}
