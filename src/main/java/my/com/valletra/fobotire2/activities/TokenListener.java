package my.com.valletra.fobotire2.activities;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Start of the token chain: moves the completed task onto the activity's UI thread.
 */
class TokenListener implements OnCompleteListener<String> {

    final FoboBaseActivity activity;

    TokenListener(FoboBaseActivity a) {
        activity = a;
    }

    @Override
    public void onComplete(Task<String> g) {
        activity.runOnUiThread(new TokenTaskRunnable(this, g));
    }
}
