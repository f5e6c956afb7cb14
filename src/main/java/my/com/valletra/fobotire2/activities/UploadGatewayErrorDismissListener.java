/*
 * Closes the install activity when the user dismisses the dialog shown for a 502 upload response.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

class UploadGatewayErrorDismissListener implements DialogInterface.OnClickListener {
    final UploadGatewayErrorRunnable runnable;

    UploadGatewayErrorDismissListener(UploadGatewayErrorRunnable runnable) {
        this.runnable = runnable;
    }

    public void onClick(DialogInterface dialog, int which) {
        runnable.callback.activity.finish();
    }
}
