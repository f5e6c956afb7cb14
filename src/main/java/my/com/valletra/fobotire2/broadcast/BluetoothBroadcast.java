/*
 * Reacts to Bluetooth adapter state changes. When the BLUETOOTH_AUTO_STOP preference is set, it
 * asks the service to stop when Bluetooth turns off and starts FoboService when Bluetooth turns
 * on; intermediate states are ignored.
 */
package my.com.valletra.fobotire2.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.services.FoboService;

public class BluetoothBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.e("Fobo Tire 2", "BluetoothBroadcast onReceive");
        if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())){
            // The -1 default means a missing state extra matches neither branch, so nothing
            // happens.
            if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF){
                if(FoboApplication.preferences.getBoolean("BLUETOOTH_AUTO_STOP", false)) {
                    // This only sends an action broadcast; any stopping is done by whichever
                    // receiver handles "stopfobotire2service".
                    context.sendBroadcast(new Intent("stopfobotire2service"));
                }
            }else if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                if(FoboApplication.preferences.getBoolean("BLUETOOTH_AUTO_STOP", false)) {
                    // From Android O onward, starting from the background needs
                    // startForegroundService, and the started service must then call
                    // startForeground promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        context.startForegroundService(new Intent(context, FoboService.class));
                    else
                        context.startService(new Intent(context, FoboService.class));
                }
            }
        }
    }
}
