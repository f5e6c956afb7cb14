/*
 * Completion step for enabling Signal Plus. It closes the loading dialog, saves the sensor held by
 * the update runnable to the cache, and refreshes the sensor list and alerts. It then redraws the
 * fragment, resumes scanning and shows a confirmation dialog. The activity and the sensor name
 * both come from the click listener at the start of the chain.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.CacheMemoryHelper;

class EnableSignalPlusSuccessRunnable implements Runnable {
    private final EnableSignalPlusListener listener;

    EnableSignalPlusSuccessRunnable(EnableSignalPlusListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();

        CacheMemoryHelper.storeSensor(listener.updateRunnable.sensor);
        DocumentHelper.refreshSensors();

        AlertUtils.refreshAlerts();

        listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.refreshFragment();

        BleUtils.startScan();
        // The title string is a format pattern that String.format fills with sensorName. If the
        // pattern has no placeholder, the extra argument is ignored and the name does not appear.
        DialogManager.showInfoWarningDialog(
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity,
                String.format(
                        listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.enable_signal_plus_title),
                        listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.sensorName
                ),
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.enable_signal_plus_complete_msg),
                null
        );
    }
}
