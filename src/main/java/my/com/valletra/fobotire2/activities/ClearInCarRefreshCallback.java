/*
 * Completion hook for a car-list reload. It redraws the tyre views, then updates the view of the
 * sensor held by the retry callback reached through retryOrFinish.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;
import app.pager.MainTyresFragment;

/**
 * Runs after the car list reload in the clearInCar branch. It refreshes the tyre views for this
 * sensor.
 */
class ClearInCarRefreshCallback implements DocumentHelper.DoneCallback {
  final RetryOrFinishRunnable retryOrFinish;

  ClearInCarRefreshCallback(RetryOrFinishRunnable retryOrFinish) {
    this.retryOrFinish = retryOrFinish;
  }

  @Override
  public void onDone() {
    MainTyresFragment.refreshSensors(false);
    MainTyresFragment.updateSensorViews(retryOrFinish.retryCallback.sensor);
  }
}
