/*
 * Turns a reminder alarm intent into a notification posted under the intent's reminder id. The
 * title joins the car name, the id in brackets and a waiting-servicing string, and the message
 * fills a format string with the reminder name and a due phrase. When the screen is off and
 * Android is below 10, a static wake lock briefly wakes the screen.
 */
package my.com.valletra.fobotire2.broadcast;

import my.com.valletra.fobotire2.R;
import app.document.AlertUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;

public class ReminderTriggerBroadcastReceiver extends BroadcastReceiver {
    /**
     * Static, so it is shared by every receiver instance; it is reset to null after each use
     * below.
     */
    private static PowerManager.WakeLock wakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {
        int reminderId = -1;
        String vehicleName = "";
        String reminderName = "";
        String message = "";
        long daysLeft = 0;
        String daysDue = "";

        vehicleName = intent.getStringExtra("incarName");
        // With incarName "Car A" and incarId "42" the title begins "Car A (42) "; a missing extra
        // appears as the text "null".
        vehicleName += " (" + intent.getStringExtra("incarId") + ") ";
        vehicleName += FoboApplication.instance.getString(R.string.waiting_servicing);

        reminderId = intent.getIntExtra("id", -1);
        reminderName = intent.getStringExtra("name");
        daysLeft = intent.getLongExtra("days", 0);

        // 0 gives the today string, 1 the tomorrow string, and any other value such as 5 gives "5
        // " plus the days unit; a negative count such as -2 also takes that last branch.
        if(daysLeft == 0) {
            daysDue = FoboApplication.instance.getString(R.string.today);
        }
        else if(daysLeft == 1) {
            daysDue = FoboApplication.instance.getString(R.string.tomorrow);
        }
        else {
            daysDue = String.valueOf(daysLeft) + " " + FoboApplication.instance.getString(R.string.days_unit);
        }

        // reminderName fills the first format argument and daysDue the second.
        message = String.format(FoboApplication.instance.getString(R.string.service_reminder_message), reminderName, daysDue);

        AlertUtils.createReminderNotification(context, vehicleName, message, reminderId);

        // Release the WakeLock if one exists
        if (wakeLock != null) {
            // The block below sets the field to null after use, so a lock is normally absent here.
            wakeLock.release();
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // The screen state comes from isInteractive, which reports whether the device is in an
        // interactive state.
        int sdkVersion = Build.VERSION.SDK_INT;

        // Check whether the screen is on
        boolean isScreenOn = powerManager.isInteractive();

        // Log the screen state
        Log.e("checkk", "onReceive: isScreenOn = " + isScreenOn);

        // Wake the screen only when it is off and the Android version is below 29
        if (!isScreenOn && sdkVersion < Build.VERSION_CODES.Q) {
            Log.e("ReminderReceiver", "onReceive: WAKE_LOCK triggered");

            // Acquire a WakeLock with SCREEN_DIM_WAKE_LOCK that causes wakeup
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "FT2:notificationLock");
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; the 10000 ms
            // timeout would release it if the release below were not reached.
            wakeLock.acquire(10000);  // 10 seconds

            if (wakeLock != null) {
                // Release the WakeLock
                wakeLock.release();
            }

            // Setting the field to null keeps the check near the top from releasing this already
            // released lock again, which would throw.
            wakeLock = null;
        }
    }
}
