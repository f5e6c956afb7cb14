/*
 * Receives the result of the car update that DisableResultCallback sends once the sensor update
 * has succeeded. Each failure outcome (server message, error, no connection) posts a matching
 * runnable onto the sensor activity's UI thread. Completion instead refreshes whatever activity is
 * currently tracked as on screen. The chain of fields back to DisableWarningListener is how those
 * runnables reach the activity, its car and the selected position.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.FoboApplication;
import app.document.BleUtils;
import app.document.DialogManager;
import my.com.valletra.fobotire2.utils.ListRefreshHelper;
import my.com.valletra.fobotire2.utils.MultiTireHelper;
import app.document.DocumentHelper;
import my.com.valletra.fobotire2.utils.SingleTireHelper;

class ConnectionCallback implements DocumentHelper.ConnectionListener {

    final DisableResultCallback disableResultCallback;

    ConnectionCallback(DisableResultCallback disableResultCallback) {
        this.disableResultCallback = disableResultCallback;
    }

    @Override
    public void onMessage(String title) {
        // A server message goes to ServerErrorRunnable; the title argument is not used in any of
        // these handlers.
        disableResultCallback.confirmDisableListener.disableWarningListener.sensorActivity.runOnUiThread(new ServerErrorRunnable(this));
    }

    @Override
    public void onError(String title) {
        disableResultCallback.confirmDisableListener.disableWarningListener.sensorActivity.runOnUiThread(new ErrorRunnable(this));
    }

    @Override
    public void onNoInternetConnection() {
        disableResultCallback.confirmDisableListener.disableWarningListener.sensorActivity.runOnUiThread(new NoConnectionRunnable(this));
    }

    @Override
    public void onComplete() {
        // Completion targets the activity currently tracked, not necessarily the one that started
        // the disable, and does nothing at all when no activity is tracked.
        if (FoboApplication.activityTracker.getCurrentActivity() != null) { // only run DialogHelper when current onscreen
            FoboApplication.activityTracker.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    DialogManager.dismissLoadingDialog();
                    BleUtils.reset();
                    ListRefreshHelper.refresh();
                    // Multi-tire screens refresh through MultiTireHelper, all others through
                    // SingleTireHelper, before the activity redraws its views.
                    if (BaseActivity.isMultiTire(FoboApplication.activityTracker.getCurrentActivity())) {
                        MultiTireHelper.update();
                    } else {
                        SingleTireHelper.update();
                    }
                    ((FoboBaseActivity) FoboApplication.activityTracker.getCurrentActivity()).refreshViews();
                }
            });
        }
    }
}
