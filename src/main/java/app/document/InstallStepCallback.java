/*
 * Maps the steps of a release over Bluetooth onto the timer listener reached through the outer
 * callback: connect 20, notifications 40, air pairing 60, ownership 80, done 100. The done
 * runnable reports 100 and then passes the held address to the timer's sensor callback. A Handler
 * on the main looper is used, so these posts do not depend on a current activity.
 */
package app.document;

import android.os.Handler;
import android.os.Looper;
import app.ble.ReleaseGattCallback;

class InstallStepCallback implements ReleaseGattCallback.ReleaseListener {
    final SensorCheckCallback outer;
    /**
     * Address of the unit being released; it is the one reported to onSensorFound when the step
     * completes.
     */
    final String bda;

    InstallStepCallback(SensorCheckCallback outer, String bda) {
        this.outer = outer;
        this.bda = bda;
    }

    @Override // app.ble.ReleaseGattCallback.ReleaseListener
    public void onOwnedByUser() {
        if (this.outer.timer.listener != null) {
            this.outer.timer.listener.onProgress(80, 100);
        }
    }

    @Override // app.ble.ReleaseGattCallback.ReleaseListener
    public void onNotificationEnabled() {
        if (this.outer.timer.listener != null) {
            this.outer.timer.listener.onProgress(40, 100);
        }
    }

    @Override // app.ble.ReleaseGattCallback.ReleaseListener
    public void onConnected() {
        // Connect, done and messages are posted to the main thread.
        // The other steps call the listener on the callback's own thread.
        new Handler(Looper.getMainLooper()).post(new ConnectedLogRunnable2(this));
    }

    @Override // app.ble.ReleaseGattCallback.ReleaseListener
    public void onAirpaired() {
        if (this.outer.timer.listener != null) {
            this.outer.timer.listener.onProgress(60, 100);
        }
    }

    @Override // app.ble.ReleaseGattCallback.ReleaseListener
    public void onDone(String message) {
        new Handler(Looper.getMainLooper()).post(new StepCompleteRunnable(this));
    }

    @Override // app.ble.ReleaseGattCallback.ReleaseListener
    public void showMessage(String message) {
        new Handler(Looper.getMainLooper()).post(new ReleaseErrorRunnable(this, message));
    }
}
