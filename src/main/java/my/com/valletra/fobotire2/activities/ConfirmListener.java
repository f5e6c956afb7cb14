/*
 * Dialog button handler: a click posts a ConfirmRunnable to the activity's UI thread, which
 * submits the named advertisement with true.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

class ConfirmListener implements DialogInterface.OnClickListener {

    final FoboBaseActivity activity;
    final String           adName;

    ConfirmListener(FoboBaseActivity activity, String adName) {
        this.activity = activity;
        this.adName   = adName;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.runOnUiThread(new ConfirmRunnable(this));
    }
}
