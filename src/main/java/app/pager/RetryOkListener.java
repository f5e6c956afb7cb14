/*
 * Retry-button handler for the dialog that SyncResultRunnable shows. It reruns the sensor sync
 * with the id and vehicle held by SyncResultCallback, without reopening the loading dialog.
 */
package app.pager;

import android.content.DialogInterface;

class RetryOkListener implements DialogInterface.OnClickListener {
    final SyncResultRunnable outer;
    RetryOkListener(SyncResultRunnable outer) { this.outer = outer; }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        outer.outer.fragment.syncSensorsWithVehicle( outer.outer.vehicleId,  outer.outer.vehicle);
    }
}
