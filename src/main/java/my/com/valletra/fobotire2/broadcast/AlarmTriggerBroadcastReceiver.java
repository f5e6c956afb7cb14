/*
 * Writes one error-level log line each time the broadcast arrives and does nothing else; the
 * intent is not read.
 */
package my.com.valletra.fobotire2.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmTriggerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("ALARM_TRIGGER_BROADCAST", "Alarm Trigger");
    }
}
