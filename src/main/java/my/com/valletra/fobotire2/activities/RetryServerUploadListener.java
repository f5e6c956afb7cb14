/*
 * Retry handler on the server-error dialog: it queues a RetryServerUploadRunnable through the
 * activity's runOnUiThread rather than uploading inside the click itself.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

class RetryServerUploadListener implements DialogInterface.OnClickListener {

    final ShowServerErrorRunnable serverErrorRunnable;

    RetryServerUploadListener(ShowServerErrorRunnable serverErrorRunnable) {
        this.serverErrorRunnable = serverErrorRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        serverErrorRunnable.callback.activity.runOnUiThread(new RetryServerUploadRunnable(this));
    }

}
