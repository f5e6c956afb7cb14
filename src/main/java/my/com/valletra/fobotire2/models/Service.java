/*
 * Keeps an in-memory registry of Service records keyed by service id, filled lazily from
 * CacheMemoryHelper or with blank objects, while each record holds plain fields behind getters and
 * setters. getInstance is the entry point, and listby, putServiceList and getServiceList work on
 * the same static map that setServiceList can replace.
 */
package my.com.valletra.fobotire2.models;

import app.document.CacheMemoryHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class Service {

    /**
     * Returns null for a null or empty id. Any other id always yields an object: a blank Service
     * is created and stored when neither the registry nor CacheMemoryHelper has one, so a lookup
     * can add an entry.
     */
    public static Service getInstance(String serviceID) {

        if (serviceID == null || serviceID.equals("")) {
            return null;
        }

        // Recreates the map when it is null, as after setServiceList is given null.
        if (serviceList == null) {
            serviceList = new HashMap<>();
        }

        if (serviceList.get(serviceID) == null) {
            if (CacheMemoryHelper.getService(serviceID) != null) {
                Service cached = CacheMemoryHelper.getService(serviceID);
                serviceList.put(serviceID, cached);
            } else {
                Service service = new Service();
                serviceList.put(serviceID, service);
            }
        }

        return serviceList.get(serviceID);
    }

    public static HashMap<String, Service> getServiceList() {
        return serviceList;
    }

    /**
     * Builds a new list of the stored records in HashMap order; the records themselves are shared.
     */
    public static ArrayList<Service> listby() {
        return new ArrayList<>(serviceList.values());
    }

    public static void putServiceList(String key, Service value) {
        serviceList.put(key, value);
    }

    /**
     * Keeps the caller's map itself, not a copy, so later changes to that map show up in the
     * registry.
     */
    public static void setServiceList(HashMap<String, Service> serviceList) {
        Service.serviceList = serviceList;
    }

    private long alertBefore;
    private boolean alertService;
    private String bda;
    private String description;
    private String inCarId;
    private String inCarName;
    private String item;
    private long lastService;
    private long nextService;
    private int recordId;
    private int userId;
    /**
     * Shared by every instance and created when the class loads, so getInstance, listby and
     * putServiceList work before any setServiceList call.
     */
    private static HashMap<String, Service> serviceList = new HashMap<>();

    public long getAlertBefore() {
        return alertBefore;
    }

    public String getBda() {
        return bda;
    }

    public String getDescription() {
        return description;
    }

    public String getInCarId() {
        return inCarId;
    }

    public String getInCarName() {
        return inCarName;
    }

    public String getItem() {
        return item;
    }

    public long getLastService() {
        return lastService;
    }

    public long getNextService() {
        return nextService;
    }

    public int getRecordId() {
        return recordId;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isAlertService() {
        return alertService;
    }

    public void setAlertBefore(long alertBefore) {
        this.alertBefore = alertBefore;
    }

    public void setAlertService(boolean alertService) {
        this.alertService = alertService;
    }

    public void setBda(String bda) {
        this.bda = bda;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInCarId(String inCarId) {
        this.inCarId = inCarId;
    }

    public void setInCarName(String inCarName) {
        this.inCarName = inCarName;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public void setLastService(long lastService) {
        this.lastService = lastService;
    }

    public void setNextService(long nextService) {
        this.nextService = nextService;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
