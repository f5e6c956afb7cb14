/*
 * Runs on the UI thread and calls submitAdvertisement with the listener's ad name and false.
 */
package my.com.valletra.fobotire2.activities;

class DeclineRunnable implements Runnable {

    final DeclineListener listener;

    DeclineRunnable(DeclineListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.submitAdvertisement(listener.adName, false);
    }
}
