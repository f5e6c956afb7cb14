/*
 * Receives the outcome of one attachment upload and posts the matching UI step for its HTTP
 * status: a refresh on 200, the message dialog on 400, the unavailable warning on 502, and the
 * server-error dialog for 500 and any other code. It holds the activity and the upload's log id,
 * support id and attachment name. Every dialog and listener built from it reads these through its
 * parent chain to retry or remove.
 */
package my.com.valletra.fobotire2.activities;

import app.document.ImageUploader;

import android.util.Log;

class UploadResponseHandler implements ImageUploader.UploadCallback {
    final SupportActivity activity;
    final String logId;
    final String supportId;
    /**
     * Also the base name of the local PNG that the Remove listeners delete.
     */
    final String attachmentName;

    UploadResponseHandler(SupportActivity activity, String logId,
                          String supportId, String attachmentName){
        this.activity = activity;
        this.logId = logId;
        this.supportId = supportId;
        this.attachmentName = attachmentName;
    }

    @Override
    public void onResult(int responseCode, String message, String link) {
        Log.e("SupportActivity",
                "uploadAttachmentToServer: onExecute: responseCode = " + responseCode +
                        ", message = " + message +
                        ", link = " + link);
        // Each outcome is posted through runOnUiThread because it touches dialogs and views.
        // Other codes get the server-error dialog, which also closes the loading dialog.
        switch (responseCode) {
            case 200:
                activity.runOnUiThread(new RefreshRunnable(this));
                break;
            // The server's raw message is passed on so the dialog can extract readable text from
            // it.
            case 400:
                activity.runOnUiThread(new InvalidResponseDialog(this, message));
                break;
            case 500:
                activity.runOnUiThread(new ServerErrorDialog(this));
                break;
            case 502:
                activity.runOnUiThread(new UnavailableDialog(this));
                break;
            default:
                activity.runOnUiThread(new ServerErrorDialog(this));
                break;
        }
    }
}
