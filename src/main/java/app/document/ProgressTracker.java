/*
 * Reads and writes the app's CSV logs in the external files folder. start fills TimeLog from
 * midget_log.csv and marks the time log extracted, and clear undoes both so the next start loads
 * again. removeSensorProgress rewrites that file without one sensor's rows. update appends to
 * mileage.csv, and saveFeedbackMessage replaces feedbackMsg.csv. File errors are printed and
 * swallowed, so callers get no failure signal.
 */
package app.document;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.TimeLog;

/**
 * The app's log files in the external files folder: the sensor readings in midget_log.csv (column
 * 2 BDA, 3 date & time, 4 pressure in kPa, 5 temperature, 6 battery) and the TimeLog taken from
 * it, the mileage in mileage.csv and the feedback text in feedbackMsg.csv.
 */
public abstract class ProgressTracker {

    /**
     * Shared by reading and writing, so rows are written and parsed in the same date & time form,
     * in the device's default time zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static File getLogFile(String name) {
        return new File(FoboApplication.instance.getExternalFilesDir(null), name);
    }

    /**
     * Loads the readings of the last days days from midget_log.csv into TimeLog, one TimeLog per
     * reading time, and marks the time log as extracted. Header and unreadable rows are skipped.
     */
    public static void start(int days) {
        File csvFile = getLogFile("midget_log.csv");
        if (csvFile.exists()) {
            // days * 86400000L is computed as a long, because 30 days is 2592000000 ms, beyond int
            // range.
            long since = new Date().getTime() - days * 86400000L;
            try (BufferedReader reader = new BufferedReader(new FileReader(csvFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A plain comma split, so a field that contains a comma shifts the columns and
                    // the row usually fails to parse.
                    String[] row = line.split(",");
                    try {
                        // Skips the header row, whose BDA column reads "BDA". A row with fewer
                        // than 3 fields throws and is skipped below.
                        if (row[2].equals("BDA")) continue;
                        long timestamp = dateFormat.parse(row[3]).getTime();
                        if (timestamp < since) continue;
                        // Separators are stripped, so "AA:BB:CC:DD:EE:FF" is stored as
                        // "AABBCCDDEEFF".
                        String bda = row[2].replaceAll("[^a-zA-Z0-9]", "");
                        // getInstance by timestamp puts readings taken at the same time into one
                        // TimeLog.
                        TimeLog timeLog = TimeLog.getInstance(timestamp);
                        timeLog.setTimestamp(timestamp);
                        // Temperature is parsed as a decimal and truncated, so "25.7" becomes 25,
                        // and a missing battery column gives 0.
                        timeLog.addSensorLog(bda, timeLog.new SensorLog(bda, Integer.parseInt(row[4]), (int) Double.parseDouble(row[5]),
                                row.length > 6 ? Integer.parseInt(row[6]) : 0, timestamp));
                    } catch (Exception e) {
                        Log.e("ProgressTracker", "start: skipped row " + line);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Set even when the file is missing or unreadable, so nothing loads again until clear
        // resets the flag.
        TimeLog.setIsExtracted(true);
    }

    /**
     * Drops the rows of one sensor from midget_log.csv; rows are matched with separators removed
     * from the BDA, as the graphs read them.
     */
    public static void removeSensorProgress(String bda) {
        File csvFile = getLogFile("midget_log.csv");
        if (!csvFile.exists()) return;
        List<String> kept = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(csvFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] row = line.split(",");
                // Rows with fewer than 3 fields are kept, and bda must be given without separators
                // to match.
                if (row.length < 3 || !row[2].replaceAll("[^a-zA-Z0-9]", "").equals(bda)) {
                    kept.add(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read error returns before writing, so the file is left as it was.
            return;
        }
        // Overwrites the whole file with the kept rows, each ended by a newline.
        try (FileWriter writer = new FileWriter(csvFile, false)) {
            for (String line : kept) {
                writer.write(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the in-car's mileage to mileage.csv: airpair, date & time, current, total and
     * factory mileage.
     */
    public static void update(InCar inCar) {
        appendLine("mileage.csv", inCar.getAirpair() + "," + dateFormat.format(new Date()) + "," + inCar.getCurrentMileage()
                + "," + inCar.getTotalMileage() + "," + inCar.getFactoryMileage());
    }

    /**
     * Writes the feedback text to feedbackMsg.csv, replacing an earlier one.
     */
    public static void saveFeedbackMessage(String message) {
        try (FileWriter writer = new FileWriter(getLogFile("feedbackMsg.csv"), false)) {
            writer.write(message);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the loading dialog while a slow screen opens; that screen closes it.
     */
    public static void showProgress(Activity activity) {
        DialogManager.showLoadingDialog(activity, activity.getString(R.string.wait), activity.getString(R.string.pleaseWait));
    }

    /**
     * On logout: the time log is emptied and will be extracted again after the next login.
     */
    public static void clear() {
        TimeLog.clearAll();
        TimeLog.setIsExtracted(false);
    }

    private static void appendLine(String fileName, String line) {
        // Opens in append mode, which creates the file if it is absent.
        try (FileWriter writer = new FileWriter(getLogFile(fileName), true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
