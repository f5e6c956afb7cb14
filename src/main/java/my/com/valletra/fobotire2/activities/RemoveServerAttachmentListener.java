/*
 * Click handler passed with the retry listener to the server-error dialog, which is shown for 500
 * and unlisted statuses: it reloads the logs, closes the confirm dialog and deletes the local
 * image.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import android.content.DialogInterface;
import android.util.Log;

import java.io.File;

import my.com.valletra.fobotire2.FoboApplication;

class RemoveServerAttachmentListener implements DialogInterface.OnClickListener {

    final ShowServerErrorRunnable serverErrorRunnable;

    RemoveServerAttachmentListener(ShowServerErrorRunnable serverErrorRunnable) {
        this.serverErrorRunnable = serverErrorRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        serverErrorRunnable.callback.activity.reloadSupportLogs();
        DialogManager.dismissConfirmDialog();

        // The image is found as the attachment name plus .png in the external files directory; the
        // exists check limits the delete and the log line to a present file.
        File file = new File(FoboApplication.instance.getExternalFilesDir(null), serverErrorRunnable.callback.attachmentName + ".png");
        if (file.exists()) {
            file.delete();
            Log.e("SupportCaseActivity", "onClick: attachment removed");
        }
    }

}
