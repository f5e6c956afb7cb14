/*
 * On the UI thread, replaces the loading dialog with a warning that the attachment backend is
 * unavailable.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import my.com.valletra.fobotire2.R;

class UnavailableDialog implements Runnable{
    final UploadResponseHandler parent;
    UnavailableDialog(UploadResponseHandler parent){
        this.parent = parent;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        // Only a dismiss listener is given, so this dialog offers no retry. Dismissing it reloads
        // the tickets.
        DialogManager.showInfoWarningDialog(
                parent.activity,
                parent.activity.getString(R.string.attention),
                parent.activity.getString(R.string.ticket_attachment_backend_unavailable),
                new UnavailableDismissClickListener(this));
    }
}
