/*
 * On the UI thread after an upload succeeds, reloads the ticket list and then closes the loading
 * dialog.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

class RefreshRunnable implements Runnable {
    final UploadResponseHandler parent;
    RefreshRunnable(UploadResponseHandler parent){
        this.parent = parent;
    }
    @Override
    public void run() {
        parent.activity.reloadCases();
        DialogManager.dismissLoadingDialog();
    }
}
