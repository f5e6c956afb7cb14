/*
 * Converts and formats distance, tire pressure and temperature values for display in the units the
 * user chose. Unit choices are read from the application's string preferences on every call, so
 * results always follow the current setting. Pressure is held in kPa: fromKpa and fromKpaFloat
 * convert to the chosen unit, toKpa converts back, and the format methods chain conversion with
 * unit-specific rounding. unitToIndex and indexToUnit map unit keys to 1-based positions shared by
 * pressure and temperature.
 */
package app.document;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import my.com.valletra.fobotire2.FoboApplication;

public abstract class UnitConverter {

    /**
     * Returns the double as text through String.valueOf, so 20 gives about 293.15.
     */
    public static String toKelvin(int celcius){
        return String.valueOf(celcius+273.15);
    }

    /**
     * With km, values of 1000 or more are divided by 1000 and smaller ones are kept: "2500" gives
     * "2.5" and "800" gives "800.0". With mile, values of 1000 or more are divided by 1609 ("1609"
     * gives "1.0") and smaller ones are multiplied by 1.094 ("500" gives "547.0"). Null or empty
     * text formats as "0.0". Any other unit returns the input unchanged, and non-numeric text
     * throws NumberFormatException.
     */
    public static String formatDistance(String dist) {
        double converted = 0;
        String text = dist;
        String distanceUnit = UnitConverter.getDistanceUnit();
        NumberFormat formatter = new DecimalFormat("0.0");
        switch (distanceUnit) {
            case "km":
                if (text != null && !text.equals("")) {
                    if (Double.parseDouble(text) >= 1000) {
                        converted = Double.parseDouble(text) / 1000;
                    } else {
                        converted = Double.parseDouble(text);
                    }
                }
                text = String.valueOf(formatter.format(converted));
                break;
            case "mile":
                if (text != null && !text.equals("")) {
                    if (Double.parseDouble(text) >= 1000) {
                        converted = Double.parseDouble(text) / 1609;
                    } else {
                        converted = Double.parseDouble(text) * 1.094;
                    }
                }
                text = String.valueOf(formatter.format(converted));
                break;
        }
        return text;
    }

    /**
     * A zero reading returns 0 before the unit matters, and unknown units pass kPa through. For
     * example, 220 kPa is about 31.9 psi, 2.2 bar or 2.24 ksc.
     */
    public static double fromKpa(int kpa) {
        String pressureUnit = UnitConverter.getPressureUnit();
        if (kpa == 0) {
            return 0;
        } else if (pressureUnit.equals("kpa")) {
            return kpa;
        } else if (pressureUnit.equals("psi")) {
            return kpa * 0.145038;
        } else if (pressureUnit.equals("bar")) {
            return kpa * 0.01;
        } else if (pressureUnit.equals("ksc")) {
            return kpa * 0.0101972;
        } else {
            return kpa;
        }
    }

    /**
     * Does the reverse of fromKpa, so 32 psi gives 220.64 kPa. The factors are rounded, so a round
     * trip can drift slightly (220.64 kPa converts back to about 32.001 psi).
     */
    public static double toKpa(float pressure){
        String pressureUnit = UnitConverter.getPressureUnit();

        if (pressure == 0) {
            return 0;
        } else if (pressureUnit.equals("kpa")) {
            return pressure;
        } else if (pressureUnit.equals("psi")) {
            return pressure * 6.895;
        } else if (pressureUnit.equals("bar")) {
            return pressure * 100;
        } else if (pressureUnit.equals("ksc")) {
            return pressure * 98.066;
        } else {
            return pressure;
        }
    }

    /**
     * Applies the same factors as fromKpa to fractional kPa readings.
     */
    public static double fromKpaFloat(float kpa) {
        String pressureUnit = UnitConverter.getPressureUnit();
        if (kpa == 0) {
            return 0;
        } else if (pressureUnit.equals("kpa")) {
            return kpa;
        } else if (pressureUnit.equals("psi")) {
            return kpa * 0.145038;
        } else if (pressureUnit.equals("bar")) {
            return kpa * 0.01;
        } else if (pressureUnit.equals("ksc")) {
            return kpa * 0.0101972;
        } else {
            return kpa;
        }
    }

    /**
     * Only fahrenheit converts; any other setting returns the input text unchanged, including
     * null. Empty input counts as 0 °C, so "" gives "32" and "25" gives "77", with the "0" pattern
     * rounding to a whole number.
     */
    public static String formatTemperature(String temperatureDisplay) {
        String temperatureUnit = UnitConverter.getTempUnit();
        double fahrenheit = 0;
        String text = temperatureDisplay;
        NumberFormat formatter = new DecimalFormat("0");
        switch (temperatureUnit) {
            case "fahrenheit":
                if (text == null || text.equals("")) {
                    text = "0";
                }
                fahrenheit = ((9.0 / 5.0) * Double.parseDouble(text)) + 32;
                text = formatter.format(fahrenheit);
                break;
        }
        return text;
    }

    public static String formatPressure(int kpa) {
        String finalString = "0";
        // Replaces the initial "0" in every case; the unit-specific rounding comes from
        // formatPressureValue.
        finalString = UnitConverter.formatPressureValue(UnitConverter.fromKpa(kpa));
        return finalString;
    }

    /**
     * An unrecognised unit gives an empty label.
     */
    public static String getPressureUnitLabel() {
        String label = "";
        String pressureUnit = UnitConverter.getPressureUnit();
        switch (pressureUnit) {
            case "kpa":
                label = "kPa";
                break;
            case "psi":
                label = "psi";
                break;
            case "bar":
                label = "bar";
                break;
            case "ksc":
                label = "ksc";
                break;
        }
        return label;
    }

    public static String formatPressureFloat(float kpa) {
        String finalString = "0";
        finalString = UnitConverter.formatPressureValue(UnitConverter.fromKpaFloat(kpa));
        return finalString;
    }

    public static String getDistanceUnit() {
        String Unit = "km";
        Unit = FoboApplication.instance.getStringPreference("DISTANCE_UNIT", "km");
        return Unit;
    }

    /**
     * Unknown keys map to 1, the same index as the defaults kpa and celsius. Pressure and
     * temperature share indices 1 and 2, so the index alone does not tell which setting it belongs
     * to.
     */
    public static int unitToIndex(String unit){
        switch (unit) {
            case "kpa":
            case "celsius":
                return 1;
            case "psi":
            case "fahrenheit":
                return 2;
            case "bar":
                return 3;
            case "ksc":
                return 4;
        }
        return 1;
    }

    /**
     * isTire picks the pressure or temperature key for indices 1 and 2. Indices 3 and 4 exist only
     * for pressure, so they return bar or ksc even when isTire is false. Any other index falls
     * back to the index-1 key, which mirrors the default in unitToIndex.
     */
    public static String indexToUnit(boolean isTire, int index){
        switch (index){
            case 1: return isTire? "kpa" : "celsius";
            case 2: return isTire? "psi" : "fahrenheit";
            case 3: return "bar";
            case 4: return "ksc";
            default: return isTire? "kpa" : "celsius";
        }
    }

    public static String getPressureUnit() {
        String Unit = "kpa";
        Unit = FoboApplication.instance.getStringPreference("PRESSURE_UNIT", "kpa");
        return Unit;
    }

    public static String getTempUnit() {
        String Unit = "celsius";
        Unit = FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius");
        return Unit;
    }

    /**
     * kpa and unknown units truncate to an integer, so 220.9 gives "220". bar and ksc show two
     * decimals, so 2.2434 gives "2.24". psi shows one decimal, so 31.908 gives "31.9".
     */
    public static String formatPressureValue(double convertedValue){
        String formatted = String.valueOf(convertedValue);
        String pressureUnit = UnitConverter.getPressureUnit();
        NumberFormat formatter = new DecimalFormat("0.00");
        NumberFormat oneDecimal = new DecimalFormat("0.0");

        switch (pressureUnit) {
            case "kpa":
            default:
                formatted = String.valueOf((int)convertedValue);
                break;
            case "bar":
                formatted =  formatter.format(convertedValue*0.05/0.05);
                break;
            case "psi":
                formatted =  oneDecimal.format((convertedValue));
                break;
            case "ksc":
                formatted =  formatter.format(convertedValue*0.05/0.05);
                break;
        }

        return formatted;
    }

    /**
     * Rounds instead of truncating before formatting. bar and ksc snap to the nearest 0.05: 2.2434
     * / 0.05 = 44.87, which rounds to 45 and gives "2.25". psi rounds to a whole number shown with
     * one decimal, so 31.908 gives "32.0". kpa still truncates.
     */
    public static String formatPressureRounded(double convertedValue){
        String formatted = String.valueOf(convertedValue);
        String pressureUnit = UnitConverter.getPressureUnit();
        NumberFormat formatter = new DecimalFormat("0.00");
        NumberFormat oneDecimal = new DecimalFormat("0.0");

        switch (pressureUnit) {
            case "kpa":
            default:
                formatted = String.valueOf((int)convertedValue);
                break;
            case "bar":
                formatted =  formatter.format(0.05*Math.round((convertedValue/0.05)));
                break;
            case "psi":
                formatted =  oneDecimal.format(Math.round((convertedValue)));
                break;
            case "ksc":
                formatted =  formatter.format(0.05*Math.round((convertedValue/0.05)));
                break;
        }

        return formatted;
    }

    /**
     * Chains fromKpa, formatPressureRounded and the last-digit overwrite. For example, 235 kPa in
     * bar rounds to "2.35" and is shown as "2.30", while 220 kPa in psi gives "32.0" unchanged.
     */
    public static String formatPressureWhole(int kpa){
        double val = UnitConverter.fromKpa(kpa);

        // Outside kPa, the last shown digit is always written as 0
        StringBuilder r = new StringBuilder(UnitConverter.formatPressureRounded(val));
        // kPa output is a whole number whose last digit carries the value, so it is left alone.
        if (!UnitConverter.getPressureUnit().equals("kpa")) {
            r.setCharAt(r.length() - 1, '0');
        }

        return r.toString();
    }

    public static String formatPressureFromString(String kpa){
        // Non-integer text such as "220.5", or an empty string, throws NumberFormatException.
        return formatPressureWhole(Integer.parseInt(kpa));
    }


}
