/*
 * Closes the install activity when the user dismisses the dialog shown for a 500 upload response.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

class UploadServerErrorDismissListener implements DialogInterface.OnClickListener {
    final UploadServerErrorRunnable runnable;

    UploadServerErrorDismissListener(UploadServerErrorRunnable runnable) {
        this.runnable = runnable;
    }

    public void onClick(DialogInterface dialog, int which) {
        runnable.callback.activity.finish();
    }
}
