/*
 * Bridges tire data from the phone to a paired watch through the Wearable Data Layer. onCreate
 * registers for data changes, publishes initial /inCarList and /sensor items, and builds the car
 * summary list. The watch writes timestamped requests to /watchStatus, /sensor and /initWatch.
 * Fresh requests lead to a car list rebuild and send, per-tire sensor items for one car, or a
 * re-publish of the initial items. carInfos is the shared state: loadInCars rebuilds it, and both
 * car-list senders publish it.
 */
package my.com.valletra.fobotire2.services;

import app.pager.MainTyresFragment;

import app.document.GaugePressureHelper;
import app.document.UnitConverter;
import app.document.UserPrefs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

public class WearService extends Service implements DataClient.OnDataChangedListener{

    private static final String TAG = "WearService";

    private List sensorList;
    /**
     * Replaced by the result of InCar.listby() on each loadInCars call.
     */
    private List inCars;
    /**
     * Holds one "airpair:name:status" string per car. loadInCars clears and rebuilds it, and the
     * two /inCarList writers send it as "message".
     */
    private ArrayList carInfos;

    /**
     * Reset at the start of each car in loadInCars; together they decide that car's status digit.
     */
    boolean hasGreyout = false;
    boolean hasZeroAlert = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sensorList = new ArrayList();
        inCars = new ArrayList();
        carInfos = new ArrayList();

        // The listener is registered on this service and removed in onDestroy, so watch requests
        // are handled only while the service lives.
        Wearable.getDataClient(this).addListener(this);
        // carInfos is still empty here, so the first /inCarList write carries an empty
        // list; loadInCars(false) fills it without sending.
        sendInCarListInit();
        sendSensorInit();
        loadInCars(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Wearable.getDataClient(this).removeListener(this);
        stopSelf();
        super.onDestroy();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        Log.e(TAG, "OnDataChanged: " + dataEventBuffer);
        if(!dataEventBuffer.getStatus().isSuccess()) {
            Log.e(TAG, "Error receiving data in onDataChanged.");
            return;
        }
        for (DataEvent event : dataEventBuffer) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                String path = event.getDataItem().getUri().getPath();
                // Requests from the watch are only handled when written within the last 10 seconds
                if(path.equals("/watchStatus")) {
                    Log.e(TAG, "found path " + path);
                    long timestamp = DataMapItem.fromDataItem(event.getDataItem()).getDataMap().getLong("timestamp", 0L);
                    Log.e(TAG, "Last wrote status time: " + timestamp);
                    long timeDiff = getUtcEpochSeconds() - timestamp;
                    if (timeDiff <= 10) {
                        loadInCars(true);
                    } else {
                        Log.e(TAG, "Not enough status timeout");
                    }
                } else if(path.equals("/sensor")){
                    Log.e(TAG, "found path " + path);
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                    long timestamp = dataMapItem.getDataMap().getLong("timestamp", 0L);
                    String airpair = dataMapItem.getDataMap().getString("inCarId");
                    Log.e(TAG, "Last wrote status time: " + timestamp);
                    Log.e(TAG, "InCarId: " + airpair);
                    long timeDiff = getUtcEpochSeconds() - timestamp;
                    if (timeDiff <= 10) {
                        // A null or empty inCarId is dropped silently. An id with no stored car
                        // gets the notification warning string sent to /warning instead of sensor
                        // data.
                        if (airpair != null && !airpair.equals("")) {
                            InCar inCar = InCar.getInstance(airpair);
                            if (inCar != null) {
                                loadSensors(airpair);
                            } else {
                                String warningMessage = FoboApplication.instance.getString(R.string.notificaion_warning);
                                sendWarning(warningMessage);
                            }
                        }
                    } else {
                        Log.e(TAG, "Not enough status timeout");
                    }
                } else if(path.equals("/initWatch")) {
                    Log.e(TAG, "found path " + path);
                    long timestamp = DataMapItem.fromDataItem(event.getDataItem()).getDataMap().getLong("timestamp", 0L);
                    Log.e(TAG, "Last wrote status time: " + timestamp);
                    long timeDiff = getUtcEpochSeconds() - timestamp;
                    if (timeDiff <= 10) {
                        // Re-publishes with whatever carInfos holds at that moment, without
                        // rebuilding it first.
                        sendInCarListInit();
                        sendSensorInit();
                    } else {
                        Log.e(TAG, "Not enough status timeout");
                    }
                }
                else {
                    Log.e(TAG, "Other path: " + path);
                }

            }
            else if (event.getType() == DataEvent.TYPE_DELETED) {
                Log.v(TAG, "Data deleted : " + event.getDataItem().toString());
            }
            else {
                Log.v(TAG, "Unknown data type");
            }
        }
    }

    /**
     * Epoch seconds do not depend on time zone and use the same unit as the timestamps this class
     * writes.
     */
    public long getUtcEpochSeconds() {
        Log.e(TAG, "Get UTC Epoch");
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * The timestamp makes each write differ from the last one, so the watch sees a data change
     * even when the car list is the same.
     */
    public void sendInCarListInit() {
        Log.e(TAG, "Init InCar Data to wear");
        PutDataMapRequest request = PutDataMapRequest.create("/inCarList");
        request.getDataMap().putStringArrayList("message", carInfos);
        request.getDataMap().putLong("timestamp", System.currentTimeMillis() / 1000L);
        PutDataRequest dataRequest = request.asPutDataRequest();
        // An urgent request is sent at once instead of waiting for the data layer's batching
        // delay.
        dataRequest.setUrgent();
        // Goes through the application's data client. Success and failure are only logged and
        // there is no retry, as in the other senders here.
        Wearable.getDataClient(FoboApplication.instance).putDataItem(dataRequest)
                .addOnSuccessListener(new OnSuccessListener<DataItem>() {
                    @Override
                    public void onSuccess(DataItem dataItem) {
                        Log.d(TAG, "Sending message was successful: " + dataItem);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "Sending message failed: " + e);
                    }
                });
    }

    /**
     * Publishes only a timestamp at /sensor, with no car or tire data.
     */
    public void sendSensorInit() {
        Log.e(TAG, "Init Sensor Data to wear");
        PutDataMapRequest request = PutDataMapRequest.create("/sensor");
        request.getDataMap().putLong("timestamp", System.currentTimeMillis() / 1000L);
        PutDataRequest dataRequest = request.asPutDataRequest();
        dataRequest.setUrgent();
        Wearable.getDataClient(FoboApplication.instance).putDataItem(dataRequest)
                .addOnSuccessListener(new OnSuccessListener<DataItem>() {
                    @Override
                    public void onSuccess(DataItem dataItem) {
                        Log.d(TAG, "Sending message was successful: " + dataItem);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "Sending message failed: " + e);
                    }
                });
    }

    /**
     * Builds one status digit per stored car. "1" means some sensor alert type is neither NORMAL,
     * BAT_LOW nor ZERO, or a ZERO alert on a car whose isGetZeroAlert is set. "2" means a NORMAL
     * or BAT_LOW sensor was last seen more than 3 whole minutes ago. "0" means neither. The alert
     * wins over greyout. Cars with no stored instance or a null name get no entry.
     */
    public void loadInCars(boolean fromMobile) {
        Log.e(TAG, "load inCars");
        Log.e(TAG, "user: " + UserPrefs.getEmail());
        carInfos.clear();
        inCars.clear();
        // The clear above only empties the previous list; the new list object comes from listby.
        inCars = InCar.listby();

        InCar inCar;
        for (Iterator<InCar> iterator = inCars.iterator(); iterator.hasNext();) {
            inCar = iterator.next();
            hasGreyout = false;
            hasZeroAlert = false;
            Log.e(TAG, "Start inCar");

            // Each entry is built from the car looked up again by airpair, not from the listed
            // object.
            InCar storedInCar = InCar.getInstance(inCar.getAirpair());
            if (storedInCar != null) {
                Map<String, String> sensorBdas = storedInCar.getSensors();
                if (sensorBdas != null) {
                    if (!hasZeroAlert) {
                        Log.e(TAG, "sensorbda isnt null");
                        for (String bda : sensorBdas.values()) {
                            Log.e(TAG, "Sensor: " + bda);
                            Sensor mySensor = Sensor.getInstance(bda);
                            if (mySensor.getAlertType() == Sensor.NORMAL || mySensor.getAlertType() == Sensor.BAT_LOW) {
                                long nowTime = new Date().getTime() / 1000L;
                                long timeDiff = nowTime - mySensor.getLastSeenTimestamp();
                                // Integer division: 239 seconds gives 3 minutes and is not greyed
                                // out, while 240 seconds gives 4 and is.
                                long totalMinutes = timeDiff / 60L;
                                if (totalMinutes > 3) {
                                    Log.e(TAG, "Discover greyout");
                                    hasGreyout = true;
                                }
                            } else if (mySensor.getAlertType() != Sensor.ZERO) {
                                hasZeroAlert = true;
                                // Stops checking this car's other sensors once an alert is found;
                                // a greyout seen earlier no longer matters because the alert wins.
                                break;
                            } else if (storedInCar.isGetZeroAlert()) {
                                hasZeroAlert = true;
                                break;
                            }
                        }
                    }
                }

                String status = "";

                if (hasZeroAlert) {
                    status = "1";
                } else if (hasGreyout) {
                    status = "2";
                } else {
                    status = "0";
                }

                if(storedInCar.getName() != null) {
                    // For example, a car with an alert becomes its airpair, then ":" and its name,
                    // then ":1".
                    String carInfo = storedInCar.getAirpair() + ":" + storedInCar.getName() + ":" + status;
                    carInfos.add(carInfo);
                    Log.e(TAG, "Wheelchair Info: " + carInfo);
                }
            }
        }

        // After the loop, so the watch gets the full list once, and an empty list when there are
        // no cars.
        if (fromMobile) {
            sendInCarListUpdate();
        }

    }

    /**
     * Sends one data item per sensor of the given car, each carrying the car's full list of tire
     * position keys. If the car has no sensor map or an empty one, a reset item goes out instead.
     */
    public void loadSensors(String airpair) {
        Log.e(TAG, "load Sensor: " + airpair);
        if (airpair == null || airpair.equals("")) {
            return;
        }
        InCar inCar;
        // Rebuilds carInfos without sending it.
        loadInCars(false);
        inCar = InCar.getInstance(airpair);
        if (inCar != null) {
            Log.e(TAG, "inCar is not null");
            Map<String, String> sensors = inCar.getSensors();
            ArrayList sensorView = new ArrayList();

            if (sensors != null) {

                // The keys are added before any filtering, so positions with an empty bda still
                // appear in the layout the watch receives.
                for(String tirePosition : sensors.keySet()) {
                    sensorView.add(tirePosition);
                }

                for (String bda : sensors.values()) {
                    if (bda == null || bda.equals("")) {
                        continue;
                    }
                    Log.e(TAG, "Sensor: " + bda);
                    Sensor mySensor = Sensor.getInstance(bda);
                    if (mySensor != null) {

                        int pressure = -1;
                        int tempPressure = mySensor.getPressure();
                        String temperature = "";
                        String batType = "";
                        String isGreyout = "";

                        // A pressure of -1 means no reading: the battery is reported as "unknown",
                        // the temperature as "--", the pressure as "--" and the sensor as not
                        // greyed out.
                        if (tempPressure != -1) {
                            // Readings from 0 to 9 are clamped to 0, which formatPressure shows
                            // without the gauge offset. For example, 7 becomes 0, while 30 stays
                            // 30.
                            pressure = mySensor.getPressure() >= 0 && mySensor.getPressure() < 10 ? 0 : mySensor.getPressure();
                            batType = MainTyresFragment.getBatteryLevel(mySensor.getBattery(),mySensor.getTemperature(), mySensor.getType());
                            temperature = formatTemperature(mySensor.getTemperature());
                            long nowTime = new Date().getTime() / 1000L;
                            long timeDiff = nowTime - mySensor.getLastSeenTimestamp();

                            // Greyout here uses more than 300 seconds since last seen, so 301
                            // seconds gives "1". loadInCars uses a whole-minute count above 3
                            // instead.
                            if(timeDiff > 300L) {
                                isGreyout = "1";
                            } else {
                                isGreyout = "0";
                            }
                        } else {
                            batType = "unknown";
                            temperature = "--";
                            isGreyout = "0";
                        }

                        // Fields are joined with ":" in a fixed order that the receiving side must
                        // split the same way: status, battery, temperature, pressure, alert type
                        // and greyout flag.
                        String sensorDetails = mySensor.getStatus() + ":" + batType + ":" + temperature + ":" + formatPressure(pressure) + ":" + mySensor.getAlertType() + ":" + isGreyout;
                        Log.e(TAG, "Details " + sensorDetails);

                        String gotZeroAlert = "0";

                        // The same car-level flag is repeated in every sensor item of that car.
                        if (inCar.isGetZeroAlert()) {
                            gotZeroAlert = "1";
                        }

                        Log.e(TAG, "Sending zeroAlert: " + gotZeroAlert);

                        // The path uses the sensor's own car id and tire position, so each tire
                        // has its own data item and the writes do not overwrite each other.
                        sendSensorData(mySensor.getIncarId(), String.valueOf(mySensor.getTirePosition()), sensorDetails, sensorView, gotZeroAlert);
                    }
                }
            }

            // The list is empty only when the sensor map is null or has no keys. String
            // concatenation turns a null airpair into the literal path "/resetSensorView/null".
            if (sensorView.isEmpty()) {
                Log.e(TAG, "sensorView is empty");
                Log.e(TAG, "sensorView: " + sensorView.toString());
                if (inCar.getAirpair() != null) {
                    Log.e(TAG, "wheelchair key is not null");
                    sendSensorViewReset(inCar.getAirpair(), sensorView);
                } else {
                    Log.e(TAG, "wheelchair key is null");
                    sendSensorViewReset(null, sensorView);
                }
            } else {
                Log.e(TAG, "sensorView is not empty");
                Log.e(TAG, "sensorView: " + sensorView.toString());
            }
        }
    }

    /**
     * Carries the text under "message" with a timestamp, so repeated identical warnings still
     * count as new data.
     */
    public void sendWarning(String warning) {
        Log.e(TAG, "Update Mobile Data to wear");
        PutDataMapRequest request = PutDataMapRequest.create("/warning");
        request.getDataMap().putString("message", warning);
        request.getDataMap().putLong("timestamp", System.currentTimeMillis() / 1000L);
        PutDataRequest dataRequest = request.asPutDataRequest();
        dataRequest.setUrgent();
        Wearable.getDataClient(FoboApplication.instance).putDataItem(dataRequest)
                .addOnSuccessListener(new OnSuccessListener<DataItem>() {
                    @Override
                    public void onSuccess(DataItem dataItem) {
                        Log.d(TAG, "Sending message was successful: " + dataItem);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "Sending message failed: " + e);
                    }
                });
    }

    /**
     * The empty position list is sent under a per-car path, so each car's reset is its own data
     * item.
     */
    public void sendSensorViewReset(String airpair, ArrayList sensorView) {
        Log.e(TAG, "Send Sensor Data to wear");
        PutDataMapRequest request = PutDataMapRequest.create("/resetSensorView/" + airpair);
        request.getDataMap().putStringArrayList("sensorView", sensorView);
        request.getDataMap().putLong("timestamp", System.currentTimeMillis() / 1000L);
        PutDataRequest dataRequest = request.asPutDataRequest();
        dataRequest.setUrgent();
        Wearable.getDataClient(FoboApplication.instance).putDataItem(dataRequest)
                .addOnSuccessListener(new OnSuccessListener<DataItem>() {
                    @Override
                    public void onSuccess(DataItem dataItem) {
                        Log.d(TAG, "Sending message was successful: " + dataItem);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "Sending message failed: " + e);
                    }
                });
    }

    /**
     * The path includes the car id and the tire position.
     */
    public void sendSensorData(String airpair, String tirePosition, String sensor, ArrayList sensorView, String zeroAlert) {
        Log.e(TAG, "Send Sensor Data to wear");
        PutDataMapRequest request = PutDataMapRequest.create("/sensor/"+airpair+"/"+tirePosition);
        request.getDataMap().putString("sensor", sensor);
        request.getDataMap().putStringArrayList("sensorView", sensorView);
        request.getDataMap().putString("zeroAlert", zeroAlert);
        request.getDataMap().putLong("timestamp", System.currentTimeMillis() / 1000L);
        PutDataRequest dataRequest = request.asPutDataRequest();
        dataRequest.setUrgent();
        Wearable.getDataClient(FoboApplication.instance).putDataItem(dataRequest)
                .addOnSuccessListener(new OnSuccessListener<DataItem>() {
                    @Override
                    public void onSuccess(DataItem dataItem) {
                        Log.d(TAG, "Sending message was successful: " + dataItem);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "Sending message failed: " + e);
                    }
                });
    }

    /**
     * Unlike sendInCarListInit, this writes no timestamp, so an unchanged carInfos gives the same
     * data at /inCarList.
     */
    public void sendInCarListUpdate() {
        Log.e(TAG, "Update Mobile Data to wear");
        PutDataMapRequest request = PutDataMapRequest.create("/inCarList");
        request.getDataMap().putStringArrayList("message", carInfos);
        PutDataRequest dataRequest = request.asPutDataRequest();
        dataRequest.setUrgent();
        Wearable.getDataClient(FoboApplication.instance).putDataItem(dataRequest)
                .addOnSuccessListener(new OnSuccessListener<DataItem>() {
                    @Override
                    public void onSuccess(DataItem dataItem) {
                        Log.d(TAG, "Sending message was successful: " + dataItem);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "Sending message failed: " + e);
                    }
                });
    }

    /**
     * Maps -1 to "--" and formats 0 as it is. Any other value gets the ceiling of the gauge
     * pressure added first: with a gauge value of 14.2 and a reading of 30, 30 + 15 = 45 is
     * formatted.
     */
    private String formatPressure(int pressure) {
        String pressureValue = "";
        if(pressure != -1) {
            if (pressure == 0) {
               pressureValue = UnitConverter.formatPressure(pressure);
            } else {
                // Non-zero readings are offset by the gauge pressure
                pressureValue = UnitConverter.formatPressure(pressure + (int)Math.ceil(GaugePressureHelper.getGaugePressure()));
            }
        } else {
            pressureValue = "--";
        }

        return pressureValue;
    }

    /**
     * The unit suffix follows the "TEMP_UNIT" preference, which defaults to "celsius"; any other
     * stored value selects the fahrenheit string. The number is passed to UnitConverter as a
     * string before the suffix is appended.
     */
    private String formatTemperature(int temperature) {
        String temp;
        String unitTemperature = "";

        if (FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius")){
            unitTemperature = getString(R.string.celsius);
        } else {
            unitTemperature = getString(R.string.fahrenheit);
        }

        temp = UnitConverter.formatTemperature(String.valueOf(temperature));
        temp += unitTemperature;

        return temp;
    }

}
