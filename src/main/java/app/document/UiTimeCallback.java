/*
 * Receives the server time for a reportCrash report. It then posts a UiTimeRunnable to the current
 * activity's UI thread, which calls sendCrashLogThrottled with the stored context, message and
 * callback.
 */
package app.document;

import android.content.Context;

import my.com.valletra.fobotire2.FoboApplication;

class UiTimeCallback implements CrashReporter.ServerTimeListener {
    final Context context;
    final String message;
    final CrashReporter.CrashLogCallback callback;

    UiTimeCallback (Context context, String message, CrashReporter.CrashLogCallback callback) {
        this.context = context;
        this.message = message;
        this.callback = callback;
    }

    @Override
    public void onServerTime(int timestamp) {
        // With no current activity the report is dropped, and the callback is never called.
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new UiTimeRunnable(UiTimeCallback.this, timestamp));
        }
    }
}
