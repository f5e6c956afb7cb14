package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

/**
 * Same as ConfirmListener but posts a DeclineRunnable; the button index is ignored.
 */
class DeclineListener implements DialogInterface.OnClickListener {

    final FoboBaseActivity activity;
    final String           adName;

    DeclineListener(FoboBaseActivity a, String s) {
        activity = a;
        adName   = s;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.runOnUiThread(new DeclineRunnable(this));
    }
}
