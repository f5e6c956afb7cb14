/*
 * Click handler passed with the retry listener to the HTTP 400 dialog: it reloads the case logs,
 * closes the confirm dialog, then deletes the local attachment image.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import android.content.DialogInterface;
import android.util.Log;

import java.io.File;

import my.com.valletra.fobotire2.FoboApplication;

class RemoveAttachmentListener implements DialogInterface.OnClickListener {

    final ShowAttachmentErrorRunnable errorRunnable;

    RemoveAttachmentListener(ShowAttachmentErrorRunnable errorRunnable) {
        this.errorRunnable = errorRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        errorRunnable.callback.activity.reloadSupportLogs();
        DialogManager.dismissConfirmDialog();

        // The path is the app's external files directory joined with the attachment name plus
        // .png, so a name of shot1 targets shot1.png; a missing file is skipped.
        File file = new File(FoboApplication.instance.getExternalFilesDir(null), errorRunnable.callback.attachmentName + ".png");
        if (file.exists()) {
            file.delete();
            Log.e("SupportCaseActivity", "onClick: attachment removed");
        }
    }

}
