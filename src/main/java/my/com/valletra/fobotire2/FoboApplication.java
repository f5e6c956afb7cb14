/*
 * Sets up process-wide state when the application starts and exposes it through static fields.
 * onCreate must run before anything reads instance, preferences or the URLs, because they are
 * assigned there. It points every endpoint at one server string and appends resource paths for the
 * two ad endpoints. The application also registers for activity lifecycle callbacks to track the
 * latest activity and whether one is created or resumed. Other code uses that to choose where UI
 * work and requests run. Typed helpers wrap the shared preferences file and write with apply().
 */
package my.com.valletra.fobotire2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import app.cache.CacheConfig;
import app.cache.ObjectCache;

/**
 * The application: keeps the preferences, the server URLs (from the settings in
 * res/values/settings.xml, or the system property fobo.server.url) and the activity on screen.
 */
public class FoboApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public static final String PREFERENCE_FILE = "foboBikeMidgetPreference";

    /**
     * Assigned in onCreate and null before it, so static helpers such as getResourceId fail if
     * called earlier.
     */
    public static FoboApplication instance;
    /**
     * Assigned the same object as instance.
     */
    public static FoboApplication activityTracker;
    public static SharedPreferences preferences;

    public static String hubUrl;
    public static String baseUrl;
    public static String serverUrl;
    public static String authUrl;
    public static String authUrlAlt;
    public static String firmwareBaseUrl;
    public static String advertisementUrl;
    public static String adAuthUrl;
    public static String logUrlAlt;

    /**
     * Read from resources once in onCreate and exposed through isHubServer and isStagingBuild.
     */
    private static String serverType;
    private static boolean stagingBuild;

    /**
     * The last activity created, started or resumed. It is cleared only when that same activity is
     * destroyed.
     */
    private Activity currentActivity;
    private boolean activityResumed;
    private boolean activityCreated;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        activityTracker = this;
        preferences = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);

        // A set system property wins over the string resource, so one value redirects every
        // endpoint below.
        String server = System.getProperty("fobo.server.url", getString(R.string.server_url));
        hubUrl = server;
        baseUrl = server;
        serverUrl = server;
        authUrl = server;
        authUrlAlt = server;
        firmwareBaseUrl = server;
        logUrlAlt = server;
        // Only these two differ: with server S and path P each becomes S directly followed by P,
        // with no separator added.
        advertisementUrl = server + getString(R.string.advertisement_path);
        adAuthUrl = server + getString(R.string.ad_auth_path);
        serverType = getString(R.string.server_type);
        stagingBuild = getResources().getBoolean(R.bool.staging_build);

        ObjectCache.setConfig(CacheConfig.builder(this).build());
        // Registered last, so the tracking fields start with the first activity created after
        // setup.
        registerActivityLifecycleCallbacks(this);
    }

    public static boolean isStagingBuild() {
        return stagingBuild;
    }

    public static boolean isHubServer() {
        return "hub".equals(serverType);
    }

    public boolean isDebug() {
        return getResources().getBoolean(R.bool.debug_build);
    }

    public boolean isProduction() {
        // Production means neither the debug nor the staging resource flag is set.
        return !isDebug() && !isStagingBuild();
    }

    /** The id of a resource whose name is built at run time, e.g. "tv_pressure_" + pos. */
    public static int getResourceId(String name, String type) {
        // getIdentifier returns 0 when no resource of that name and type exists, and that 0 is
        // passed on to callers.
        return instance.getResources().getIdentifier(name, type, instance.getPackageName());
    }

    public static Drawable getDrawableByName(String name) {
        return ContextCompat.getDrawable(instance, getResourceId(name, "drawable"));
    }

    public static Drawable getDrawable2(String name) {
        return getDrawableByName(name);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean isActivityResumed() {
        return activityResumed;
    }

    public boolean isActivityCreated() {
        return activityCreated;
    }

    /** The context that network requests run in: the screen on top, else the application. */
    public Context getRequestContext() {
        // Falls back to the application when no activity is tracked, for example after the last
        // one was destroyed.
        return currentActivity != null ? currentActivity : this;
    }

    public String getStringPreference(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putStringPreference(String key, String value) {
        // apply() writes to disk in the background, while a read straight afterwards already sees
        // the new value in memory.
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBooleanPreference(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBooleanPreference(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getIntPreference(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putIntPreference(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLongPreference(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLongPreference(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void removePreference(String key) {
        preferences.edit().remove(key).apply();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
        activityCreated = true;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        activityResumed = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the resumed flag drops on pause; currentActivity still points at the paused
        // activity.
        activityResumed = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroying an older activity after a newer one became current leaves the newer reference
        // in place.
        if (currentActivity == activity) {
            currentActivity = null;
            activityCreated = false;
        }
    }
}
