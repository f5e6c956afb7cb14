/*
 * Receives the result of an attachment upload, logs it, and picks a UI task by HTTP status. 200
 * reloads the logs. 400 shows the server's message with retry or remove choices. 502 shows a
 * gateway warning. 500 and any other code show the generic server-error dialog. Each task goes to
 * the activity's runOnUiThread, and the task and its dialog listeners reach the activity and the
 * ids back through this callback.
 */
package my.com.valletra.fobotire2.activities;

import app.document.ImageUploader;

import android.util.Log;

class AttachmentUploadCallback implements ImageUploader.UploadCallback {

    final SupportCaseActivity activity;

    /**
     * Kept so the retry tasks can resend with the same ids and the remove listeners can find the
     * local image by name.
     */
    final String logId, supportId, attachmentName;

    AttachmentUploadCallback(SupportCaseActivity activity, String logId, String supportId, String attachmentName) {
        this.activity = activity;
        this.logId = logId;
        this.supportId = supportId;
        this.attachmentName = attachmentName;
    }

    @Override
    public void onResult(int responseCode, String message, String link) {
        Log.e("SupportCaseActivity", "uploadAttachmentToServer: onExecute: responseCode = " + responseCode +", message = " + message + ", link = " + link);
        switch (responseCode) {
            case 200:
                activity.runOnUiThread(new RefreshLogsRunnable(this));

                break;

            case 400:
                activity.runOnUiThread(new ShowAttachmentErrorRunnable(this, message));

                break;

            case 500: //500 internal server error.
                activity.runOnUiThread(new ShowServerErrorRunnable(this));
                break;

            case 502: //502 gateway error.
                activity.runOnUiThread(new ShowGatewayErrorRunnable(this));
                break;

            default: // other error codes close the loading dialog like a server error.
                activity.runOnUiThread(new ShowServerErrorRunnable(this));
                break;
        }

    }

}
