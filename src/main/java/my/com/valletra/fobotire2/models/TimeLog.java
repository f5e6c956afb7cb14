/*
 * Records sensor readings grouped by time: a static map from a timestamp to a TimeLog, and in each
 * TimeLog a map from a sensor BDA to a SensorLog of pressure, temperature, battery and time.
 * getInstance creates the log for a timestamp on first use, and callers add readings to it with
 * addSensorLog. deleteSensorLog strips one sensor from every log and drops logs left empty, while
 * clearAll empties everything along with the per-sensor battery-log preferences. deleteTimeLog and
 * putTimeLogList expect the map to have been created first.
 */
package my.com.valletra.fobotire2.models;

import app.document.BleUtils;
import app.document.ProgressTracker;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;

public class TimeLog {
    /**
     * A process-wide flag that is only stored and read through setIsExtracted and isExtracted.
     */
    private static boolean isExtracted = false;
    private static HashMap<Long, TimeLog> timeLogList;
    /**
     * Keyed by sensor BDA, so a second reading for the same BDA in one log replaces the first.
     */
    private HashMap<String, SensorLog> sensors = new HashMap<>();
    private long timestamp;

    /**
     * An inner class rather than a static one, so it is built through a TimeLog instance; its
     * values are fixed at construction and have only getters.
     */
    public class SensorLog {
        private final String bda;
        private final int battery;
        private final int pressure;
        private final long timestamp;
        private final int temperature;
        private final HashMap<String, Sensor> sensorList = new HashMap<>();

        public SensorLog(String bda, int pressure, int temperature, int battery, long timestamp) {
            this.bda = bda;
            this.pressure = pressure;
            this.temperature = temperature;
            this.battery = battery;
            this.timestamp = timestamp;
        }

        public int getBattery() {
            return this.battery;
        }

        public String getBda() {
            return this.bda;
        }

        public int getPressure() {
            return this.pressure;
        }

        public int getTemperature() {
            return this.temperature;
        }

        public long getTimestamp() {
            return this.timestamp;
        }
    }

    /**
     * The old map is cleared before being replaced, so a caller still holding it from
     * getTimeLogList also sees it empty. Preferences are removed only for the BDAs that BleUtils
     * lists at the time of the call.
     */
    public static void clearAll() {
        HashMap<Long, TimeLog> logList = timeLogList;
        if (logList != null) {
            logList.clear();
        }
        timeLogList = new HashMap<>();
        for (String bda : BleUtils.getSensorBdas()) {
            FoboApplication.instance.removePreference("SENSOR_LAST_BATLOG_TIME_" + bda);
            FoboApplication.instance.removePreference("SENSOR_LAST_BATLOG_BAT_" + bda);
            FoboApplication.instance.removePreference("SENSOR_LAST_BATLOG_AVG_" + bda);
        }
        Log.e("TimeLog", "clearAll: " + timeLogList.keySet());
    }

    /**
     * With logs at 1000 holding sensors A and B and at 2000 holding only A, deleteSensorLog("A",
     * true) leaves 1000 with just B, removes 2000, and clears A's progress. If the map is null or
     * empty nothing happens, including the progress clear.
     */
    public static void deleteSensorLog(String bda, boolean clearProgress) {
        Log.e("TimeLog", "deleteSensorLog: " + bda);
        ArrayList emptyTimestamps = new ArrayList();
        HashMap<Long, TimeLog> logList = timeLogList;
        if (logList != null && !logList.isEmpty()) {
            // Drop the sensor from every log; logs that held only this sensor are removed afterwards
            for (Map.Entry entry : timeLogList.entrySet()) {
                // The key is already present, so getInstance only looks the log up here and adds
                // no entry during the iteration.
                TimeLog instance = getInstance(((Long) entry.getKey()).longValue());
                // A fresh map is swapped in instead of removing from the existing one, so anyone
                // still holding the old sensors map keeps its contents.
                HashMap remainingSensors = new HashMap();
                if (instance.getSensors().containsKey(bda)) {
                    if (instance.getSensors().size() > 1) {
                        remainingSensors.putAll(instance.getSensors());
                        remainingSensors.remove(bda);
                        instance.setSensors(remainingSensors);
                        putTimeLogList((Long) entry.getKey(), instance);
                    } else {
                        emptyTimestamps.add((Long) entry.getKey());
                    }
                }
            }
            // Deletion waits until after the loop because removing keys while iterating the entry
            // set would throw ConcurrentModificationException.
            if (emptyTimestamps.size() > 0) {
                Iterator it = emptyTimestamps.iterator();
                while (it.hasNext()) {
                    deleteTimeLog(((Long) it.next()).longValue());
                }
            }
            if (clearProgress) {
                ProgressTracker.removeSensorProgress(bda);
            }
        }
    }

    public static void deleteTimeLog(long timestamp) {
        if (timeLogList.get(Long.valueOf(timestamp)) != null) {
            timeLogList.remove(Long.valueOf(timestamp));
            Log.e("TimeLog", "deleteTimeLog: " + timestamp);
        }
    }

    /**
     * The map key and the log's own timestamp field are separate: a log made here keeps timestamp
     * 0 until setTimestamp is called.
     */
    public static TimeLog getInstance(long timestamp) {
        if (timeLogList == null) {
            timeLogList = new HashMap<>();
        }
        if (timeLogList.get(Long.valueOf(timestamp)) == null) {
            TimeLog timeLog = new TimeLog();
            timeLogList.put(Long.valueOf(timestamp), timeLog);
        }
        return timeLogList.get(Long.valueOf(timestamp));
    }

    public static HashMap<Long, TimeLog> getTimeLogList() {
        return timeLogList;
    }

    public static boolean isExtracted() {
        return isExtracted;
    }

    public static void putTimeLogList(Long timestamp, TimeLog timeLog) {
        timeLogList.put(timestamp, timeLog);
    }

    public static void setIsExtracted(boolean extracted) {
        isExtracted = extracted;
    }

    /**
     * Copies the entries into a new map, so later changes to the argument do not reach the
     * registry; the TimeLog objects themselves are shared.
     */
    public static void setTimeLogList(HashMap<Long, TimeLog> logs) {
        timeLogList = new HashMap<>(logs);
    }

    public void addSensorLog(String bda, SensorLog sensorLog) {
        this.sensors.put(bda, sensorLog);
    }

    public HashMap<String, SensorLog> getSensors() {
        return this.sensors;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setSensors(HashMap<String, SensorLog> sensors) {
        this.sensors = sensors;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
