/*
 * Handles the "open settings" button of the prompt shown when location services are off. It posts
 * a LocationSettingsTask to the activity's UI thread, passing on whether gauge pressure or mileage
 * raised the prompt.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

final class LocationSettingsClickListener
        implements android.content.DialogInterface.OnClickListener
{
    final ProfileActivity activity;
    final boolean gaugePressure;

    LocationSettingsClickListener(ProfileActivity activity, boolean gaugePressure)
    {
        this.activity = activity;
        this.gaugePressure = gaugePressure;
    }

    public final void onClick(DialogInterface dialogInterface, int i)
    {
        this.activity.runOnUiThread(new LocationSettingsTask(this));
    }
}
