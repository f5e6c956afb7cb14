/*
 * Builds the detail page for one tyre sensor. onCreateView reads the unit preferences, binds the
 * views and fills in the current readings, last-seen time, firmware and tyre position from the
 * Sensor registered under the BDA. One second later readCsvFile loads this sensor's last seven
 * days of log rows into three parallel lists and calls setupCharts, which plots pressure on the
 * primary scale and temperature on the second scale. Half a second after that, refreshViewsLater
 * pads both axis ranges and shows either the graph or the no-data view. The two mode buttons save
 * the chosen mode for each car in a preference string.
 */
package app.pager;

import app.document.DialogManager;
import app.document.GaugePressureHelper;
import app.document.ToastHelper;
import app.document.UnitConverter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.material.color.MaterialColors;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;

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
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.activities.FoboMainActivity;
import my.com.valletra.fobotire2.activities.OadActivity;
import my.com.valletra.fobotire2.activities.SensorInfoActivity;
import my.com.valletra.fobotire2.models.Sensor;

/**
 * newInstance sets incarId, sensorBda, sensorMap and isReadOnly only as plain fields, so every
 * method that reads them depends on the fragment having been built through it.
 */
public class SensorInfoFragment extends Fragment {

    private ScrollView scrollView;
    private Activity activity;
    /**
     * refreshSensorType swaps this between the tick and tick_red drawables to match
     * selectedPosition.
     */
    private ImageView statusIcon;
    private ProgressBar loadingIndicator;
    /**
     * The selected mode button gets the filled background and the other gets the outline one, both
     * set in refreshSensorType.
     */
    private AppCompatButton firstModeButton;
    private AppCompatButton secondModeButton;
    /**
     * Filled in onCreateView and filled again when the update activity returns RESULT_OK, with "-"
     * when the sensor has no firmware string.
     */
    private TextView firmwareText;

    private GraphView pressureGraph;
    /**
     * Shown together with the graph only when readings exist; tapping it opens the graph dialog
     * through showSensorDialog.
     */
    private ImageView graphPlaceholder;
    private ImageView pressureLegend;
    private ImageView temperatureLegend;
    private TextView temperatureUnitLabel;
    private TextView pressureUnitLabel;
    private TextView noDataView;
    /**
     * Visible only for a writable FT2 sensor whose firmware differs from the stored latest
     * firmware string.
     */
    private AppCompatButton updateButton;

    /**
     * pressureUnit keeps the raw preference value (default "kpa"), while temperatureUnit holds a
     * localized label; both are appended after displayed numbers.
     */
    private String temperatureUnit = "";
    private String pressureUnit = "";

    private boolean graphLoaded = false;
    private boolean showGraphs = true;
    /**
     * When true, the firmware update button stays hidden in both onCreateView and the update
     * result callback.
     */
    private boolean isReadOnly = false;
    /**
     * DecimalFormat uses the default locale's symbols, so twoDecimalFormat can print 3.01 as
     * "3,01" on some devices.
     */
    private DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    private DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");

    /**
     * Assigned only in the update result callback; onCreateView works with its own final local
     * sensor instead.
     */
    private Sensor sensor;

    LineGraphSeries pressureSeries;
    LineGraphSeries temperatureSeries;

    /**
     * Sensor mode, 1 or 2. It is read from the preference with refreshSensorType(true) or set by
     * the mode buttons before the preference is rewritten.
     */
    private int selectedPosition = 1;

    private String incarId;
    private String sensorBda;
    /**
     * Working copy of the "SENSOR_TYPE_<incarId>" preference, which refreshSensorType rebuilds and
     * writes back.
     */
    private String sensorTypes = "";

    /**
     * The keys "FR", "RR", "RL" and "FL" are checked for null to choose each tyre label's colour.
     */
    private Map sensorMap;

    /**
     * Count of accepted log rows, raised together with each append so it matches the list sizes.
     * It sizes the DataPoint arrays and indexes the last accepted timestamp.
     */
    int pointCount = 0;
    /**
     * Axis bounds. readCsvFile replaces them with the floor of the minimum and the ceiling of the
     * maximum of the data. With no data the defaults are still padded, so the temperature axis
     * becomes -50..90.
     */
    int secondScaleMin = -50;
    int secondScaleMax = 80;
    int primaryScaleMax = 800;
    int primaryScaleMin = 0;

    /**
     * Parallel lists where index i in each refers to the same log row. timestamps holds Long
     * values that strictly increase, and the other two hold Double values; later casts rely on
     * these boxed types.
     */
    List pressures = new ArrayList();
    List temperatures = new ArrayList();
    List timestamps = new ArrayList();

    /**
     * Strips the year and one neighbouring separator from the locale's short date pattern and adds
     * a second line for the time. For example "M/d/yy" loses "/yy" and gives "M/d\nHH:mm", and
     * "dd.MM.yy" gives "dd.MM\nHH:mm".
     */
    SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
    String dateTimePattern = dateFormat.toPattern().replaceAll("\\W?[Yy]+\\W?", "")+"\nHH:mm";
    SimpleDateFormat timeFormatter = new SimpleDateFormat(dateTimePattern);

    /**
     * 86,400,000 ms. Dividing by it in long arithmetic truncates, so 1.9 days counts as 1.
     */
    long dayMillis = 24L * 60 * 60 * 1000;

    /**
     * When false, the scroll view's touch listener consumes every touch event and blocks
     * scrolling.
     */
    private boolean touchEnabled = true;

    /**
     * Boxes the value as Long; the tap listeners and series builders cast elements back with
     * (long).
     */
    private void addTimestamp(Long x) {
        timestamps.add(x);
    }

    /**
     * Boxes as Double, which the casts in the series builders, the tap listeners and
     * getMinValue/getMaxValue expect.
     */
    private void addPressure(double y) {
        pressures.add(y);
    }

    private void addTemperature(double y) {
        temperatures.add(y);
    }

    /**
     * Must run after readCsvFile has filled the lists and pointCount, since both series are built
     * from them here; readCsvFile calls it once after the file is read.
     */
    private void setupCharts() {
        pressureSeries = new LineGraphSeries<>(buildPressureSeries());
        // The built-in legend is hidden below, so the titles do not appear on the chart; the page
        // shows its own blue and red legend views instead.
        pressureSeries.setTitle(FoboApplication.instance.getString(R.string.pressure));
        pressureSeries.setColor(Color.BLUE);
        pressureSeries.setDrawDataPoints(true);
        pressureSeries.setDataPointsRadius(12.0F);
        // Finds the tapped point's row by scanning timestamps for an equal x value, then reads
        // pressure and temperature at that same index. For timestamps [t0, t1, t2], a tap at t1
        // breaks the loop with timePosition 1.
        pressureSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {
                int timePosition = 0;
                for (int i = 0; i < timestamps.size(); i++) {
                    if ((long) timestamps.get(i) == (long) dataPoint.getX())
                        break;
                    timePosition++;
                }
                ToastHelper.showToast(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.time) + ": " + timeFormatter.format(new Date((long) dataPoint.getX())) + "\n" + FoboApplication.instance.getString(R.string.pressure) + ": " + UnitConverter.formatPressureValue((Double) pressures.get(timePosition)) + " " + pressureUnit + "\n" + FoboApplication.instance.getString(R.string.temperature) + ": " + formatTemperature((Double) temperatures.get(timePosition)) + " " + temperatureUnit, false);
            }
        });
        temperatureSeries = new LineGraphSeries<>(buildTemperatureSeries());
        temperatureSeries.setTitle(FoboApplication.instance.getString(R.string.temperature));
        temperatureSeries.setColor(Color.RED);
        temperatureSeries.setDrawDataPoints(true);
        temperatureSeries.setDataPointsRadius(12.0F);
        // Same index lookup as the pressure listener, but this toast is shown with the application
        // context rather than the current activity.
        temperatureSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {
                int timePosition = 0;
                for (int i = 0; i < timestamps.size(); i++) {
                    if ((long) timestamps.get(i) == (long) dataPoint.getX())
                        break;
                    timePosition++;
                }

                ToastHelper.showToast(FoboApplication.instance.getApplicationContext(), FoboApplication.instance.getString(R.string.time) + ": " + timeFormatter.format(new Date((long) dataPoint.getX())) + "\n" + FoboApplication.instance.getString(R.string.pressure) + ": " + UnitConverter.formatPressureValue((Double) pressures.get(timePosition)) + " " + pressureUnit + "\n" + FoboApplication.instance.getString(R.string.temperature) + ": " + formatTemperature((Double) temperatures.get(timePosition)) + " " + temperatureUnit, false);
            }
        });

        // Temperature goes on the second scale so it keeps its own y range, which
        // refreshViewsLater sets apart from the pressure range.
        pressureGraph.addSeries(pressureSeries);
        pressureGraph.getSecondScale().addSeries(temperatureSeries);

        pressureGraph.getLegendRenderer().setVisible(false);

        // Enables scrolling and pinch zoom on both axes.
        pressureGraph.getViewport().setScrollable(true);
        pressureGraph.getViewport().setScrollableY(true);

        pressureGraph.getViewport().setScalableY(true);
        pressureGraph.getViewport().setScalable(true);

        // Fills the past_graph_label format with "today", "yesterday" or a day count taken from
        // the oldest reading.
        pressureGraph.getGridLabelRenderer().setHorizontalAxisTitle(String.format(FoboApplication.instance.getString(R.string.past_graph_label), getTimeRangeLabel()));
        // X values are epoch milliseconds and are printed with timeFormatter. Y decimals depend on
        // UnitConverter's pressure unit: psi gets one decimal, bar and ksc get two (2.456 gives
        // "2.46"), and any other unit is truncated to an integer.
        pressureGraph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {

            @Override
            public String formatLabel(double value, boolean isXAxis) {

                if (isXAxis) {
                    return timeFormatter.format(new Date((long) value));
                }

                if (UnitConverter.getPressureUnit().equals("psi") || UnitConverter.getPressureUnit().equals("psi")) {
                    return oneDecimalFormat.format(value);
                } else if (UnitConverter.getPressureUnit().equals("bar") || UnitConverter.getPressureUnit().equals("ksc")) {
                    return twoDecimalFormat.format(value);
                } else {
                    return String.valueOf((int) value);
                }

            }
        });
        // Temperature axis labels are truncated toward zero, so 23.7 shows as "23" and -3.7 as
        // "-3".
        pressureGraph.getSecondScale().setLabelFormatter(new DefaultLabelFormatter() {

            @Override
            public String formatLabel(double value, boolean isXAxis) {

                if (!isXAxis) {
                    return String.valueOf((int) value);
                } else {
                    return String.valueOf((int) value);
                }

            }
        });

        // Turning off human rounding keeps the labels at the exact viewport bounds set later
        // instead of rounded values.
        pressureGraph.getGridLabelRenderer().setHumanRounding(false);
        pressureGraph.getGridLabelRenderer().setNumHorizontalLabels(3);

        // Axis bounds and view visibility are applied after a delay in refreshViewsLater, not
        // here.
        refreshViewsLater();
    }

    /**
     * Assumes pointCount equals pressures.size(). DataPoint(Date, double) stores the date as epoch
     * milliseconds on x.
     */
    private DataPoint[] buildPressureSeries() {
        DataPoint[] data = new DataPoint[pointCount];
        for (int i = 0; i < pressures.size(); i++) {
            data[i] = new DataPoint(new Date((long) (timestamps.get(i))), (double) pressures.get(i));
        }
        return data;
    }

    /**
     * Same construction as the pressure series, over temperatures with the shared timestamps.
     */
    private DataPoint[] buildTemperatureSeries() {
        DataPoint[] data = new DataPoint[pointCount];
        for (int i = 0; i < temperatures.size(); i++) {
            data[i] = new DataPoint(new Date((long) (timestamps.get(i))), (double) temperatures.get(i));
        }
        return data;
    }

    /**
     * Measures the age of the oldest reading at index 0 in whole days. Under 1 gives "today", 1
     * gives "yesterday", and more uses last_days; for example, a first reading 3.5 days old yields
     * "3". An empty list also gives "today".
     */
    private String getTimeRangeLabel() {
        if (!timestamps.isEmpty()) {
            long diffDays = (new Date().getTime() - (long) timestamps.get(0)) / dayMillis;
            if (diffDays < 1) {
                return FoboApplication.instance.getString(R.string.today);
            } else if (diffDays >= 1 && diffDays < 2) {
                return FoboApplication.instance.getString(R.string.yesterday);
            } else {
                return String.format(FoboApplication.instance.getString(R.string.last_days), String.valueOf(Math.round(diffDays)));
            }
        }
        return FoboApplication.instance.getString(R.string.today);
    }

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is created. On RESULT_OK it looks the sensor up again by BDA to refresh
     * the firmware text and the update button; other results change nothing.
     */
    ActivityResultLauncher<Intent> oadLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            Log.e("SensorInfoFragment", "onActivityResult: startOadForResult = " + result);
            if (result.getResultCode() == Activity.RESULT_OK) {
                sensor = Sensor.getInstance(sensorBda);
                if (sensor == null || sensor.getBda() == null) {
                    return;
                } else {
                    if(sensor.getFirmware() == null || sensor.getFirmware().isEmpty()) {
                        firmwareText.setText("-");
                    } else {
                        firmwareText.setText(sensor.getFirmware());
                    }

                    if (!isReadOnly && sensor.getType().equals("FT2")) {
                        // The update button hides only on an exact string match with the stored
                        // latest version; the literal default is used when the preference is
                        // unset.
                        String latestFirmware = FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_TI_FIRMWARE", "FBMSSR_R01.03.05");
                        if (latestFirmware.equals(sensor.getFirmware())) {
                            updateButton.setVisibility(View.GONE);
                        } else {
                            updateButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        updateButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    });


    /**
     * Passes the car id and BDA to OadActivity; its result arrives in oadLauncher's callback.
     */
    private void openOadActivity() {
        Intent oadIntent = new Intent(FoboApplication.instance.getCurrentActivity(), OadActivity.class);
        oadIntent.putExtra("incarId", incarId);
        oadIntent.putExtra("bda", sensorBda);
        if(oadLauncher != null) {
            oadLauncher.launch(oadIntent);
        }
    }


    /**
     * new Handler() binds to the calling thread's Looper, which is the main thread here because
     * readCsvFile runs from a main-thread post. The posted code changes the scale fields in place,
     * so each run widens the bounds again from their current values.
     */
    private void refreshViewsLater() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingIndicator.setVisibility(View.GONE);
                if (pressures.isEmpty() || temperatures.isEmpty()) {
                    noDataView.setVisibility(View.VISIBLE);
                    pressureGraph.setVisibility(View.GONE);
                    graphPlaceholder.setVisibility(View.GONE);
                } else {
                    noDataView.setVisibility(View.GONE);
                    pressureGraph.setVisibility(View.VISIBLE);
                    graphPlaceholder.setVisibility(View.VISIBLE);
                }
                pressureUnitLabel.setVisibility(View.VISIBLE);
                pressureUnitLabel.setText(String.format(FoboApplication.instance.getString(R.string.pressure_unit), pressureUnit));
                temperatureUnitLabel.setVisibility(View.VISIBLE);
                temperatureUnitLabel.setText(String.format(FoboApplication.instance.getString(R.string.temperature_unit), temperatureUnit));
                pressureLegend.setVisibility(View.VISIBLE);
                temperatureLegend.setVisibility(View.VISIBLE);

                // Pad the pressure axis by 50 kPa (in the current unit) on both sides
                if (primaryScaleMin <= UnitConverter.fromKpa(50))
                    primaryScaleMin = 0;
                else
                    primaryScaleMin -= (int) UnitConverter.fromKpa(50);
                // The pressure minimum drops to 0 when it is within one padding step of zero. If
                // fromKpa(50) were 50, data spanning 210..250 would become 160..300, and a minimum
                // of 30 would become 0.
                primaryScaleMax += (int) UnitConverter.fromKpa(50);

                pressureGraph.getViewport().setMinY(primaryScaleMin);
                pressureGraph.getViewport().setMaxY(primaryScaleMax);

                // A temperature minimum below -40 is clamped to -50; otherwise both ends widen by
                // 10, so 18..35 becomes 8..45.
                if (secondScaleMin < -40) {
                    secondScaleMin = -50;
                }
                else {
                    secondScaleMin -= 10;
                }
                secondScaleMax += 10;

                pressureGraph.getSecondScale().setMinY(secondScaleMin);
                pressureGraph.getSecondScale().setMaxY(secondScaleMax);
                // Redraws the graph so the new bounds take effect.
                pressureGraph.onDataChanged(false, false);
            }
        }, 500);


    }

    /**
     * Stores the arguments directly on the new instance; onCreateView and refreshSensorType read
     * incarId and sensorBda, and the mode preference key is built from incarId.
     */
    public static SensorInfoFragment newInstance(String incarId, boolean isReadOnly, String sensorBda, Map sensorMap) {
        SensorInfoFragment fragment = new SensorInfoFragment();
        fragment.incarId = incarId;
        fragment.isReadOnly = isReadOnly;
        fragment.sensorBda = sensorBda;
        fragment.sensorMap = sensorMap;
        Log.e("SensorInfoFragment", "newInstance: mSensorBda = "+sensorBda+", mSensorMap = "+sensorMap);
        return fragment;
    }

    /**
     * Reads midget_log.csv from the app's external files directory on the calling thread. A
     * missing file shows the no-data view and returns without building charts. A row that throws,
     * such as a short row or a non-numeric pressure, is logged and skipped, while an IOException
     * shows the no-data view and dismisses the graph dialog.
     */
    private void readCsvFile() {
        BufferedReader reader = null;
        String line = "";
        try {
            File csv_file = new File(FoboApplication.instance.getExternalFilesDir(null), "midget_log.csv");
            if (!csv_file.exists()) {
                Log.e("SensorInfoFragment", "readCsvFile: no file load");
                noDataView.setVisibility(View.VISIBLE);
                pressureGraph.setVisibility(View.GONE);
                graphPlaceholder.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);
                return;
            } else {
                reader = new BufferedReader(new FileReader(csv_file));
            }
            while ((line = reader.readLine()) != null) {
                String[] row = line.split(",");
                // The BDA column is compared after removing every non-alphanumeric character, so
                // "A1:B2:C3" matches a sensorBda of "A1B2C3".
                try {
                    // Columns: 2 = BDA, 3 = date & time, 4 = pressure (kPa), 5 = temperature; header rows are skipped
                    if (!row[2].equals("BDA") && !row[3].equals("Date & Time") && (row[2].replaceAll("[^a-zA-Z0-9]", "")).equals(sensorBda)) {
                        String dateTime = row[3];

                        if (!dateTime.equals("")) {
                            // Parsed in the device's default time zone; empty or unparseable dates
                            // skip the row.
                            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            try {
                                Date date = formatter.parse(dateTime);
                                long timeStamp = date.getTime();
                                // Whole days of age, truncated. A row 7 days 23 hours old gives 7
                                // and is kept, and a row dated in the future gives zero or less
                                // and is also kept.
                                long diffDays = (new Date().getTime() - timeStamp) / dayMillis;

                                // Only readings of the last 7 days with a valid pressure are plotted
                                if (diffDays <= 7 && Integer.parseInt(row[4]) != 2047 && Integer.parseInt(row[4]) != 1023) {
                                    // Only rows newer than the last accepted one are appended, so
                                    // file order matters: for rows at 10:00, 09:00 and 11:00, the
                                    // 09:00 row is dropped.
                                    if (timestamps.size() != 0) {
                                        if (timeStamp > (long) timestamps.get(pointCount - 1)) {
                                            addTimestamp(timeStamp);
                                            // Pressure is read as integer kPa and converted to the
                                            // display unit. The formatted temperature has any
                                            // comma changed to a dot so Double.parseDouble accepts
                                            // it, for example "23,5" becomes 23.5.
                                            addPressure(UnitConverter.fromKpa(Integer.parseInt(row[4])));
                                            addTemperature(Double.parseDouble(UnitConverter.formatTemperature(row[5]).replace(",", ".")));
                                            // The bounds are recomputed over the whole lists after
                                            // every accepted row, using the floor of the minimum
                                            // and the ceiling of the maximum.
                                            secondScaleMin = (int) getMinValue(temperatures);
                                            secondScaleMax = (int) getMaxValue(temperatures);
                                            primaryScaleMin = (int) getMinValue(pressures);
                                            primaryScaleMax = (int) getMaxValue(pressures);
                                            pointCount++;
                                        }
                                    } else {
                                        // First accepted row: there is no previous timestamp to
                                        // compare, so it is taken as is.
                                        addTimestamp(timeStamp);
                                        addPressure(UnitConverter.fromKpa(Integer.parseInt(row[4])));
                                        addTemperature(Double.parseDouble(UnitConverter.formatTemperature(row[5]).replace(",", ".")));
                                        secondScaleMin = (int) getMinValue(temperatures);
                                        secondScaleMax = (int) getMaxValue(temperatures);
                                        primaryScaleMin = (int) getMinValue(pressures);
                                        primaryScaleMax = (int) getMaxValue(pressures);
                                        pointCount++;
                                    }
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("SensorGraph", "readCsvFile: line = " + line + " has problem");
                }
            }
            reader.close();
            // Charts are built only after the whole file is read and only on this success path.
            setupCharts();
        } catch (IOException e) {
            noDataView.setVisibility(View.VISIBLE);
            pressureGraph.setVisibility(View.GONE);
            graphPlaceholder.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.GONE);
            DialogManager.dismissSensorGraphDialog();
            e.printStackTrace();
        }
    }

    /**
     * With getFromPref true it reads the mode from this BDA's entry; with false it writes
     * selectedPosition into that entry. The entry is assumed to be exactly "<bda>-<digit>", bda
     * length plus 2. For example, with "AAA-1,BBB-2" and BDA "BBB", start is 6, end is 11 and the
     * mode is "2". A missing entry is appended, an empty preference becomes a single entry, and
     * the string is saved back in every case.
     */
    private void refreshSensorType(boolean getFromPref) {
        try {
            // Stored per car as comma separated "<bda>-<mode>" entries
            sensorTypes = FoboApplication.instance.getStringPreference("SENSOR_TYPE_" + incarId, "");
            Log.e("SensorInfoFragment", "refreshType: sensorTypes = " + sensorTypes);
            if (!sensorTypes.isEmpty()) {
                if (sensorTypes.contains(sensorBda)) {
                    int start = sensorTypes.indexOf(sensorBda);
                    int end = start + sensorBda.length() + 2;
                    String subSensor = sensorTypes.substring(start, end);
                    if (getFromPref) {
                        String sensorMode = subSensor.substring((subSensor.length() - 1));
                        // Any mode character other than 1 or 2 falls back to mode 1.
                        if (sensorMode.equals("1") || sensorMode.equals("2")) {
                            selectedPosition = Integer.parseInt(sensorMode);
                        } else {
                            selectedPosition = 1;
                        }
                    } else {
                        sensorTypes = sensorTypes.replace(subSensor, sensorBda + "-" + selectedPosition);
                    }
                } else {
                    sensorTypes = sensorTypes + "," + sensorBda + "-" + selectedPosition;
                }
            } else {
                sensorTypes = sensorBda + "-" + selectedPosition;
            }
            FoboApplication.instance.putStringPreference("SENSOR_TYPE_" + incarId, sensorTypes);

            // The casts require both drawable resources to inflate as GradientDrawable. Mode 1
            // fills the first button and shows tick; mode 2 fills the second and shows tick_red.
            if (selectedPosition == 1) {
                firstModeButton.setBackground(FoboApplication.instance.getDrawable(R.drawable.button_background_filled));
                ((GradientDrawable) firstModeButton.getBackground()).setColor(getResources().getColor(R.color.green));
                secondModeButton.setBackground(FoboApplication.instance.getDrawable(R.drawable.button_background_outline));
                ((GradientDrawable) secondModeButton.getBackground()).setColor(getResources().getColor(R.color.colorPrimary));

                statusIcon.setImageDrawable(FoboApplication.instance.getDrawable(R.drawable.tick));
            } else if (selectedPosition == 2) {
                firstModeButton.setBackground(FoboApplication.instance.getDrawable(R.drawable.button_background_outline));
                ((GradientDrawable) firstModeButton.getBackground()).setColor(getResources().getColor(R.color.green));
                secondModeButton.setBackground(FoboApplication.instance.getDrawable(R.drawable.button_background_filled));
                ((GradientDrawable) secondModeButton.getBackground()).setColor(getResources().getColor(R.color.colorPrimary));

                statusIcon.setImageDrawable(FoboApplication.instance.getDrawable(R.drawable.tick_red));
            }
        } catch (Exception ex) {
            Intent sensorActivityIntent = new Intent(FoboApplication.instance.getCurrentActivity(), FoboMainActivity.class);
            startActivity(sensorActivityIntent);
            FoboApplication.instance.getCurrentActivity().finish();
        }
    }


    /**
     * Passes the fragment's live lists to the dialog, not copies made here; the button callback
     * only dismisses it.
     */
    private void showSensorDialog(Sensor sensor) {
        DialogManager.showSensorGraphDialog(getContext(), String.format(getString(R.string.sensor_graph_dialog_title), sensor.getName()), false, pressures, temperatures, timestamps, sensor.getBda(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DialogManager.dismissSensorGraphDialog();
            }
        });
    }

    /**
     * Requires a non-empty list of Double, since get(0) is read first. Returns the ceiling of the
     * maximum, so [2.1, 3.4] gives 4.
     */
    public Integer getMaxValue(List numbers) {
        double maxValue = (double) numbers.get(0);
        for (int i = 0; i < numbers.size(); i++) {
            if ((double) numbers.get(i) > maxValue) {
                maxValue = (double) numbers.get(i);
            }
        }
        return (int) Math.ceil(maxValue);
    }

    /**
     * Same precondition as getMaxValue. Returns the floor of the minimum, so [-2.5, 1.0] gives -3.
     */
    public Integer getMinValue(List numbers) {
        double minValue = (double) numbers.get(0);
        for (int i = 0; i < numbers.size(); i++) {
            if ((double) numbers.get(i) < minValue) {
                minValue = (double) numbers.get(i);
            }
        }
        return (int) Math.floor(minValue);
    }

    /**
     * The whole setup runs inside a try; any exception restarts the app through
     * SensorInfoActivity.restartApp(), and the inflated page is still returned.
     */
    @Override
    public View onCreateView(LayoutInflater myInflater, ViewGroup myContainer, Bundle savedInstanceState) {

        final ViewGroup myPage = (ViewGroup) myInflater.inflate(R.layout.activity_tyre_info_new, myContainer, false);

        try {

            if (incarId != null && !incarId.isEmpty()) {
            }

            // Pressure keeps the raw preference value, while temperature is turned into a
            // localized label; anything other than "celsius" counts as Fahrenheit.
            pressureUnit = FoboApplication.instance.getStringPreference("PRESSURE_UNIT", "kpa");

            if (FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius")) {
                temperatureUnit = getString(R.string.celsius);
            } else {
                temperatureUnit = getString(R.string.fahrenheit);
            }

            activity = getActivity();
            TextView sensor_name = myPage.findViewById(R.id.sensor_name);
            firmwareText = myPage.findViewById(R.id.textFirmwareVersion);
            TextView last_seen = myPage.findViewById(R.id.last_seen);
            TextView pressure_value = myPage.findViewById(R.id.pressure_value);
            TextView temperature_value = myPage.findViewById(R.id.temperature_value);
            ImageView battery_level = myPage.findViewById(R.id.battery_level);

            statusIcon = myPage.findViewById(R.id.tick);

            TextView front_right = myPage.findViewById(R.id.front_right);
            TextView back_right = myPage.findViewById(R.id.back_right);
            TextView back_left = myPage.findViewById(R.id.back_left);
            TextView front_left = myPage.findViewById(R.id.front_left);

            updateButton = myPage.findViewById(R.id.update_fw_entry);
            firstModeButton = myPage.findViewById(R.id.first_mode);
            secondModeButton = myPage.findViewById(R.id.second_mode);
            // Runs before the graph views are bound; it needs only the two mode buttons and
            // statusIcon, which are already assigned above.
            refreshSensorType(true);

            scrollView = myPage.findViewById(R.id.scroll_view);

            pressureGraph = myPage.findViewById(R.id.pressure_graph);
            graphPlaceholder = myPage.findViewById(R.id.graph_placeholder);
            pressureLegend = myPage.findViewById(R.id.pressure_legend);
            temperatureLegend = myPage.findViewById(R.id.temperature_legend);
            loadingIndicator = myPage.findViewById(R.id.loading_indicator);
            temperatureUnitLabel = myPage.findViewById(R.id.temperature_unit_label);
            pressureUnitLabel = myPage.findViewById(R.id.pressure_unit_label);
            noDataView = myPage.findViewById(R.id.no_data_available);

            // Start state: only the loading indicator is visible. refreshViewsLater or the no-data
            // paths in readCsvFile reveal the rest.
            pressureLegend.setBackgroundColor(Color.BLUE);
            temperatureLegend.setBackgroundColor(Color.RED);
            loadingIndicator.setVisibility(View.VISIBLE);
            pressureGraph.setVisibility(View.GONE);
            graphPlaceholder.setVisibility(View.GONE);
            pressureUnitLabel.setVisibility(View.GONE);
            noDataView.setVisibility(View.GONE);
            temperatureUnitLabel.setVisibility(View.GONE);
            pressureLegend.setVisibility(View.GONE);
            temperatureLegend.setVisibility(View.GONE);

            // Returning true consumes the touch, so scrolling is blocked only while touchEnabled
            // is false.
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return !touchEnabled;
                }
            });

            // Deferred by one second on a main-thread Handler; readCsvFile changes views, so it
            // must stay on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    readCsvFile();
                }
            }, 1000);

            // A tyre label whose key has a non-null value gets colorTyreLabelNormal, and the
            // others get colorTyreLabel; black is used when the theme attribute is missing.
            if (sensorMap != null && sensorMap.size() > 0) {
                if (sensorMap.get("FR") != null) {
                    front_right.setTextColor(MaterialColors.getColor(myPage, R.attr.colorTyreLabelNormal, Color.BLACK));
                } else {
                    front_right.setTextColor(MaterialColors.getColor(myPage, R.attr.colorTyreLabel, Color.BLACK));
                }

                if (sensorMap.get("RR") != null) {
                    back_right.setTextColor(MaterialColors.getColor(myPage, R.attr.colorTyreLabelNormal, Color.BLACK));
                } else {
                    back_right.setTextColor(MaterialColors.getColor(myPage, R.attr.colorTyreLabel, Color.BLACK));
                }

                if (sensorMap.get("RL") != null) {
                    back_left.setTextColor(MaterialColors.getColor(myPage, R.attr.colorTyreLabelNormal, Color.BLACK));
                } else {
                    back_left.setTextColor(MaterialColors.getColor(myPage, R.attr.colorTyreLabel, Color.BLACK));
                }

                if (sensorMap.get("FL") != null) {
                    front_left.setTextColor(MaterialColors.getColor(myPage, R.attr.colorTyreLabelNormal, Color.BLACK));
                } else {
                    front_left.setTextColor(MaterialColors.getColor(myPage, R.attr.colorTyreLabel, Color.BLACK));
                }
            }
            // This local sensor is captured by the click listeners below. When it is null, the
            // reading fields keep their layout defaults, but the mode buttons and placeholder
            // still get listeners.
            final Sensor sensor = Sensor.getInstance(sensorBda);
            if (sensor != null) {
                Log.e("SensorInfoFragment", "onCreateView: " + sensor.getBda() + " " + sensor.getFirmware() + " " + sensor.getTemperature() + " " + sensor.getBattery());
                long diffSec;

                String pressureText;
                String temperatureText;
                String batteryText;
                String batteryLevel;

                sensor_name.setText(sensor.getBda());
                // The last-seen value is treated as epoch seconds here and in the Date built
                // below.
                diffSec = (new Date().getTime()/1000 ) - sensor.getLastSeenTimestamp();

                // Sensors not seen for more than 5 minutes get the grey battery icon
                if(diffSec > 300) {
                    batteryLevel = "ic_batt_grey_";
                } else {
                    batteryLevel = "ic_batt_";
                }

                // Checks run in order: sensor error, then undefined, then a pressure of -1, then a
                // normal reading, so only the first matching state is shown.
                if (Sensor.isSensorError(sensor)) {
                    pressureText = FoboApplication.instance.getString(R.string.sensor_error);
                    temperatureText = FoboApplication.instance.getString(R.string.sensor_error);
                    batteryText = FoboApplication.instance.getString(R.string.sensor_error);
                    battery_level.setImageDrawable(FoboApplication.getDrawable2("ic_batt_missing"));
                } else if (Sensor.isSensorUndefined(sensor)) {
                    pressureText = getString(R.string.sensor_empty);
                    temperatureText = UnitConverter.formatTemperature(String.valueOf(sensor.getTemperature())) + temperatureUnit;
                    // The raw battery value is divided by 1000 and shown with two decimals, so
                    // 3012 gives "3.01".
                    batteryText = twoDecimalFormat.format(sensor.getBattery() / 1000.0);
                    // The icon name is the prefix plus the level string, for example
                    // "ic_batt_grey_" + "50" gives "ic_batt_grey_50".
                    batteryLevel += MainTyresFragment.getBatteryLevel(sensor.getBattery(), sensor.getTemperature(), sensor.getType());
                    battery_level.setImageDrawable(FoboApplication.getDrawable2(batteryLevel));
                } else if (sensor.getPressure() == -1) {
                    pressureText = getString(R.string.sensor_empty);
                    temperatureText = getString(R.string.sensor_empty);
                    batteryText = getString(R.string.sensor_empty);
                    battery_level.setImageDrawable(FoboApplication.getDrawable2("ic_batt_unknown"));
                } else {

                    // Readings below 10 are shown as 0. Other readings add the gauge pressure
                    // rounded up, so 230 with a gauge of 1.2 gives 232 before formatting.
                    if (sensor.getPressure() < 10) {
                        pressureText = UnitConverter.formatPressure(0);
                    } else {
                        pressureText = UnitConverter.formatPressure(
                                sensor.getPressure() + ((int) Math.ceil(GaugePressureHelper.getGaugePressure()))
                        );
                    }
                    pressureText += " " + pressureUnit;

                    temperatureText = UnitConverter.formatTemperature(String.valueOf(sensor.getTemperature())) + temperatureUnit;
                    batteryText = twoDecimalFormat.format(sensor.getBattery() / 1000.0);
                    batteryLevel += MainTyresFragment.getBatteryLevel(sensor.getBattery(), sensor.getTemperature(), sensor.getType());
                    battery_level.setImageDrawable(FoboApplication.getDrawable2(batteryLevel));
                }

                pressure_value.setText(pressureText);
                temperature_value.setText(temperatureText);


                // Seconds are converted to milliseconds in long arithmetic, then formatted
                // day-first in the device time zone.
                Date utcDate = new Date(sensor.getLastSeenTimestamp() * 1000L);

                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getDefault());
                last_seen.setText(sdf.format(utcDate));
                if (sensor.getFirmware() == null || sensor.getFirmware().isEmpty()) {
                    firmwareText.setText("-");
                } else {
                    firmwareText.setText(sensor.getFirmware());
                }
                // The button appears only when the page is editable, the sensor type is "FT2" and
                // its firmware differs from the latest version.
                if (!isReadOnly && sensor.getType().equals("FT2")) {
                    String latestFirmware = FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_TI_FIRMWARE", "FBMSSR_R01.03.05");
                    if (latestFirmware.equals(sensor.getFirmware())) {
                        updateButton.setVisibility(View.GONE);
                    } else {
                        updateButton.setVisibility(View.VISIBLE);
                        updateButton.setBackgroundTintList(ColorStateList.valueOf(MaterialColors.getColor(FoboApplication.instance.getApplicationContext(), R.attr.colorAccent, Color.BLACK)));
                        updateButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Battery level "100" starts the update at once, "50" asks for
                                // confirmation first, and any other level only shows a low-battery
                                // warning.
                                String batteryPercentage = MainTyresFragment.getBatteryLevel(sensor.getBattery(), sensor.getTemperature(), sensor.getType());
                                if (batteryPercentage.equals("100")) {
                                    openOadActivity();
                                } else if (batteryPercentage.equals("50")) {
                                    DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), getString(R.string.warning), getString(R.string.battery_warning), getString(R.string.yes), getString(R.string.no),

                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    openOadActivity();
                                                }
                                            }, null);
                                } else {
                                    DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), getString(R.string.low_battery), getString(R.string.low_battery_alert_message), null);
                                }
                            }
                        });
                    }
                } else {
                    updateButton.setVisibility(View.GONE);
                }
                // Positions 1 to 4 map to FR, RR, RL and FL. The matching label turns green and
                // bold and the others go to normal weight, keeping the colours set from sensorMap;
                // any other position changes nothing.
                if (sensor.getTirePosition() == 1) {
                    front_right.setTextColor(getResources().getColor(R.color.greenSensor));
                    front_right.setTypeface(null, Typeface.BOLD);
                    back_right.setTypeface(null, Typeface.NORMAL);
                    back_left.setTypeface(null, Typeface.NORMAL);
                    front_left.setTypeface(null, Typeface.NORMAL);
                } else if (sensor.getTirePosition() == 2) {
                    back_right.setTextColor(getResources().getColor(R.color.greenSensor));
                    front_right.setTypeface(null, Typeface.NORMAL);
                    back_right.setTypeface(null, Typeface.BOLD);
                    back_left.setTypeface(null, Typeface.NORMAL);
                    front_left.setTypeface(null, Typeface.NORMAL);
                } else if (sensor.getTirePosition() == 3) {
                    back_left.setTextColor(getResources().getColor(R.color.greenSensor));
                    front_right.setTypeface(null, Typeface.NORMAL);
                    back_right.setTypeface(null, Typeface.NORMAL);
                    back_left.setTypeface(null, Typeface.BOLD);
                    front_left.setTypeface(null, Typeface.NORMAL);
                } else if (sensor.getTirePosition() == 4) {
                    front_left.setTextColor(getResources().getColor(R.color.greenSensor));
                    front_right.setTypeface(null, Typeface.NORMAL);
                    back_right.setTypeface(null, Typeface.NORMAL);
                    back_left.setTypeface(null, Typeface.NORMAL);
                    front_left.setTypeface(null, Typeface.BOLD);
                }
            }
            // Each button sets the mode first, then refreshSensorType(false) saves it and restyles
            // both buttons.
            firstModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = 1;
                    refreshSensorType(false);
                }
            });
            secondModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = 2;
                    refreshSensorType(false);
                }
            });
            // Opens the graph dialog with the captured local sensor and the lists loaded so far.
            graphPlaceholder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSensorDialog(sensor);
                }
            });
        } catch (Exception e) {
            SensorInfoActivity.restartApp();
        }
        return myPage;
    }

    /**
     * The unit comes from UnitConverter, not from the field of the same name, which this local
     * hides. Fahrenheit keeps one decimal (74.66 gives "74.7"); every other unit truncates, so
     * 23.7 gives "23".
     */
    public String formatTemperature(double temperature) {
        String temperatureUnit = UnitConverter.getTempUnit();

        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        switch (temperatureUnit) {
            case "fahrenheit":
                return decimalFormat.format(temperature);
            case "celsius":
            default:
                return String.valueOf((int) temperature);
        }
    }
}
