/*
 * Keeps one shared Detail object per id for the whole process. Each object holds a vehicle make,
 * model and year plus a list of key/value detail maps. getInstance creates an entry on first use
 * and caches it, deleteDetail removes one entry and clears its reminder alarm, and logout removes
 * every entry and then clears all alarms. copy makes a separate object that is not registered.
 */
package my.com.valletra.fobotire2.models;

import app.document.ReminderHelper;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Detail
{

    /**
     * A static map from id to Detail; while an entry stays here, every getInstance call for that
     * id returns the same object.
     */
    private static HashMap<String, Detail> detailList = new HashMap<String, Detail>();
    private String vehicleMake, vehicleModel;
    private int vehicleYear;

    private String vehicleName;
    private Context mContext;
    private ArrayList<Map<String, Object>> details;

    public static interface GetInstanceCallback
    {
        void onGetInstance(boolean ok, int id);
    }

    /**
     * Acts only when the id has an entry, so an unknown id removes nothing and does not call
     * ReminderHelper.clearAlarm.
     */
    public static void deleteDetail(String id)
    {
        if (detailList.get(id) != null)
        {
            Log.e("Detail", "deleteDetail: " + id);
            detailList.remove(id);
            ReminderHelper.clearAlarm(id);
        }
    }

    /**
     * Fills vehicleName from the InCar registry only while it is still empty, and keeps that value
     * for later calls. InCar.getInstance registers an empty record for an unknown id, and that
     * record's name is null, so vehicleName stays "" in that case.
     */
    private String getInCarName(String incarID)
    {
        if (vehicleName.isEmpty())
        {
            InCar inCar = InCar.getInstance(incarID);

            if (inCar != null && inCar.getName() != null)
                vehicleName = inCar.getName();
        }

        return vehicleName;
    }

    /**
     * Null or "" returns null. Any other id gives the cached object, which is created on first
     * use: a first call with "7" creates and stores a new Detail, and a second call with "7"
     * returns that same object.
     */
    public static Detail getInstance(String id)
    {
        Detail detail = null;
        if (id == null || id.equals(""))
            return null;

        if (Detail.detailList == null)
            Detail.detailList = new HashMap<String, Detail>();

        if (Detail.detailList.get(id) == null)
        {
            detail = new Detail();
            Detail.detailList.put(id, detail);
        }
        // Reading back from the map means both branches return the registered instance.
        detail = Detail.detailList.get(id);
        return detail;
    }

    /**
     * The keys are first copied into a separate list because deleteDetail removes entries from
     * detailList. Removing while looping over its entrySet would throw
     * ConcurrentModificationException.
     */
    public static void logout()
    {
        Log.e("Detail", "logout: clear current details = " + Detail.detailList.entrySet());
        List<String> keys = new ArrayList<String>();
        if (Detail.detailList != null && Detail.detailList.size() > 0)
        {
            for (Map.Entry<String, Detail> mapEntry : Detail.detailList.entrySet())
            {
                keys.add(mapEntry.getKey());
            }
            if (keys.size() > 0)
            {
                for (String key : keys)
                {
                    Detail.deleteDetail(key);
                    Log.e("Detail", "logout: after clear detail for incar = " + key);
                }
            }
        }

        // The map is cleared and clearAllAlarms runs even when there were no entries to delete.
        Detail.detailList.clear();
        ReminderHelper.clearAllAlarms();
    }

    /**
     * Strings start as "", the year as 0, and the details list as empty, so the getters return no
     * null values for a new object.
     */
    public Detail()
    {
        this.vehicleMake = "";
        this.vehicleModel = "";
        this.vehicleYear = 0;
        this.vehicleName = "";
        this.details = new ArrayList<Map<String, Object>>();
    }

    /**
     * The new object is not put into detailList, and vehicleName is not copied, so it stays "".
     * Each map is rebuilt with new HashMap, so adding or removing keys in the copy leaves the
     * original unchanged, but the value objects are shared between the two.
     */
    public Detail copy()
    {
        Detail copyObj = new Detail();
        copyObj.setVehicleMake(this.vehicleMake);
        copyObj.setVehicleModel(this.vehicleModel);
        copyObj.setVehicleYear(this.vehicleYear);

        ArrayList<Map<String, Object>> clonedDetails = new ArrayList<>();

        if (this.details != null && this.details.size() > 0)
        {
            for (Map<String, Object> currDetail : this.getDetails())
            {
                Map<String, Object> clonedData = new HashMap<>(currDetail);
                clonedDetails.add(clonedData);
            }
        }

        copyObj.setDetails(clonedDetails);
        return copyObj;
    }

    public ArrayList<Map<String, Object>> getDetails() { return details; }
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

    public void setDetails(ArrayList<Map<String, Object>> details) { this.details = details; }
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
}
