/*
 * A plain holder for device and app information strings, read and written only through its getters
 * and setters.
 */
package my.com.valletra.fobotire2.models;

import java.util.HashMap;

public class Device
{

    /**
     * A static map from string keys to Device objects, shared by the whole process; no method
     * shown here reads or writes it.
     */
    private static HashMap<String, Device> deviceList = new HashMap<>();

    /**
     * The constructor sets nothing, so every one of these strings stays null until its setter is
     * called.
     */
    private String uuid, userEmail, deviceVersion, deviceModel, deviceManufacture, appVersion, appType;

    public Device() { }
    public String getAppType() { return appType; }
    public String getAppVersion() {
        return appVersion;
    }
    public String getDeviceManufacture() {
        return deviceManufacture;
    }
    public String getDeviceModel() {
        return deviceModel;
    }
    public String getDeviceVersion() {
        return deviceVersion;
    }
    public String getUserEmail() {
        return userEmail;
    }
    public String getUuid() {
        return uuid;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
    public void setDeviceManufacture(String deviceManufacture) {
        this.deviceManufacture = deviceManufacture;
    }
    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }
    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }
    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
