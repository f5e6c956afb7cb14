/*
 * Handles the result of saving the car document at the end of SyncSensorsTask. A progress report
 * checks the pending repost data. No connection, or an error, caches the task's car for a later
 * repost. A retry does nothing.
 */
package my.com.valletra.fobotire2.activities;

import app.document.CacheMemoryHelper;
import app.document.DocumentHelper;

class SyncDoneCallback implements DocumentHelper.InCarSaveListener {
    final SyncSensorsTask task;

    SyncDoneCallback(SyncSensorsTask task) {
        this.task = task;
    }

    @Override
    public void onProgress(String listener) {
        DocumentHelper.checkRepostData();
    }

    @Override
    public void onNoInternetConnection() {
        CacheMemoryHelper.storeInCarRepost(task.callback.car);
    }

    @Override
    public void onError(String error) {
        CacheMemoryHelper.storeInCarRepost(task.callback.car);
    }

    @Override
    public void onRetry() {

    }
}
