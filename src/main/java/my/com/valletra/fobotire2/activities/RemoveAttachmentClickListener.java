/*
 * Handles Remove on the dialog for a rejected upload. It reloads the tickets, closes the confirm
 * dialog and deletes the local PNG copy of the attachment if one exists.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import android.content.DialogInterface;
import android.util.Log;

import java.io.File;

import my.com.valletra.fobotire2.FoboApplication;

class RemoveAttachmentClickListener implements DialogInterface.OnClickListener{
    final InvalidResponseDialog parent;
    RemoveAttachmentClickListener(InvalidResponseDialog parent){
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.parent.activity.reloadCases();
        DialogManager.dismissConfirmDialog();
        // The file name is the attachment name plus .png in the app's external files directory,
        // which is the same name uploadAttachment hands to ImageUploader.
        File attachment = new File(FoboApplication.instance.getExternalFilesDir(null),
                parent.parent.attachmentName + ".png");
        if (attachment.exists()) {
            attachment.delete();
            Log.e("SupportActivity", "onClick: attachment removed");
        }

    }
}
