/*
 * Closes the install activity when the user dismisses the dialog shown for a 400 upload response.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

class UploadBadRequestDismissListener implements DialogInterface.OnClickListener {
    final UploadBadRequestRunnable runnable;

    UploadBadRequestDismissListener(UploadBadRequestRunnable runnable) {
        this.runnable = runnable;
    }

    public void onClick(DialogInterface dialog, int which) {
        runnable.callback.activity.finish();
    }
}
