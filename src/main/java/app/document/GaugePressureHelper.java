/*
 * Converts the shared static altitude into a pressure reading by piecewise linear interpolation
 * over a fixed table of breakpoint pairs. The reading is 0 when the GAUGE_PRESSURE preference
 * reads false, when altitude is negative, or when altitude is above the last breakpoint. Callers
 * set altitude first and then call getGaugePressure, which reads only that field and the
 * preference. Each interpolating branch logs the value it returns, computed with the same formula
 * as its return.
 */
package app.document;

import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;

/**
 * Every member is static and the class is abstract, so it is used through the class name and never
 * instantiated directly.
 */
public abstract class GaugePressureHelper {
    /**
     * Shared mutable input read on every call. Its default of 0 yields a pressure of 0 through the
     * first segment. Being an int, it only takes whole units.
     */
    public static int altitude = 0;

    // Interpolates the gauge pressure linearly between fixed altitude breakpoints
    public static float getGaugePressure() {
        // The second argument is passed as the default for this key. When the preference reads
        // false, the method returns 0 at once and logs nothing.
        if(FoboApplication.instance.getBooleanPreference("GAUGE_PRESSURE",true)) {
            Log.e("GaugePressureHelper","Altitude Value: "+String.valueOf(altitude));

            // Negative altitudes are clamped to a pressure of 0 rather than extrapolated below the
            // first breakpoint.
            if(altitude < 0){
                Log.e("GaugePressureHelper","Gauge Pressure: "+String.valueOf(0));
                return 0;
            } else  if (altitude >= 0 && altitude <= 152) {
                Log.e("GaugePressureHelper","Gauge Pressure: "+String.valueOf(((((float)1.5-(float)0)/((float)(152)-(float)0))*((float)altitude -(float)0))+(float)0));
                return ((((float)1.5 - (float)0)/((float)(152) - (float)0))*((float)altitude - (float)0))+(float)0;
            } else if(altitude > 152 && altitude <= 305) {
                Log.e("GaugePressureHelper","Gauge Pressure: "+String.valueOf(((((float)3.3-(float)1.5)/((float)(305)-(float)152))*((float)altitude -(float)152))+(float)1.5));
                return ((((float)3.3 - (float)1.5)/((float)(305) - (float)152))*((float)altitude - (float)152))+(float)1.5;
            } else if(altitude > 305 && altitude <= 457) {
                Log.e("GaugePressureHelper","Gauge Pressure: "+String.valueOf(((((float)5.0-(float)3.3)/((float)(457)-(float)305))*((float)altitude -(float)305))+(float)3.3));
                return ((((float)5.0 - (float)3.3)/((float)(457) - (float)305))*((float)altitude - (float)305))+(float)3.3;
            } else if(altitude > 457 && altitude <= 610) {
                // The logged expression adds 5 where the return adds 5.0, which is the same float
                // value.
                Log.e("GaugePressureHelper","Gauge Pressure: "+String.valueOf(((((float)6.8-(float)5.0)/((float)(610)-(float)457))*((float)altitude -(float)457))+(float)5));
                return ((((float)6.8 - (float)5.0)/((float)(610) - (float)457))*((float)altitude - (float)457))+(float)5.0;
            } else if(altitude > 610 && altitude <= 762) {
                Log.e("GaugePressureHelper","Gauge Pressure: "+String.valueOf(((((float)8.5-(float)6.8)/((float)(762)-(float)610))*((float)altitude -(float)610))+(float)6.8));
                return ((((float)8.5 - (float)6.8)/((float)(762) - (float)610))*((float)altitude - (float)610))+(float)6.8;
            } else if(altitude > 762 && altitude <= 914) {
                Log.e("GaugePressureHelper","Gauge Pressure: "+String.valueOf(((((float)10.2-(float)8.5)/((float)(914)-(float)762))*((float)altitude -(float)762))+(float)8.5));
                return ((((float)10.2 - (float)8.5)/((float)(914) - (float)762))*((float)altitude - (float)762))+(float)8.5;
            } else if(altitude > 914 && altitude <= 1067) {
                Log.e("GaugePressureHelper","Gauge Pressure: "+String.valueOf(((((float)11.9-(float)10.2)/((float)(1067)-(float)914))*((float)altitude -(float)914))+(float)10.2));
                return ((((float)11.9 - (float)10.2)/((float)(1067) - (float)914))*((float)altitude - (float)914))+(float)10.2;
            } else if(altitude > 1067 && altitude <= 1219) {
                Log.e("GaugePressureHelper","Gauge Pressure: "+String.valueOf(((((float)13.5-(float)11.9)/((float)(1219)-(float)1067))*((float)altitude -(float)1067))+(float)11.9));
                return ((((float)13.5 - (float)11.9)/((float)(1219) - (float)1067))*((float)altitude - (float)1067))+(float)11.9;
            } else if(altitude > 1219 && altitude <= 1372) {
                Log.e("GaugePressureHelper","Gauge Pressure: "+String.valueOf(((((float)15.1-(float)13.5)/((float)(1372)-(float)1219))*((float)altitude -(float)1219))+(float)13.5));
                return ((((float)15.1 - (float)13.5)/((float)(1372) - (float)1219))*((float)altitude - (float)1219))+(float)13.5;
            } else if(altitude > 1372 && altitude <= 1524) {
                Log.e("GaugePressureHelper","Gauge Pressure: "+String.valueOf(((((float)16.7-(float)15.1)/((float)(1524)-(float)1372))*((float)altitude -(float)1372))+(float)15.1));
                return ((((float)16.7 - (float)15.1)/((float)(1524) - (float)1372))*((float)altitude - (float)1372))+(float)15.1;
            } else if(altitude > 1524 && altitude <= 1829) {
                Log.e("GaugePressureHelper","Gauge Pressure: "+String.valueOf(((((float)19.8-(float)16.7)/((float)(1829)-(float)1524))*((float)altitude -(float)1524))+(float)16.7));
                return ((((float)19.8 - (float)16.7)/((float)(1829) - (float)1524))*((float)altitude - (float)1524))+(float)16.7;
            } else if(altitude > 1829 && altitude <= 2134) {
                Log.e("GaugePressureHelper","Gauge Pressure: "+String.valueOf(((((float)22.8-(float)19.8)/((float)(2134)-(float)1829))*((float)altitude -(float)1829))+(float)19.8));
                return ((((float)22.8 - (float)19.8)/((float)(2134) - (float)1829))*((float)altitude - (float)1829))+(float)19.8;
            } else if(altitude > 2134 && altitude <= 2438) {
                Log.e("GaugePressureHelper","Gauge Pressure: "+String.valueOf(((((float)25.7-(float)22.8)/((float)(2438)-(float)2134))*((float)altitude -(float)2134))+(float)22.8));
                return ((((float)25.7 - (float)22.8)/((float)(2438) - (float)2134))*((float)altitude - (float)2134))+(float)22.8;
            } else if(altitude > 2438 && altitude <= 2743) {
                Log.e("GaugePressureHelper","Gauge Pressure: "+String.valueOf(((((float)28.6-(float)25.7)/((float)(2743)-(float)2438))*((float)altitude -(float)2438))+(float)25.7));
                return ((((float)28.6 - (float)25.7)/((float)(2743) - (float)2438))*((float)altitude - (float)2438))+(float)25.7;
            } else if(altitude > 2743 && altitude <= 3048) {
                Log.e("GaugePressureHelper","Gauge Pressure: "+String.valueOf(((((float)31.3-(float)28.6)/((float)(3048)-(float)2743))*((float)altitude -(float)2743))+(float)28.6));
                return ((((float)31.3 - (float)28.6)/((float)(3048) - (float)2743))*((float)altitude - (float)2743))+(float)28.6;
            } else if(altitude > 3048 && altitude <= 4572) {
                Log.e("GaugePressureHelper","Gauge Pressure: "+String.valueOf(((((float)43.8-(float)31.3)/((float)(4572)-(float)3048))*((float)altitude -(float)3048))+(float)31.3));
                return ((((float)43.8 - (float)31.3)/((float)(4572) - (float)3048))*((float)altitude - (float)3048))+(float)31.3;
            } else if(altitude > 4572 && altitude <= 6096) {
                Log.e("GaugePressureHelper","Gauge Pressure: "+String.valueOf(((((float)54.4-(float)43.8)/((float)(6096)-(float)4572))*((float)altitude -(float)4572))+(float)43.8));
                return ((((float)54.4 - (float)43.8)/((float)(6096) - (float)4572))*((float)altitude - (float)4572))+(float)43.8;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }
}
