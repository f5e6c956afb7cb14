/*
 * Handles the cancel button of the prompt shown when location services are off. It posts a
 * RevertSwitchTask to the activity's UI thread, passing on whether gauge pressure or mileage
 * raised the prompt.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

final class RevertSwitchClickListener
        implements android.content.DialogInterface.OnClickListener
{
    final ProfileActivity activity;
    final boolean gaugePressure;

    RevertSwitchClickListener(ProfileActivity activity, boolean gaugePressure)
    {
        this.activity = activity;
        this.gaugePressure = gaugePressure;
    }

    public final void onClick(DialogInterface dialogInterface, int i)
    {
        this.activity.runOnUiThread(new RevertSwitchTask(this));
    }
}
