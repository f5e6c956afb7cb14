/*
 * Passes a release error message, with the five details null, to the result callback of the timer
 * reached through outer.outer.
 */
package app.document;

/**
 * Runs on the UI thread and passes the given message on, with every other result field null.
 */
class ReleaseErrorRunnable implements Runnable {
    final InstallStepCallback outer;
    final String message;

    ReleaseErrorRunnable(InstallStepCallback outer, String message) {
        this.outer = outer;
        this.message = message;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.outer.outer.timer.resultCallback.onResult(this.message, null, null, null, null, null);
    }
}
