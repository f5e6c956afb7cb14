package app.document;

import android.util.Log;

/**
 * Runs on the UI thread. Two hops up through outer, then the timer, reach the listener; connecting is the first
 * step, at 20 of 100.
 */
class ConnectedLogRunnable2 implements Runnable {
    final InstallStepCallback outer;

    ConnectedLogRunnable2(InstallStepCallback outer) {
        this.outer = outer;
    }

    @Override // java.lang.Runnable
    public void run() {
        Log.e("InstallationHelper", "InCarInstallationGattCallback: onConnected");
        if (this.outer.outer.timer.listener != null) {
            this.outer.outer.timer.listener.onProgress(20, 100);
        }
    }
}
