/*
 * Runs on the UI thread once the token task completes. A failed task ends here silently; a
 * successful result is logged and sent through AlertUtils.sendToken with a callback that remembers
 * it.
 */
package my.com.valletra.fobotire2.activities;

import app.document.AlertUtils;

import android.util.Log;

import com.google.android.gms.tasks.Task;

class TokenTaskRunnable implements Runnable {

    final TokenListener listener;
    final Task<String>  task;

    TokenTaskRunnable(TokenListener listener, Task<String> task) {
        this.listener = listener;
        this.task     = task;
    }

    @Override
    public void run() {
        if (!task.isSuccessful()) {
            return;
        }

        String token = task.getResult();
        Log.e("FoboActivity", "Messaging Token: " + token);
        AlertUtils.sendToken(token, new TokenSendCallbackImpl(this, token));
    }
}
