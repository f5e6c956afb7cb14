/*
 * Wraps the process-wide uncaught exception handler. The first initCrashReporter call installs the
 * wrapper; later calls only change the identifier and the enabled flag, which the wrapper reads
 * when a crash happens.
 */
package app.document;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import my.com.valletra.fobotire2.FoboApplication;

/**
 * Catches the app's uncaught exceptions while crash analytics is on and appends each one, with the
 * crash report identifier (the user's email, "" when signed out), to errorLog.csv in the external
 * files folder, which the feedback upload sends. The exception then goes on to the handler that
 * was there before, so the app still stops as usual.
 */
public abstract class CrashReportHelper {

    private static Thread.UncaughtExceptionHandler previousHandler;
    private static String identifier = "";
    private static boolean enabled;

    public static void initCrashReporter(Context context, String userId, boolean enable) {
        identifier = userId;
        enabled = enable;
        // previousHandler doubles as the marker that the wrapper is installed.
        if (previousHandler == null) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                if (enabled) {
                    // Written before the earlier handler runs, as that handler may end the
                    // process.
                    writeErrorLog(throwable);
                }
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            });
        }
    }

    /**
     * One row: date & time, identifier, then the stack trace quoted on a single line.
     */
    private static void writeErrorLog(Throwable throwable) {
        File errorLog = new File(FoboApplication.instance.getExternalFilesDir(null), "errorLog.csv");
        try (FileWriter writer = new FileWriter(errorLog, true)) {
            // Quotes become apostrophes and newlines " | ", so the trace stays one quoted CSV
            // field on one row.
            String trace = Log.getStackTraceString(throwable).replace("\"", "'").replace("\n", " | ");
            // The time is the device's local time; the identifier is written unquoted.
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "," + identifier + ",\"" + trace + "\"\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
