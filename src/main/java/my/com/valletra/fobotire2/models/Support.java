/*
 * Keeps support records in one static map keyed by a string. Each record is a plain bean of text,
 * contact, status and log fields. getInstance returns the record stored for a key, creating an
 * empty one the first time a key is asked for, so later calls with that key share one object that
 * callers fill through the setters. putSupportList and setSupportList replace one entry or the
 * whole map, and listby copies the values out.
 */
package my.com.valletra.fobotire2.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Support {
    private String content;
    private long createdTime;
    private String email;
    private String name;
    private String remark;
    private int solved;
    private String solvedBy;
    private int supportId;
    /**
     * Each log entry is a loose string-to-object map; no structure is enforced here.
     */
    private List<HashMap<String, Object>> supportLogs;
    private String title;
    private int userId;
    /**
     * Shared by every caller in the process; starts empty and is replaced wholesale by
     * setSupportList.
     */
    private static HashMap<String, Support> supportList = new HashMap<>();

    /**
     * Returns null for a null or empty key without touching the map. Otherwise, calling
     * getInstance("k") twice returns the same all-default record both times, because the first
     * call stores it under "k".
     */
    public static Support getInstance(String key) {
        if (key == null || key.equals("")) {
            return null;
        }
        // Rebuilds the map if setSupportList was given null, so lookups here keep working.
        if (supportList == null) {
            supportList = new HashMap<>();
        }
        if (supportList.get(key) == null) {
            Support support = new Support();
            supportList.put(key, support);
        }
        return supportList.get(key);
    }

    /**
     * Returns the live map itself, so changes made through it change the registry.
     */
    public static HashMap<String, Support> getSupportList() {
        return supportList;
    }

    /**
     * A new list on each call; its order follows HashMap iteration and is not stable.
     */
    public static ArrayList<Support> listby() {
        return new ArrayList<>(supportList.values());
    }

    /**
     * Replaces any record already stored under the same key.
     */
    public static void putSupportList(String key, Support support) {
        supportList.put(key, support);
    }

    public static void setSupportList(HashMap<String, Support> supportList) {
        Support.supportList = supportList;
    }

    public String getContent() {
        return this.content;
    }

    public long getCreatedTime() {
        return this.createdTime;
    }

    public String getEmail() {
        return this.email;
    }

    public String getName() {
        return this.name;
    }

    public String getRemark() {
        return this.remark;
    }

    public int getSolved() {
        return this.solved;
    }

    public String getSolvedBy() {
        return this.solvedBy;
    }

    public int getSupportId() {
        return this.supportId;
    }

    public List<HashMap<String, Object>> getSupportLogs() {
        return this.supportLogs;
    }

    public String getTitle() {
        return this.title;
    }

    public int getUserId() {
        return this.userId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSolved(int solved) {
        this.solved = solved;
    }

    public void setSolvedBy(String solvedBy) {
        this.solvedBy = solvedBy;
    }

    public void setSupportId(int supportId) {
        this.supportId = supportId;
    }

    public void setSupportLogs(List<HashMap<String, Object>> supportLogs) {
        this.supportLogs = supportLogs;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
