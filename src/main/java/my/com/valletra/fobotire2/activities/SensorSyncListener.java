/*
 * Turns SensorSyncManager progress callbacks for one car's sync into UI work on the timer's
 * activity. Each stage moves the loading bar to 20, 40, 60 or 80 of 100, and
 * FrontRearSensorRegistrar finishes at 100. Received data goes to FrontRearSensorRegistrar, while
 * failure and error each post their own runnable. Every callback posts through runOnUiThread, so
 * the manager may call these methods from any thread.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.c.SensorSyncManager;
import app.document.DialogManager;
import my.com.valletra.fobotire2.models.InCar;

class SensorSyncListener implements SensorSyncManager.SyncProgressCallback {
    final SensorSyncTimer timer;
    /**
     * inCar is the car whose sensors FrontRearSensorRegistrar fills in. timer supplies the
     * activity and the fragment tag.
     */
    final InCar inCar;

    SensorSyncListener(SensorSyncTimer timer, InCar inCar) {
        this.timer = timer;
        this.inCar = inCar;
    }

    @Override
    public void onRearSensorsRead() {
        timer.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogManager.updateLoadingProgress(80, 100);
            }
        });
    }

    @Override
    public void onAuthenticated() {
        timer.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogManager.updateLoadingProgress(40, 100);
            }
        });
    }

    @Override
    public void onConnected(boolean includeSpare) {
        // The bar moves to 20 only when includeSpare is true. Otherwise DelayedCheckRunnable takes
        // over and the bar is not touched here.
        if (includeSpare)
            timer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogManager.updateLoadingProgress(20, 100);
                }
            });
        else
            timer.activity.runOnUiThread(new DelayedCheckRunnable(SensorSyncListener.this));
    }

    @Override
    public void onSyncFailed() {
        timer.activity.runOnUiThread(new SyncFailedRunnable(SensorSyncListener.this));
    }

    @Override
    public void onSensorDataReceived(String frontairdata, String rearairdata) {
        timer.activity.runOnUiThread(new FrontRearSensorRegistrar(this, frontairdata, rearairdata));
    }

    @Override
    public void onFrontSensorsRead() {
        timer.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogManager.updateLoadingProgress(60, 100);
            }
        });
    }

    @Override
    public void onSyncError(String rearRightId) {
        // The rearRightId argument is not passed on.
        timer.activity.runOnUiThread(new SyncFinishedRunnable(SensorSyncListener.this));
    }
}
