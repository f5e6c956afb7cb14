/*
 * Opens the system location settings and then unchecks whichever switch raised the prompt. The
 * mileage path also hides the mileage section.
 */
package my.com.valletra.fobotire2.activities;

class LocationSettingsTask
        implements java.lang.Runnable
{
    private final LocationSettingsClickListener clickListener;

    LocationSettingsTask(LocationSettingsClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    public void run()
    {
        this.clickListener.activity.requestLocationSourceSettings();
        if (this.clickListener.gaugePressure)
        {
            // Unchecking fires that switch's change listener with false, and the listener stores
            // the preference as off.
            this.clickListener.activity.gaugePressureSwitch.setChecked(false);
            return;
        }
        this.clickListener.activity.mileageSwitch.setChecked(false);
        this.clickListener.activity.setMileageSectionVisible(false);
    }
}
