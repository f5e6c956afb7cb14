/*
 * Accepts broadcasts and takes no action, since onReceive is empty.
 */
package my.com.valletra.fobotire2.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActivityRecognitionBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
