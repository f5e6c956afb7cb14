/*
 * Keeps InCar, Sensor and Service records in ObjectCache and tracks their ids in comma-terminated
 * string lists stored as app preferences. A record kind can sit in several slots, told apart by
 * cache-key suffix: the bare id for the local copy, "-M" for a record waiting for a migrate post,
 * "-R" for a failed post to resend and "-Mil" for a failed mileage post, each with its own id
 * list. Store methods cache the object and add its id to the matching list, remove methods rebuild
 * the list without the id and drop the cache entry, and check methods report whether a failed or
 * pending list has a first entry. While the user's hub is flagged migrated but not yet
 * post-migrated, InCar and Sensor store and get calls use the "-M" slot when the pending InCar
 * record has no key and is not migrated. clearAll wipes the whole ObjectCache and every list
 * preference.
 */
package app.document;

import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.cache.ObjectCache;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.models.Service;

/**
 * All members are static and every value lives in preferences or ObjectCache, so an instance holds
 * no state of its own.
 */
public abstract class CacheMemoryHelper {

    /**
     * Preference key of the id list for locally stored InCar records, e.g. "AP1,AP2,"; each id is
     * also the ObjectCache key of its record. SENSOR_LIST and SERVICE_LIST below follow the same
     * pattern for bda and record id.
     */
    private static final String INCAR_LIST = "INCAR_LIST_LOCAL_MEMORY";
    private static final String SENSOR_LIST = "SENSOR_LIST_LOCAL_MEMORY";
    private static final String SERVICE_LIST = "SERVICE_LIST_LOCAL_MEMORY";
    /**
     * Id lists of InCar and Sensor records whose post failed; their objects sit in ObjectCache
     * under id + "-R".
     */
    private static final String INCAR_FAILED = "INCAR_FAILED_POST";
    private static final String SENSOR_FAILED = "SENSOR_FAILED_POST";
    /**
     * Id lists of records waiting for a migrate post; the lists hold bare ids while the objects
     * sit under id + "-M".
     */
    private static final String INCAR_MIGRATE_POST = "INCAR_MIGRATE_POST";
    private static final String SENSOR_MIGRATE_POST = "SENSOR_MIGRATE_POST";
    private static final String SERVICE_MIGRATE_POST = "SERVICE_MIGRATE_POST";
    /**
     * Id list of InCar records whose mileage post failed; their objects sit under airpair +
     * "-Mil".
     */
    private static final String INCAR_MILEAGE_FAILED = "INCAR_MILEAGE_FAILED_POST";
    private static final String TAG = "CacheMemoryHelper";

    public CacheMemoryHelper() {
    }

    /**
     * Drops serviceId from SERVICE_LIST, then deletes the cached Service under the bare id. The
     * list is rebuilt rather than edited: for "11,22,33," and serviceId "22", split gives [11, 22,
     * 33] and the result is "11,33,". Empty entries are skipped, so the rebuilt list has no blanks
     * and stays comma-terminated.
     */
    public static void removeService(String serviceId) {

        String list = FoboApplication.instance.getStringPreference(SERVICE_LIST, "");

        // An empty list is left as it is, so the preference is only rewritten when it already held
        // something.
        if (!list.equals("")) {

            List<String> entries = Arrays.asList(list.split(","));

            String updated = "";

            for (int i = 0; i < entries.size(); i++) {

                if (!entries.get(i).equals("") && !entries.get(i).equals(serviceId)) {

                    updated = updated + entries.get(i) + ",";

                }
            }

            FoboApplication.instance.putStringPreference(SERVICE_LIST, updated);

        }

        // The cache is queried first, so remove is only called when a Service was actually found
        // under the id.
        Service cached = (Service) ObjectCache.get(serviceId, Service.class, true);

        if (cached != null) {

            ObjectCache.remove(serviceId);

        }

    }

    /**
     * Removes the "-M" cached Service, then rewrites SERVICE_MIGRATE_POST without the id. Entries
     * equal to serviceId or serviceId + "-M" are both dropped, so the list is cleaned whichever
     * form was written. Unlike removeService, blank entries are carried over: "1,,2,3," with
     * serviceId "3" gives "1,,2,".
     */
    public static void removeServiceMigratePost(String serviceId) {

        Service cached = (Service) ObjectCache.get(serviceId + "-M", Service.class, true);

        if (cached != null) {

            ObjectCache.remove(serviceId + "-M");

        }

        String post = FoboApplication.instance.getStringPreference(SERVICE_MIGRATE_POST, "");
        String updated = "";

        if (!post.equals("")) {

            List<String> entries = Arrays.asList(post.split(","));

            for (int j = 0; j < entries.size(); j++) {

                if (!entries.get(j).equals(serviceId) && !entries.get(j).equals(serviceId + "-M")) {

                    updated = updated + entries.get(j) + ",";

                }

            }

            FoboApplication.instance.putStringPreference(SERVICE_MIGRATE_POST, updated);

        }

    }

    /**
     * Saves an InCar either to its "-M" migrate-post slot or to the local slot. The "-M" route
     * needs the hub flags below, the airpair present in INCAR_MIGRATE_POST, and the existing "-M"
     * record with a null or empty key and isMigrated false. Otherwise the record is cached under
     * its airpair and added to INCAR_LIST. A null InCar or null airpair is ignored before any
     * preference is read.
     */
    public static void storeInCar(InCar inCar) {
        if (inCar == null || inCar.getAirpair() == null) {
            return;
        }

        Log.e(TAG, "storeInCar: " + inCar.getAirpair());

        // Migrate-post routing applies only while the hub flag is 1 and the per-hub post flag is
        // still 0. Both flags are read under keys built from UserPrefs.getEmail(), the
        // same keys MigrationHelper writes them under.
        int migratedHub = FoboApplication.instance.getIntPreference(UserPrefs.getEmail() + "_IS_MIGRATED_HUB", 0);
        if (migratedHub == 1) {
            int migratedPostHub = FoboApplication.instance.getIntPreference(UserPrefs.getEmail() + "_IS_MIGRATED_POST_HUB", 0);

            if (migratedPostHub == 0) {
                String post = FoboApplication.instance.getStringPreference(INCAR_MIGRATE_POST, "");

                // contains is a substring test on the raw list string, so it only narrows the
                // case; the cached "-M" record fetched next decides the route.
                if (post.contains(inCar.getAirpair())) {
                    InCar postRecord = getInCarMigratePost(inCar.getAirpair());

                    if (postRecord != null) {
                        Log.e(TAG, "storeInCar: key = " + postRecord.getKey() + ", isMigrated = " + postRecord.isMigrated());
                        // A missing or empty key together with isMigrated false marks a record not
                        // yet posted. Only then does the new value replace the pending one, and
                        // the return skips the local cache and INCAR_LIST entirely.
                        if ((postRecord.getKey() == null || (postRecord.getKey() != null && postRecord.getKey().isEmpty())) && !postRecord.isMigrated()) {
                            // Store migrate post in car
                            storeInCarMigratePost(inCar);
                            return;
                        }
                    }
                }
            }
        }

        Log.e(TAG, "storeInCar: local cache");

        String list = FoboApplication.instance.getStringPreference(INCAR_LIST, "");

        // The object is cached before the index check, so storing the same airpair again
        // overwrites the record while INCAR_LIST stays unchanged.
        ObjectCache.put(inCar.getAirpair(), inCar, true);

        // normalizeInCarSettings edits the tire maps in place and returns its argument, so
        // putInCarList receives this same InCar with its threshold values converted by
        // ValueConverter.
        InCar.putInCarList(inCar.getAirpair(), normalizeInCarSettings(inCar));

        if (!list.equals("")) {
            boolean alreadyIndexed = false;

            // For "AP1,AP2," split yields [AP1, AP2]; String.split drops the trailing empty
            // string, and any blank entry is skipped by the test below.
            List<String> entries = Arrays.asList(list.split(","));

            for (int i = 0; i < entries.size(); i++) {
                if (!entries.get(i).equals("") && entries.get(i).equals(inCar.getAirpair())) {

                    alreadyIndexed = true;
                    break;
                }
            }

            if (!alreadyIndexed) {

                // Appending keeps the list comma-terminated: "AP1," plus AP2 gives "AP1,AP2,".
                list = list + inCar.getAirpair() + ",";

                FoboApplication.instance.putStringPreference(INCAR_LIST, list);

            }
        } else {

            // With no list yet the first entry is written as "AP1,"; later appends rely on that
            // trailing comma to separate ids.
            list = inCar.getAirpair() + ",";

            FoboApplication.instance.putStringPreference(INCAR_LIST, list);

        }

    }

    /**
     * Caches the InCar under airpair + "-M" and indexes the bare airpair in INCAR_MIGRATE_POST if
     * it is not there yet, then refreshes putInCarList with the normalized record. No null check
     * is made here; storeInCar and storeInCarRepost, its callers in this class, check for a null
     * InCar and null airpair before calling.
     */
    public static void storeInCarMigratePost(InCar inCar) {
        String list = FoboApplication.instance.getStringPreference(INCAR_MIGRATE_POST, "");
        String key = inCar.getAirpair() + "-M";

        Log.e(TAG, "storeMigratePostInCar: " + key);

        // Writing the cache first means a repeat call replaces the pending record, while the
        // index, which already holds the airpair, is left as is.
        ObjectCache.put(key, inCar, true);
        InCar.putInCarList(inCar.getAirpair(), normalizeInCarSettings(inCar));
        if (!list.equals("")) {
            List<String> entries = Arrays.asList(list.split(","));
            boolean alreadyIndexed = false;
            for (int i = 0; i < entries.size(); i++) {
                if (!entries.get(i).equals("") && entries.get(i).equals(inCar.getAirpair())) {
                    alreadyIndexed = true;
                    break;
                }
            }
            if (!alreadyIndexed) {
                list = list + inCar.getAirpair() + ",";
                FoboApplication.instance.putStringPreference(INCAR_MIGRATE_POST, list);

            }
        } else {
            list = inCar.getAirpair() + ",";
            FoboApplication.instance.putStringPreference(INCAR_MIGRATE_POST, list);
        }
    }

    /**
     * Queues an InCar for resend after a failed post. The same migrate-post routing as storeInCar
     * is tried first. If it does not apply, the airpair is moved to the end of INCAR_FAILED, the
     * record is cached under airpair + "-R" and putInCarList is updated.
     */
    public static void storeInCarRepost(InCar inCar) {

        if (inCar == null || inCar.getAirpair() == null) {

            return;

        }

        // Same flag pair as storeInCar: hub migrated (1) with post not yet done (0) enables the
        // "-M" route.
        int migratedHub = FoboApplication.instance.getIntPreference(UserPrefs.getEmail() + "_IS_MIGRATED_HUB", 0);

        if (migratedHub == 1) {

            int migratedPostHub = FoboApplication.instance.getIntPreference(UserPrefs.getEmail() + "_IS_MIGRATED_POST_HUB", 0);

            if (migratedPostHub == 0) {

                String post = FoboApplication.instance.getStringPreference(INCAR_MIGRATE_POST, "");

                if (post.contains(inCar.getAirpair())) {

                    InCar postRecord = getInCarMigratePost(inCar.getAirpair());

                    if (postRecord != null) {

                        if ((postRecord.getKey() == null || (postRecord.getKey() != null && postRecord.getKey().isEmpty())) && !postRecord.isMigrated()) {

                            // Store migrate post in car

                            storeInCarMigratePost(inCar);

                            return;

                        }
                    }

                }

            }

        }

        String updated = "";

        String failed = FoboApplication.instance.getStringPreference(INCAR_FAILED, "");

        if (!failed.equals("")) {

            List<String> entries = Arrays.asList(failed.split(","));


            // Every existing copy of the airpair is dropped and one is appended after the loop, so
            // a retried id moves to the end: "A,B,C," with B gives "A,C,B,". Other entries, blank
            // ones included, are carried over in order.
            for (int j = 0; j < entries.size(); j++) {

                if (!entries.get(j).equals(inCar.getAirpair())) {

                    updated = updated + entries.get(j) + ",";

                }

            }

            updated = updated + inCar.getAirpair() + ",";

            FoboApplication.instance.putStringPreference(INCAR_FAILED, updated);

        } else {

            // No failed list yet, so it starts with this single id, e.g. "AP1,".
            updated = inCar.getAirpair() + ",";

            FoboApplication.instance.putStringPreference(INCAR_FAILED, updated);

        }

        String key = inCar.getAirpair() + "-R";

        Log.e(TAG, "storeRepostInCar: " + key);

        ObjectCache.put(key, inCar, true);

        // Unlike storeInCar, this passes the record to putInCarList without running
        // normalizeInCarSettings first.
        InCar.putInCarList(inCar.getAirpair(), inCar);

    }

    /**
     * Same failed-list handling as storeInCarRepost, but on INCAR_MILEAGE_FAILED and the "-Mil"
     * cache key. There is no migrate-post routing and no putInCarList call. For list "X,Y," and
     * airpair X the list becomes "Y,X,".
     */
    public static void storeInCarMileageRepost(InCar inCar) {

        if (inCar == null || inCar.getAirpair() == null) {

            return;

        }

        String updated = "";

        String failed = FoboApplication.instance.getStringPreference(INCAR_MILEAGE_FAILED, "");

        if (!failed.equals("")) {

            List<String> entries = Arrays.asList(failed.split(","));


            for (int j = 0; j < entries.size(); j++) {

                if (!entries.get(j).equals(inCar.getAirpair())) {

                    updated = updated + entries.get(j) + ",";

                }

            }

            updated = updated + inCar.getAirpair() + ",";

            FoboApplication.instance.putStringPreference(INCAR_MILEAGE_FAILED, updated);

        } else {

            updated = inCar.getAirpair() + ",";

            FoboApplication.instance.putStringPreference(INCAR_MILEAGE_FAILED, updated);

        }

        String key = inCar.getAirpair() + "-Mil";

        Log.e(TAG, "storeRepostInCarMileage: " + key);

        ObjectCache.put(key, inCar, true);

    }

    /**
     * Queues a Sensor for resend. The migrate-post route depends on the parent InCar: the pending
     * "-M" Sensor supplies an incarId, and the route is taken only if that InCar's "-M" record has
     * a null or empty key and is not migrated. Otherwise the bda is moved to the end of
     * SENSOR_FAILED, the Sensor is cached under bda + "-R" and putSensorList is updated.
     */
    public static void storeSensorRepost(Sensor sensor) {

        if (sensor == null || sensor.getBda() == null) {

            return;

        }

        int migratedHub = FoboApplication.instance.getIntPreference(UserPrefs.getEmail() + "_IS_MIGRATED_HUB", 0);

        if (migratedHub == 1) {

            int migratedPostHub = FoboApplication.instance.getIntPreference(UserPrefs.getEmail() + "_IS_MIGRATED_POST_HUB", 0);

            if (migratedPostHub == 0) {

                String post = FoboApplication.instance.getStringPreference(SENSOR_MIGRATE_POST, "");

                if (post.contains(sensor.getBda())) {

                    Sensor postRecord = getSensorMigratePost(sensor.getBda());


                    if (postRecord != null) {

                        // The Sensor carries no key or isMigrated test of its own here. Its
                        // pending state comes from the InCar it points to, so a sensor whose InCar
                        // has no "-M" record falls through to the repost path.
                        InCar inCar = getInCarMigratePost(postRecord.getIncarId());

                        if (inCar != null) {

                            if ((inCar.getKey() == null || (inCar.getKey() != null && inCar.getKey().isEmpty())) && !inCar.isMigrated()) {

                                // Store migrate post in car

                                storeSensorMigratePost(sensor);

                                return;

                            }

                        }

                    }

                }

            }

        }

        String updated = "";

        String failed = FoboApplication.instance.getStringPreference(SENSOR_FAILED, "");

        if (!failed.equals("")) {

            List<String> entries = Arrays.asList(failed.split(","));


            for (int j = 0; j < entries.size(); j++) {

                // As with InCar reposts, the bda is removed wherever it appears and appended once
                // below, so "S1,S2," with S1 gives "S2,S1,".
                if (!entries.get(j).equals(sensor.getBda())) {

                    updated = updated + entries.get(j) + ",";

                }

            }

            updated = updated + sensor.getBda() + ",";

            FoboApplication.instance.putStringPreference(SENSOR_FAILED, updated);

        } else {

            updated = sensor.getBda() + ",";

            FoboApplication.instance.putStringPreference(SENSOR_FAILED, updated);

        }

        String key = sensor.getBda() + "-R";

        Log.e(TAG, "storeRepostSensor: " + key);

        ObjectCache.put(key, sensor, true);

        Sensor.putSensorList(sensor.getBda(), sensor);

    }

    /**
     * Local counterpart of storeSensorRepost, using the same InCar-based migrate-post routing. If
     * that route is not taken, the Sensor is cached under its bda, putSensorList is updated and
     * the bda is added to SENSOR_LIST if it is missing.
     */
    public static void storeSensor(Sensor sensor) {

        if (sensor == null || sensor.getBda() == null) {

            return;

        }

        Log.e(TAG, "storeSensor: " + sensor.getBda());

        int migratedHub = FoboApplication.instance.getIntPreference(UserPrefs.getEmail() + "_IS_MIGRATED_HUB", 0);

        if (migratedHub == 1) {

            int migratedPostHub = FoboApplication.instance.getIntPreference(UserPrefs.getEmail() + "_IS_MIGRATED_POST_HUB", 0);

            if (migratedPostHub == 0) {

                String post = FoboApplication.instance.getStringPreference(SENSOR_MIGRATE_POST, "");

                if (post.contains(sensor.getBda())) {

                    Sensor postRecord = getSensorMigratePost(sensor.getBda());

                    if (postRecord != null) {

                        InCar inCar = getInCarMigratePost(postRecord.getIncarId());

                        if (inCar != null) {

                            if ((inCar.getKey() == null || (inCar.getKey() != null && inCar.getKey().isEmpty())) && !inCar.isMigrated()) {

                                // Store migrate post in car

                                storeSensorMigratePost(sensor);

                                // Returning here leaves SENSOR_LIST and the bare-bda cache entry
                                // untouched; the sensor is reachable only through its "-M" slot
                                // until that is cleared.
                                return;

                            }

                        }

                    }

                }

            }

        }

        String list = FoboApplication.instance.getStringPreference(SENSOR_LIST, "");

        ObjectCache.put(sensor.getBda(), sensor, true);

        Sensor.putSensorList(sensor.getBda(), sensor);

        if (!list.equals("")) {

            boolean alreadyIndexed = false;

            List<String> entries = Arrays.asList(list.split(","));

            for (int i = 0; i < entries.size(); i++) {

                if (!entries.get(i).equals("") && entries.get(i).equals(sensor.getBda())) {

                    alreadyIndexed = true;

                    break;

                }

            }

            if (!alreadyIndexed) {

                list = list + sensor.getBda() + ",";

                FoboApplication.instance.putStringPreference(SENSOR_LIST, list);

            }

        } else {

            // list is empty in this branch, so the concatenation gives just "bda,".
            list = list + sensor.getBda() + ",";

            FoboApplication.instance.putStringPreference(SENSOR_LIST, list);

        }

    }

    /**
     * Caches the Sensor under bda + "-M", refreshes putSensorList and adds the bare bda to
     * SENSOR_MIGRATE_POST if it is not already listed. A repeat call replaces the cached Sensor
     * and leaves the list unchanged.
     */
    public static void storeSensorMigratePost(Sensor sensor) {

        String list = FoboApplication.instance.getStringPreference(SENSOR_MIGRATE_POST, "");

        String key = sensor.getBda() + "-M";

        Log.e(TAG, "storeSensorMigratePost: " + key);

        ObjectCache.put(key, sensor, true);

        Sensor.putSensorList(sensor.getBda(), sensor);

        if (!list.equals("")) {

            List<String> entries = Arrays.asList(list.split(","));

            boolean alreadyIndexed = false;

            for (int i = 0; i < entries.size(); i++) {

                if (!entries.get(i).equals("") && entries.get(i).equals(sensor.getBda())) {

                    alreadyIndexed = true;

                    break;

                }

            }

            if (!alreadyIndexed) {

                list = list + sensor.getBda() + ",";

                FoboApplication.instance.putStringPreference(SENSOR_MIGRATE_POST, list);

            }

        } else {

            list = list + sensor.getBda() + ",";

            FoboApplication.instance.putStringPreference(SENSOR_MIGRATE_POST, list);

        }

    }

    /**
     * Caches a Service under String.valueOf(recordId) and adds that string to SERVICE_LIST if
     * missing; a null Service is ignored. Services get no migrate-post routing here. For recordId
     * 42 and an empty list the list becomes "42,".
     */
    public static void storeService(Service service) {

        if (service != null) {

            String serviceList = FoboApplication.instance.getStringPreference(SERVICE_LIST, "");

            ObjectCache.put(String.valueOf(service.getRecordId()), service, true);

            Service.putServiceList(String.valueOf(service.getRecordId()), service);

            if (!serviceList.equals("")) {

                List<String> entries = Arrays.asList(serviceList.split(","));

                boolean alreadyIndexed = false;

                for (int i = 0; i < entries.size(); i++) {

                    if (!entries.get(i).equals("") && entries.get(i).equals(String.valueOf(service.getRecordId()))) {

                        alreadyIndexed = true;

                        break;
                    }

                }

                if (!alreadyIndexed) {

                    // Concatenating recordId gives the same text as the String.valueOf form used
                    // for the comparison above, so later lookups match.
                    serviceList = serviceList + service.getRecordId() + ",";

                    FoboApplication.instance.putStringPreference(SERVICE_LIST, serviceList);

                }

            } else {

                serviceList = service.getRecordId() + ",";

                FoboApplication.instance.putStringPreference(SERVICE_LIST, serviceList);

            }

        }

    }

    /**
     * Moves the record id to the end of SERVICE_MIGRATE_POST, dropping any plain or "-M" form of
     * it, then caches the Service under id + "-M". For list "5,7-M,9," and recordId 7 the result
     * is "5,9,7,". A null Service is ignored.
     */
    public static void storeServiceMigratePost(Service service) {

        if (service != null) {

            String post = FoboApplication.instance.getStringPreference(SERVICE_MIGRATE_POST, "");
            String updated = "";

            if (!post.equals("")) {

                List<String> entries = Arrays.asList(post.split(","));


                for (int j = 0; j < entries.size(); j++) {

                    if (!entries.get(j).equals(String.valueOf(service.getRecordId())) && !entries.get(j).equals(String.valueOf(service.getRecordId()) + "-M")) {

                        updated = updated + entries.get(j) + ",";

                    }

                }

                updated = updated + String.valueOf(service.getRecordId()) + ",";

                FoboApplication.instance.putStringPreference(SERVICE_MIGRATE_POST, updated);

            } else {

                updated = String.valueOf(service.getRecordId()) + ",";

                FoboApplication.instance.putStringPreference(SERVICE_MIGRATE_POST, updated);

            }

            ObjectCache.put(String.valueOf(service.getRecordId()) + "-M", service, true);

        }

    }

    /**
     * Reports whether INCAR_MIGRATE_POST has a non-blank first entry. Only element 0 after the
     * split is examined: "AP1,AP2," gives true and "" gives false. A list of commas alone, such as
     * ",", splits to an empty array; the index then throws, and the catch logs and returns false.
     */
    public static boolean checkInCarMigratePost() {

        Log.e(TAG, "checkInCarMigratePost: ");

        try {

            String inCarRecord = FoboApplication.instance.getStringPreference(INCAR_MIGRATE_POST, "");

            Log.e(TAG, "checkInCarMigratePost: inCarRecord: " + inCarRecord);

            if (!inCarRecord.equals("")) {

                String[] inCar = inCarRecord.split(",");

                if (!inCar[0].replace(",", "").equals("")) {

                    Log.e(TAG, "checkInCarMigratePost: " + inCar[0].replace(",", ""));

                    return true;

                }

            }

            return false;

        } catch (Exception e) {

            Log.e(TAG, "checkInCarMigratePost: Error Exception: " + e.getMessage());

        }

        return false;

    }

    /**
     * Same first-entry test as checkInCarMigratePost, applied to INCAR_MILEAGE_FAILED.
     */
    public static boolean checkInCarMileageRepost() {

        Log.e(TAG, "check InCar Repost");

        try {

            String inCarRecord = FoboApplication.instance.getStringPreference(INCAR_MILEAGE_FAILED, "");

            Log.e(TAG, "CACHE MEMORY HELPER: inCarRecord: " + inCarRecord);

            if (!inCarRecord.equals("")) {

                String[] inCar = inCarRecord.split(",");

                if (!inCar[0].replace(",", "").equals("")) {

                    Log.e(TAG, "CACHE MEMORY HELPER: InCar Record: " + inCar[0].replace(",", ""));

                    return true;

                }


            }

            return false;

        } catch (Exception e) {
            Log.e(TAG, "checkInCarRepost Error Exception: " + e.getMessage());

        }

        return false;

    }

    /**
     * Same first-entry test, applied to INCAR_FAILED; true means at least one InCar is queued
     * under its "-R" key for resend.
     */
    public static boolean checkInCarRepost() {

        Log.e(TAG, "check InCar Repost");

        try {

            String inCarRecord = FoboApplication.instance.getStringPreference(INCAR_FAILED, "");

            Log.e(TAG, "CACHE MEMORY HELPER: inCarRecord: " + inCarRecord);

            if (!inCarRecord.equals("")) {

                String[] inCar = inCarRecord.split(",");

                if (!inCar[0].replace(",", "").equals("")) {

                    Log.e(TAG, "CACHE MEMORY HELPER: InCar Record: " + inCar[0].replace(",", ""));

                    return true;

                }


            }

            return false;

        } catch (Exception e) {
            Log.e(TAG, "checkInCarRepost Error Exception: " + e.getMessage());

        }

        return false;

    }

    /**
     * Same first-entry test on SENSOR_FAILED, except the first entry also counts as blank when it
     * holds only spaces.
     */
    public static boolean checkSensorRepost() {

        Log.e(TAG, "check Sensor Repost ");

        try {

            String sensorRecord = FoboApplication.instance.getStringPreference(SENSOR_FAILED, "");

            Log.e(TAG, "CACHE MEMORY HELPER: sensorRecord: " + sensorRecord);

            if (!sensorRecord.equals("")) {

                String[] sensor = sensorRecord.split(",");

                if (!sensor[0].replace(" ", "").equals("")) {

                    Log.e(TAG, "CACHE MEMORY HELPER: Sensor Record: " + sensor[0]);

                    return true;

                }


            }

            return false;

        } catch (Exception e) {
            Log.e(TAG, "checkSensorRepost Error Exception: " + e.getMessage());

        }

        return false;

    }

    /**
     * Empties all of ObjectCache, not only the keys indexed by this class, and leaves the
     * preference lists in place; clearAll pairs it with removing those lists.
     */
    public static void clearCache() {
        ObjectCache.clearAll();
    }

    /**
     * Passes every entry of the three migrate-post lists to removeInCarMigratePost, then deletes
     * all three list preferences. Each call rewrites INCAR_MIGRATE_POST as it goes, and the final
     * removePreference calls drop whatever the loops left behind.
     */
    public static void clearMigratePost() {

        // Remove InCar migrate post records

        String inCarList = FoboApplication.instance.getStringPreference(INCAR_MIGRATE_POST, "");

        if (!inCarList.equals("")) {

            // The list is read once before the loop, so the rewrites made by each
            // removeInCarMigratePost call do not change which entries are visited.
            List<String> entries = Arrays.asList(inCarList.split(","));

            for (int i = 0; i < entries.size(); i++) {

                CacheMemoryHelper.removeInCarMigratePost(entries.get(i));

            }

        }

        // Remove Sensor migrate post records

        String sensorList = FoboApplication.instance.getStringPreference(SENSOR_MIGRATE_POST, "");

        if (!sensorList.equals("")) {

            List<String> entries = Arrays.asList(sensorList.split(","));

            for (int i = 0; i < entries.size(); i++) {

                CacheMemoryHelper.removeInCarMigratePost(entries.get(i));

            }


        }

        String serviceList = FoboApplication.instance.getStringPreference(SERVICE_MIGRATE_POST, "");

        if (!serviceList.equals("")) {

            List<String> entries = Arrays.asList(serviceList.split(","));

            for (int i = 0; i < entries.size(); i++) {

                CacheMemoryHelper.removeInCarMigratePost(entries.get(i));

            }

        }

        FoboApplication.instance.removePreference(INCAR_MIGRATE_POST);
        FoboApplication.instance.removePreference(SENSOR_MIGRATE_POST);
        FoboApplication.instance.removePreference(SERVICE_MIGRATE_POST);

    }

    /**
     * Deletes the local and "-R" InCar for an airpair, each only if a record with a non-null
     * airpair is cached. The local entry is removed from the cache only, so INCAR_LIST is not
     * changed. The repost goes through removeInCarRepost, so INCAR_FAILED is updated as well.
     */
    public static void removeInCarRecords(String airPair) {

        InCar inCar = (InCar) ObjectCache.get(airPair, InCar.class, true);

        InCar repost = (InCar) ObjectCache.get(airPair + "-R", InCar.class, true);

        if (inCar != null && inCar.getAirpair() != null) {

            ObjectCache.remove(airPair);

        }

        if (repost != null && repost.getAirpair() != null) {

            // The record's own airpair is passed on; for a record cached by storeInCarRepost it
            // equals the argument, since that method builds the key from the same value.
            CacheMemoryHelper.removeInCarRepost(repost.getAirpair());

        }

    }

    /**
     * Sensor counterpart of removeInCarRecords. Each slot is cleared only when its cached Sensor
     * has both a bda and an id, and SENSOR_LIST is left unchanged.
     */
    public static void removeSensorRecords(String bda) {

        Sensor sensor = (Sensor) ObjectCache.get(bda, Sensor.class, true);

        Sensor repost = (Sensor) ObjectCache.get(bda + "-R", Sensor.class, true);

        if (sensor != null && sensor.getBda() != null && sensor.getId() != null) {

            ObjectCache.remove(bda);

        }

        if (repost != null && repost.getBda() != null && repost.getId() != null) {

            CacheMemoryHelper.removeSensorRepost(bda);

        }

    }

    /**
     * Rewrites tire threshold values in place through ValueConverter.asIntOrNegative and returns
     * the same InCar. It covers the "FT" and "RT" maps of the pressure settings, every map under
     * "spareTires", and the "FT" and "RT" maps of the off-road settings. For each map it writes
     * min, minL2, minL3, max, maxL2, maxL3 and rec, so all seven keys are present afterwards even
     * if some were absent before.
     */
    public static InCar normalizeInCarSettings(InCar inCar) {
        if (inCar.getPressureSettings() != null && inCar.getPressureSettings().size() > 0) {
            final String[] tires = new String[]{"FT", "RT"};

            for (String tirePos : tires) {
                // The unchecked cast assumes each tire entry is a String-keyed map; a value of
                // another type throws ClassCastException at this point.
                Map<String, Object> tireData = (Map<String, Object>) inCar.getPressureSettings().get(tirePos);
                if (tireData != null) {
                    int min = ValueConverter.asIntOrNegative(tireData.get("min"));
                    int minL2 = ValueConverter.asIntOrNegative(tireData.get("minL2"));
                    int minL3 = ValueConverter.asIntOrNegative(tireData.get("minL3"));
                    int max = ValueConverter.asIntOrNegative(tireData.get("max"));
                    int maxL2 = ValueConverter.asIntOrNegative(tireData.get("maxL2"));
                    int maxL3 = ValueConverter.asIntOrNegative(tireData.get("maxL3"));
                    int rec = ValueConverter.asIntOrNegative(tireData.get("rec"));
                    tireData.put("min", min);
                    tireData.put("minL2", minL2);
                    tireData.put("minL3", minL3);
                    tireData.put("max", max);
                    tireData.put("maxL2", maxL2);
                    tireData.put("maxL3", maxL3);
                    tireData.put("rec", rec);
                }
            }

            // Spare tires are keyed by name and each one's map is normalized like FT and RT. The
            // off-road block below has no spare-tire section.
            if (inCar.getPressureSettings().containsKey("spareTires")) {
                Map<String, Map<String, Object>> spareTire = (Map<String, Map<String, Object>>) inCar.getPressureSettings().get("spareTires");

                for (Map.Entry<String, Map<String, Object>> t : spareTire.entrySet()) {
                    Map<String, Object> tireData = t.getValue();
                    if (tireData != null) {
                        int min = ValueConverter.asIntOrNegative(tireData.get("min"));
                        int minL2 = ValueConverter.asIntOrNegative(tireData.get("minL2"));
                        int minL3 = ValueConverter.asIntOrNegative(tireData.get("minL3"));
                        int max = ValueConverter.asIntOrNegative(tireData.get("max"));
                        int maxL2 = ValueConverter.asIntOrNegative(tireData.get("maxL2"));
                        int maxL3 = ValueConverter.asIntOrNegative(tireData.get("maxL3"));
                        int rec = ValueConverter.asIntOrNegative(tireData.get("rec"));
                        tireData.put("min", min);
                        tireData.put("minL2", minL2);
                        tireData.put("minL3", minL3);
                        tireData.put("max", max);
                        tireData.put("maxL2", maxL2);
                        tireData.put("maxL3", maxL3);
                        tireData.put("rec", rec);
                    }
                }
            }
        }

        // Off-road settings get the same FT and RT conversion, checked independently of the
        // pressure settings, so either block runs without the other.
        if (inCar.getOffRoadSettings() != null && inCar.getOffRoadSettings().size() > 0) {
            final String[] tires = new String[]{"FT", "RT"};

            for (String tirePos : tires) {
                Map<String, Object> tireData = (Map<String, Object>) inCar.getOffRoadSettings().get(tirePos);
                if (tireData != null) {
                    int min = ValueConverter.asIntOrNegative(tireData.get("min"));
                    int minL2 = ValueConverter.asIntOrNegative(tireData.get("minL2"));
                    int minL3 = ValueConverter.asIntOrNegative(tireData.get("minL3"));
                    int max = ValueConverter.asIntOrNegative(tireData.get("max"));
                    int maxL2 = ValueConverter.asIntOrNegative(tireData.get("maxL2"));
                    int maxL3 = ValueConverter.asIntOrNegative(tireData.get("maxL3"));
                    int rec = ValueConverter.asIntOrNegative(tireData.get("rec"));
                    tireData.put("min", min);
                    tireData.put("minL2", minL2);
                    tireData.put("minL3", minL3);
                    tireData.put("max", max);
                    tireData.put("maxL2", maxL2);
                    tireData.put("maxL3", maxL3);
                    tireData.put("rec", rec);
                }
            }
        }

        return inCar;
    }

    /**
     * Reads an InCar, preferring the pending "-M" record under the same conditions storeInCar uses
     * to write there, so callers see the value waiting for migrate post rather than an older local
     * copy. Otherwise it returns the normalized local record, or null when none is cached, its
     * airpair is null, or the cache lookup throws.
     */
    public static InCar getInCar(String airpair) {

        Log.e(TAG, "Get inCar " + airpair);

        int migratedHub = FoboApplication.instance.getIntPreference(UserPrefs.getEmail() + "_IS_MIGRATED_HUB", 0);

        if (migratedHub == 1) {

            int migratedPostHub = FoboApplication.instance.getIntPreference(UserPrefs.getEmail() + "_IS_MIGRATED_POST_HUB", 0);

            if (migratedPostHub == 0) {

                String post = FoboApplication.instance.getStringPreference(INCAR_MIGRATE_POST, "");

                if (post.contains(airpair)) {

                    InCar inCar = getInCarMigratePost(airpair);

                    if (inCar != null) {

                        Log.e(TAG, "getInCar: key = " + inCar.getKey() + ", isMigrated = " + inCar.isMigrated());

                        // Both conditions must hold; a "-M" record that already has a key or is
                        // marked migrated is passed over in favour of the local copy.
                        if ((inCar.getKey() == null || (inCar.getKey() != null && inCar.getKey().isEmpty())) && !inCar.isMigrated()) {

                            // Return incar which is waiting for migrate post

                            return inCar;

                        }

                    }

                }

            }

        }

        try {
            Log.e(TAG, "getInCar: from local cache");

            InCar inCar = (InCar) ObjectCache.get(airpair, InCar.class, true);

            if (inCar != null) {

                if (inCar.getAirpair() != null) {

                    Log.e(TAG, "getInCar: local cache incar " + inCar.getKey() + " " + inCar.isMigrated());

                    // Normalizing on read converts the tire values even for records cached before
                    // normalization was applied.
                    return normalizeInCarSettings(inCar);

                }

            }

        } catch (Exception e) {

            Log.e(TAG, "Get inCar error Exception " + e.getMessage());

        }

        return null;

    }

    /**
     * Returns the normalized "-M" InCar, or null when it is absent or has no airpair. storeInCar,
     * getInCar and the sensor methods use it to read a record's pending state.
     */
    public static InCar getInCarMigratePost(String airpair) {

        Log.e(TAG, "getInCarMigratePost: " + airpair);

        InCar inCar = (InCar) ObjectCache.get(airpair + "-M", InCar.class, true);

        if (inCar != null && inCar.getAirpair() != null) {

            return normalizeInCarSettings(inCar);

        }

        return null;

    }


    /**
     * Returns the "-R" InCar when one is cached with a non-null airpair, otherwise null.
     */
    public static InCar getInCarRepost(String airpair) {

        InCar inCar = (InCar) ObjectCache.get(airpair + "-R", InCar.class, true);

        if (inCar != null && inCar.getAirpair() != null) {

            return (InCar) ObjectCache.get(airpair + "-R", InCar.class, true);

        }

        return null;

    }

    /**
     * Returns the "-Mil" InCar when one is cached with a non-null airpair, otherwise null.
     */
    public static InCar getInCarMileageRepost(String airpair) {

        InCar inCar = (InCar) ObjectCache.get(airpair + "-Mil", InCar.class, true);

        if (inCar != null && inCar.getAirpair() != null) {

            return (InCar) ObjectCache.get(airpair + "-Mil", InCar.class, true);

        }

        return null;

    }

    /**
     * Returns the "-R" Sensor only when it has both a bda and an id, otherwise null.
     */
    public static Sensor getSensorRepost(String bda) {

        Sensor sensor = (Sensor) ObjectCache.get(bda + "-R", Sensor.class, true);

        if (sensor != null && sensor.getBda() != null && sensor.getId() != null) {

            return (Sensor) ObjectCache.get(bda + "-R", Sensor.class, true);

        }

        return null;

    }


    /**
     * Reads a Sensor, returning the pending "-M" one when its parent InCar's "-M" record has a
     * null or empty key and is not migrated, mirroring storeSensor. Otherwise it returns the local
     * Sensor if it has a bda and an id, or null when it lacks either, is absent, or the lookup
     * throws.
     */
    public static Sensor getSensor(String bda) {

        Log.e(TAG, "Get Sensor " + bda);

        int migratedHub = FoboApplication.instance.getIntPreference(UserPrefs.getEmail() + "_IS_MIGRATED_HUB", 0);

        if (migratedHub == 1) {

            int migratedPostHub = FoboApplication.instance.getIntPreference(UserPrefs.getEmail() + "_IS_MIGRATED_POST_HUB", 0);

            if (migratedPostHub == 0) {

                String post = FoboApplication.instance.getStringPreference(SENSOR_MIGRATE_POST, "");

                if (post.contains(bda)) {

                    Sensor sensor = getSensorMigratePost(bda);

                    if (sensor != null) {

                        InCar inCar = getInCarMigratePost(sensor.getIncarId());

                        if (inCar != null) {

                            if ((inCar.getKey() == null || (inCar.getKey() != null && inCar.getKey().isEmpty())) && !inCar.isMigrated()) {

                                // Return sensor

                                return sensor;

                            }

                        }

                    }

                }

            }

        }

        try {

            Log.e(TAG, "getSensor: from local cache");

            Sensor sensor = (Sensor) ObjectCache.get(bda, Sensor.class, true);

            if (sensor != null) {

                if (sensor.getBda() != null && sensor.getId() != null) {

                    Log.e(TAG, "getSensor: " + sensor.getKey());

                    return (Sensor) ObjectCache.get(bda, Sensor.class, true);

                }

            }

        } catch (Exception e) {

            Log.e(TAG, "Get Sensor error Exception " + e.getMessage());

        }

        return null;

    }

    /**
     * Unlike getSensor and getSensorRepost, this requires only a non-null bda, not an id.
     */
    public static Sensor getSensorMigratePost(String bda) {

        Log.e(TAG, "getSensorMigratePost: " + bda);

        Sensor sensor = (Sensor) ObjectCache.get(bda + "-M", Sensor.class, true);

        if (sensor != null && sensor.getBda() != null) {

            return sensor;

        }

        return null;

    }

    /**
     * Returns the Service cached under the bare record id; a lookup that throws is logged and
     * yields null, as does a missing entry.
     */
    public static Service getService(String recordId) {

        Service service;

        Log.e(TAG, "Get service " + recordId);

        try {

            service = (Service) ObjectCache.get(recordId, Service.class, true);

        } catch (Exception e) {
            Log.e(TAG, "Get service error Exception " + e.getMessage());
            return null;
        }

        if (service != null) {

            return service;

        }

        return null;

    }

    /**
     * Returns the Service cached under recordId + "-M", or null when none is stored.
     */
    public static Service getServiceMigratePost(String recordId) {

        Service service = (Service) ObjectCache.get(recordId + "-M", Service.class, true);

        if (service != null) {

            return (Service) ObjectCache.get(recordId + "-M", Service.class, true);

        }

        return null;

    }

    /**
     * Full reset: clears every ObjectCache entry, then removes all nine list preferences so no
     * index points at a deleted object.
     */
    public static void clearAll() {

        CacheMemoryHelper.clearCache();

        // Remove cached key records

        FoboApplication.instance.removePreference(INCAR_LIST);

        FoboApplication.instance.removePreference(SENSOR_LIST);

        FoboApplication.instance.removePreference(SERVICE_LIST);

        FoboApplication.instance.removePreference(INCAR_FAILED);

        FoboApplication.instance.removePreference(SENSOR_FAILED);

        FoboApplication.instance.removePreference(INCAR_MILEAGE_FAILED);

        FoboApplication.instance.removePreference(INCAR_MIGRATE_POST);

        FoboApplication.instance.removePreference(SENSOR_MIGRATE_POST);

        FoboApplication.instance.removePreference(SERVICE_MIGRATE_POST);

    }

    /**
     * Appends entries of listB not already found in listA, keeping listA's entries first; "1,2,"
     * with "2,3," gives "1,2,3,". Presence is tested with contains on the growing string. If
     * either list is empty the other is returned unchanged, and two empty lists give "".
     */
    public static String mergeLists(String listA, String listB) {

        String list;

        if (!listA.isEmpty() && !listB.isEmpty()) {

            list = listA;

            List<String> b = Arrays.asList(listB.split(","));

            for (int i = 0; i < b.size(); i++) {

                if (!b.get(i).isEmpty() && !list.contains(b.get(i))) {

                    list = list + b.get(i) + ",";

                }

            }

            return list;

        } else if (listA.isEmpty() && !listB.isEmpty()) {

            return listB;

        } else if (listB.isEmpty() && !listA.isEmpty()) {

            return listA;

        } else {


            return "";

        }


    }

    /**
     * Removes airPair from INCAR_LIST and deletes the local cache entry if it holds a record with
     * an airpair. The "-M", "-R" and "-Mil" slots are left untouched.
     */
    public static void removeInCarLocal(String airPair) {

        // Remove InCar which save local

        String list = FoboApplication.instance.getStringPreference(INCAR_LIST, "");

        if (!list.equals("")) {

            List<String> entries = Arrays.asList(list.split(","));
            String updated = "";

            for (int i = 0; i < entries.size(); i++) {

                if (!entries.get(i).equals("") && !entries.get(i).equals(airPair)) {

                    updated = updated + entries.get(i) + ",";

                }
            }

            FoboApplication.instance.putStringPreference(INCAR_LIST, updated);

        }

        InCar cached = (InCar) ObjectCache.get(airPair, InCar.class, true);

        if (cached != null && cached.getAirpair() != null) {

            ObjectCache.remove(airPair);

        }

    }

    /**
     * Deletes the "-M" InCar, then rebuilds INCAR_MIGRATE_POST without airPair and without blank
     * entries: "A,B," with A gives "B,".
     */
    public static void removeInCarMigratePost(String airPair) {

        InCar cached = (InCar) ObjectCache.get(airPair + "-M", InCar.class, true);

        if (cached != null && cached.getAirpair() != null) {

            ObjectCache.remove(airPair + "-M");

        }

        // Remove incar post record

        String post = FoboApplication.instance.getStringPreference(INCAR_MIGRATE_POST, "");

        if (!post.equals("")) {

            List<String> entries = Arrays.asList(post.split(","));
            String updated = "";

            for (int i = 0; i < entries.size(); i++) {

                if (!entries.get(i).equals("") && !entries.get(i).equals(airPair)) {

                    updated = updated + entries.get(i) + ",";

                }
            }

            FoboApplication.instance.putStringPreference(INCAR_MIGRATE_POST, updated);

        }

    }

    /**
     * Deletes the "-Mil" InCar, then rebuilds INCAR_MILEAGE_FAILED without airPair and without
     * blank entries.
     */
    public static void removeInCarMileageRepost(String airPair) {

        InCar cached = (InCar) ObjectCache.get(airPair + "-Mil", InCar.class, true);

        if (cached != null && cached.getAirpair() != null) {

            ObjectCache.remove(airPair + "-Mil");

        }

        String post = FoboApplication.instance.getStringPreference(INCAR_MILEAGE_FAILED, "");

        if (!post.equals("")) {

            List<String> entries = Arrays.asList(post.split(","));

            String updated = "";

            for (int j = 0; j < entries.size(); j++) {

                if (!entries.get(j).equals("") && !entries.get(j).equals(airPair)) {

                    updated = updated + entries.get(j) + ",";

                }


            }

            FoboApplication.instance.putStringPreference(INCAR_MILEAGE_FAILED, updated);

        }

    }

    /**
     * Deletes the "-R" InCar if it has an airpair, then rebuilds INCAR_FAILED without airPair, so
     * checkInCarRepost stops reporting it.
     */
    public static void removeInCarRepost(String airPair) {

        // Remove incar -R post cache

        InCar cached = (InCar) ObjectCache.get(airPair + "-R", InCar.class, true);

        if (cached != null && cached.getAirpair() != null) {

            ObjectCache.remove(airPair + "-R");

        }

        // Remove incar post record

        String post = FoboApplication.instance.getStringPreference(INCAR_FAILED, "");

        if (!post.equals("")) {

            List<String> entries = Arrays.asList(post.split(","));

            String updated = "";

            for (int j = 0; j < entries.size(); j++) {

                if (!entries.get(j).equals("") && !entries.get(j).equals(airPair)) {

                    updated = updated + entries.get(j) + ",";

                }


            }

            FoboApplication.instance.putStringPreference(INCAR_FAILED, updated);

        }

    }

    /**
     * Removes bda from SENSOR_LIST, then deletes the local Sensor only if it has both a bda and an
     * id.
     */
    public static void removeSensorLocal(String bda) {

        // Remove Sensor which save local

        String list = FoboApplication.instance.getStringPreference(SENSOR_LIST, "");

        if (!list.equals("")) {

            List<String> entries = Arrays.asList(list.split(","));
            String updated = "";

            for (int i = 0; i < entries.size(); i++) {

                if (!entries.get(i).equals("") && !entries.get(i).equals(bda)) {

                    updated = updated + entries.get(i) + ",";

                }
            }

            FoboApplication.instance.putStringPreference(SENSOR_LIST, updated);

        }

        Sensor cached = (Sensor) ObjectCache.get(bda, Sensor.class, true);

        if (cached != null && cached.getBda() != null && cached.getId() != null) {

            Log.e(TAG, "removeSensor: " + cached.getId() + " " + cached.getBda());

            ObjectCache.remove(bda);

        }

    }

    /**
     * Deletes the "-R" Sensor if it has a bda and an id, then rebuilds SENSOR_FAILED without bda
     * or bda + "-R". Blank entries are carried over, as in removeServiceMigratePost.
     */
    public static void removeSensorRepost(String bda) {

        Sensor cached = (Sensor) ObjectCache.get(bda + "-R", Sensor.class, true);

        if (cached != null && cached.getBda() != null && cached.getId() != null) {

            ObjectCache.remove(bda + "-R");

        }

        // Remove sensor post record

        String post = FoboApplication.instance.getStringPreference(SENSOR_FAILED, "");
        String updated = "";

        if (!post.equals("")) {

            List<String> entries = Arrays.asList(post.split(","));


            for (int j = 0; j < entries.size(); j++) {

                if (!entries.get(j).equals(bda) && !entries.get(j).equals(bda + "-R")) {

                    updated = updated + entries.get(j) + ",";

                }

            }

            FoboApplication.instance.putStringPreference(SENSOR_FAILED, updated);

        }

    }

}
