package my.com.valletra.fobotire2.activities;

/**
 * Counterpart of ConfirmRunnable: submits the same advertisement name with false.
 */
class DeclineRunnable implements Runnable {

    final DeclineListener listener;

    DeclineRunnable(DeclineListener e) {
        listener = e;
    }

    @Override
    public void run() {
        DeclineListener e = listener;
        e.activity.submitAdvertisement(e.adName, false);
    }
}
