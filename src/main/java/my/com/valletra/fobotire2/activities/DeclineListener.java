/*
 * Dialog button handler mirroring the confirm path: a click posts a DeclineRunnable to the UI
 * thread, which submits the named advertisement with false.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

class DeclineListener implements DialogInterface.OnClickListener {

    final FoboBaseActivity activity;
    final String           adName;

    DeclineListener(FoboBaseActivity activity, String adName) {
        this.activity = activity;
        this.adName   = adName;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.runOnUiThread(new DeclineRunnable(this));
    }
}
