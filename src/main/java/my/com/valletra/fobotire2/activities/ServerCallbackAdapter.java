/*
 * Handles the server reply for the car held by the registrar's SensorSyncListener. A message
 * triggers a sync of pending data, an error or a missing connection stores that car for reposting,
 * and completion does nothing.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;
import app.document.CacheMemoryHelper;

class ServerCallbackAdapter implements DocumentHelper.ConnectionListener {
    final FrontRearSensorRegistrar registrar;

    ServerCallbackAdapter(FrontRearSensorRegistrar registrar) {
        this.registrar = registrar;
    }

    @Override
    public void onMessage(String message) {
        DocumentHelper.syncPending();
    }

    @Override
    public void onError(String message) {
        CacheMemoryHelper.storeInCarRepost(registrar.sensorSyncListener.inCar);
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onNoInternetConnection() {
        CacheMemoryHelper.storeInCarRepost(registrar.sensorSyncListener.inCar);
    }
}
