/*
 * Receives the error result of a sensor scan started by SynchronizeClickListener. It closes the
 * loading dialog and reopens the sensor toggle confirmation with the scan's error details.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;
import app.document.InstallationHelper;

class ErrorListener implements InstallationHelper.ResultCallback {
	final SynchronizeClickListener synchronizeClickListener;

	ErrorListener(SynchronizeClickListener synchronizeClickListener) {
		this.synchronizeClickListener = synchronizeClickListener;
	}

	@Override
	public void onResult(String error, String errorDetail, String message, String extra, String errorHint, String unused) {
		// dismiss loading dialog
		DialogManager.dismissLoadingDialog();
		// show sensor message
		SynchronizeClickListener listener = synchronizeClickListener;
		// The arguments are reordered: error, errorDetail and errorHint come before message and
		// extra, and the last callback parameter is not passed on.
		listener.sensorActivity.showSensorToggleConfirm(true, listener.title, listener.sensorId, error, errorDetail, errorHint, message, extra);
	}
}
