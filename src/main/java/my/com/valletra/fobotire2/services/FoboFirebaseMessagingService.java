/*
 * Handles Firebase Cloud Messaging for the app: each incoming message carries a comma-separated
 * "body" string whose first part picks an action. After parsing, a message is acted on only when a
 * user e-mail is stored and an activity has been created. The actions reload the in-car list
 * through DocumentHelper, remove released sensors or cars from the local registries, caches,
 * alerts and time logs, show notifications, or sign the user out. Most cases end by broadcasting a
 * local "serverData" intent with the case code and ids, usually only after the reload reports
 * done. A new token is sent to the server and, once accepted, stored, and the app version is saved
 * after it.
 */
package my.com.valletra.fobotire2.services;

import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.CrashReporter;
import app.document.DocumentHelper;
import app.document.MileageHelper;
import app.document.AlertUtils;
import app.document.UserPrefs;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.models.TimeLog;

public class FoboFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Set from each message. The callbacks send final copies, so a later message does not change
     * what an earlier, still-pending callback sends.
     */
    private String caseCode;
    private String defaultText = "";
    private String inCarId;
    private LocalBroadcastManager localBroadcastManager;
    private String sensorBda;

    @Override
    public void onCreate() {
        // Built from the application instance, so broadcasts reach receivers registered within the
        // app's own process, not other apps.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(FoboApplication.instance);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Becomes 1 only when the fourth part mentions "owner" and its value is exactly "true"
        // after trimming; only the f998 case reads it.
        int ownerFlag;
        // getData holds the message's key-value payload; only its "body" entry is read.
        if (remoteMessage != null && remoteMessage.getData() != null) {
            String body = remoteMessage.getData().get("body");
            Log.e("FCM", "onMessageReceived: " + body);
            // A missing or empty body ends handling here, after the log line above.
            if (body != null && !body.isEmpty()) {
                // One intent per message, filled in and sent by whichever branch runs, often later
                // from a callback; it is final so the callbacks can use it.
                final Intent intent = new Intent("serverData");
                // Comma-separated: the code first, then "key:value" fields for the in-car id,
                // the sensor BDA or e-mail, and the owner flag
                String[] fields = body.split(",");
                // The parts default to empty strings, so a short body leaves the later parts as ""
                // rather than null.
                String code = "";
                String bda = "";
                String carId = "";
                String email = "";
                ownerFlag = 0;
                // Each value is taken after the first colon, and the key before the colon is not
                // checked. For example, "T100,inCarId:C1,bda:B1" gives code "t100", carId "C1" and
                // bda "B1". A part with no colon is kept whole, because indexOf returns -1 and the
                // substring starts at 0. Parts after the fourth are ignored.
                for (int index = 0; index < fields.length; index++) {
                    if (index == 0) {
                        // Only the code is lowercased. The whole first part counts as the code, so
                        // "CODE:DELETE" reaches the code:delete case.
                        code = fields[0].toLowerCase();
                    } else if (index == 1) {
                        String field = fields[1];
                        // Not trimmed, unlike the e-mail and owner value, so spaces after the
                        // colon stay in the id.
                        carId = field.substring(field.indexOf(":") + 1);
                    } else if (index == 2) {
                        // The third part is read as an e-mail when it contains "email" anywhere
                        // and as a sensor BDA otherwise, so a message fills only one of the two.
                        if (fields[2].contains("email")) {
                            String field = fields[2];
                            email = field.substring(field.indexOf(":") + 1).trim();
                        } else {
                            String field = fields[2];
                            bda = field.substring(field.indexOf(":") + 1);
                        }
                    } else if (index == 3 && fields[3].contains("owner")) {
                        String field = fields[3];
                        if (field.substring(field.indexOf(":") + 1).trim().equals("true")) {
                            ownerFlag = 1;
                        }
                    }
                }
                // Both checks come after parsing, so a skipped message is still parsed and logged
                // but changes nothing.
                if (UserPrefs.getEmail().isEmpty()) {
                    Log.e("FCM", "onMessageReceived: skipped - AuthHelper.getEmail() is empty");
                } else if (!FoboApplication.instance.isActivityCreated()) {
                    Log.e("FCM", "onMessageReceived: skipped - app not running");
                } else {
                    switch (code) {
                        case "f000":
                            Log.e("FCM", "onMessageReceived: ownership transfer updated");
                            // With a null callback the list is reloaded and no broadcast follows.
                            DocumentHelper.getInCarList(null);
                            break;
                        case "sr01":
                            Log.e("FCM", "service reminder");
                            final String serviceCarId = carId;
                            // The broadcast is sent only once getServiceList calls onFinished for
                            // this car.
                            DocumentHelper.getServiceList(carId, new DocumentHelper.FinishedCallback() {
                                @Override
                                public void onFinished() {
                                    intent.putExtra("case", "sr01");
                                    intent.putExtra("inCarId", serviceCarId);
                                    FoboFirebaseMessagingService.this.localBroadcastManager.sendBroadcast(intent);
                                }
                            });
                            break;
                        case "t999":
                            Log.e("FCM", "onMessageReceived: sensor released " + carId + " -> " + bda);
                            this.inCarId = carId;
                            this.sensorBda = bda;
                            final String releasedCarId = carId;
                            final String releasedBda = bda;
                            // Local cleanup runs before the reload: the sensor is passed to
                            // BleUtils as false, deleted from the Sensor registry, removed from
                            // both caches, and its notification acknowledged, and its time logs
                            // and progress are deleted. The broadcast comes only after the in-car
                            // list is reloaded.
                            BleUtils.updateSensor(bda, false);
                            Sensor.deleteSensor(bda);
                            CacheMemoryHelper.removeSensorLocal(bda);
                            CacheMemoryHelper.removeSensorRepost(bda);
                            AlertUtils.acknowledgeNotification(bda);
                            TimeLog.deleteSensorLog(bda, true);
                            DocumentHelper.getInCarList(new DocumentHelper.DoneCallback() {
                                @Override
                                public void onDone() {
                                    intent.putExtra("case", "t999");
                                    intent.putExtra("inCarId", releasedCarId);
                                    intent.putExtra("sensorBda", releasedBda);
                                    FoboFirebaseMessagingService.this.localBroadcastManager.sendBroadcast(intent);
                                }
                            });
                            break;
                        case "t998":
                            Log.e("FCM", "onMessageReceived: sensor replaced " + carId + " -> " + bda);
                            this.inCarId = carId;
                            this.sensorBda = bda;
                            this.caseCode = code;
                            final String replacedCarId = carId;
                            final String replacedBda = bda;
                            // Unlike t999, nothing is removed locally; the reload and the
                            // broadcast carry the change.
                            DocumentHelper.getInCarList(new DocumentHelper.DoneCallback() {
                                @Override
                                public void onDone() {
                                    intent.putExtra("case", "t998");
                                    intent.putExtra("inCarId", replacedCarId);
                                    intent.putExtra("sensorBda", replacedBda);
                                    FoboFirebaseMessagingService.this.localBroadcastManager.sendBroadcast(intent);
                                }
                            });
                            break;
                        case "t100":
                        case "t101":
                        case "t102":
                        case "t103":
                            Log.e("FCM", "onMessageReceived: sensor pressure alert " + carId + " -> " + bda);
                            final String alertCarId = carId;
                            final String alertBda = bda;
                            final String alertCode = code;
                            this.inCarId = carId;
                            this.sensorBda = bda;
                            this.caseCode = code;
                            DocumentHelper.getInCarList(new DocumentHelper.DoneCallback() {
                                @Override
                                public void onDone() {
                                    // The reload may have dropped the sensor, so the alert is
                                    // broadcast and notified only if the sensor is still in the
                                    // Sensor list and InCar.getInstance returns non-null for its
                                    // car id; otherwise the message ends silently.
                                    if (Sensor.getSensorList().containsKey(alertBda)) {
                                        final Sensor instance = Sensor.getInstance(alertBda);
                                        if (instance != null && InCar.getInstance(instance.getIncarId()) != null) {
                                            intent.putExtra("case", alertCode);
                                            intent.putExtra("inCarId", alertCarId);
                                            intent.putExtra("sensorBda", alertBda);
                                            FoboFirebaseMessagingService.this.localBroadcastManager.sendBroadcast(intent);
                                            Log.e("FCM", "onMessageReceived: before create notification!");
                                            // Posts to the main looper, so the notification is
                                            // built on the main thread whichever thread onDone
                                            // runs on; it is posted after the broadcast has been
                                            // sent.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Sensor.createNotification(instance);
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                            break;
                        case "t997":
                            Log.e("FCM", "onMessageReceived: sensor notification " + carId + " -> " + bda);
                            this.inCarId = carId;
                            this.sensorBda = bda;
                            this.caseCode = code;
                            final String noticeCarId = carId;
                            final String noticeBda = bda;
                            final String noticeCode = code;
                            DocumentHelper.getInCarList(new DocumentHelper.DoneCallback() {
                                @Override
                                public void onDone() {
                                    // Same checks as the pressure alerts, but only the broadcast
                                    // is sent, with no notification.
                                    if (Sensor.getSensorList().containsKey(noticeBda)) {
                                        Sensor instance = Sensor.getInstance(noticeBda);
                                        if (instance != null && InCar.getInstance(instance.getIncarId()) != null) {
                                            intent.putExtra("case", noticeCode);
                                            intent.putExtra("inCarId", noticeCarId);
                                            intent.putExtra("sensorBda", noticeBda);
                                            FoboFirebaseMessagingService.this.localBroadcastManager.sendBroadcast(intent);
                                        }
                                    }
                                }
                            });
                            break;
                        case "f998":
                            Log.e("FCM", "onMessageReceived: fobo share removed " + carId + " -> " + email);
                            // Cars not in the local list get no local action and no reload; the
                            // break inside this block is reached only for known cars.
                            if (InCar.getIncarList().containsKey(carId)) {
                                InCar instance = InCar.getInstance(carId);
                                // There are two sides. A sharee whose own e-mail matches the
                                // message loses the car locally. An owner is told by notification
                                // unless the owner flag is set. A sharee named by a different
                                // e-mail only gets the reload.
                                if (instance.isSharee()) {
                                    if (email.equals(UserPrefs.getEmail())) {
                                        String image = instance.getImage();
                                        // Both the car's image and the one named in the
                                        // "<carId>_VEHICLE_IMAGE" preference are deleted, each as
                                        // "<name>.png" in the app's external files folder; missing
                                        // files are skipped.
                                        if (!(instance.getImage() == null || instance.getImage().equals(""))) {
                                            String imageName = image + ".png";
                                            File file = new File(FoboApplication.instance.getExternalFilesDir(null), imageName);
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        }
                                        String storedImageName = FoboApplication.instance.getStringPreference(carId + "_VEHICLE_IMAGE", "");
                                        if (!storedImageName.equals("")) {
                                            String vehicleImageName = storedImageName + ".png";
                                            File vehicleImageFile = new File(FoboApplication.instance.getExternalFilesDir(null), vehicleImageName);
                                            if (vehicleImageFile.exists()) {
                                                vehicleImageFile.delete();
                                            }
                                        }
                                        // The sensor map's values are BDAs; they are collected so
                                        // BleUtils can be told about all of them in one call after
                                        // the car is gone.
                                        List<String> sensorBdas = new ArrayList<>();
                                        if (instance.getSensors() != null) {
                                            for (Map.Entry<String, String> entry : instance.getSensors().entrySet()) {
                                                sensorBdas.add(entry.getValue());
                                                Sensor.deleteSensor(entry.getValue());
                                            }
                                        }
                                        InCar.deleteInCar(carId);
                                        BleUtils.updateSensors(sensorBdas, false);
                                        BleUtils.refreshSensors();
                                        intent.putExtra("case", "f998");
                                        intent.putExtra("inCarId", carId);
                                        // Sent at once, before the reload below, unlike the sensor
                                        // cases that wait for onDone.
                                        this.localBroadcastManager.sendBroadcast(intent);
                                    }
                                } else if (ownerFlag == 0) {
                                    // String.format puts the e-mail from the message into the
                                    // localized text.
                                    AlertUtils.createFcmNotification(FoboApplication.instance, getString(R.string.shared_tyre), String.format(getString(R.string.text_notification_fobo_share_removed), new Object[]{email}));
                                }
                                DocumentHelper.getInCarList(null);
                                break;
                            }
                            break;
                        case "f999":
                            Log.e("FCM", "onMessageReceived: fobo share added " + carId + " -> " + email);
                            if (InCar.getIncarList().containsKey(carId)) {
                                // Only the owner side is notified; for a sharee the reload alone
                                // updates the list.
                                if (!InCar.getInstance(carId).isSharee()) {
                                    AlertUtils.createFcmNotification(FoboApplication.instance, getString(R.string.shared_tyre), String.format(getString(R.string.text_notification_fobo_share_added), new Object[]{email}));
                                }
                            }
                            DocumentHelper.getInCarList(null);
                            break;
                        case "fh00":
                            Log.e("FCM", "onMessageReceived: reply from support log - no action");
                            break;
                        case "t002":
                            Log.e("FCM", "onMessageReceived: incar release " + carId);
                            // Stored first because the cleanup below reads it.
                            this.inCarId = carId;
                            final String releasedInCarId = carId;
                            // Cleanup runs only for a car this user holds as owner, not as sharee;
                            // the reload and broadcast below happen in every case.
                            if (InCar.getIncarList().containsKey(carId)) {
                                InCar releasedCar = InCar.getInstance(carId);
                                if (!releasedCar.isSharee()) {
                                    String image = releasedCar.getImage();
                                    if (!(releasedCar.getImage() == null || releasedCar.getImage().equals(""))) {
                                        String imageName = image + ".png";
                                        File imageFile = new File(FoboApplication.instance.getExternalFilesDir(null), imageName);
                                        if (imageFile.exists()) {
                                            imageFile.delete();
                                        }
                                    }
                                    String storedImageName = FoboApplication.instance.getStringPreference(this.inCarId + "_VEHICLE_IMAGE", "");
                                    if (!storedImageName.equals("")) {
                                        String vehicleImageName = storedImageName + ".png";
                                        File vehicleImageFile = new File(FoboApplication.instance.getExternalFilesDir(null), vehicleImageName);
                                        if (vehicleImageFile.exists()) {
                                            vehicleImageFile.delete();
                                        }
                                    }
                                    List<String> releasedBdas = new ArrayList<>();
                                    if (releasedCar.getSensors() != null) {
                                        // Each mounted sensor and each spare gets the same removal
                                        // as in t999, except that BleUtils is updated once for all
                                        // of them at the end.
                                        for (Map.Entry<String, String> entry : releasedCar.getSensors().entrySet()) {
                                            Sensor.deleteSensor(entry.getValue());
                                            CacheMemoryHelper.removeSensorLocal(entry.getValue());
                                            CacheMemoryHelper.removeSensorRepost(entry.getValue());
                                            releasedBdas.add(entry.getValue());
                                            AlertUtils.acknowledgeNotification(entry.getValue());
                                            TimeLog.deleteSensorLog(entry.getValue(), true);
                                        }
                                    }
                                    if (releasedCar.getSpareTires() != null) {
                                        for (String spareBda : releasedCar.getSpareTires()) {
                                            Sensor.deleteSensor(spareBda);
                                            CacheMemoryHelper.removeSensorLocal(spareBda);
                                            CacheMemoryHelper.removeSensorRepost(spareBda);
                                            releasedBdas.add(spareBda);
                                            AlertUtils.acknowledgeNotification(spareBda);
                                            TimeLog.deleteSensorLog(spareBda, true);
                                        }
                                    }
                                    // The car then leaves the registry and both caches, and
                                    // BleUtils is given every collected BDA as false and
                                    // refreshed.
                                    InCar.deleteInCar(this.inCarId);
                                    CacheMemoryHelper.removeInCarLocal(this.inCarId);
                                    CacheMemoryHelper.removeInCarRepost(this.inCarId);
                                    BleUtils.updateSensors(releasedBdas, false);
                                    BleUtils.refreshSensors();
                                }
                            }
                            DocumentHelper.getInCarList(new DocumentHelper.DoneCallback() {
                                @Override
                                public void onDone() {
                                    intent.putExtra("case", "t002");
                                    intent.putExtra("inCarId", releasedInCarId);
                                    FoboFirebaseMessagingService.this.localBroadcastManager.sendBroadcast(intent);
                                }
                            });
                            break;
                        case "up001":
                            Log.e("FCM", "onMessageReceived: user preference updated");
                            // Only fetches the preference; nothing is broadcast.
                            DocumentHelper.getUserPreference();
                            break;
                        case "t001":
                            Log.e("FCM", "onMessageReceived: incar update " + carId);
                            this.inCarId = carId;
                            final String updatedCarId = carId;
                            // Broadcast only after the reload, carrying the updated car's id.
                            DocumentHelper.getInCarList(new DocumentHelper.DoneCallback() {
                                @Override
                                public void onDone() {
                                    intent.putExtra("case", "t001");
                                    intent.putExtra("inCarId", updatedCarId);
                                    FoboFirebaseMessagingService.this.localBroadcastManager.sendBroadcast(intent);
                                }
                            });
                            break;
                        case "a999":
                            Log.e("FCM", "onMessageReceived: owner delete account affect sharee");
                            DocumentHelper.getInCarList(null);
                            break;
                        case "code:delete":
                            // Clears BLE state and stops GPS, then signs out through the current
                            // activity; the return ends handling without a broadcast.
                            try {
                                BleUtils.clearAll();
                                MileageHelper.stopGps();
                                ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).signOutUser();
                                return;
                            } catch (Exception e) {
                                CrashReporter.reportCrash(FoboApplication.instance.getApplicationContext(), "FoboFirebaseMessagingService", "onMessageReceived - code:delete", e.getMessage(), new CrashReporter.CrashLogCallback() {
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
                                return;
                            }
                        default:
                            // Codes not listed above are only logged.
                            Log.e("FCM", "onMessageReceived: unknown code " + code);
                            return;
                    }
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // As the screens' token check does: the new token goes to the server, and once it is
        // kept there the app version is saved with it.
        Log.e("FCM", "onNewToken: token refreshed");
        // The token is stored only after the server accepts it, so on error NOTIFICATION_TOKEN
        // keeps whatever it held before.
        AlertUtils.sendToken(token, new AlertUtils.SendTokenCallback() {
            @Override
            public void onError() {
                Log.e("FCM", "onNewToken: token not sent");
            }

            @Override
            public void onSuccess() {
                FoboApplication.instance.putStringPreference("NOTIFICATION_TOKEN", token);
                // The result of saving the app version is only logged, and nothing here retries
                // the token or the version.
                DocumentHelper.saveAppVersion(CrashReporter.getAppVersion(), new DocumentHelper.AppVersionCallback() {
                    @Override
                    public void onSuccess() {
                        Log.e("FCM", "onNewToken: app version saved");
                    }

                    @Override
                    public void onCancel() {
                        Log.e("FCM", "onNewToken: session expired");
                    }

                    @Override
                    public void onError() {
                        Log.e("FCM", "onNewToken: app version not saved");
                    }

                    @Override
                    public void onFailure(String message) {
                        Log.e("FCM", "onNewToken: app version not saved: " + message);
                    }

                    @Override
                    public void onNoInternetConnection() {
                        Log.e("FCM", "onNewToken: no connection");
                    }
                });
            }
        });
    }
}
