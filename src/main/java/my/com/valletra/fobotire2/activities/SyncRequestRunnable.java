package my.com.valletra.fobotire2.activities;

import document.InstallationHelper;

import my.com.valletra.fobotire2.models.Sensor;

class SyncRequestRunnable implements Runnable {
    final SyncStartRunnable startRunnable;

    SyncRequestRunnable(SyncStartRunnable startRunnable) {
        this.startRunnable = startRunnable;
    }

    @Override
    public void run() {
        // The raw map is looked up with the boxed index; a missing entry gives null and getBda
        // throws.
        Sensor sensorObject = (Sensor) startRunnable.clickListener.map.get(startRunnable.clickListener.index);
        String sensorMacId = sensorObject.getBda();
        // true marks the first sync (the retry path passes false); a found sensor goes to
        // SensorSignalListener.
        InstallationHelper.scanNearestSensor(startRunnable.clickListener.activity, sensorMacId, startRunnable.clickListener.index, sensorObject, true, new SensorSignalListener(this), new SyncProgressCallback(this), new SyncFailureCallback(this));
    }
}
