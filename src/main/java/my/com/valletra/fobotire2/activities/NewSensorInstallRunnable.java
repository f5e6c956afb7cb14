/*
 * Shows a loading dialog and asks the server for its version check; NewSensorVersionCallback
 * carries the install on once the answer arrives.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.ApiClient;
import app.document.DialogManager;

import android.content.Context;

class NewSensorInstallRunnable implements Runnable {
    final NewSensorInstallClickListener outer;

    NewSensorInstallRunnable(NewSensorInstallClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        Context context = outer.activity;
        DialogManager.showLoadingDialog(context, context.getString(R.string.loading), outer.activity.getString(R.string.please_wait));
        // The loading dialog stays up until the callback dismisses it.
        ApiClient.checkServerVersion(outer.activity, new NewSensorVersionCallback(this));
    }
}
