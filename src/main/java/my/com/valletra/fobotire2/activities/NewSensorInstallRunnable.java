package my.com.valletra.fobotire2.activities;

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
        // Opens a loading dialog first. The version callback dismisses it before installing or
        // alerting.
        DialogManager.showLoadingDialog(context, context.getString(2131886524), outer.activity.getString(2131886772));
        ApiClient.checkServerVersion(outer.activity, new NewSensorVersionCallback(this));
    }
}
