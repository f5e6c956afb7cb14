/*
 * Callback for AlertUtils.sendToken that keeps the sent token so the success path can save it.
 * Both outcomes are posted to the activity's UI thread, reached through the task runnable's
 * listener.
 */
package my.com.valletra.fobotire2.activities;

import app.document.AlertUtils;

class TokenSendCallbackImpl implements AlertUtils.SendTokenCallback {

    final TokenTaskRunnable taskRunnable;
    final String token;

    TokenSendCallbackImpl(TokenTaskRunnable taskRunnable, String token) {
        this.taskRunnable = taskRunnable;
        this.token = token;
    }

    @Override
    public void onError() {
        taskRunnable.listener.activity.runOnUiThread(new TokenSendErrorRunnable(this));
    }

    @Override
    public void onSuccess() {
        taskRunnable.listener.activity.runOnUiThread(new TokenSendSuccessRunnable(this));
    }
}
