/*
 * Runs at most one timed vibration at a time: vibrate keeps the system Vibrator in a static field
 * and ignores calls while it is set, and a Timer calls cancel after the same duration to stop it
 * and clear the field.
 */
package app.document;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.Timer;
import java.util.TimerTask;

import my.com.valletra.fobotire2.FoboApplication;

public abstract class VibrationHelper {
    private static Vibrator vibrator;

    public static void cancel() {
        if (vibrator == null) return;

        vibrator.cancel();
        vibrator = null;
    }

    public static void vibrate(int second) {
        if (vibrator != null) return;

        vibrator = (Vibrator) FoboApplication.instance.getSystemService(Context.VIBRATOR_SERVICE);

        // The duration converts seconds to milliseconds, so 3 gives a 3000 ms one-shot.
        vibrator.vibrate(VibrationEffect.createOneShot(second * 1000, VibrationEffect.DEFAULT_AMPLITUDE));

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                VibrationHelper.cancel();
            }
        }, second * 1000);
    }
}
