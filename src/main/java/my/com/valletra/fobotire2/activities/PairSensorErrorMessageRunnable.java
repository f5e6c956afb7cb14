/*
 * Posted from PairSensorResultCallback.onSuccess. It finishes sensor setup in the activity,
 * passing the spare sensor address that the callback holds.
 */
package my.com.valletra.fobotire2.activities;

class PairSensorErrorMessageRunnable implements Runnable {
    private final PairSensorResultCallback resultCallback;

    PairSensorErrorMessageRunnable(PairSensorResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void run() {
        resultCallback.pressureCallback.requestRunnable.dialogRunnable.dialogListener.activity.finishSensorSetup(resultCallback.spareTireId);
    }
}
