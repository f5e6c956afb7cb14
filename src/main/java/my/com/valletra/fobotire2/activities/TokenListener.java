package my.com.valletra.fobotire2.activities;

import async.TaskCompleteListener;
import async.TaskResult;

/**
 * Start of the token chain: moves the completed task onto the activity's UI thread.
 */
class TokenListener implements TaskCompleteListener {

    final FoboBaseActivity activity;

    TokenListener(FoboBaseActivity a) {
        activity = a;
    }

    @Override
    public void onComplete(TaskResult g) {
        activity.runOnUiThread(new TokenTaskRunnable(this, g));
    }
}
