/*
 * Keeps an in-memory record for each bda of its current alert and turns those records into Android
 * notifications, deciding on each new reading whether to post again, update quietly or drop the
 * record. addNotification is the entry point. A first reading builds a map of strings in
 * notifications and calls showAlertNotification, while later readings go to modifyNotification,
 * which chooses by the acknowledged flag, the stored alert level and a 15-minute window on
 * last_seen_time. showAlertNotification gives each bda a stable notification id, picks a channel
 * by sound, posts, and three seconds later marks first_alert; notifyAlert, acknowledgeNotification
 * and clearAlert read and reset those flags from the app side. Separate helpers post one-off
 * notifications and run two Volley requests that fetch and upload a notification token, reporting
 * through callback interfaces.
 */
package app.document;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.NetworkResponse;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.activities.FoboMainActivity;
import my.com.valletra.fobotire2.activities.NewSensorActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static members, it is used without instances, so every field
 * below is one process-wide state shared by all callers and lost when the process ends.
 */
public abstract class AlertUtils {

    /**
     * Built lazily by the create methods and rebuilt on every showAlertNotification; it is only
     * ever passed as the audio attributes of a channel sound.
     */
    private static AudioAttributes alertAudioAttributes;

    /**
     * Taken from the first Context given to a create or show method and then kept.
     * cancelBluetoothNotification and cancelLocationNotification test it for null because they can
     * run before any create call. cancelNotification does not test it, which holds because
     * notificationIds only gains entries inside showAlertNotification after this field has been
     * set.
     */
    private static NotificationManager notificationManager;
    /**
     * Maps bda to the Integer id that showAlertNotification assigned it. Entries are never
     * removed, so a bda keeps its id through removeNotification and a later re-alert, and each new
     * post for it replaces the earlier notification instead of adding a second one.
     */
    private static final HashMap notificationIds = new HashMap();
    /**
     * A new builder is made in every create and show method before any setting is applied, so no
     * settings carry over from one notification to the next.
     */
    private static NotificationCompat.Builder notificationBuilder;

    /**
     * alertId holds the id of the latest alert post and nextAlertId the next unused one. For
     * example, bda A gets 1 and next becomes 2; bda B gets 2 and next becomes 3; A posting again
     * reuses 1. Both start again at 1 in a new process.
     */
    private static int alertId = 1;
    private static int nextAlertId = 1;

    /**
     * bda to a Map of Strings under the keys content, bda, inCarId, alertLevel (decimal), type,
     * acknowledged and first_alert ("0" or "1"), and last_seen_time (whole Unix seconds).
     * modifyNotification parses alertLevel and last_seen_time back into numbers, so both must stay
     * numeric strings.
     */
    public static Map notifications = new HashMap();
    /**
     * bdas whose first in-app alert notifyAlert has already played. showAlertNotification
     * schedules no delayed updateFirstAlert for them. unacknowledgeNotification,
     * removeNotification and cancelAll take bdas out of it again.
     */
    public static List firstAlertList = new ArrayList();

    /**
     * Sets acknowledged to "1" for a known bda and does nothing for an unknown one. Once this flag
     * is set, modifyNotification updates readings within 15 minutes quietly instead of posting
     * again.
     */
    public static void acknowledgeNotification(String bda) {
        if (notifications.containsKey(bda)) {
            Log.e("NOTIFICATION_HELPER", "Acknowledge notification " + bda);
            Map notification = (Map) notifications.get(bda);
            if (notification != null) {
                notification.put("acknowledged", "1"); // 0 = false 1 = true
                notifications.put(bda, notification);
            }
        }
    }

    /**
     * A new bda of type "zero" is stored only while the preference "IS_ZERO_ALERT" plus inCarId is
     * true (default true); for inCarId "7" the key is "IS_ZERO_ALERT7". A new "battery" reading is
     * dropped without a record. Any other new type is stored and shown. A bda that already has a
     * record goes to modifyNotification, whatever its type.
     */
    public static void addNotification(String content, String bda, String inCarId, int alertLevel, String type, String inCarName, boolean isSpareTire) {
        if (!notifications.containsKey(bda)) {
            Log.e("NOTIFICATION_HELPER", "Add notification " + bda);
            // type is compared with equals, so it must not be null.
            if (type.equals("zero")) {
                if (FoboApplication.instance.getBooleanPreference("IS_ZERO_ALERT" + inCarId, true)) {
                    Map notification = new HashMap();
                    notification.put("content", content);
                    notification.put("bda", bda);
                    notification.put("inCarId", inCarId);
                    notification.put("alertLevel", String.valueOf(alertLevel));
                    notification.put("type", type);
                    notification.put("acknowledged", "0"); // 0 = false 1 = true
                    // Integer division truncates the milliseconds to whole seconds, for example
                    // 125999 ms is stored as "125"; the 15-minute checks in modifyNotification
                    // subtract in the same unit.
                    notification.put("last_seen_time", String.valueOf(new Date().getTime() / 1000));
                    // Starting at "0" lets notifyAlert play its in-app sound once for this alert.
                    notification.put("first_alert", "0"); // 0 = false 1 = true
                    notifications.put(bda, notification);
                    showAlertNotification(content, bda, inCarId, alertLevel, inCarName, isSpareTire);
                }
            } else if (!type.equals("battery")) {
                Map notification = new HashMap();
                notification.put("content", content);
                notification.put("bda", bda);
                notification.put("inCarId", inCarId);
                notification.put("alertLevel", String.valueOf(alertLevel));
                notification.put("type", type);
                notification.put("acknowledged", "0"); // 0 = false 1 = true
                notification.put("last_seen_time", String.valueOf(new Date().getTime() / 1000));
                notification.put("first_alert", "0"); // 0 = false 1 = true
                notifications.put(bda, notification);
                showAlertNotification(content, bda, inCarId, alertLevel, inCarName, isSpareTire);
            }
        } else {
            // Only reached when notifications already holds bda, which modifyNotification needs
            // because it reads that entry with no null check.
            modifyNotification(content, bda, inCarId, alertLevel, type, inCarName, isSpareTire);
        }
    }

    /**
     * Cancels only the posted notification; the entry in notifications and the id in
     * notificationIds stay. An unknown bda does nothing.
     */
    public static void cancelNotification(String bda) {
        if (notificationIds.get(bda) != null) {
            int notificationId = (Integer) notificationIds.get(bda);
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * Posts a title-and-message notification under a new id on each call, so messages pile up in
     * the shade rather than replacing each other.
     */
    public static void createFcmNotification(Context context, String title, String message) {
        Log.e("NOTIFICATION_HELPER", "createFCMNotification: title = " + title + ", message = " + message);
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Built once and reused for this channel's sound.
        if (alertAudioAttributes == null) {
            alertAudioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
        }

        Intent notificationIntent = new Intent();
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The request code is the low 32 bits of the current time in milliseconds, so calls a
        // millisecond or more apart get different codes. PendingIntent.getActivity returns an
        // existing PendingIntent only when both the request code and the intent match.
        int alertRequestCode = (int) System.currentTimeMillis();
        PendingIntent alertIntent;
        // When isSOrLater() returns true the intent is marked FLAG_IMMUTABLE, since Android 12 and
        // later require a PendingIntent to state its mutability; otherwise no flags are passed.
        if (FoboBaseActivity.isSOrLater()) {
            alertIntent = PendingIntent.getActivity(context, alertRequestCode, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            alertIntent = PendingIntent.getActivity(context, alertRequestCode, notificationIntent, 0);
        }

        String channelId = "notification_FOBO_channelF"; // The id of the channel.
        String channelName = "SNotificationF"; // The user-visible name of the channel.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // A stored 0 starts the sequence at 301. Any other stored value is incremented: stored 301
        // gives 302, then 303 on the next call.
        int notificationId = FoboApplication.instance.getIntPreference("FCM_NOTIFICATION_ID", 0);
        if (notificationId == 0) {
            notificationId = 301;
        } else {
            notificationId++;
        }

        Log.e("NOTIFICATION_HELPER", "createFCMNotification: fcmId = " + notificationId);
        // Writing the new id back makes the next call read it and add one.
        FoboApplication.instance.putIntPreference("FCM_NOTIFICATION_ID", notificationId);

        Log.e("Notification", "createFCMNotification: >= oreo");
        // The builder's channel id and the later setChannelId carry the same value.
        notificationBuilder = new NotificationCompat.Builder(FoboApplication.instance, channelId);
        notificationBuilder.setSmallIcon(R.drawable.ic_mini_app_dark)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setAutoCancel(true)
                .setContentIntent(alertIntent)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Android keeps a channel's sound, vibration and lights from the first time its id is
        // created, and later createNotificationChannel calls with the same id do not change them.
        // Edits to these settings therefore reach only devices where this channel does not exist
        // yet.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.enableVibration(false);
        // The channel uses the system default notification sound, with vibration turned off on the
        // channel.
        notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), alertAudioAttributes);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationBuilder.setChannelId(channelId);
        notificationManager.createNotificationChannel(notificationChannel);
        // Build the notification and issues it with notification manager.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * alertRequestCode is used as the notification id, so two reminders with the same code replace
     * each other; the PendingIntent gets its own clock-based code, alertRequestCode1. Tapping
     * opens FoboMainActivity with the task cleared.
     */
    public static void createReminderNotification(Context context, String title, String message, int alertRequestCode) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (alertAudioAttributes == null) {
            alertAudioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
        }

        Intent notificationIntent = new Intent(FoboApplication.instance, FoboMainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int alertRequestCode1 = (int) System.currentTimeMillis();
        PendingIntent alertIntent;
        if (FoboBaseActivity.isSOrLater()) {
            alertIntent = PendingIntent.getActivity(context, alertRequestCode1, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            alertIntent = PendingIntent.getActivity(context, alertRequestCode1, notificationIntent, 0);
        }

        // This channel's id differs from the one in createFcmNotification, so reminders get their
        // own sound, vibration and light settings.
        String channelId = "notification_FOBO_channelVR"; // The id of the channel.
        String channelName = "SNotificationRv"; // The user-visible name of the channel.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        Log.e("Notification", "createReminderNotification: >= oreo");
        notificationBuilder = new NotificationCompat.Builder(FoboApplication.instance, channelId);
        notificationBuilder.setSmallIcon(R.drawable.ic_mini_app_dark)
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setAutoCancel(true)
                .setContentIntent(alertIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.enableVibration(true);
        notificationChannel.enableLights(true);
        notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), alertAudioAttributes);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.setLightColor(Color.RED);
        // In a vibration pattern the first value is a delay and the second an on time: wait 1000
        // ms, then vibrate 1000 ms.
        notificationChannel.setVibrationPattern(new long[]{1000, 1000});
        notificationBuilder.setChannelId(channelId);
        notificationManager.createNotificationChannel(notificationChannel);
        // Build the notification and issues it with notification manager.
        notificationManager.notify(alertRequestCode, notificationBuilder.build());
    }

    /**
     * Posts under the fixed id 999, the id cancelBluetoothNotification removes, so repeated calls
     * replace one notification. Tapping it fires the system request to enable Bluetooth. With
     * auto-cancel off, a tap does not dismiss it.
     */
    public static void createBluetoothNotification(Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Intent notificationIntent = new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int alertRequestCode1 = (int) System.currentTimeMillis();
        PendingIntent alertIntent;
        if (FoboBaseActivity.isSOrLater()) {
            alertIntent = PendingIntent.getActivity(context, alertRequestCode1, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            alertIntent = PendingIntent.getActivity(context, alertRequestCode1, notificationIntent, 0);
        }

        // Uses the same channel id and name as createLocationNotification, so whichever runs first
        // creates the shared channel; both set the same vibration and visibility.
        String channelId = "notification_FOBO_channelR"; // The id of the channel.
        String channelName = "SNotificationR"; // The user-visible name of the channel.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        Log.e("Notification", "createReminderNotification: >= oreo");
        // The channel id given to this constructor is replaced by setChannelId(channelId) below,
        // so the notification goes to channelId.
        notificationBuilder = new NotificationCompat.Builder(context, "FOBO_BLUETOOTH_channel_service");
        // setDefaults is called twice on this chain, and the later DEFAULT_ALL value is the one
        // the builder keeps.
        notificationBuilder.setSmallIcon(R.drawable.ic_mini_app_dark)
                .setContentTitle(FoboApplication.instance.getString(R.string.app_name))
                .setContentText(FoboApplication.instance.getString(R.string.open_bluetooth))
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                .setAutoCancel(false)
                .setContentIntent(alertIntent)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.enableVibration(true);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationBuilder.setChannelId(channelId);
        notificationManager.createNotificationChannel(notificationChannel);
        // Build the notification and issues it with notification manager.
        notificationManager.notify(999, notificationBuilder.build());
    }

    /**
     * Posts under the fixed id 998 only while LocationHelper.isLocationAvailable returns false and
     * cancels it otherwise, so calling this on each check keeps the notification in step with that
     * result.
     */
    public static void createLocationNotification(Context context) {
        if (!LocationHelper.isLocationAvailable(context)) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // Tapping opens the system location source settings screen.
            Intent notificationIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            int alertRequestCode1 = (int) System.currentTimeMillis();
            PendingIntent alertIntent;
            if (FoboBaseActivity.isSOrLater()) {
                alertIntent = PendingIntent.getActivity(context, alertRequestCode1, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                alertIntent = PendingIntent.getActivity(context, alertRequestCode1, notificationIntent, 0);
            }

            String channelId = "notification_FOBO_channelR"; // The id of the channel.
            String channelName = "SNotificationR"; // The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;

            Log.e("Notification", "createReminderNotification: >= oreo");
            // As in the Bluetooth method, setChannelId below replaces this constructor's channel
            // id.
            notificationBuilder = new NotificationCompat.Builder(context, "FOBO_LOCATION_channel_service");
            notificationBuilder.setSmallIcon(R.drawable.ic_mini_app_dark)
                    .setContentTitle(FoboApplication.instance.getString(R.string.app_name))
                    .setContentText(FoboApplication.instance.getString(R.string.open_location))
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                    .setAutoCancel(false)
                    .setContentIntent(alertIntent)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.enableVibration(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationBuilder.setChannelId(channelId);
            notificationManager.createNotificationChannel(notificationChannel);
            // Build the notification and issues it with notification manager.
            notificationManager.notify(998, notificationBuilder.build());
        } else {
            // Removes the notification with id 998, if any, once location is available.
            cancelLocationNotification();
        }
    }

    /**
     * Returns "1" for an unknown bda, so callers treat it as already acknowledged; notifyAlert
     * then takes its silent branch.
     */
    public static String getAcknowledged(String bda) {
        if (notifications.containsKey(bda)) {
            Log.e("NOTIFICATION_HELPER", "Acknowledge notification " + bda);
            Map notification = (Map) notifications.get(bda);
            if (notification != null) {
                return (String) notification.get("acknowledged");
            }
        }

        return "1";
    }

    /**
     * Also returns "1" for an unknown bda, which likewise keeps notifyAlert from playing a sound.
     */
    public static String getFirstAlert(String bda) {
        if (notifications.containsKey(bda)) {
            Log.e("NOTIFICATION_HELPER", "First Alert notification " + bda);
            Map notification = (Map) notifications.get(bda);
            if (notification != null) {
                return (String) notification.get("first_alert");
            }
        }

        return "1";
    }

    /**
     * Returns "0" for an unknown bda. notifyAlert parses this value, and getRingtoneIndex(0) falls
     * to the RINGTONE preference.
     */
    public static String getAlertLevel(String bda) {
        if (notifications.containsKey(bda)) {
            Log.e("NOTIFICATION_HELPER", "getNotificationAlert notification " + bda);
            Map notification = (Map) notifications.get(bda);
            if (notification != null) {
                return (String) notification.get("alertLevel");
            }
        }

        return "0";
    }

    /**
     * Builds an android.resource URI of the form scheme, package name, then the raw resource id,
     * so the last path segment is the numeric id that notifyAlert parses back. Types 0 to 3 pick
     * fixed sounds, and any other value, including negatives, picks fobo_buzzerloud. The Integer
     * is unboxed by ==, so null throws.
     */
    public static Uri getRingtoneUri(Integer type) {
        Uri uriAlarm;
        if (type == 0) {
            uriAlarm = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + FoboApplication.instance.getPackageName() + "/" + R.raw.fobo_emergency);
        } else if (type == 1) {
            uriAlarm = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + FoboApplication.instance.getPackageName() + "/" + R.raw.space);
        } else if (type == 2) {
            uriAlarm = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + FoboApplication.instance.getPackageName() + "/" + R.raw.spectra);
        } else if (type == 3) {
            uriAlarm = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + FoboApplication.instance.getPackageName() + "/" + R.raw.buzzer_alert);
        } else {
            uriAlarm = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + FoboApplication.instance.getPackageName() + "/" + R.raw.fobo_buzzerloud);
        }

        return uriAlarm;
    }

    /**
     * Sends a GET request with the stored APP_TOKEN (empty when none is stored) and fixed device
     * and project values in the query; the JSON body is empty.
     */
    public static void getNotificationToken(NotificationTokenCallback callback) {
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/get-notification-token?token=" + token + "&device=2&project=1";
        // the app token stays out of the log
        Log.e("NotificationHelper", "getNotificationToken: url = " + FoboApplication.hubUrl + "/get-notification-token");
        try {
            JSONObject postData = new JSONObject();
            // Called before each request here and in sendToken.
            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            ApiClient.sendGet(FoboApplication.instance.getApplicationContext(), url, postData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e("NotificationHelper", "getNotificationToken: onResponse");
                    try {
                        // A found key that is present and false calls onNotFound. A found key that
                        // is absent or null, together with a token, calls onTokenReceived. A found
                        // value of true, or a body with neither key, returns without a callback. A
                        // found value that is not boolean raises JSONException and calls onError.
                        if (!response.isNull("found")) {
                            if (!response.getBoolean("found")) {
                                Log.e("NotificationHelper", "found is false");
                                callback.onNotFound();
                            }
                        } else if (!response.isNull("token")) {
                            String token = response.getString("token");
                            Log.e("NotificationHelper", "getNotificationToken: token: " + token);
                            callback.onTokenReceived(token);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("NotificationHelper", "getNotificationToken: onResponse catch");
                        callback.onError();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("NotificationHelper", "getNotificationToken: onErrorResponse");
                    Log.e("NOTIFICATION_HELPER", "onErrorResponse: error = " + error.networkResponse + ", " + error.getMessage() + ", " + error.toString() + ", " + error.getLocalizedMessage());

                    // networkResponse is null when no HTTP response arrived, and then onError
                    // runs. Otherwise the body is decoded with the charset from the Content-Type
                    // header, or UTF-8 by default, and parsed as JSON; a false found calls
                    // onNotFound. A body that is not JSON, or has no boolean found, throws and
                    // calls onError.
                    NetworkResponse data = error.networkResponse;
                    String json;
                    if (data != null) {
                        final int sc = data.statusCode;
                        try {
                            json = new String(data.data, HttpHeaderParser.parseCharset(data.headers, "utf-8"));
                            Log.e("NOTIFICATION_HELPER", "getNotificationToken: onErrorResponse: ResponseCode = " + sc + ", JSON = " + json);
                            JSONObject jObj = new JSONObject(json);
                            boolean found = jObj.getBoolean("found");
                            if (!found) {
                                Log.e("NotificationHelper", "found is false");
                                callback.onNotFound();
                            }
                        } catch (Exception ee) {
                            ee.printStackTrace();
                            callback.onError();
                        }
                    } else {
                        callback.onError();
                    }
                    callback.onError();
                }
            }, null);
        } catch (Exception e) {
            // Covers exceptions thrown synchronously while building or queuing the request.
            e.printStackTrace();
            Log.e("NOTIFICATION_HELPER", "catch onErrorResponse");
            Log.e("NotificationHelper", "getNotificationToken: catch error");
            callback.onError();
        }
    }

    /**
     * Returns an empty string for an unknown bda.
     */
    public static String getNotificationType(String bda) {
        if (notifications.containsKey(bda)) {
            Log.e("NOTIFICATION_HELPER", "getNotificationType notification " + bda);
            Map notification = (Map) notifications.get(bda);
            if (notification != null) {
                return (String) notification.get("type");
            }
        }

        return "";
    }

    /**
     * Requires an existing entry for bda, since every read below casts notifications.get(bda) with
     * no null check. When the type is unchanged it branches on zero, then battery, min and max,
     * then missing and temperature. Types outside these six fall through unchanged. A change of
     * type is always reset and posted again, except that a stored zero is removed while the zero
     * preference is off.
     */
    public static void modifyNotification(String content, String bda, String inCarId, int alertLevel, String type, String inCarName, boolean isSpareTire) {
        Log.e("NOTIFICATION_HELPER", "modify notification " + bda);
        // Compares the stored type with the new one. Later checks read the stored type, which at
        // this point equals type.
        if (((String) ((Map) notifications.get(bda)).get("type")).equals(type)) {
            if (((String) ((Map) notifications.get(bda)).get("type")).equals("zero")) { // type = zero
                // Turning off zero alerts for this inCarId drops the record and cancels its
                // notification at the next reading.
                if (FoboApplication.instance.getBooleanPreference("IS_ZERO_ALERT" + inCarId, true)) {
                    if (((String) ((Map) notifications.get(bda)).get("acknowledged")).equals("1")) { // is acknowledge
                        Log.e("NOTIFICATION_HELPER", "notification " + bda + " is acknowledge");
                        // Seconds since the last refresh. For example, stored "1000": a reading at
                        // 1950 gives 950, which is over 900 and alerts again, while a reading at
                        // 1800 gives 800 and updates quietly. The quiet path also refreshes
                        // last_seen_time, so readings arriving every 60 s keep the gap near 60; an
                        // acknowledged alert stays quiet until readings stop for more than 15
                        // minutes.
                        long lastSeenTimeDifference = (new Date().getTime() / 1000) - Long.parseLong((String) ((Map) notifications.get(bda)).get("last_seen_time"));
                        if (lastSeenTimeDifference > 15 * 60) { // more than 15 minutes
                            Log.e("NOTIFICATION_HELPER", "notification " + bda + " not alert");
                            Map notification = (Map) notifications.get(bda);
                            notification.put("content", content); // update content
                            notification.put("bda", bda); // update bda
                            notification.put("inCarId", inCarId); // update inCarId
                            notification.put("alertLevel", String.valueOf(alertLevel)); // update alert level
                            notification.put("type", type); // update type
                            // Resets first_alert and, through unacknowledgeNotification, both the
                            // acknowledged flag and the firstAlertList entry, so notifyAlert plays
                            // the in-app sound once more. The map is updated before
                            // showAlertNotification so that its delayed updateFirstAlert finds the
                            // entry.
                            notification.put("first_alert", "0"); // 0 = false 1 = true
                            unacknowledgeNotification(bda);
                            updateLastSeenTime(bda);
                            notifications.put(bda, notification);
                            showAlertNotification(content, bda, inCarId, alertLevel, inCarName, isSpareTire);
                        } else {
                            Log.e("NOTIFICATION_HELPER", "notification " + bda + " is alert");
                            Map notification = (Map) notifications.get(bda);
                            notification.put("content", content); // update content
                            notification.put("bda", bda); // update bda
                            notification.put("inCarId", inCarId); // update inCarId
                            notification.put("alertLevel", String.valueOf(alertLevel)); // update alert level
                            notification.put("type", type); // update type
                            // The fields and time are refreshed without a post, which keeps the
                            // 15-minute window sliding forward.
                            updateLastSeenTime(bda);
                            notifications.put(bda, notification);
                        }
                    } else { // not acknowledge
                        Log.e("NOTIFICATION_HELPER", "notification " + bda + " not acknowledge");
                        Map notification = (Map) notifications.get(bda);
                        notification.put("content", content); // update content
                        notification.put("bda", bda); // update bda
                        notification.put("inCarId", inCarId); // update inCarId
                        notification.put("alertLevel", String.valueOf(alertLevel)); // update alert level
                        notification.put("type", type); // update type
                        updateLastSeenTime(bda);
                        notifications.put(bda, notification);
                        showAlertNotification(content, bda, inCarId, alertLevel, inCarName, isSpareTire);
                    }
                } else {
                    removeNotification(bda);
                }
            } else if (!((String) ((Map) notifications.get(bda)).get("type")).equals("missing") && !((String) ((Map) notifications.get(bda)).get("type")).equals("temperature")) { // type != missing, temperature
                if (((String) ((Map) notifications.get(bda)).get("type")).equals("battery")) { // type = battery
                    // A stored battery record exists only after a type change wrote it, since
                    // addNotification never creates one; a further battery reading then removes
                    // it.
                    removeNotification(bda);
                } else if (((String) ((Map) notifications.get(bda)).get("type")).equals("min") || ((String) ((Map) notifications.get(bda)).get("type")).equals("max")) {
                    // type = min, max
                    if (((String) ((Map) notifications.get(bda)).get("acknowledged")).equals("1")) { // is acknowledge
                        Log.e("NOTIFICATION_HELPER", "notification " + bda + " is acknowledge");
                        long lastSeenTimeDifference = (new Date().getTime() / 1000) - Long.parseLong((String) ((Map) notifications.get(bda)).get("last_seen_time"));
                        if (lastSeenTimeDifference > 15 * 60) { // more than 15 minutes
                            Map notification = (Map) notifications.get(bda);
                            notification.put("content", content); // update content
                            notification.put("bda", bda); // update bda
                            notification.put("inCarId", inCarId); // update inCarId
                            notification.put("alertLevel", String.valueOf(alertLevel)); // update alert level
                            notification.put("type", type); // update type
                            notification.put("first_alert", "0"); // 0 = false 1 = true
                            unacknowledgeNotification(bda);
                            updateLastSeenTime(bda);
                            notifications.put(bda, notification);
                            showAlertNotification(content, bda, inCarId, alertLevel, inCarName, isSpareTire);
                        } else { // less than 15 minutes
                            // Within the window, a level that stays the same or falls updates
                            // quietly, and a rise alerts again. Stored "2" with new 1: 2 >= 1, so
                            // quiet. Stored "1" with new 2: 1 >= 2 is false, so the alert is reset
                            // and posted.
                            if (Integer.parseInt((String) ((Map) notifications.get(bda)).get("alertLevel")) >= alertLevel) {
                                Map notification = (Map) notifications.get(bda);
                                notification.put("content", content); // update content
                                notification.put("bda", bda); // update bda
                                notification.put("inCarId", inCarId); // update inCarId
                                notification.put("alertLevel", String.valueOf(alertLevel)); // update alert level
                                notification.put("type", type); // update type
                                updateLastSeenTime(bda);
                                notifications.put(bda, notification);
                            } else {
                                Map notification = (Map) notifications.get(bda);
                                notification.put("content", content); // update content
                                notification.put("bda", bda); // update bda
                                notification.put("inCarId", inCarId); // update inCarId
                                notification.put("alertLevel", String.valueOf(alertLevel)); // update alert level
                                notification.put("type", type); // update type
                                notification.put("first_alert", "0"); // 0 = false 1 = true
                                unacknowledgeNotification(bda);
                                updateLastSeenTime(bda);
                                notifications.put(bda, notification);
                                showAlertNotification(content, bda, inCarId, alertLevel, inCarName, isSpareTire);
                            }
                        }
                    } else { // not acknowledge
                        Log.e("NOTIFICATION_HELPER", "notification " + bda + " is not acknowledge");
                        // When the stored and new levels are both 1, a repost happens only after
                        // more than 900 seconds. Readings in between change nothing, not even
                        // last_seen_time. For example, with time 1000, readings at 1300 and 1600
                        // are ignored and one at 1901 reposts and stores 1901.
                        if (alertLevel == 1 && ((String) ((Map) notifications.get(bda)).get("alertLevel")).equals(String.valueOf(alertLevel))) {
                            long lastSeenTimeDifference = (new Date().getTime() / 1000) - Long.parseLong((String) ((Map) notifications.get(bda)).get("last_seen_time"));
                            if (lastSeenTimeDifference > 15 * 60) { // more than 15 minutes
                                Map notification = (Map) notifications.get(bda);
                                notification.put("content", content); // update content
                                notification.put("bda", bda); // update bda
                                notification.put("inCarId", inCarId); // update inCarId
                                notification.put("alertLevel", String.valueOf(alertLevel)); // update alert level
                                notification.put("type", type); // update type
                                updateLastSeenTime(bda);
                                notifications.put(bda, notification);
                                showAlertNotification(content, bda, inCarId, alertLevel, inCarName, isSpareTire);
                            }
                        } else {
                            // Any other unacknowledged min or max reading, such as a level that is
                            // not 1 or one that changed, updates the record and posts again.
                            Map notification = (Map) notifications.get(bda);
                            notification.put("content", content); // update content
                            notification.put("bda", bda); // update bda
                            notification.put("inCarId", inCarId); // update inCarId
                            notification.put("alertLevel", String.valueOf(alertLevel)); // update alert level
                            notification.put("type", type); // update type
                            updateLastSeenTime(bda);
                            notifications.put(bda, notification);
                            showAlertNotification(content, bda, inCarId, alertLevel, inCarName, isSpareTire);
                        }
                    }
                }
            } else if (((String) ((Map) notifications.get(bda)).get("acknowledged")).equals("1")) { // is acknowledge
                Log.e("NOTIFICATION_HELPER", "notification " + bda + " is acknowledge");
                long lastSeenTimeDifference = (new Date().getTime() / 1000) - Long.parseLong((String) ((Map) notifications.get(bda)).get("last_seen_time"));
                if (lastSeenTimeDifference > 15 * 60) { // more than 15 minutes
                    Log.e("NOTIFICATION_HELPER", "notification " + bda + " not alert");
                    Map notification = (Map) notifications.get(bda);
                    notification.put("content", content); // update content
                    notification.put("bda", bda); // update bda
                    notification.put("inCarId", inCarId); // update inCarId
                    notification.put("alertLevel", String.valueOf(alertLevel)); // update alert level
                    notification.put("type", type); // update type
                    notification.put("first_alert", "0"); // 0 = false 1 = true
                    unacknowledgeNotification(bda);
                    updateLastSeenTime(bda);
                    notifications.put(bda, notification);
                    showAlertNotification(content, bda, inCarId, alertLevel, inCarName, isSpareTire);
                } else {
                    Log.e("NOTIFICATION_HELPER", "notification " + bda + " is alert");
                    Map notification = (Map) notifications.get(bda);
                    notification.put("content", content); // update content
                    notification.put("bda", bda); // update bda
                    notification.put("inCarId", inCarId); // update inCarId
                    notification.put("alertLevel", String.valueOf(alertLevel)); // update alert level
                    notification.put("type", type); // update type
                    updateLastSeenTime(bda);
                    notifications.put(bda, notification);
                }
            } else { // not acknowledge
                // An unacknowledged missing or temperature alert posts again on every reading.
                Log.e("NOTIFICATION_HELPER", "notification " + bda + " is not acknowledge");
                Map notification = (Map) notifications.get(bda);
                notification.put("content", content); // update content
                notification.put("bda", bda); // update bda
                notification.put("inCarId", inCarId); // update inCarId
                notification.put("alertLevel", String.valueOf(alertLevel)); // update alert level
                notification.put("type", type); // update type
                updateLastSeenTime(bda);
                notifications.put(bda, notification);
                showAlertNotification(content, bda, inCarId, alertLevel, inCarName, isSpareTire);
            }
        } else { // not same type
            // A change of type counts as a new alert: the record is overwritten with the new type,
            // unacknowledged, first_alert reset and posted.
            Log.e("NOTIFICATION_HELPER", "notification " + bda + " show alert while not same type");
            // The zero check reads the stored, older type, while the preference key uses the new
            // inCarId.
            if (((String) ((Map) notifications.get(bda)).get("type")).equals("zero")) {
                if (FoboApplication.instance.getBooleanPreference("IS_ZERO_ALERT" + inCarId, true)) {
                    Map notification = (Map) notifications.get(bda);
                    notification.put("content", content); // update content
                    notification.put("bda", bda); // update bda
                    notification.put("inCarId", inCarId); // update inCarId
                    notification.put("alertLevel", String.valueOf(alertLevel)); // update alert level
                    notification.put("type", type); // update type
                    notification.put("first_alert", "0"); // 0 = false 1 = true
                    unacknowledgeNotification(bda);
                    updateLastSeenTime(bda);
                    notifications.put(bda, notification);
                    showAlertNotification(content, bda, inCarId, alertLevel, inCarName, isSpareTire);
                } else {
                    removeNotification(bda);
                }
            } else {
                // Any stored type other than zero is replaced by the new type and posted,
                // including changes to or from battery.
                Log.e("NOTIFICATION_HELPER", "notification " + bda + " is alert while not same");
                Map notification = (Map) notifications.get(bda);
                notification.put("content", content); // update content
                notification.put("bda", bda); // update bda
                notification.put("inCarId", inCarId); // update inCarId
                notification.put("alertLevel", String.valueOf(alertLevel)); // update alert level
                notification.put("type", type); // update type
                notification.put("first_alert", "0"); // 0 = false 1 = true
                unacknowledgeNotification(bda);
                updateLastSeenTime(bda);
                notifications.put(bda, notification);
                showAlertNotification(content, bda, inCarId, alertLevel, inCarName, isSpareTire);
            }
        }
    }

    /**
     * Cancels every posted alert and empties firstAlertList, but keeps the records in
     * notifications and the ids in notificationIds, so the next readings still go through
     * modifyNotification.
     */
    public static void cancelAll() {
        for (Object key : notifications.keySet()) {
            String bda = (String) key;
            cancelNotification(bda);
        }
        firstAlertList.clear();
    }

    /**
     * Removes the notification with id 999 that createBluetoothNotification posts; it does nothing
     * before any manager exists.
     */
    public static void cancelBluetoothNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(999);
        }
    }

    /**
     * Removes the notification with id 998 that createLocationNotification posts; it is also
     * called from there once location is available.
     */
    public static void cancelLocationNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(998);
        }
    }

    /**
     * Drops the record, cancels its notification and clears it from firstAlertList, so the next
     * reading for this bda is handled by addNotification as new. Its notificationIds entry stays,
     * so the same id is reused. alertList is left to clearAlert.
     */
    public static void removeNotification(String bda) {
        if (notifications.containsKey(bda)) {
            Log.e("NOTIFICATION_HELPER", "remove notification " + bda);
            notifications.remove(bda);
            cancelNotification(bda);
        }
        if (firstAlertList.contains(bda)) {
            Log.e("NOTIFICATION_HELPER", "remove first alert list " + bda);
            firstAlertList.remove(bda);
        }
    }

    /**
     * Receives the outcome of getNotificationToken; which method runs depends on the response
     * body, as traced in that method.
     */
    public interface NotificationTokenCallback {
        void onNotFound();

        void onTokenReceived(String token);

        void onError();
    }

    /**
     * Sends a POST request with the stored APP_TOKEN in the query and a JSON body holding the
     * notification token and a fixed project value of 1.
     */
    public static void sendToken(String notificationToken, SendTokenCallback callback) {
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/send_token?token=" + token;
        // the app token stays out of the log
        Log.e("NotificationHelper", "sendToken: url = " + FoboApplication.hubUrl + "/send_token");
        try {
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("notification_token", notificationToken);
            postDataParams.put("project", 1);
            Log.e("NOTIFICATION_HELPER", "sendToken: postDataParams = " + postDataParams);

            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Both success and message are required: if either is missing,
                        // JSONException calls onError, even when success would be true.
                        boolean success = response.getBoolean("success");
                        String message = response.getString("message");
                        Log.e("NOTIFICATION_HELPER", "sendToken message: " + message);
                        if (success) {
                            callback.onSuccess();
                        } else {
                            callback.onError();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("NOTIFICATION_HELPER", "sendToken: onErrorResponse " + error.getMessage());
                    // On an HTTP error the body is only decoded and logged; onError runs in every
                    // case, whether or not a response arrived.
                    NetworkResponse data = error.networkResponse;
                    if (data != null) {
                        final int sc = data.statusCode;
                        String json;
                        try {
                            /* UTF-8 by default */
                            json = new String(data.data, HttpHeaderParser.parseCharset(data.headers, "utf-8"));
                            Log.e("NOTIFICATION_HELPER", "sendToken: onErrorResponse: ResponseCode = " + sc + ", JSON = " + json);
                        } catch (Exception e) {
                            Log.e("NOTIFICATION_HELPER", "sendToken: onErrorResponse: e " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    callback.onError();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NOTIFICATION_HELPER", "sendToken: catch onErrorResponse");
            callback.onError();
        }
    }

    /**
     * Receives the outcome of sendToken: onSuccess only when the response has success true and a
     * message.
     */
    public interface SendTokenCallback {
        void onError();

        void onSuccess();
    }

    /**
     * For a spare tire, the preference "UNMUTE_SENSOR_ALERT " followed by bda (note the space)
     * decides whether to post, default true; when it is false the record is removed instead. Other
     * alerts always pass this check. Posting assigns or reuses the bda's id, sets up the channel
     * for the sound, posts, and schedules the first_alert mark.
     */
    public static void showAlertNotification(String content, String bda, String inCarId, int alertLevel, String inCarName, boolean isSpareTire) {
        boolean showNotification = isSpareTire ? FoboApplication.instance.getBooleanPreference("UNMUTE_SENSOR_ALERT " + bda, true) : true;
        if (showNotification) {
            Log.e("NOTIFICATION_HELPER", "Show Alert Notification");
            if (notificationManager == null) {
                notificationManager = (NotificationManager) FoboApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            // Unless UserPrefs.isUserSignedIn() returns true, nothing is posted and no id is assigned.
            // The entry in notifications stays either way.
            if (UserPrefs.isUserSignedIn()) {
                // log all notification ids on map
                for (Object item : notificationIds.entrySet()) {
                    // Logs each bda and its id, for diagnosis only.
                    Map.Entry entry = (Map.Entry) item;
                    Log.e("map", entry.getKey() + " " + entry.getValue());
                }

                // A first post for bda takes nextAlertId and advances it; later posts reuse the
                // stored id, so a bda never has two alert notifications at once.
                if (!notificationIds.containsKey(bda)) { // if map doesn't contain key = bda
                    notificationIds.put(bda, nextAlertId);
                    alertId = nextAlertId;
                    nextAlertId++;
                } else { // else map contains key = bda
                    alertId = (Integer) notificationIds.get(bda);
                }

                // Rebuilt on each post with the same media and music settings used by the create
                // methods.
                alertAudioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                // Tapping opens NewSensorActivity in a cleared task, with inCarId, inCarName and
                // the spare-tire flag as extras.
                Intent notificationIntent = new Intent(FoboApplication.instance, NewSensorActivity.class);
                Bundle extras = new Bundle(1);
                extras.putString("inCarId", inCarId);
                extras.putString("inCarName", inCarName);
                extras.putBoolean("isSpareTiresFragment", isSpareTire);
                notificationIntent.putExtras(extras);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Clock-based request code, as in the create methods, so each post gets its own
                // PendingIntent.
                int alertRequestCode = (int) System.currentTimeMillis();
                PendingIntent alertIntent = null;
                if (FoboBaseActivity.isSOrLater()) {
                    // If getActivity throws, the message is sent to CrashReporter, but only while
                    // a current activity exists. alertIntent stays null and the notification is
                    // posted without a tap action.
                    try {
                        alertIntent = PendingIntent.getActivity(FoboApplication.instance.getApplicationContext(), alertRequestCode, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                    } catch (Exception e) {
                        if (FoboApplication.instance.getCurrentActivity() != null) {
                            // Every reporter callback is empty, so the outcome of the report has
                            // no effect here.
                            CrashReporter.reportCrash(FoboApplication.instance.getCurrentActivity(), "Notification Helper", "showAlertNotification - Android 12", e.getMessage(), new CrashReporter.CrashLogCallback() {
                                @Override
                                public void onError() {

                                }

                                @Override
                                public void onNoInternetConnection() {

                                }

                                @Override
                                public void onNotAllowToSendInternalCrashLog() {

                                }

                                @Override
                                public void onSuccess() {

                                }
                            });
                        }
                    }
                } else {
                    try {
                        // Same handling as the branch above, with no mutability flag.
                        alertIntent = PendingIntent.getActivity(FoboApplication.instance.getApplicationContext(), alertRequestCode, notificationIntent, 0);
                    } catch (Exception ex) {
                        if (FoboApplication.instance.getCurrentActivity() != null) {
                            CrashReporter.reportCrash(FoboApplication.instance.getCurrentActivity(), "Notification Helper", "showAlertNotification", ex.getMessage(), new CrashReporter.CrashLogCallback() {
                                @Override
                                public void onError() {

                                }

                                @Override
                                public void onNoInternetConnection() {

                                }

                                @Override
                                public void onNotAllowToSendInternalCrashLog() {

                                }

                                @Override
                                public void onSuccess() {

                                }
                            });
                        }
                    }
                }

                // One channel per sound, and each array index matches the getRingtoneUri type it
                // plays. Because Android fixes a channel's sound once the channel is created, a
                // change of RINGTONE needs a different channel id rather than an edit to an
                // existing one.
                String[] channelIdList = new String[]{"Channel_FOBO_NotificationV0", "Channel_FOBO_NotificationV1", "Channel_FOBO_NotificationV2", "Channel_FOBO_NotificationV3", "Channel_FOBO_NotificationV4"};
                int importance = NotificationManager.IMPORTANCE_HIGH;
                // Level 1 always uses index 2, whatever the RINGTONE preference; the level 1
                // channel and the Spectra channel are the same channel.
                if (alertLevel == 1) {
                    NotificationChannel notificationChannel = null;
                    notificationChannel = new NotificationChannel(channelIdList[2], "SNotification2v", importance);
                    notificationChannel.enableVibration(true);
                    notificationChannel.enableLights(true);
                    notificationChannel.setSound(getRingtoneUri(2), alertAudioAttributes);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.setVibrationPattern(new long[]{1000, 1000});
                    notificationBuilder = new NotificationCompat.Builder(FoboApplication.instance, channelIdList[2]);
                    notificationBuilder.setChannelId(channelIdList[2]);
                    notificationManager.createNotificationChannel(notificationChannel);
                } else {
                    // RINGTONE defaults to "Emergency" and picks an index: Emergency 0, Space 1,
                    // Spectra 2, Buzzer Alert 3. The preference is read again at each else-if.
                    if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Emergency")) {
                        NotificationChannel notificationChannel = null;
                        notificationChannel = new NotificationChannel(channelIdList[0], "SNotification0v", importance);
                        notificationChannel.enableVibration(true);
                        notificationChannel.enableLights(true);
                        notificationChannel.setSound(getRingtoneUri(0), alertAudioAttributes);
                        notificationChannel.setLightColor(Color.RED);
                        notificationChannel.setVibrationPattern(new long[]{1000, 1000});
                        notificationBuilder = new NotificationCompat.Builder(FoboApplication.instance, channelIdList[0]);
                        notificationBuilder.setChannelId(channelIdList[0]);
                        notificationManager.createNotificationChannel(notificationChannel);
                    } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Space")) {
                        NotificationChannel notificationChannel = null;
                        notificationChannel = new NotificationChannel(channelIdList[1], "SNotification1v", importance);
                        notificationChannel.enableVibration(true);
                        notificationChannel.enableLights(true);
                        notificationChannel.setSound(getRingtoneUri(1), alertAudioAttributes);
                        notificationChannel.setLightColor(Color.RED);
                        notificationChannel.setVibrationPattern(new long[]{1000, 1000});
                        notificationBuilder = new NotificationCompat.Builder(FoboApplication.instance, channelIdList[1]);
                        notificationBuilder.setChannelId(channelIdList[1]);
                        notificationManager.createNotificationChannel(notificationChannel);
                    } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Spectra")) {
                        NotificationChannel notificationChannel = null;
                        notificationChannel = new NotificationChannel(channelIdList[2], "SNotification2v", importance);
                        notificationChannel.enableVibration(true);
                        notificationChannel.enableLights(true);
                        notificationChannel.setSound(getRingtoneUri(2), alertAudioAttributes);
                        notificationChannel.setLightColor(Color.RED);
                        notificationChannel.setVibrationPattern(new long[]{1000, 1000});
                        notificationBuilder = new NotificationCompat.Builder(FoboApplication.instance, channelIdList[2]);
                        notificationBuilder.setChannelId(channelIdList[2]);
                        notificationManager.createNotificationChannel(notificationChannel);
                    } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Buzzer Alert")) {
                        NotificationChannel notificationChannel = null;
                        notificationChannel = new NotificationChannel(channelIdList[3], "SNotification3v", importance);
                        notificationChannel.enableVibration(true);
                        notificationChannel.enableLights(true);
                        notificationChannel.setSound(getRingtoneUri(3), alertAudioAttributes);
                        notificationChannel.setLightColor(Color.RED);
                        notificationChannel.setVibrationPattern(new long[]{1000, 1000});
                        notificationBuilder = new NotificationCompat.Builder(FoboApplication.instance, channelIdList[3]);
                        notificationBuilder.setChannelId(channelIdList[3]);
                        notificationManager.createNotificationChannel(notificationChannel);
                    } else {
                        // Any other RINGTONE value uses index 4, the same fallback as
                        // getRingtoneIndex.
                        NotificationChannel notificationChannel = null;
                        notificationChannel = new NotificationChannel(channelIdList[4], "SNotification4v", importance);
                        notificationChannel.enableVibration(true);
                        notificationChannel.enableLights(true);
                        notificationChannel.setSound(getRingtoneUri(4), alertAudioAttributes);
                        notificationChannel.setLightColor(Color.RED);
                        notificationChannel.setVibrationPattern(new long[]{1000, 1000});
                        notificationBuilder = new NotificationCompat.Builder(FoboApplication.instance, channelIdList[4]);
                        notificationBuilder.setChannelId(channelIdList[4]);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                }
                // Settings shared by every channel; the title comes from a string resource and
                // content is shown in full through BigTextStyle.
                notificationBuilder.setSmallIcon(R.drawable.ic_mini_app_dark)
                        .setContentTitle(FoboApplication.instance.getString(R.string.alert_notification_title))
                        .setContentText(content)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(content))
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

                // Skipped when the PendingIntent could not be made, so the post still goes out
                // without a tap action.
                if (alertIntent != null) {
                    notificationBuilder.setContentIntent(alertIntent);
                }
                // Build the notification and issues it with notification manager.
                notificationManager.notify(alertId, notificationBuilder.build());

                // Three seconds after the post, first_alert becomes "1" unless notifyAlert already
                // handled this bda; until then notifyAlert can still play the in-app sound.
                // Handler() binds to the calling thread's Looper, so this method must run on a
                // thread that has one, such as the main thread, or the constructor throws. If the
                // record is removed in the meantime, updateFirstAlert does nothing.
                if (!firstAlertList.contains(bda)) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateFirstAlert(bda);
                        }
                    }, 3000);
                }
            }
        } else {
            removeNotification(bda);
        }
    }

    /**
     * Sets acknowledged to "0" and always removes bda from firstAlertList, even when there is no
     * record, so a reset alert can play in the app again.
     */
    public static void unacknowledgeNotification(String bda) {
        if (notifications.containsKey(bda)) {
            Log.e("NOTIFICATION_HELPER", "unAcknowledge notification " + bda);
            Map notification = (Map) notifications.get(bda);
            if (notification != null) {
                notification.put("acknowledged", "0"); // 0 = false 1 = true
                notifications.put(bda, notification);
            }
        }
        firstAlertList.remove(bda);
    }

    /**
     * Changes first_alert only from "0" to "1"; a value already at "1" or an unknown bda is left
     * alone.
     */
    public static void updateFirstAlert(String bda) {
        if (notifications.containsKey(bda)) {
            Log.e("NOTIFICATION_HELPER", "updateFirstAlert notification " + bda);
            Map notification = (Map) notifications.get(bda);
            if (notification != null) {
                if (((String) notification.get("first_alert")).equals("0")) {
                    notification.put("first_alert", "1"); // 0 = false 1 = true
                    notifications.put(bda, notification);
                }
            }
        }
    }

    /**
     * Stamps the current time in whole seconds, the value the 15-minute checks in
     * modifyNotification measure from.
     */
    public static void updateLastSeenTime(String bda) {
        if (notifications.containsKey(bda)) {
            Log.e("NOTIFICATION_HELPER", "Update sensor last seen time notification " + bda);
            Map notification = (Map) notifications.get(bda);
            if (notification != null) {
                notification.put("last_seen_time", String.valueOf(new Date().getTime() / 1000)); // replace current time into last_seen_time
                notifications.put(bda, notification);
            }
        }
    }

    /**
     * bdas of the spare-tire rows that show an alert now. addAlert puts a bda in and clearAlert
     * takes it out; notifyAlert sounds only for a bda in it.
     */
    public static List alertList = new ArrayList();

    /**
     * Adds bda to alertList without duplicates, so one clearAlert always takes it out.
     */
    public static void addAlert(String bda) {
        if (!alertList.contains(bda)) {
            alertList.add(bda);
        }
    }

    /**
     * The in-app side of a spare-tire alert, as on the tyre page: sound and vibration only while
     * first_alert and acknowledged both read "0", with the same sound as the alert's notification
     * channel. The alert is then acknowledged and its first alert marked; later calls acknowledge
     * and cancel the posted notification.
     */
    public static void notifyAlert(String bda) {
        // A bda that addAlert has not marked gets no sound and no change.
        if (!alertList.contains(bda)) return;
        // An unknown bda reads "1" from both getters and goes to the else branch.
        if (getFirstAlert(bda).equals("0") && getAcknowledged(bda).equals("0")) {
            // Example: alertLevel "2" with RINGTONE "Space" gives index 1, a URI ending in the id
            // of R.raw.space; that last segment is parsed back to the int resource id passed to
            // SoundPlayer.play. Level "1" always gives index 2.
            SoundPlayer.play(Integer.parseInt(getRingtoneUri(getRingtoneIndex(Integer.parseInt(getAlertLevel(bda)))).getLastPathSegment()));
            VibrationHelper.vibrate(2);
            // Acknowledging here makes modifyNotification handle readings within the next 15
            // minutes quietly.
            acknowledgeNotification(bda);
            // Listing bda in firstAlertList keeps showAlertNotification from scheduling another
            // delayed updateFirstAlert for it.
            firstAlertList.add(bda);
            // Marks first_alert at once instead of waiting for the three-second timer, so a second
            // call right away takes the else branch and plays nothing.
            updateFirstAlert(bda);
        } else {
            acknowledgeNotification(bda);
            // The record stays, so later readings are still handled by modifyNotification, and an
            // acknowledged alert is posted again after 15 minutes with no readings.
            cancelNotification(bda);
        }
    }

    /**
     * The row no longer shows an alert: the bda leaves alertList and its entry and notification are
     * removed, so the next alert for it is a first one again.
     */
    public static void clearAlert(String bda) {
        // Removing bda from alertList makes later notifyAlert calls return early until addAlert
        // marks it again.
        alertList.remove(bda);
        removeNotification(bda);
    }

    /**
     * The sound index that showAlertNotification picks: level 1 always 2, other levels the
     * RINGTONE preference (Emergency 0, Space 1, Spectra 2, Buzzer Alert 3, anything else 4).
     */
    private static int getRingtoneIndex(int alertLevel) {
        if (alertLevel == 1) return 2;
        List ringtones = Arrays.asList("Emergency", "Space", "Spectra", "Buzzer Alert");
        String ringtone = FoboApplication.instance.getStringPreference("RINGTONE", "Emergency");
        // Example: "Spectra" is at index 2 and returns 2, while "Chime" is not in the list and
        // returns 4.
        return ringtones.contains(ringtone) ? ringtones.indexOf(ringtone) : 4;
    }

}
