/*
 * Button handler for the 502 gateway-error dialog: it only reloads the case logs through the
 * activity reached via the runnable's callback.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

class ReloadLogsListener implements DialogInterface.OnClickListener {

    final ShowGatewayErrorRunnable gatewayErrorRunnable;

    ReloadLogsListener(ShowGatewayErrorRunnable gatewayErrorRunnable) {
        this.gatewayErrorRunnable = gatewayErrorRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        gatewayErrorRunnable.callback.activity.reloadSupportLogs();
    }

}
