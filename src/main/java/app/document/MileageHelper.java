/*
 * Turns GPS fixes into driven distance and posts it as mileage for a car. startGps registers a
 * listener that keeps the last accepted fix and adds the metres between accepted fixes to
 * distanceTravelled, and stopGps unregisters it and clears that state. Each call to updateMileage
 * adds the whole metres gathered so far to the car's three mileage counters, at most once per 60 s
 * window per car. It then stores and broadcasts the car, sends it through DocumentHelper, and on
 * the reply subtracts what it posted. All of this state is static and shared by every caller.
 */
package app.document;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Date;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.models.InCar;

public abstract class MileageHelper {

    /**
     * Created on first use and then reused, except the listener, which startGps replaces on each
     * start.
     */
    private static LocalBroadcastManager localBroadcaster;
    private static LocationListener locationListener;
    private static LocationManager locationManager;


    /**
     * Coordinates of the newest accepted fix, written by the listener; stopGps leaves them
     * unchanged.
     */
    public static double latitude, longitude;

    // Great-circle distance in metres, rounded; 0 when any coordinate is zero or both points are equal
    private static double calculateDistance(double lat1, double long1, double lat2, double long2) {
        if (lat1 != 0 && long1 != 0 && lat2 != 0 && long2 != 0) {
            if (lat1 != lat2 || long1 != long2) {
                double theta = long1 - long2;
                // The spherical law of cosines gives the central angle in degrees, which is then
                // multiplied by 60 nautical miles per degree, 1.1515 statute miles per nautical
                // mile, 1.609344 km per mile and 1000. Example: two points one degree of latitude
                // apart give 1 × 60 × 1.1515 × 1.609344 × 1000 ≈ 111189.6, which rounds to 111190
                // m.
                double gcd = Math.toDegrees(Math.acos(Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(theta)))) * 60.0d * 1.1515d * 1.609344d * 1000;
                return Math.round(gcd);
            }
        }
        return 0;
    }

    private static void ensureBroadcaster() {
        if (localBroadcaster == null)
            localBroadcaster = LocalBroadcastManager.getInstance(FoboApplication.instance.getApplicationContext());

    }

    /**
     * lastLocation is the last accepted fix and the start point of the next distance step.
     * currentLocation is the newest fix received, accepted or not. stopGps clears both.
     */
    public static Location lastLocation, currentLocation;

    /**
     * Makes repeated startGps and stopGps calls do nothing; startGps sets it only after updates
     * have been requested.
     */
    public static boolean tracking = false;
    /**
     * Accepts the first fix and rejects any fix older than the reference. Otherwise it needs
     * either a jump larger than both accuracy radii plus 500 m, or a fix within 30 m accuracy
     * moving at 3 m/s or more. Example: accuracies of 10 and 20 m need more than 530 m to count as
     * a jump. A fix with the same timestamp has a delta of 0 and still reaches these tests.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isOlder = timeDelta < 0;
        if (isOlder) {
            return false;
        } else {
            boolean movedFar = location.distanceTo(currentBestLocation) > location.getAccuracy() + currentBestLocation.getAccuracy() + 500;
            boolean accurate = location.getAccuracy() <= 30;
            boolean moving = location.getSpeed() >= 3;
            if (movedFar) return true;
            if (accurate && moving) return true;
            return false;
        }
    }

    private static void broadcastMileage(InCar inCar) {
        ensureBroadcaster();

        // Local in-process broadcast on action "mileageChecking", carrying the getAirpair id and
        // the current and total mileage.
        Intent intent = new Intent("mileageChecking");
        intent.putExtra("inCarId", inCar.getAirpair());
        intent.putExtra("current", inCar.getCurrentMileage());
        intent.putExtra("total", inCar.getTotalMileage());
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Does nothing while tracking. Each start discards any distance not yet posted. Without fine
     * location permission it returns before setting tracking, so a later call tries again.
     */
    public static void startGps(Context context) {
        if (tracking == false) {
            Log.e("MileageHelper", "START GPS");
            if (locationManager != null && locationListener != null)
                locationManager.removeUpdates(locationListener);
            if (locationManager == null)
                locationManager = (LocationManager) FoboApplication.instance.getSystemService(Context.LOCATION_SERVICE);
            distanceTravelled = 0;
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Every fix becomes currentLocation, even one rejected below; only accepted
                    // fixes move lastLocation.
                    currentLocation = location;
                    if (location.getLongitude() != 0 && currentLocation.getLatitude() != 0) {
                        Log.e("MileageHelper", "retreatLocation is not zero");
                        // The comparison is always against the last accepted fix, so a run of
                        // small moves is judged from one fixed start point until one of them
                        // passes.
                        if (isBetterLocation(currentLocation, lastLocation)) {
                            latitude = currentLocation.getLatitude();
                            longitude = currentLocation.getLongitude();
                            Log.e("MileageHelper", "Group Ride Service Lat: " + latitude);
                            Log.e("MileageHelper", "Group Ride Service Long: " + longitude);
                            // The first accepted fix only sets the start point, and distance is
                            // added from the second one on. Example: accepted steps of 200 m and
                            // then 150 m add 350 m.
                            if (lastLocation != null) {
                                if ((calculateDistance(latitude, longitude, lastLocation.getLatitude(), lastLocation.getLongitude())) >= 0) {
                                    distanceTravelled += calculateDistance(latitude, longitude, lastLocation.getLatitude(), lastLocation.getLongitude());
                                    lastLocation = currentLocation;
                                } else {
                                    lastLocation = currentLocation;
                                }
                            } else {
                                lastLocation = currentLocation;
                            }
                        }
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            };

            // The listener is already built here; returning leaves it unregistered and tracking
            // false.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Request location updates
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListener);
            tracking = true;
        }
    }

    /**
     * Metres gathered since the last start, each step already rounded by calculateDistance.
     */
    public static double distanceTravelled = 0;
    /**
     * Drops the fixes and any unposted distance, so the next start begins again from a fresh first
     * fix.
     */
    public static void stopGps() {
        if (tracking) {
            Log.e("MileageHelper", "STOP GPS");
            if (locationManager != null && locationListener != null)
                locationManager.removeUpdates(locationListener);
            tracking = false;
            lastLocation = null;
            currentLocation = null;
            distanceTravelled = 0;
        }
    }


    /**
     * Skips any car that is not cached, has no airpair, or whose owner differs from
     * UserPrefs.getEmail(), and leaves its time stamp untouched. The preference inCarId +
     * "MILEAGE_UPDATE" holds the last post time in epoch seconds.
     */
    public static void updateMileage(final String inCarId) {
        InCar inCar = InCar.getInstance(inCarId);
        if (inCar == null || inCar.getAirpair() == null || !inCar.getOwner().equals(UserPrefs.getEmail())) return;
        // "0" means no stamp yet, so the first call only records the time in the else branch, and
        // the first post comes at least 60 s later.
        if (!FoboApplication.instance.getStringPreference(inCarId + "MILEAGE_UPDATE", "0").equals("0")) {
            // Only update when the last update is more than 59 seconds old
            if (((new Date().getTime() / 1000) - Long.parseLong(FoboApplication.instance.getStringPreference(inCarId + "MILEAGE_UPDATE", "0")) > 59)) {

                // Only whole metres are posted. The fraction stays in distanceTravelled because
                // the replies subtract this truncated value. Example: 1234.7 is posted as 1234,
                // leaving 0.7 after the reply.
                final long postedDistance = (long) (distanceTravelled);
                long factoryMileage = (inCar.getFactoryMileage() + postedDistance);

                long totalMileage = (inCar.getTotalMileage() + postedDistance);

                // Example of the wrap below: 999998500 + 1234 = 999999734, stored as 734. Total
                // and factory mileage do not wrap.
                long currentMileage = (inCar.getCurrentMileage() + postedDistance);
                // Current mileage wraps around past 999999000
                if (currentMileage > 999999000) currentMileage = currentMileage - 999999000;

                // The version is bumped and the car is stored and broadcast before the request, so
                // the cache and receivers show the new mileage whatever the reply turns out to be.
                inCar.setVersion(inCar.getVersion() + 1);
                inCar.setCurrentMileage((int) currentMileage);
                inCar.setTotalMileage((int) totalMileage);
                inCar.setFactoryMileage((int) factoryMileage);

                CacheMemoryHelper.storeInCar(inCar);

                broadcastMileage(inCar);

                InCar finalInCar = inCar;
                // The window starts now, so a sighting before the reply doesn't add the distance again.
                FoboApplication.instance.putStringPreference(inCarId + "MILEAGE_UPDATE", String.valueOf((new Date().getTime() / 1000)));
                DocumentHelper.updateMileage(inCar, false, (int) currentMileage, (int) totalMileage, (int) factoryMileage, new DocumentHelper.MileageCallback() {
                    @Override
                    public void onSuccess() {
                        // Success clears this car's repost entry and retries other queued reposts.
                        // Error and no-connection queue the car instead. All three subtract the
                        // posted distance and restart the 60 s window.
                        distanceTravelled = Math.max(0, distanceTravelled - postedDistance);
                        FoboApplication.instance.putStringPreference(inCarId + "MILEAGE_UPDATE", String.valueOf((new Date().getTime() / 1000)));
                        ProgressTracker.update(finalInCar);
                        CacheMemoryHelper.removeInCarMileageRepost(finalInCar.getAirpair());
                        DocumentHelper.checkRepostData();
                    }

                    @Override
                    public void onError(String error) {
                        // Subtracting instead of zeroing keeps metres gathered while the request
                        // was in flight, and the floor of 0 covers a stopGps reset during that
                        // time. Example: 1234 posted and 1284 gathered by the reply leaves 50.
                        distanceTravelled = Math.max(0, distanceTravelled - postedDistance);
                        FoboApplication.instance.putStringPreference(inCarId + "MILEAGE_UPDATE", String.valueOf((new Date().getTime() / 1000)));
                        ProgressTracker.update(finalInCar);
                        // The local values stay as sent; the car is queued for repost instead of
                        // being rolled back.
                        CacheMemoryHelper.storeInCarMileageRepost(finalInCar);
                    }

                    @Override
                    public void onNoInternetConnection() {
                        distanceTravelled = Math.max(0, distanceTravelled - postedDistance);
                        FoboApplication.instance.putStringPreference(inCarId + "MILEAGE_UPDATE", String.valueOf((new Date().getTime() / 1000)));
                        ProgressTracker.update(finalInCar);
                        CacheMemoryHelper.storeInCarMileageRepost(finalInCar);
                    }

                    @Override
                    public void onCancel() {
                        // Runs on the current activity's UI thread: it resets BLE, stops tracking,
                        // then logs out, and the cast expects a FoboBaseActivity. With no current
                        // activity nothing happens.
                        if (FoboApplication.instance.getCurrentActivity() != null)
                            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BleUtils.reset();
                                    MileageHelper.stopGps();
                                    ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
                                }
                            });
                    }
                });
            }
        } else {
            FoboApplication.instance.putStringPreference(inCarId + "MILEAGE_UPDATE", String.valueOf((new Date().getTime() / 1000)));
        }
    }
}
