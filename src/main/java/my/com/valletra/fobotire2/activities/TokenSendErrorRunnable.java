/*
 * Runs on the UI thread when sending the token fails and only logs, so the token is not saved.
 */
package my.com.valletra.fobotire2.activities;

import android.util.Log;

class TokenSendErrorRunnable implements Runnable {
    final TokenSendCallbackImpl callback;

    TokenSendErrorRunnable(TokenSendCallbackImpl callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Log.e("FoboActivity", "send token onError");
    }
}
