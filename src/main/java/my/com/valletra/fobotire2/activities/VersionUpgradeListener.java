/*
 * Upgrade on the version mismatch dialog sets the car's version to one above the server's, so
 * server version 7 gives 8, and saves it again through persistInCar, whose result returns to
 * UpdateInCarListener.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

class VersionUpgradeListener implements DialogInterface.OnClickListener {
    final ServerVersionCheckRunnable versionRunnable;
    final int serverVersion;

    VersionUpgradeListener(ServerVersionCheckRunnable versionRunnable, int serverVersion) {
        this.versionRunnable = versionRunnable;
        this.serverVersion = serverVersion;
    }

    public void onClick(DialogInterface dialog, int which) {
        versionRunnable.updateListener.car.setVersion(serverVersion + 1);
        versionRunnable.updateListener.activity.persistInCar(versionRunnable.updateListener.car);
    }
}
