/*
 * Handles Retry on the server-error dialog by posting a ServerRetryRunnable to the activity's UI
 * thread, which repeats the upload.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

class ServerRetryClickListener implements DialogInterface.OnClickListener{
    final ServerErrorDialog parent;
    ServerRetryClickListener(ServerErrorDialog parent){
        this.parent = parent;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.parent.activity.runOnUiThread(new ServerRetryRunnable(this));
    }
}
