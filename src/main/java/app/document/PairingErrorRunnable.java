/*
 * Hands a pairing error, with all five details null, to the result callback of the timer reached
 * through the GATT callback's checkCallback.
 */
package app.document;

/**
 * Delivers a pairing error message on the UI thread, with no sensor data.
 */
class PairingErrorRunnable implements Runnable {
    final String message;
    final PairingGattCallback gattCallback;

    PairingErrorRunnable(PairingGattCallback gattCallback, String message) {
        this.gattCallback = gattCallback;
        this.message = message;
    }

    @Override
    public void run() {
        gattCallback.checkCallback.timer.resultCallback.onResult(message, null, null, null, null, null);
    }
}
