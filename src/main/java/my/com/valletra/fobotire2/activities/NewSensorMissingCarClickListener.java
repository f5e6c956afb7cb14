/*
 * Closes the sensor activity once the user acknowledges the warning that no car record exists for
 * the current car id. Four outer hops lead to that activity.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

class NewSensorMissingCarClickListener implements DialogInterface.OnClickListener {
    final NewSensorInstallListener outer;

    NewSensorMissingCarClickListener(NewSensorInstallListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        outer.outer.outer.outer.activity.finish();
    }
}
