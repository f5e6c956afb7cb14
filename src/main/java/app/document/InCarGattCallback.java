/*
 * Turns connection events for in-car sensors into progress steps and a final result for the in-car
 * timer that created it. Discovery, authentication and finalizing move the bar to 40, 60 and 80,
 * but only while installing, and onConnected is deferred to the UI thread. Success reports 100 and
 * passes the tire data to booleanCallback, while any failure goes to resultCallback with null
 * extra fields.
 */
package app.document;

import app.document.BleUtils.ConnectionCallback;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

class InCarGattCallback implements ConnectionCallback {
    final InCarInstallTimer timer;

    InCarGattCallback(InCarInstallTimer timer) {
        this.timer = timer;
    }

    @Override
    public void onResult(boolean failed, String message, String tireData) {
        if(failed)
        {
            // A failure goes to resultCallback: with an empty message while installing, with the
            // connection's message otherwise.
            if(timer.installing)
                timer.resultCallback.onResult("", null, null, null, null, null);
            else
                timer.resultCallback.onResult(message, null, null, null, null, null);
        }
        else
        {
            // On success the bar is filled, and booleanCallback gets "not pending" with the tire
            // data the unit reported.
            if(timer.installing&&timer.listener!=null)
                timer.listener.onProgress(100, 100);
            timer.booleanCallback.onResult(false, tireData);
        }
    }

    @Override
    public void onFinalizing() {
        if(timer.installing&&timer.listener!=null)
            timer.listener.onProgress(80, 100);
    }

    @Override
    public void onDiscovered() {
        if(timer.installing&&timer.listener!=null)
            timer.listener.onProgress(40, 100);
    }

    @Override
    public void onConnected() {
        // Unlike the other progress steps, the connected event is handed to the current activity's
        // UI thread instead of being handled on the calling thread.
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new InCarGattConnectedRunnable
                (InCarGattCallback.this));
    }

    @Override
    public void onAuthenticated() {
        if(timer.installing&&timer.listener!=null)
            timer.listener.onProgress(60, 100);
    }

    @Override
    public void onFailed() {
        // A generic GATT error string is used, since this hook receives no message of its own.
        timer.resultCallback.onResult(FoboApplication.instance.getString(R.string.gatt_error), null, null, null, null, null);
    }
}
