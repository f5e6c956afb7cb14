/*
 * On the UI thread after a finished install, it reports 100 of 100 and flags the scan timer's
 * sensor as signal-plus when strength exceeds 800 (801 yes, 800 no). It then passes the unit
 * address, 5 and that sensor to the timer's callback.
 */
package app.document;

class SignalStrengthRunnable implements Runnable {
    final GattProgressCallback outer;
    final int signalStrength;

    SignalStrengthRunnable(GattProgressCallback outer, int signalStrength) {
        this.outer = outer;
        this.signalStrength = signalStrength;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (this.outer.outer.outer.progressListener != null) {
            this.outer.outer.outer.progressListener.onProgress(100, 100);
        }
        this.outer.outer.outer.sensor.setSignalPlus(this.signalStrength > 800);
        GattProgressCallback gattProgressCallback = this.outer;
        ScanTimer scanTimer = gattProgressCallback.outer.outer;
        scanTimer.callback.onSensorFound(gattProgressCallback.deviceAddress, 5, scanTimer.sensor);
    }
}
