/*
 * First UI-thread step of the enable flow. It stops BLE scanning, replaces any open loading dialog
 * with a scanning dialog, and schedules EnableSignalPlusSensorRunnable for 100 ms later.
 */
package my.com.valletra.fobotire2.activities;

import android.os.Handler;

import my.com.valletra.fobotire2.R;
import app.document.BleUtils;
import app.document.DialogManager;
import my.com.valletra.fobotire2.models.Sensor;

class EnableSignalPlusScanRunnable implements Runnable {

    final EnableSignalPlusClickListener clickListener;

    EnableSignalPlusScanRunnable(EnableSignalPlusClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        BleUtils.stopScan();

        // position is boxed to an Integer key. A missing key gives null, and the next call then
        // throws a NullPointerException.
        Sensor sensor = (Sensor) clickListener.sensors.get(clickListener.position);
        sensor.getBda();

        DialogManager.dismissLoadingDialog();
        DialogManager.showLoadingDialog(clickListener.activity, clickListener.activity.getString(R.string.scanning), clickListener.activity.getString(R.string.scanning_sensor));
        // A Handler built without arguments uses the current thread's Looper, so the sync step
        // also runs on the UI thread.
        new Handler().postDelayed(new EnableSignalPlusSensorRunnable(this), 100L);
    }
}
