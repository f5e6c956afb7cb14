/*
 * Retry handler on the HTTP 400 dialog: like the server-error retry, it queues a
 * RetryUploadRunnable through the activity's runOnUiThread.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

class RetryUploadListener implements DialogInterface.OnClickListener {

    final ShowAttachmentErrorRunnable errorRunnable;

    RetryUploadListener(ShowAttachmentErrorRunnable errorRunnable) {
        this.errorRunnable = errorRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        errorRunnable.callback.activity.runOnUiThread(new RetryUploadRunnable(this));
    }

}
