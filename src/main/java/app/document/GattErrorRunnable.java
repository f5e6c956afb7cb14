/*
 * Runs on the UI thread when the install fails. It reports a busy-server message through the scan
 * timer's result callback, together with the pairing code and the scanned address.
 */
package app.document;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

class GattErrorRunnable implements Runnable {
    final GattProgressCallback outer;

    GattErrorRunnable(GattProgressCallback outer) {
        this.outer = outer;
    }

    @Override // java.lang.Runnable
    public void run() {
        GattProgressCallback gattProgressCallback = this.outer;
        gattProgressCallback.outer.outer.resultCallback.onResult(FoboApplication.instance.getString(R.string.web_server_too_busy), gattProgressCallback.pairingCode, gattProgressCallback.outer.bda, null, null, null);
    }
}
