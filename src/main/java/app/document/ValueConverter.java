/*
 * Coerces values of unknown type (Boolean, Integer, Long, Double or String) into Java primitives
 * and strings, falling back to a default instead of throwing. The numeric methods share one rule
 * for text: everything from the first '.' onward is dropped before parsing, so "12.9" becomes 12,
 * not 13. Parse failures are logged and leave the default in place.
 */
package app.document;

import android.util.Log;

public abstract class ValueConverter {

    private static boolean isBoolean(Object boolObject) {
        return boolObject instanceof Boolean;
    }

    private static boolean isInteger(Object intObject) {
        return intObject instanceof Integer;
    }

    private static boolean isLong(Object longObject) {
        return longObject instanceof Long;
    }

    private static boolean isDouble(Object doubleObject) {
        return doubleObject instanceof Double;
    }

    private static boolean isString(Object value) {
        return value instanceof String;
    }

    /**
     * A non-null value becomes its toString, and null gives an empty string. An Integer or Long
     * whose text is exactly 10 characters gets "00" in front, so 1234567890 gives "001234567890".
     */
    public static String asString(Object value) {
        String result = "";
        if (value == null) {
            return result;
        }
        result = value.toString();
        if (isString(value)) {
            result = value.toString();
        } else if (isInteger(value) || isLong(value)) {
            if (value.toString().length() == 10) {

                result = "00" + value.toString();
            }
        }
        return result;
    }

    /**
     * Strings match "true"/"1" or "false"/"0", ignoring case and surrounding spaces. Numbers go
     * through asInt, so 1.9 counts as true, and only the results 1 and 0 decide. Anything else,
     * such as "yes" or 2, keeps defaultValue.
     */
    public static boolean asBoolean(Object value, boolean defaultValue) {
        boolean result = defaultValue;
        if (value == null) {
            return result;
        }
        if (isBoolean(value)) {
            result = (Boolean) value;
        } else if (isString(value)) {
            if (value.toString().toLowerCase().trim().equals("true")
                    || value.toString().toLowerCase().trim().equals("1")) {
                result = true;
            } else if (value.toString().toLowerCase().trim().equals("false")
                    || value.toString().toLowerCase().trim().equals("0")) {
                result = false;
            }
        } else if (isInteger(value) || isLong(value) || isDouble(value)) {
            int tempValue = asInt(value);
            if (tempValue == 1) {
                result = true;
            } else if (tempValue == 0) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Long and Double are narrowed by casts, so 3000000000L wraps to -1294967296 and 2.9 truncates
     * to 2. Text like ".5" cuts down to an empty string, fails to parse and returns 0, as does any
     * unsupported type.
     */
    public static int asInt(Object value) {
        int result = 0;
        if (value == null) {
            return result;
        }
        if (isInteger(value)) {
            result = (int) value;
        } else if (isLong(value)) {
            result = (int) (long) value;
        } else if (isDouble(value)) {
            result = (int) (double) value;
        } else if (isString(value)) {
            try {
                String intStr = value.toString();
                if (intStr.contains(".")) {
                    intStr = intStr.substring(0, intStr.indexOf("."));
                }
                result = Integer.parseInt(intStr);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("SnapshotRepairHelper", "getInt: e " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Mirrors asInt with long range: an Integer widens and a Double truncates toward zero.
     */
    public static long asLong(Object value) {
        long result = 0;
        if (value == null) {
            return result;
        }
        if (isLong(value)) {
            result = (long) value;
        } else if (isInteger(value)) {
            result = (int) value;
        } else if (isDouble(value)) {
            result = (long) (double) value;
        } else if (isString(value)) {
            try {
                String intStr = value.toString();
                if (intStr.contains(".")) {
                    intStr = intStr.substring(0, intStr.indexOf("."));
                }
                result = Long.parseLong(intStr);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("SnapshotRepairHelper", "getLong: e " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Works like asInt but uses -1 as the fallback for null, unparsable text and unsupported
     * types. A genuine -1 input gives the same result as these failures.
     */
    public static int asIntOrNegative(Object value) {
        int result = -1;
        if (value == null) {
            return result;
        }
        if (isInteger(value)) {
            result = (int) value;
        } else if (isLong(value)) {
            result = (int) (long) value;
        } else if (isDouble(value)) {
            result = (int) (double) value;
        } else if (isString(value)) {
            String intStr = value.toString();
            if (intStr.contains(".")) {
                intStr = intStr.substring(0, intStr.indexOf("."));
            }
            try {
                result = Integer.parseInt(intStr);
            } catch (NumberFormatException e) {
                Log.e("SnapshotRepairHelper", "getIntOrNegative: e " + e.getMessage());
            }
        }
        return result;
    }

    public static String asNonNullString(Object intObject) {
        // Treats the literal text "null" as absent too, so a value whose toString is "null" gives
        // "".
        return intObject != null && !intObject.toString().equals("null") ? intObject.toString() : "";
    }
}
