/*
 * Proceed-button handler for the pending "P2" removal dialog. It starts the sensor sync at once
 * and shows no loading dialog.
 */
package app.pager;

import android.content.DialogInterface;

class DeleteSkipListener implements DialogInterface.OnClickListener {
    final DeleteClickListener outer;
    DeleteSkipListener(DeleteClickListener outer) { this.outer = outer; }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        outer.fragment.syncSensorsWithVehicle(outer.vehicleId, outer.vehicle);
    }
}
