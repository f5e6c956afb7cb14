/*
 * Runs on the UI thread after the token was sent and saves that token and then the app version, in
 * that order.
 */
package my.com.valletra.fobotire2.activities;

class TokenSendSuccessRunnable implements Runnable {
    final TokenSendCallbackImpl callback;

    TokenSendSuccessRunnable(TokenSendCallbackImpl callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.taskRunnable.listener.activity.saveNotificationToken(callback.token);
        callback.taskRunnable.listener.activity.saveAppVersion();
    }
}
