package my.com.valletra.fobotire2.activities;

/**
 * On the UI thread, submits the listener's advertisement name with true.
 */
class ConfirmRunnable implements Runnable {

    final ConfirmListener listener;

    ConfirmRunnable(ConfirmListener d) {
        listener = d;
    }

    @Override
    public void run() {
        ConfirmListener d = listener;
        d.activity.submitAdvertisement(d.adName, true);

    }
}
