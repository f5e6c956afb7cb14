/*
 * Handles dismissal of the backend-unavailable warning by reloading the ticket list; the
 * attachment file is left as it is.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

class UnavailableDismissClickListener implements DialogInterface.OnClickListener {
    final UnavailableDialog parent;
    UnavailableDismissClickListener(UnavailableDialog parent){
        this.parent = parent;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.parent.activity.reloadCases();
    }
}
