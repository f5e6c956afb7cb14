/*
 * Cancel-button handler for the retry dialog that SyncErrorHandler builds. Pressing it only stops
 * the scan through BleUtils.
 */
package app.pager;

import app.document.BleUtils;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final SyncErrorHandler outer;
    CancelClickListener(SyncErrorHandler outer) { this.outer = outer; }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        BleUtils.stopScan();
    }
}
