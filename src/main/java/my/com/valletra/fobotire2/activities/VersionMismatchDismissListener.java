/*
 * Cancel on the version mismatch dialog shows a failed-to-save note and nothing more, so the car
 * is not saved again and the activity stays open.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.R;

class VersionMismatchDismissListener implements DialogInterface.OnClickListener {
    final ServerVersionCheckRunnable versionRunnable;

    VersionMismatchDismissListener(ServerVersionCheckRunnable versionRunnable) {
        this.versionRunnable = versionRunnable;
    }

    public void onClick(DialogInterface dialog, int which) {
        DialogManager.showInfoWarningDialog(versionRunnable.updateListener.activity, versionRunnable.updateListener.activity.getString(R.string.err_failed_to_save_word), versionRunnable.updateListener.activity.getString(R.string.dashboard_versionMismatchDesc), null);
    }
}
