/*
 * On the UI thread it replaces the open dialog with a loading dialog, stops BLE scanning and
 * schedules the install request 100 ms later.
 */
package my.com.valletra.fobotire2.activities;

import android.os.Handler;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import app.document.BleUtils;
import app.document.DialogManager;

class PairSensorDialogRunnable implements Runnable {
    final PairSensorDialogClickListener dialogListener;

    PairSensorDialogRunnable(PairSensorDialogClickListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void run() {
        DialogManager.dismissDialog();
        DialogManager.showLoadingDialog(
                FoboApplication.instance.getCurrentActivity(),
                dialogListener.activity.getString(R.string.installation),
                dialogListener.activity.getString(R.string.scanning_sensor)
        );

        BleUtils.stopScan();
        // new Handler() with no Looper binds to the calling thread. Here that is the UI thread, so
        // PairSensorRequestRunnable also runs there once the delay ends.
        new Handler().postDelayed(new PairSensorRequestRunnable(PairSensorDialogRunnable.this), 100);
    }
}
