/*
 * On the UI thread, passes the owner's context, message and callback, plus the timestamp in code,
 * to sendCrashLogThrottled.
 */
package app.document;

class UiTimeRunnable implements Runnable {
    final UiTimeCallback owner;
    final int code;

    UiTimeRunnable (UiTimeCallback owner, int code) {
        this.owner = owner;
        this.code = code;
    }

    @Override
    public void run() {
        CrashReporter.sendCrashLogThrottled(owner.context, this.code, owner.message, owner.callback);
    }
}
