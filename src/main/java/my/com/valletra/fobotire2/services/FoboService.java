/*
 * Runs a foreground service that keeps a persistent notification up while the app works with tire
 * sensors, and tears the app down when asked. onCreate checks sign-in: a signed-in user gets a BLE
 * scan, a package-private stop receiver and a notification whose Disable action broadcasts to that
 * receiver. Either the receiver or onDestroy stops GPS, alerts, widgets and the companion
 * services, then can kill the whole process. The static instance and restartPending fields are
 * shared with other code, and onStartCommand keeps WearService alive through the static
 * start/stop/check helpers.
 */
package my.com.valletra.fobotire2.services;

import app.document.BleUtils;
import app.document.CrashReporter;
import app.document.FlagHolder;
import app.document.LocationHelper;
import app.document.MileageHelper;
import app.document.AlertUtils;
import app.document.UserPrefs;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.activities.FoboMainActivity;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.widgets.ChangeVehicleWidgetActivity;
import my.com.valletra.fobotire2.widgets.TireWidgetProvider;

public class FoboService extends Service {

    /**
     * Set only on the signed-in path of onCreate and cleared by the stop receiver and by the
     * non-restart branch of onDestroy, so a non-null value means a signed-in, running service.
     */
    public static FoboService instance;
    /**
     * Checked and reset in onDestroy: when true, onDestroy starts a new FoboService instead of
     * running the shutdown.
     */
    public static boolean restartPending;

    /**
     * The same id is used to look the channel up and to create it, so repeated calls reuse one
     * channel.
     */
    private final String channelId = "FOBO_channel_service";
    private PendingIntent mainPendingIntent;

    private NotificationChannel channel;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private BroadcastReceiver stopReceiver;
    private Intent stopIntent;
    private PendingIntent disablePendingIntent;

    private Intent mainActivityIntent;

    /**
     * Requires mainActivityIntent to be assigned first; both onCreate paths do that before
     * calling. The extra "midget" comes from the preference keyed by the user's email plus
     * "_IS_MIGRATED", defaulting to 0.
     */
    public void showForegroundNotification() {
        Log.e("Service", "StartForeground");

        try {
            Bundle extras = new Bundle(1);
            extras.putInt("midget", FoboApplication.instance.getIntPreference(UserPrefs.getEmail() + "_IS_MIGRATED", 0));
            mainActivityIntent.putExtras(extras);

            // Android 12 (S) and later require an explicit mutability flag on a PendingIntent.
            // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an existing matching
            // intent, so the newest "midget" value is delivered.
            if (FoboBaseActivity.isSOrLater())
                mainPendingIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            else
                mainPendingIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Log.e("Service", "Android O and above");
            // The lookup comes first so the channel is created only once. A new channel has low
            // importance and its sound is cleared, so the ongoing notification makes no noise.
            channel = notificationManager.getNotificationChannel(channelId);
            if (channel == null) {
                channel = new NotificationChannel(channelId, "Main-Channel-Service", NotificationManager.IMPORTANCE_LOW);
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
            }
            notificationBuilder = new NotificationCompat.Builder(this, channelId);
            notificationBuilder.setChannelId(channelId);

            notificationBuilder.setOnlyAlertOnce(false);
            notificationBuilder.addAction(R.drawable.ic_white_logo, "Disable", disablePendingIntent);
            notificationBuilder.setContentIntent(mainPendingIntent);
            notificationBuilder.setContentText("Running...").setContentTitle("FOBO Tire 2 Service");
            notificationBuilder.setOngoing(true).setSmallIcon(R.drawable.ic_main_launcher_round);
            // Using the fixed id 508 means each call replaces the same notification rather than
            // adding another.
            startForeground(508, notificationBuilder.build());

        } catch (Exception e) {
            // Any exception while building or posting the notification is reported through
            // CrashReporter under "FoboService"/"startForeground". Every callback result is
            // ignored, and the method then returns without promoting the service.
            String exceptionMessage = e.getMessage();
            if(this.getApplicationContext()!=null) {
                CrashReporter.reportCrash(this.getApplicationContext(), "FoboService", "startForeground", exceptionMessage, new CrashReporter.CrashLogCallback() {
                    @Override
                    public void onSuccess() { }
                    @Override
                    public void onError() { }
                    @Override
                    public void onNotAllowToSendInternalCrashLog() { }
                    @Override
                    public void onNoInternetConnection() { }
                });
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("Fobo Service", "Create");

        super.onCreate();

        // On this branch nothing is registered and instance stays unset; onDestroy still runs its
        // shutdown branch afterwards. A service started by startForegroundService must still call
        // startForeground before it stops, or Android 9+ ends the app.
        if (!UserPrefs.isUserSignedIn()) {
            Log.e("Fobo Service", "User NULL");
            MileageHelper.stopGps();
            LocationHelper.stopLocationUpdates();
            FlagHolder.enabled = false;
            mainActivityIntent = new Intent(this, FoboMainActivity.class);
            showForegroundNotification();
            stopSelf();
            return;
        }

        // Scanning starts only for a signed-in user, before the service publishes itself through
        // instance.
        BleUtils.startScan();

        instance = this;

        // Reacts to the Disable action's broadcast. It removes the notification, stops the service
        // and clears instance, then stops GPS, cancels alerts and resets the widgets before the
        // companion services and BLE are shut down.
        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopForeground(true);
                stopSelf();
                instance = null;

                FoboApplication.instance.putBooleanPreference(UserPrefs.getEmail() + "_IS_VEHICLEFRAGMENT", true);

                MileageHelper.stopGps();
                FlagHolder.enabled = false;

                AlertUtils.cancelAll();
                ChangeVehicleWidgetActivity.finishActiveInstance();

                // The widgets are refreshed once, their periodic refresh is stopped, and then they
                // are put back to their default view, in that order.
                TireWidgetProvider.refreshWidgetView(true);
                TireWidgetProvider.stopRefresh();
                TireWidgetProvider.resetToDefaultView();

                // The receiver unregisters itself here; the catch keeps a failure from stopping
                // BleUtils.reset and the process kill below.
                try {
                    stopServiceByClass(WearService.class);
                    stopServiceByClass(OverlayService.class);
                    unregisterReceiver(stopReceiver);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                BleUtils.reset();
                LocationHelper.stopLocationUpdates();

                // The preference defaults to true when absent. finishAffinity closes the current
                // activity's task stack before the package's background processes and then this
                // process are killed. Nothing after killProcess runs.
                if (FoboApplication.instance.getBooleanPreference("IS_USER_SIGN_IN",true)) {
                    if (FoboApplication.instance.getCurrentActivity() != null) {
                        FoboApplication.instance.getCurrentActivity().finishAffinity();
                    }

                    ActivityManager manager = (ActivityManager) FoboApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);
                    manager.killBackgroundProcesses("my.com.valletra.fobotire2");
                    Process.killProcess(Process.myPid());
                }
            }
        };

        // Must be set before showForegroundNotification, which adds extras to it.
        mainActivityIntent = new Intent(this, FoboMainActivity.class);

        // On Android 13 (TIRAMISU) and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out of this receiver. Earlier versions register without the flag.
        int currentApiVersion = Build.VERSION.SDK_INT;
        if (currentApiVersion >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stopReceiver, new IntentFilter("stopfobotire2service"), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stopReceiver, new IntentFilter("stopfobotire2service"));
        }

        // setPackage limits the broadcast to this app's package, so it reaches the receiver
        // registered above.
        stopIntent = new Intent("stopfobotire2service");
        stopIntent.setPackage(getPackageName());

        int currentAVersion = Build.VERSION.SDK_INT;
        if(currentAVersion >= Build.VERSION_CODES.S)
        {
            // Mirrors the flag choice in showForegroundNotification: FLAG_IMMUTABLE is added on
            // Android 12 and later.
            disablePendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else {
            disablePendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Called last so the Disable action has its pending intent when the notification is built.
        showForegroundNotification();

    }


    @Override
    public void onDestroy() {
        Log.e("Fobo Service", "Destroy");

        // A pending restart starts the service again instead of shutting the app down
        if (restartPending) {
            restartPending = false;
            startService(new Intent(this, FoboService.class));
        } else {
            instance = null;
            MileageHelper.stopGps();
            AlertUtils.cancelAll();

            try {
                // The try keeps a failure here, such as unregistering a receiver that is not
                // registered, from stopping the BLE, widget and process teardown below.
                unregisterReceiver(stopReceiver);
                stopServiceByClass(WearService.class);
                stopServiceByClass(OverlayService.class);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            BleUtils.reset();

            TireWidgetProvider.refreshWidgetView(true);
            TireWidgetProvider.stopRefresh();
            TireWidgetProvider.resetToDefaultView();
            ChangeVehicleWidgetActivity.finishActiveInstance();

            if (FoboApplication.instance.getBooleanPreference("IS_USER_SIGN_IN",true)) {
                if (FoboApplication.instance.getCurrentActivity() != null) {
                    FoboApplication.instance.getCurrentActivity().finishAffinity();
                }

                ActivityManager manager = (ActivityManager) FoboApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);
                manager.killBackgroundProcesses("my.com.valletra.fobotire2");
                Process.killProcess(Process.myPid());
            }
        }
        // Reached only when the process was not killed above, for example after a restart or when
        // the sign-in preference is false.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("Fobo Service", "Start");

        startServiceIfNotRunning(WearService.class);

        return START_NOT_STICKY;
    }

    /**
     * Uses the application context, so it can be called from static code; FoboApplication.instance
     * must already be set.
     */
    public static void startServiceByClass(Class serviceClass) {
        Intent serviceIntent = new Intent(FoboApplication.instance, serviceClass);
        FoboApplication.instance.startService(serviceIntent);
    }

    public static void stopServiceByClass(Class serviceClass) {
        Intent serviceIntent = new Intent(FoboApplication.instance, serviceClass);
        FoboApplication.instance.stopService(serviceIntent);
    }

    /**
     * Matches the fully qualified class name against the running-service list. On Android 8 and
     * later that list covers only the caller's own services, which is enough for this app's
     * services.
     */
    public static boolean isServiceRunning(String serviceClassName) {
        final ActivityManager activityManager = (ActivityManager) FoboApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (serviceClassName.equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Avoids a second start request when the named service already appears in the running list.
     */
    public static void startServiceIfNotRunning(Class serviceClass) {
        if (!isServiceRunning(serviceClass.getName())) {
            startServiceByClass(serviceClass);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        FoboApplication.instance.putBooleanPreference("DESTROY_NEW_APP", true);
        Log.d("onTask", "onTaskRemoved");
    }
}
