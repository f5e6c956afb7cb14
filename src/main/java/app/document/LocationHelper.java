/*
 * Tracks device altitude from fused location updates and answers whether location services are
 * switched on. A shared client, request and callback live in static fields. The first construction
 * creates them, and every construction registers for updates on the activity's main looper. Each
 * update writes its altitude, rounded up, into GaugePressureHelper.altitude. isLocationEnabled and
 * isLocationAvailable share the same logic: on R or earlier they check the GPS and network
 * providers. On later versions they check providers only when fine location is granted and the
 * "GAUGE_PRESSURE" or "MILEAGE_CHECKING" preference is on, and otherwise report true.
 * stopLocationUpdates unregisters the shared callback.
 */
package app.document;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;

public class LocationHelper {
    /**
     * Shared by every instance. stopLocationUpdates does not clear these fields, so later
     * constructions reuse the same objects.
     */
    private static FusedLocationProviderClient locationClient;
    private static LocationCallback locationCallback;
    private static LocationRequest locationRequest;

    public LocationHelper(Activity activity){
        // Objects are created only when both the client and the callback are still unset, so
        // repeated constructions keep the first activity's client.
        if (locationClient == null && locationCallback == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(activity);
            locationRequest = new LocationRequest();

            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    if (locationResult != null) {
                        // Math.ceil rounds up: 12.1 becomes 13, and -3.7 becomes -3. A fix without
                        // altitude reports 0.0, which writes 0.
                        GaugePressureHelper.altitude = (int) Math.ceil(locationResult.getLastLocation().getAltitude());
                        Log.e("Coordinates", "Location Helper: " + locationResult.getLastLocation().getAltitude());
                    }
                }
            };
        }

        requestLocationUpdates(activity, locationCallback);
    }

    @SuppressLint({"MissingPermission"})
    private void requestLocationUpdates(Activity activity, LocationCallback locationCallback){
        locationRequest.setInterval(100L);
        locationRequest.setFastestInterval(300000L);
        // The last setInterval call wins, so the effective interval is 600000 ms (10 minutes). The
        // fastest interval is 300000 ms (5 minutes).
        locationRequest.setInterval(600000L);

        // Updates are requested only if fine or coarse
        // location is granted.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Nothing is registered, and the request is not retried until another instance is
            // constructed.
            return;
        }

        // Passing the main looper makes onLocationResult run on the main thread.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, activity.getMainLooper());
    }

    /**
     * The return value is true when GPS or network location is on. On versions after R it is also
     * true when location is not needed, meaning fine location is not granted or both feature
     * preferences are off.
     */
    public static boolean isLocationEnabled(Context context){

        if (FoboBaseActivity.isROrEarlier()) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;

            try {
                // Any exception from the provider check is swallowed, and that provider counts as
                // disabled.
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {}

            try {
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {}

            return gps_enabled || network_enabled;

        } else {
            boolean isLocationServiceNeeded = true;
            if (PermissionCheckingHelper.hasFineLocationPermission(context)) {
                if(FoboApplication.instance.getBooleanPreference("GAUGE_PRESSURE", false) || FoboApplication.instance.getBooleanPreference("MILEAGE_CHECKING", false)){
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    boolean gps_enabled = false;
                    boolean network_enabled = false;

                    try {
                        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {}

                    try {
                        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {}

                    return gps_enabled || network_enabled;
                }
            }

            return isLocationServiceNeeded;

        }
    }

    /**
     * Applies exactly the same rules as isLocationEnabled.
     */
    public static boolean isLocationAvailable(Context context){

        if (FoboBaseActivity.isROrEarlier()) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;

            try {
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {}

            try {
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {}

            return gps_enabled || network_enabled;

        } else {

            boolean isLocationServiceNeeded = true;

            if (PermissionCheckingHelper.hasFineLocationPermission(context)) {
                if(FoboApplication.instance.getBooleanPreference("GAUGE_PRESSURE", false) || FoboApplication.instance.getBooleanPreference("MILEAGE_CHECKING", false)){
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    boolean gps_enabled = false;
                    boolean network_enabled = false;

                    try {
                        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {}

                    try {
                        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {}

                    return gps_enabled || network_enabled;

                }
            }



            return isLocationServiceNeeded;
        }
    }



    /**
     * Does nothing before the first construction. After it runs, the fields stay set and updates
     * stay stopped until a new instance registers again.
     */
    public static void stopLocationUpdates() {
        if (locationClient != null && locationCallback != null) {
            Log.e("Coordinates", "Location Helper: " + "STOP");
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

}
