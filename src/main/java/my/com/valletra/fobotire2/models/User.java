/*
 * Holds the signed-in user as one static instance with profile fields, a device list and integer
 * preferences, plus a single callback slot. getInstance creates the instance on its first call and
 * marks it done on any later call. registerUserInstanceCallback either fires the new callback at
 * once, if the instance is already done, or leaves it for getInstanceCallback to fire. logout
 * drops the instance, so the next getInstance starts a fresh one.
 */
package my.com.valletra.fobotire2.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class User {
    private static User user;
    private long createdTimestamp;
    private List<String> devices = new ArrayList<>();
    private String email;
    /**
     * Set to true only by a getInstance call that finds the instance already made; nothing resets
     * it on the same object.
     */
    private boolean getInstanceDone = false;
    private GetInstanceCallback getInstanceCallback;
    private long migratedAt;
    private String migratedFrom;
    private String secretKey;
    /**
     * Maps preference names to integer values; starts empty, not null.
     */
    private Map<String, Integer> userPreference = new HashMap<>();

    public interface GetInstanceCallback {
        void onGetInstance(boolean success);
    }

    public void setDocumentReference(String documentId) {
    }

    /**
     * Returns null for a null or empty id. The id is used only when the instance is first made;
     * later calls return the existing user whatever id they pass.
     */
    public static User getInstance(String documentId) {
        if (documentId == null || documentId.equals("")) {
            return null;
        }
        User current = user;
        if (current == null) {
            user = new User();
            user.setDocumentReference(documentId);
        } else {
            current.getInstanceDone = true;
        }
        return user;
    }

    public static void logout() {
        if (user != null) {
            user = null;
        }
    }

    public void deregisterUserInstanceCallback() {
        this.getInstanceCallback = null;
    }

    public long getCreatedTimestamp() {
        return this.createdTimestamp;
    }

    public List<String> getDevices() {
        return this.devices;
    }

    public String getEmail() {
        return this.email;
    }

    /**
     * Fires the registered callback, if there is one, always reporting success; it stays
     * registered, so a second call fires it again.
     */
    public void getInstanceCallback() {
        GetInstanceCallback callback = this.getInstanceCallback;
        if (callback != null) {
            callback.onGetInstance(true);
        }
    }

    public long getMigratedAt() {
        return this.migratedAt;
    }

    public String getMigratedFrom() {
        return this.migratedFrom;
    }

    public String getSecretKey() {
        return this.secretKey;
    }

    public Map<String, Integer> getUserPreference() {
        return this.userPreference;
    }

    /**
     * When done is already true, the callback runs before this method returns, and it is still
     * kept for later getInstanceCallback calls.
     */
    public void registerUserInstanceCallback(GetInstanceCallback callback) {
        this.getInstanceCallback = callback;
        if (this.getInstanceDone) {
            callback.onGetInstance(true);
        }
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public void setDevices(List<String> devices) {
        this.devices = devices;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMigratedAt(long migratedAt) {
        this.migratedAt = migratedAt;
    }

    public void setMigratedFrom(String migratedFrom) {
        this.migratedFrom = migratedFrom;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setUserPreference(Map<String, Integer> userPreference) {
        this.userPreference = userPreference;
    }
}
