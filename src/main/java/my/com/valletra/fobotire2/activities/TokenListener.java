/*
 * Completion listener for a String-result Task: it hands the finished task, successful or not, to
 * a TokenTaskRunnable on the UI thread.
 */
package my.com.valletra.fobotire2.activities;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class TokenListener implements OnCompleteListener<String> {

    final FoboBaseActivity activity;

    TokenListener(FoboBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<String> task) {
        activity.runOnUiThread(new TokenTaskRunnable(this, task));
    }
}
