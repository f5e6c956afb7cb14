/*
 * Applies the unit sync result on the UI thread and then saves the car through persistInCar. When
 * the sync is not pending, it stamps lastSeenTimestamp in Unix seconds and, if battery data came
 * back, derives the battery value from it.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.CacheMemoryHelper;

import android.util.Log;

import java.util.Date;

class SyncSuccessRunnable implements Runnable {
    final Boolean isPendingSync;
    final SyncResultCallback syncCallback;
    final String batteryData;

    SyncSuccessRunnable(SyncResultCallback syncCallback, Boolean isPendingSync, String batteryData) {
        this.syncCallback = syncCallback;
        this.isPendingSync = isPendingSync;
        this.batteryData = batteryData;
    }

    public void run() {
        Log.e("syncing", "onSuccess: isPendingSync = " + isPendingSync);
        syncCallback.car.setIsPending(isPendingSync);
        if (!isPendingSync) {
            syncCallback.car.setLastSeenTimestamp(new Date().getTime() / 1000);
            if ((batteryData != null) && !batteryData.isEmpty()) {
                BleUtils.hexToBinary(batteryData.substring(0, 4));
                // batteryData needs at least 8 characters, and characters 4 to 7 are converted to
                // a bit string. Its first six characters are read in base 2 and multiplied by 100,
                // so 000101 gives 5, which is stored as 500.
                String binaryValue = BleUtils.hexToBinary(batteryData.substring(4, 8));

                // The first six bits hold the battery value
                int percentage = Integer.parseInt(binaryValue.substring(0, 6), 2) * 100;
                syncCallback.car.setBattery(percentage);
                Log.e("syncing", "onSuccess: incar battery -> " + percentage);
            }
        }

        // The car is cached here, and persistInCar caches it again before it saves.
        CacheMemoryHelper.storeInCar(syncCallback.car);
        syncCallback.activity.persistInCar(syncCallback.car);
    }
}
