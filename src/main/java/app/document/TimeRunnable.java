/*
 * On the UI thread, passes the owner's context, message and callback, plus the timestamp in code,
 * to sendCrashLogThrottled.
 */
package app.document;

class TimeRunnable implements Runnable {
    final TimeCallback owner;
    final int code;

    TimeRunnable (TimeCallback owner, int code) {
        this.owner = owner;
        this.code = code;
    }

    @Override
    public void run() {
        CrashReporter.sendCrashLogThrottled(owner.context, this.code, owner.message, owner.callback);
    }
}
