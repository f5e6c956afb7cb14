/*
 * Scales pressure by toKelvin(20) divided by toKelvin(temperature), after parsing both strings. If
 * either string is null, the result is 0.
 */
package app.document;

public abstract class ValueScaler {

    public static float scaleFromString(String pressure, String temperature) {
        boolean allPreviousNotEmpty = pressure != null & temperature != null;
        if (allPreviousNotEmpty == true) {
            return Float.valueOf(pressure) / Float.valueOf(UnitConverter.toKelvin(Integer.valueOf(temperature))) * Float.valueOf(UnitConverter.toKelvin(20));
        }
        return Float.valueOf(String.valueOf(0));
    }
}
