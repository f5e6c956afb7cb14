/*
 * Keeps one shared InCar record per id for the whole process, loading it from CacheMemoryHelper
 * the first time that id is asked for. A record holds the vehicle's identity and description,
 * mileage counters, sensors by tire position, spare tires, sharees and two settings maps.
 * deleteInCar collects the car's sensor values and passes them and the car's bda to BleUtils
 * before removing the record and clearing its alarm. logout resets BleUtils, empties the registry,
 * then calls BleUtils.clearAll.
 */
package my.com.valletra.fobotire2.models;

import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.ReminderHelper;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;

public class InCar
{

    /**
     * Static registry shared by all callers. getIncarList hands out this same map object, and
     * setIncarList replaces it as a whole.
     */
    private static HashMap<String, InCar> incarList = new HashMap<String, InCar>();

    private String key, id, owner, name, vehicleMake, vehicleModel, bda, firmware, hardware, airpair, image, shareeLink, secretKey, incarType, profileType, lastSync;
    /**
     * The mileage fields are stored as int but their getters return long, while their setters
     * accept int.
     */
    private int vehicleYear, factoryMileage, totalMileage, currentMileage, sensitivity, mode, mileageAlert, battery, version;
    private long lastSeenTimestamp, lastScanned, createdTimestamp;
    private Map<String, Object> pressureSettings, offRoadSettings;
    private Map<String, String> sensors;
    private ArrayList<Map<String, Object>> inCarSensors;
    private ArrayList<String> sharees, spareTires;
    private boolean isPending, isSharee, showTotal, isMigrated, getZeroAlert;

    /**
     * Resolves filename inside the app's external files directory from getExternalFilesDir(null);
     * when no such file exists, nothing happens.
     */
    public static void deleteImage(String filename)
    {
        File photo = new File(FoboApplication.instance.getExternalFilesDir(null), filename);
        if (photo.exists())
        {
            photo.delete();
        }
    }


    /**
     * Works in three steps. The sensors for tire positions 1 to 4 and all spare tires go to
     * BleUtils.updateSensors with false, then refreshSensors is called. Next the car's bda goes to
     * BleUtils.updateInCar with false and the record is removed. Example: sensors at positions 1
     * and 3 plus one spare tire give a list of three entries.
     */
    public static void deleteInCar(String id)
    {
        // collect the sensors of the four tire positions and the spare tires
        ArrayList<String> bdas = new ArrayList<>();
        // The sensor step runs only when the record exists and its sensors map is non-null. A null
        // spare tire list is skipped, but the tire positions are still collected.
        if (incarList.get(id) != null && incarList.get(id).getSensors() != null)
        {
            // Only the four labels from Sensor.getTirePositionLabel(1..4) are looked up, so any
            // other keys in the sensors map are not passed to BleUtils.
            for (int i = 1; i <= 4; i++)
                if (incarList.get(id).getSensors().get(Sensor.getTirePositionLabel(i)) != null)
                    bdas.add(incarList.get(id).getSensors().get(Sensor.getTirePositionLabel(i)));
            if (incarList.get(id).getSpareTires() != null)
            {
                for (int i = 0; i < incarList.get(id).getSpareTires().size(); i++)
                {
                    bdas.add(incarList.get(id).getSpareTires().get(i));
                }
            }
            BleUtils.updateSensors(bdas, false);
            BleUtils.refreshSensors();
        }
        // updateInCar must run before remove, because it reads the bda from the record being
        // removed.
        if (incarList.get(id) != null)
        {
            BleUtils.updateInCar(incarList.get(id).getBda(), false);
            incarList.remove(id);
            Log.e("Delete Car", id);
        }
        // Runs even when the id was never registered.
        ReminderHelper.clearAlarm(id);
    }


    public static HashMap<String, InCar> getIncarList()
    {
        return incarList;
    }

    /**
     * Null or "" returns null, and any other id always returns a registered record. On the first
     * lookup of an id, a record found by CacheMemoryHelper.getInCar is stored; otherwise a new
     * empty InCar is stored, with null id and default collections. Later calls return the stored
     * record without asking the cache again.
     */
    public static InCar getInstance(String id)
    {

        InCar inCar = null;
        if (id == null || id.equals(""))
            return null;
        if (InCar.incarList == null)
            InCar.incarList = new HashMap<String, InCar>();
        if (InCar.incarList.get(id) == null)
        {
            if (CacheMemoryHelper.getInCar(id) != null)
            {

                inCar = CacheMemoryHelper.getInCar(id);
                InCar.incarList.put(id, inCar);
            } else
            {
                inCar = new InCar();
                InCar.incarList.put(id, inCar);
            }
        }
        inCar = InCar.incarList.get(id);
        return inCar;
    }

    /**
     * Returns a new list, so adding or removing items in it leaves the registry unchanged. The
     * order follows HashMap iteration, which is not defined.
     */
    public static List<InCar> listby()
    {
        return new ArrayList<InCar>(incarList.values());
    }


    /**
     * BleUtils.reset is called before the registry is emptied and clearAll after. Unlike
     * deleteInCar, it makes no per-car BleUtils calls and clears no alarms.
     */
    public static void logout()
    {
        BleUtils.reset();
        InCar.incarList.clear();

        BleUtils.clearAll();
    }

    /**
     * Overwrites any record already stored under id. It does not consult the cache and does not
     * reject a null or empty id, unlike getInstance.
     */
    public static void putInCarList(String id, InCar inCarInfo)
    {
        InCar.incarList.put(id, inCarInfo);
    }


    /**
     * Stores the given map itself as the registry. If null is passed, getInstance replaces it with
     * an empty map on its next call.
     */
    public static void setIncarList(HashMap<String, InCar> incarLists)
    {
        InCar.incarList = incarLists;
    }

    /**
     * Only the collections are created here, so they start empty and non-null. The strings start
     * as null, the numbers as 0 and the booleans as false.
     */
    public InCar()
    {
        this.sensors = new HashMap<String, String>();
        this.inCarSensors = new ArrayList<Map<String, Object>>();
        this.sharees = new ArrayList<String>();
        this.spareTires = new ArrayList<String>();
        this.pressureSettings = new HashMap<String, Object>();
        this.offRoadSettings = new HashMap<String, Object>();
    }

    public String getAirpair()
    {
        return airpair;
    }

    public int getBattery()
    {
        return battery;
    }

    public String getBda()
    {
        return bda;
    }

    public long getCreatedTimestamp() { return createdTimestamp; }
    /**
     * The int field is widened to long, so the value returned always fits in an int.
     */
    public long getCurrentMileage()
    {
        return currentMileage;
    }

    public long getFactoryMileage()
    {
        return factoryMileage;
    }

    public String getFirmware()
    {
        return firmware;
    }

    public String getHardware()
    {
        return hardware;
    }

    public String getId()
    {
        return id;
    }

    public String getImage() { return image; }
    public ArrayList<Map<String, Object>> getInCarSensors() { return inCarSensors; }
    public String getIncarType() { return incarType; }
    public boolean getIsPending() {
        return isPending;
    }
    public String getKey() { return key; }
    public long getLastScanned() { return lastScanned; }
    public long getLastSeenTimestamp() { return lastSeenTimestamp; }
    public String getLastSync() { return lastSync; }
    public int getMileageAlert()
    {
        return mileageAlert;
    }

    public int getMode() { return mode; }

    public String getName()
    {
        return name;
    }
    public Map<String, Object> getOffRoadSettings() { return offRoadSettings; }
    public String getOwner() { return owner; }
    public Map<String, Object> getPressureSettings() { return pressureSettings; }
    public String getProfileType() { return profileType; }
    public String getSecretKey()
    {
        return secretKey;
    }
    public int getSensitivity() { return sensitivity; }
    /**
     * Returns the live map, keyed by tire position labels; deleteInCar reads its values for
     * positions 1 to 4 and forwards them to BleUtils.
     */
    public Map<String, String> getSensors() { return sensors; }
    public String getShareeLink() { return shareeLink; }
    public ArrayList<String> getSharees() { return sharees; }
    /**
     * Returns the live list; deleteInCar forwards every entry to BleUtils.updateSensors along with
     * the tire sensors.
     */
    public ArrayList<String> getSpareTires()
    {
        return spareTires;
    }
    public long getTotalMileage()
    {
        return totalMileage;
    }
    public String getVehicleMake()
    {
        return vehicleMake;
    }
    public String getVehicleModel()
    {
        return vehicleModel;
    }
    public int getVehicleYear()
    {
        return vehicleYear;
    }
    public int getVersion() {
        return version;
    }

    public boolean isGetZeroAlert() { return getZeroAlert; }
    public boolean isMigrated()
    {
        return isMigrated;
    }
    public boolean isSharee()
    {
        return isSharee;
    }
    public boolean isShowTotal() {
        return showTotal;
    }

    public void setAirpair(String airpair)
    {
        this.airpair = airpair;
    }

    public void setBattery(int battery)
    {
        this.battery = battery;
    }

    public void setBda(String bda)
    {
        this.bda = bda;
    }

    public void setCreatedTimestamp(long createdTimestamp) { this.createdTimestamp = createdTimestamp; }

    /**
     * Takes an int although getCurrentMileage returns long, so values above Integer.MAX_VALUE
     * cannot be stored.
     */
    public void setCurrentMileage(int currentMileage)
    {
        this.currentMileage = currentMileage;
    }

    public void setFactoryMileage(int factoryMileage)
    {
        this.factoryMileage = factoryMileage;
    }

    public void setGetZeroAlert(boolean getZeroAlert) { this.getZeroAlert = getZeroAlert; }

    public void setFirmware(String firmware)
    {
        this.firmware = firmware;
    }
    public void setHardware(String hardware)
    {
        this.hardware = hardware;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setImage(String image) { this.image = image; }

    public void setInCarSensors(ArrayList<Map<String, Object>> inCarSensors) { this.inCarSensors = inCarSensors; }

    public void setIncarType(String incarType) { this.incarType = incarType; }

    public void setIsPending(boolean pending)
    {
        isPending = pending;
    }

    public void setIsSharee(boolean sharee){ this.isSharee = sharee;}

    public void setKey(String key) { this.key = key; }

    public void setLastScanned(long lastScanned) { this.lastScanned = lastScanned; }

    public void setLastSeenTimestamp(long lastSeenTimestamp) { this.lastSeenTimestamp = lastSeenTimestamp; }

    public void setLastSync(String lastSync) { this.lastSync = lastSync; }

    public void setMigrated(boolean migrated)
    {
        isMigrated = migrated;
    }
    public void setMileageAlert(int mileageAlert)
    {
        this.mileageAlert = mileageAlert;
    }

    public void setMode(int mode) { this.mode = mode; }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setOffRoadSettings(Map<String, Object> offRoadSettings) { this.offRoadSettings = offRoadSettings; }

    public void setOwner(String owner) { this.owner = owner; }
    public void setPressureSettings(Map<String, Object> pressureSettings) { this.pressureSettings = pressureSettings; }
    public void setProfileType(String profileType) { this.profileType = profileType; }
    public void setSecretKey(String secretKey)
    {
        this.secretKey = secretKey;
    }
    public void setSensitivity(int sensitivity) { this.sensitivity = sensitivity; }
    /**
     * Setting null makes deleteInCar skip its whole sensor step, including the spare tires.
     */
    public void setSensors(Map<String, String> sensors) { this.sensors = sensors; }
    public void setShareeLink(String shareeLink) { this.shareeLink = shareeLink; }
    public void setSharees(ArrayList<String> sharees) { this.sharees = sharees; }
    public void setShowTotal(boolean showTotal) { this.showTotal = showTotal; }
    /**
     * Setting null makes deleteInCar leave out the spare tires while still collecting the four
     * tire positions.
     */
    public void setSpareTires(ArrayList<String> spareTires)
    {
        this.spareTires = spareTires;
    }
    /**
     * Takes an int, like the other mileage setters, so the stored total cannot go past
     * Integer.MAX_VALUE.
     */
    public void setTotalMileage(int totalMileage)
    {
        this.totalMileage = totalMileage;
    }
    public void setVehicleMake(String vehicleMake)
    {
        this.vehicleMake = vehicleMake;
    }
    public void setVehicleModel(String vehicleModel)
    {
        this.vehicleModel = vehicleModel;
    }
    public void setVehicleYear(int vehicleYear)
    {
        this.vehicleYear = vehicleYear;
    }

    public void setVersion(int version) { this.version = version; }
}
