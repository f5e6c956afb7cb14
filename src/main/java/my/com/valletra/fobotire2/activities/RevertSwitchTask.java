/*
 * Turns the switch that raised the prompt back off on the UI thread. Unchecking fires that
 * switch's listener, which stores the preference as false, and the mileage path also hides its
 * settings section.
 */
package my.com.valletra.fobotire2.activities;

class RevertSwitchTask
        implements java.lang.Runnable
{
    private final RevertSwitchClickListener clickListener;

    RevertSwitchTask(RevertSwitchClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    public void run()
    {
        if (this.clickListener.gaugePressure)
        {
            this.clickListener.activity.gaugePressureSwitch.setChecked(false);
            return;
        }
        this.clickListener.activity.mileageSwitch.setChecked(false);
        this.clickListener.activity.setMileageSectionVisible(false);
    }
}
