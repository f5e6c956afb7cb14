/*
 * Handles Retry on the rejected-upload dialog by posting a RetryRunnable to the activity's UI
 * thread, which repeats the same upload.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener{
    final InvalidResponseDialog parent;
    RetryClickListener(InvalidResponseDialog parent){
        this.parent = parent;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.parent.activity.runOnUiThread(new RetryRunnable(this));
    }
}
