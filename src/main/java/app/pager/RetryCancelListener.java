/*
 * Cancel-button handler for the retry dialog that SyncResultRunnable shows. Pressing it only stops
 * the scan through BleUtils.
 */
package app.pager;

import app.document.BleUtils;

import android.content.DialogInterface;

class RetryCancelListener implements DialogInterface.OnClickListener {
    final SyncResultRunnable outer;
    RetryCancelListener(SyncResultRunnable outer) { this.outer = outer; }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        BleUtils.stopScan();
    }
}
