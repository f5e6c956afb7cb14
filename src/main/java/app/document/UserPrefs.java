/*
 * Keeps the sign-in state, the first-login flag and the user's email in shared preferences. Reads
 * query the preferences directly and default to false or the empty string, while sign-in and
 * sign-out write through FoboApplication helpers.
 */
package app.document;

import android.content.Context;

import my.com.valletra.fobotire2.FoboApplication;

/**
 * Every read uses the preference file "foboBikeMidgetPreference" (FoboApplication.PREFERENCE_FILE,
 * the one FoboApplication writes) in mode 0, which is Context.MODE_PRIVATE.
 */
public abstract class UserPrefs {
    public static boolean isUserSignedIn() {
        return FoboApplication.instance.getSharedPreferences(FoboApplication.PREFERENCE_FILE, Context.MODE_PRIVATE).getBoolean("IS_USER_SIGN_IN", false);
    }

    public static boolean hasAppToken() {
        // A missing key and a stored empty string both count as no token.
        return !FoboApplication.instance.getSharedPreferences(FoboApplication.PREFERENCE_FILE, Context.MODE_PRIVATE).getString("APP_TOKEN", "").isEmpty();
    }

    public static void signIn() {
        // Signing in also sets IS_FIRST_LOGIN to true.
        FoboApplication.instance.putBooleanPreference("IS_USER_SIGN_IN", true);
        FoboApplication.instance.putBooleanPreference("IS_FIRST_LOGIN", true);
    }

    public static void signOut() {
        FoboApplication.instance.putBooleanPreference("IS_USER_SIGN_IN", false);
        FoboApplication.instance.putBooleanPreference("IS_FIRST_LOGIN", false);
        // After this removal getEmail returns the empty string until setEmail runs again.
        FoboApplication.instance.removePreference("email");
    }

    public static boolean hasCountry() {
        return !FoboApplication.instance.getSharedPreferences(FoboApplication.PREFERENCE_FILE, Context.MODE_PRIVATE).getString("PREFERENCE_COUNTRY_USER", "").isEmpty();
    }

    public static String getEmail() {
        return FoboApplication.instance.getSharedPreferences(FoboApplication.PREFERENCE_FILE, Context.MODE_PRIVATE).getString("email", "");
    }

    public static void setEmail(String email) {
        // commit writes synchronously on the calling thread, and its boolean result is discarded.
        FoboApplication.instance.getSharedPreferences(FoboApplication.PREFERENCE_FILE, Context.MODE_PRIVATE).edit().putString("email", email).commit();
    }
}
