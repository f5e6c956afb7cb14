/*
 * Schedules and cancels exact wake-up alarms that deliver a service reminder to
 * ReminderTriggerBroadcastReceiver. Each alarm's PendingIntent is keyed by a request code derived
 * from the service's record id. Every method derives that code the same way, so the cancel paths
 * find the alarm that addAlarm set. Cancelling matches on receiver class and request code only,
 * which is why the cancel paths can build a bare intent without extras. clearAlarm and
 * clearAllAlarms walk the services from Service.listby() and use the application instance's
 * context instead of one passed in.
 */
package app.document;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.broadcast.ReminderTriggerBroadcastReceiver;
import my.com.valletra.fobotire2.models.Service;

public abstract class ReminderHelper {

    /**
     * Used only to show the alarm time in the log line.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");

    public static void addAlarm(Context context, Service service) {
        Log.e("ReminderHelper", "addAlarm: "+service.getInCarId()+" "+service.getRecordId());

        // getNextService is in seconds; multiplying by 1000L in long arithmetic gives epoch
        // milliseconds without int overflow.
        long reminderTime = service.getNextService() * 1000L;

        // alertBefore counts days, so a value of 3 moves the alarm 259,200,000 ms earlier. Zero or
        // a negative value leaves the alarm at the service time.
        if(service.getAlertBefore() > 0){
            long oneDay = 86400000;
            reminderTime = reminderTime - (service.getAlertBefore() * oneDay);
        }

        Log.e("ReminderHelper", "addAlarm: reminderTime = "+reminderTime+" vs "+new Date().getTime() );

        // A reminder whose time has already passed is skipped and no alarm is set.
        if(reminderTime > new Date().getTime()) {
            // Adding 100 to the record id gives the code used everywhere in this class, so record
            // 7 always maps to 107. The same value is also sent as the "id" extra.
            int requestCode =  service.getRecordId()+100;

            Intent intent = new Intent(context, ReminderTriggerBroadcastReceiver.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("incarName", service.getInCarName());
            intent.putExtra("incarId", service.getInCarId());
            intent.putExtra("name", service.getItem());
            intent.putExtra("days", service.getAlertBefore());
            intent.putExtra("id", requestCode);
            PendingIntent pendingIntent;
            // From Android 12 a PendingIntent must declare its mutability, hence FLAG_IMMUTABLE on
            // that branch. FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent
            // with the same code, so scheduling a record again refreshes its reminder text.
            if (FoboBaseActivity.isSOrLater()) {
                pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); //calls broadcast receiver
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT); //calls broadcast receiver
            }

            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // RTC_WAKEUP fires at the wall-clock time and wakes the device. Setting an alarm with
            // a matching PendingIntent replaces the earlier alarm for the same record.
            manager.setExact(AlarmManager.RTC_WAKEUP, reminderTime, pendingIntent);
            Log.e("ReminderHelper", "addAlarm: set alarm done @ requestCode = "+requestCode+" -> "+dateFormat.format(new Date(reminderTime)));
        }
    }

    /**
     * Without FLAG_NO_CREATE, getBroadcast creates a PendingIntent when none matches, so the
     * cancel steps run even if no alarm had been set. Intent matching ignores extras, so this bare
     * intent matches the one built in addAlarm.
     */
    public static void cancelAlarm(Context context, Service service) {
        Log.e("ReminderHelper", "cancelAlarm: " + service.getInCarId() + " " + service.getRecordId());
        int requestCode =  service.getRecordId()+100;
        AlarmManager manager = null;
        PendingIntent pendingIntent = null;
        manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderTriggerBroadcastReceiver.class);
        if (FoboBaseActivity.isSOrLater()) {
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
        }
        if(pendingIntent != null) {
            manager.cancel(pendingIntent);
            // Also invalidates the PendingIntent itself, so a later addAlarm with this code starts
            // from a fresh one.
            pendingIntent.cancel();
            Log.e("ReminderHelper", "cancelAlarm: cancellation done for requestCode = " + requestCode);
        }
    }

    /**
     * Cancels alarms for every listed service whose in-car id equals inCarId, using the same
     * request-code rule as addAlarm. It needs the application instance to be set up, because no
     * Context is passed in.
     */
    public static void clearAlarm(String inCarId) {
        Log.e("ReminderHelper", "clearAlarm: " + inCarId);
        for(Service service : Service.listby()) {
            if(service.getInCarId().equals(inCarId)) {
                int requestCode =  service.getRecordId()+100;
                AlarmManager manager = null;
                PendingIntent pendingIntent = null;
                manager = (AlarmManager) FoboApplication.instance.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(FoboApplication.instance.getApplicationContext(), ReminderTriggerBroadcastReceiver.class);
                if (FoboBaseActivity.isSOrLater()) {
                    pendingIntent = PendingIntent.getBroadcast(FoboApplication.instance.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getBroadcast(FoboApplication.instance.getApplicationContext(), requestCode, intent, 0);
                }
                if(pendingIntent != null) {
                    manager.cancel(pendingIntent);
                    pendingIntent.cancel();
                    Log.e("ReminderHelper", "clearAlarm: cancellation done for requestCode = " + requestCode);
                }
            }
        }
    }

    /**
     * Performs the same cancellation as clearAlarm for every listed service, with no car filter.
     */
    public static void clearAllAlarms() {
        Log.e("ReminderHelper", "clearAllAlarms: ");
        for(Service service : Service.listby()) {
            int requestCode =  service.getRecordId()+100;
            AlarmManager manager = null;
            PendingIntent pendingIntent = null;
            manager = (AlarmManager) FoboApplication.instance.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(FoboApplication.instance.getApplicationContext(), ReminderTriggerBroadcastReceiver.class);
            if (FoboBaseActivity.isSOrLater()) {
                pendingIntent = PendingIntent.getBroadcast(FoboApplication.instance.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(FoboApplication.instance.getApplicationContext(), requestCode, intent, 0);
            }
            if(pendingIntent != null) {
                manager.cancel(pendingIntent);
                pendingIntent.cancel();
                Log.e("ReminderHelper", "clearAllAlarms: done for requestCode = " + requestCode);
            }
        }
    }
}
