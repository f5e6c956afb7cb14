package my.com.valletra.fobotire2.activities;

/**
 * After sendToken reports success, saves the token and then the app version, in that order.
 */
class TokenSendSuccessRunnable implements Runnable {
    final TokenSendCallbackImpl callback;

    TokenSendSuccessRunnable(TokenSendCallbackImpl a1) {
        callback = a1;
    }

    @Override
    public void run() {
        TokenSendCallbackImpl a1 = callback;
        a1.taskRunnable.listener.activity.saveNotificationToken(a1.token);
        callback.taskRunnable.listener.activity.saveAppVersion();
    }
}
