/*
 * Runs on the UI thread and calls submitAdvertisement with the listener's ad name and true.
 */
package my.com.valletra.fobotire2.activities;

class ConfirmRunnable implements Runnable {

    final ConfirmListener listener;

    ConfirmRunnable(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.submitAdvertisement(listener.adName, true);

    }
}
