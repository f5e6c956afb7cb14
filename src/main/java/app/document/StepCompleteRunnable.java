/*
 * On the main thread after a release finishes, it reports 100 of 100 on the timer listener. It
 * then passes the held address, 5 and the timer's sensor to the timer's sensor callback.
 */
package app.document;

class StepCompleteRunnable implements Runnable {
    final InstallStepCallback outer;

    StepCompleteRunnable(InstallStepCallback outer) {
        this.outer = outer;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (this.outer.outer.timer.listener != null) {
            this.outer.outer.timer.listener.onProgress(100, 100);
        }
        InstallStepCallback installStepCallback = this.outer;
        installStepCallback.outer.timer.sensorCallback.onSensorFound(installStepCallback.bda, 5, installStepCallback.outer.timer.sensor);
    }
}
