package my.com.valletra.fobotire2.activities;

import app.document.NotificationHelper;

import android.util.Log;

import async.TaskResult;

/**
 * Runs on the UI thread once the token task completes. An unsuccessful task is ignored without
 * logging; otherwise the result is cast to String and sent.
 */
class TokenTaskRunnable implements Runnable {

    final TokenListener listener;
    final TaskResult    task;

    TokenTaskRunnable(TokenListener l, TaskResult g) {
        listener = l;
        task     = g;
    }

    @Override
    public void run() {
        if (!task.isSuccessful()) {
            return;
        }

        String token = (String) task.getResult();
        Log.e("FoboActivity", "Messaging Token: " + token);
        NotificationHelper.sendToken(token, new TokenSendCallbackImpl(this, token));
    }
}
