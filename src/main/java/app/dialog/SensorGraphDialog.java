/*
 * Shows a dialog that plots pressure and temperature readings over time on a graph with two
 * scales: pressure on the main axis and temperature on the second. In the spare-tire path,
 * readCsvFile runs one second after the dialog is built and fills the lists from a log file. In
 * the other path, the lists passed to newInstance are plotted directly. Either way, setupGraph
 * turns the three index-aligned lists (timestamps, pressures, temperatures) into series. It then
 * calls scheduleUiUpdate, which after 500 ms hides the spinner, pads the axis ranges and redraws.
 * The lists must stay the same length, with dataCount equal to that length.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;

import app.document.DialogManager;
import app.document.ToastHelper;
import app.document.UnitConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

public class SensorGraphDialog extends DialogFragment {

    /**
     * Passed to the builder as the dialog title only in the spare-tire path.
     */
    String title;

    GraphView graphView;

    LineGraphSeries pressureSeries;
    LineGraphSeries temperatureSeries;

    ImageView pressureLegend, temperatureLegend;

    ProgressBar loadingBar;

    TextView temperatureText;
    TextView pressureText;
    TextView noDataText;

    /**
     * Compared with the CSV BDA column after that column is stripped of non-alphanumeric
     * characters, so it must be given in that stripped form to match.
     */
    String deviceAddress;

    boolean isSpareTire;

    int dataCount = 0;
    /**
     * Placeholder axis bounds; they are replaced by the floored minimum and ceiled maximum of the
     * data, then padded once in scheduleUiUpdate.
     */
    int minTemp = -50, maxTemp = 80, maxPressure = 800, minPressure = 0;

    /**
     * Parallel lists: entry i of each belongs to the same reading, which tap handlers and point
     * builders rely on.
     */
    List pressures = new ArrayList();
    List temperatures = new ArrayList();
    List timestamps = new ArrayList();

    SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
    /**
     * Drops the year field and one adjacent separator from the locale's short date pattern, then
     * adds the time on a second line; for example "M/d/yy" becomes "M/d" followed by a newline and
     * "HH:mm".
     */
    String datePattern = dateFormat.toPattern().replaceAll("\\W?[Yy]+\\W?", "") + "\nHH:mm";
    SimpleDateFormat timeFormat = new SimpleDateFormat(datePattern);

    /**
     * 86,400,000 ms, which fits in int arithmetic before widening to long.
     */
    long oneDayMillis = 24 * 60 * 60 * 1000;

    DialogInterface.OnClickListener positiveListener;

    /**
     * Filled in onCreateDialog from the current unit settings before any label or toast uses them.
     */
    String temperatureUnit = "", pressureUnit = "";
    DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");

    private void addTimestamp(Long timestamp) {
        this.timestamps.add(timestamp);
    }

    private void addPressure(double pressure) {
        this.pressures.add(pressure);
    }

    private void addTemperature(double temperature) {
        this.temperatures.add(temperature);
    }

    private void setupGraph() {
        // Points come from the same timestamps list that the tap handler searches, so a tapped x
        // converts back to a long equal to a stored timestamp.
        pressureSeries = new LineGraphSeries<>(buildPressurePoints());
        pressureSeries.setTitle(FoboApplication.instance.getString(R.string.pressure));
        pressureSeries.setColor(Color.BLUE);
        pressureSeries.setDrawDataPoints(true);
        pressureSeries.setDataPointsRadius(12);
        pressureSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {
                // Finds the list position whose timestamp equals the tapped x, so the toast can
                // show both pressure and temperature for that reading.
                int index = 0;
                for (int i = 0; i < timestamps.size(); i++){
                    if ((long)timestamps.get(i) == (long)dataPoint.getX())
                        break;
                    index++;
                }

                ToastHelper.showToast(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.timestamp) + ": " + (timeFormat.format(new Date((long)dataPoint.getX()))
                                + "\n" + FoboApplication.instance.getString(R.string.pressure) + ": " + UnitConverter.formatPressureValue((double)pressures.get(index)) + " " + pressureUnit
                                + "\n" + FoboApplication.instance.getString(R.string.temp) + ": " + formatTemperature((double)temperatures.get(index)) + " " + temperatureUnit),
                        false);
            }
        });

        temperatureSeries = new LineGraphSeries<>(buildTemperaturePoints());
        temperatureSeries.setTitle(FoboApplication.instance.getString(R.string.temp));
        temperatureSeries.setColor(Color.RED);
        temperatureSeries.setDrawDataPoints(true);
        temperatureSeries.setDataPointsRadius(12);
        temperatureSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {
                int index = 0;
                for (int i = 0; i < timestamps.size(); i++){
                    if ((long)timestamps.get(i) == (long)dataPoint.getX())
                        break;
                    index++;
                }

                // Same lookup and message as the pressure tap handler, but the toast is shown with
                // the application context instead of the current activity.
                ToastHelper.showToast(FoboApplication.instance.getApplicationContext(), FoboApplication.instance.getString(R.string.timestamp) + ": " + (timeFormat.format(new Date((long)dataPoint.getX()))
                                + "\n" + FoboApplication.instance.getString(R.string.pressure) + ": " + UnitConverter.formatPressureValue((double)pressures.get(index)) + " " + pressureUnit
                                + "\n" + FoboApplication.instance.getString(R.string.temp) + ": " + formatTemperature((double)temperatures.get(index)) + " " + temperatureUnit),
                        false);
            }
        });

        graphView.addSeries(pressureSeries);
        // Temperature goes on the second scale so its range is set independently of pressure in
        // scheduleUiUpdate.
        graphView.getSecondScale().addSeries(temperatureSeries);
        graphView.getLegendRenderer().setVisible(false);
        graphView.getViewport().setScrollable(true);
        graphView.getViewport().setScrollableY(true);
        graphView.getViewport().setScalableY(true);
        graphView.getViewport().setScalable(true);
        graphView.getGridLabelRenderer().setHorizontalAxisTitle(String.format(FoboApplication.instance.getString(R.string.last_recorded), getDateRangeLabel()));
        graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                // X values are epoch milliseconds shown with the year-less date and time pattern;
                // Y labels use 1 decimal for psi, 2 for bar or ksc, otherwise the value truncated
                // to an integer.
                if (isValueX)
                    return timeFormat.format(new Date((long)value));
                else {
                    if (UnitConverter.getPressureUnit().equals("psi")){
                        return oneDecimalFormat.format(value);
                    } else if (UnitConverter.getPressureUnit().equals("bar") || UnitConverter.getPressureUnit().equals("ksc")) {
                        return twoDecimalFormat.format(value);
                    } else {
                        return String.valueOf((int)value);
                    }
                }
            }
        });
        graphView.getSecondScale().setLabelFormatter(new DefaultLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                // Both branches truncate to an integer, so temperature axis labels never show
                // decimals.
                if (!isValueX)
                    return String.valueOf((int)value);
                else
                    return String.valueOf((int)value);
            }
        });
        // Turning off human rounding keeps the axis labels on the padded bounds set in
        // scheduleUiUpdate instead of rounded values.
        graphView.getGridLabelRenderer().setHumanRounding(false);
        graphView.getGridLabelRenderer().setNumHorizontalLabels(3);
        scheduleUiUpdate();
    }

    private int getDialogWidth() {
        // Uses the system display metrics, so the width comes from the full screen; a 1080 px wide
        // screen gives 972.
        DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
        return (int)(display.widthPixels * 0.9);
    }

    private DataPoint[] buildPressurePoints() {
        // The array is sized by dataCount but filled over pressures.size(); the two must be equal
        // or slots stay null or the index runs past the end.
        DataPoint[] pressurePoints = new DataPoint[dataCount];
        for (int i = 0; i < pressures.size(); i++) {
            DataPoint pressurePoint = new DataPoint(new Date((long)timestamps.get(i)), (double)pressures.get(i));
            pressurePoints[i] = pressurePoint;
        }
        return pressurePoints;
    }

    private DataPoint[] buildTemperaturePoints() {
        DataPoint[] temperaturePoints = new DataPoint[dataCount];
        for (int i = 0; i < temperatures.size(); i++) {
            DataPoint temperaturePoint = new DataPoint(new Date((long)timestamps.get(i)), (double)temperatures.get(i));
            temperaturePoints[i] = temperaturePoint;
        }
        return temperaturePoints;
    }

    /**
     * Describes the span from the oldest reading (index 0) to now in whole days: under 1 day gives
     * "today", 1 day gives "yesterday", and for example 3.6 days gives days = 3 and the
     * last_n_days text with "3".
     */
    private String getDateRangeLabel() {
        String label = FoboApplication.instance.getString(R.string.today);

        if (!timestamps.isEmpty()) {
            Date today = new Date();
            long diffInMillis = today.getTime() - ((long)timestamps.get(0));
            long days = diffInMillis / oneDayMillis;

            if (days < 1)
                label = FoboApplication.instance.getString(R.string.today);
            else if (days >= 1 && days < 2)
                label = FoboApplication.instance.getString(R.string.yesterday);
            else
                label = String.format(FoboApplication.instance.getString(R.string.last_n_days), String.valueOf(Math.round(days)));
        }

        return label;
    }

    private void scheduleUiUpdate() {
        // The Handler binds to the calling thread's looper, so the runnable touches views on the
        // thread that called setupGraph.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingBar.setVisibility(View.GONE);

                if (pressures.isEmpty() || temperatures.isEmpty()) {
                    noDataText.setVisibility(View.VISIBLE);
                    graphView.setVisibility(View.GONE);
                } else {
                    noDataText.setVisibility(View.GONE);
                    graphView.setVisibility(View.VISIBLE);
                }

                pressureText.setVisibility(View.VISIBLE);
                pressureText.setText(String.format(FoboApplication.instance.getString(R.string.pressure_with_unit), pressureUnit));
                temperatureText.setVisibility(View.VISIBLE);
                temperatureText.setText(String.format(FoboApplication.instance.getString(R.string.temp_with_unit), temperatureUnit));

                pressureLegend.setVisibility(View.VISIBLE);
                temperatureLegend.setVisibility(View.VISIBLE);

                // Pads the pressure range by the 50 kPa margin converted to the display unit and
                // truncated to int; a minimum within one margin of zero is clamped to 0. With a
                // margin of 50, min 220 and max 250 become 170 and 300.
                if (minPressure <= UnitConverter.fromKpa(50)) {
                    minPressure = 0;
                } else {
                    minPressure -= (int) UnitConverter.fromKpa(50);
                }

                maxPressure += (int) UnitConverter.fromKpa(50);

                graphView.getViewport().setMinY(minPressure);
                graphView.getViewport().setMaxY(maxPressure);

                // Pads the temperature range by 10 on each side, except that a minimum below -40
                // is set to -50; min 20 and max 35 become 10 and 45.
                if (minTemp < -40)
                    minTemp = -50;
                else
                    minTemp -= 10;
                maxTemp += 10;

                graphView.getSecondScale().setMinY(minTemp);
                graphView.getSecondScale().setMaxY(maxTemp);

                // Redraws with the new viewport bounds after both scales have been set.
                graphView.onDataChanged(false, false);
            }
        }, 500);
    }

    /**
     * Title, address and spare flag go in the arguments Bundle, while the lists and listener are
     * assigned to fields directly, so only the Bundle values are available through getArguments.
     */
    public static SensorGraphDialog newInstance(String title, String bda, boolean isSpareTire, List pressures, List temperatures, List timestamps, DialogInterface.OnClickListener positiveListener) {
        SensorGraphDialog dialog = new SensorGraphDialog();
        Bundle args = new Bundle(1);
        args.putString("title", title);
        args.putString("bda", bda);
        args.putBoolean("isSpareTire", isSpareTire);
        dialog.pressures = pressures;
        dialog.temperatures = temperatures;
        dialog.timestamps = timestamps;
        dialog.setArguments(args);
        dialog.positiveListener = positiveListener;
        return dialog;
    }

    private void readCsvFile() {
        // The file is read from the app's external files directory; if it is absent, the dialog is
        // dismissed, a toast is shown and no graph is built.
        String csvFileName = "midget_log.csv";
        String line;

        File csvFile = new File(FoboApplication.instance.getExternalFilesDir(null), csvFileName);
        if (!csvFile.exists()) {
            DialogManager.dismissSensorGraphDialog();
            ToastHelper.showToast(FoboApplication.instance.getApplicationContext(), getString(R.string.no_sensor_history), false);
            return;
        }

        try {
            BufferedReader buffer = new BufferedReader(new FileReader(csvFile));
            while ((line = buffer.readLine()) != null) {
                // Column layout used below: 2 is the BDA, 3 is the date and time, 4 is an integer
                // pressure in kPa, 5 is the temperature.
                String[] row = line.split(",");
                try {
                    if (!row[2].equals("BDA") && !row[3].equals("Date & Time")) { // skip header rows
                        String rowBda = row[2].replaceAll("[^a-zA-Z0-9]", "");
                        if (rowBda.equals(deviceAddress)) {
                            String dateTimeText = row[3];
                            if (dateTimeText.equals(""))
                                continue;

                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            long dateTimeMillis = 0;
                            try {
                                dateTimeMillis = df.parse(dateTimeText).getTime();

                                Date today = new Date();
                                long diffInMillis = today.getTime() - dateTimeMillis;
                                // Whole days by integer division, so a row 7.9 days old gives 7
                                // and is kept, while one 8 days old is skipped.
                                long days = diffInMillis / oneDayMillis;
                                if (days > 7)
                                    continue;

                                // Rows whose pressure field equals either of these two values are
                                // dropped; a non-numeric field throws here and the outer catch
                                // skips the row.
                                if (Integer.parseInt(row[4]) == 2047 || Integer.parseInt(row[4]) == 1023)
                                    continue;

                                // The formatted temperature may use a comma as the decimal
                                // separator, so it is switched to a dot before parsing as a
                                // double.
                                double temperature = Double.parseDouble(UnitConverter.formatTemperature(row[5]).replace(",", "."));

                                // The first kept row has no previous timestamp to compare against,
                                // so it is always added; continue skips the ordering check below.
                                if (timestamps.size() == 0) {
                                    addTimestamp(dateTimeMillis);
                                    addPressure(UnitConverter.fromKpa(Integer.parseInt(row[4])));
                                    addTemperature(temperature);
                                    minTemp = minOf(temperatures);
                                    maxTemp = maxOf(temperatures);
                                    minPressure = minOf(pressures);
                                    maxPressure = maxOf(pressures);
                                    dataCount++;
                                    continue;
                                }

                                // dataCount - 1 is the last kept index, which is correct only
                                // while dataCount equals timestamps.size(). Only strictly newer
                                // rows are added, so the lists stay in ascending time order and
                                // repeated timestamps are dropped.
                                if (dateTimeMillis > (long) timestamps.get(dataCount - 1)) {
                                    addTimestamp(dateTimeMillis);
                                    addPressure(UnitConverter.fromKpa(Integer.parseInt(row[4])));
                                    addTemperature(temperature);
                                    // Min and max are recomputed over the whole list after each
                                    // added row, so the bounds always cover every kept reading.
                                    minTemp = minOf(temperatures);
                                    maxTemp = maxOf(temperatures);
                                    minPressure = minOf(pressures);
                                    maxPressure = maxOf(pressures);
                                    dataCount++;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any row-level failure, such as a short row, bad number or out-of-range
                    // index, is logged and that row is skipped while reading continues.
                    Log.e("SensorGraph", "readCsvFile: line = " + line + " has problem");
                }
            }
            buffer.close();
            // Called only after the whole file is read, so the point arrays see the final
            // dataCount.
            setupGraph();
        } catch (IOException e) {
            DialogManager.dismissSensorGraphDialog();
            e.printStackTrace();
        }
    }

    /**
     * The list must be non-empty because the scan starts from element 0; the result is rounded up,
     * so the maximum of 31.2 and 33.7 gives 34.
     */
    public Integer maxOf(List list) {
        double max = (double) list.get(0);
        for (int i = 0; i < list.size(); i++) {
            if ((double) list.get(i) > max)
                max = (double) list.get(i);
        }
        return (int) Math.ceil(max);
    }

    /**
     * Mirror of maxOf, rounded down, so the minimum of 31.2 and 33.7 gives 31; the list must also
     * be non-empty here.
     */
    public Integer minOf(List list) {
        double min = (double) list.get(0);
        for (int i = 0; i < list.size(); i++) {
            if ((double) list.get(i) < min)
                min = (double) list.get(i);
        }
        return (int) Math.floor(min);
    }

    /**
     * No conversion happens here, only formatting: "celsius" and unknown units truncate (23.8
     * gives "23"), while "fahrenheit" keeps one decimal.
     */
    public String formatTemperature(double tempC) {
        String tempUnit = UnitConverter.getTempUnit();
        DecimalFormat df = new DecimalFormat("0.0");

        switch (tempUnit) {
            case "celsius":
                return String.valueOf((int) tempC);

            case "fahrenheit":
                return df.format(tempC);
        }
        return String.valueOf((int) tempC);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getArguments().getString("title");
        deviceAddress = getArguments().getString("bda");
        // A missing flag defaults to true, which selects the CSV path.
        isSpareTire = getArguments().getBoolean("isSpareTire", true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity(), R.style.Object_Alert);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_graph, null);

        graphView = dialogView.findViewById(R.id.graph);
        pressureLegend = dialogView.findViewById(R.id.pressureLegend);
        temperatureLegend = dialogView.findViewById(R.id.temperatureLegend);
        loadingBar = dialogView.findViewById(R.id.loadingBar);
        temperatureText = dialogView.findViewById(R.id.temperatureText);
        pressureText = dialogView.findViewById(R.id.pressureText);
        noDataText = dialogView.findViewById(R.id.noData);

        pressureLegend.setBackgroundColor(Color.BLUE);
        temperatureLegend.setBackgroundColor(Color.RED);

        // Only the spinner is visible until scheduleUiUpdate runs, which covers the CSV read delay
        // and the 500 ms update delay.
        loadingBar.setVisibility(View.VISIBLE);
        graphView.setVisibility(View.GONE);
        pressureText.setVisibility(View.GONE);
        noDataText.setVisibility(View.GONE);
        temperatureText.setVisibility(View.GONE);
        pressureLegend.setVisibility(View.GONE);
        temperatureLegend.setVisibility(View.GONE);

        this.pressureUnit = UnitConverter.getPressureUnitLabel();

        if (FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius"))
            this.temperatureUnit = getString(R.string.celcius_unit);
        else
            this.temperatureUnit = getString(R.string.fahrenheit_unit);

        if (this.isSpareTire) {
            Handler handler = new Handler();
            // Reading the CSV is delayed by 1000 ms so the dialog can appear with its spinner
            // first; setupGraph runs from inside readCsvFile afterwards.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    readCsvFile();
                }
            }, 1000);
            builder.setTitle(title);
        } else {
            // Bounds and dataCount must be set before setupGraph, since the point builders size
            // their arrays from dataCount.
            minTemp = minOf(temperatures);
            maxTemp = maxOf(temperatures);
            minPressure = minOf(pressures);
            maxPressure = maxOf(pressures);
            dataCount = pressures.size();
            setupGraph();
        }

        builder.setView(dialogView)
                .setPositiveButton(R.string.ok, positiveListener);
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(!FoboApplication.instance.isProduction())
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // No fragment view exists yet at this point, so nothing is returned and the dialog keeps
        // the content given to the AlertDialog builder.
        return getView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog closes whenever the host pauses, so it does not reappear when the user
        // returns.
        dismiss();
    }

    @Override
    public void onStart()
    {
        // The window exists by onStart, so the width can be applied here; the height follows the
        // content.
        super.onStart();

        // size the dialog to 90% of the screen width
        if (getDialog() != null && getDialog().getWindow()!=null) {
            int width = getDialogWidth();
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setLayout(width, height);
        }
    }
}
