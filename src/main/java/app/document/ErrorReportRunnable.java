/*
 * Carries an install failure to the main thread and hands the message to the install result
 * callback together with the airpair string and the device address.
 */
package app.document;

class ErrorReportRunnable implements Runnable{
    final String message;
    final SensorGattCallback gattCallback;

    ErrorReportRunnable(SensorGattCallback gattCallback, String message) {
        this.gattCallback = gattCallback;
        this.message = message;
    }

    @Override
    public void run() {
        gattCallback.installCallback.timer.resultCallback.onResult(message, gattCallback.airpair, gattCallback.installCallback.bda, null, null, null);
    }
}
