/*
 * Runs on the UI thread after the sensor record is saved. It performs the same cleanup as the
 * failure paths (dismiss loading, clear alerts, refresh the fragment, restart scanning). It then
 * shows a dialog whose title is the disable title resource formatted with the sensor name, plus
 * the completion message.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;

class DisableSignalPlusSuccessRunnable implements Runnable {

    final DisableSignalPlusListener listener;

    DisableSignalPlusSuccessRunnable(DisableSignalPlusListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        AlertUtils.clearAlerts();
        listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.refreshFragment();
        BleUtils.startScan();

        // String.format puts sensorName into the title's format specifiers. If the resource has no
        // specifier, the extra argument is ignored and the title shows unchanged.
        DialogManager.showInfoWarningDialog(listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity,
                String.format(listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.disable_signal_plus_title), listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.sensorName),
                listener.updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.getString(R.string.disable_signal_plus_complete_msg), null);
    }
}
