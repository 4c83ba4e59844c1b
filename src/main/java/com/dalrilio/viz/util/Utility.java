package com.dalrilio.viz.util;

import android.graphics.Color;
import android.util.Log;

/**
 * Parsing of RFML property values and logging helpers.
 */
public class Utility {

    static final String TAG = "Utility";

    public static void LogException(String tag, Throwable ex) {
        Log.e(tag, ex.getClass().getSimpleName() + ": " + ex.getMessage(), ex);
    }

    /**
     * YES, true and 1 (any case, surrounding blanks ignored) are true; anything else, null
     * included, is false.
     */
    public static boolean getBoolean(String value) {
        if (value == null) {
            return false;
        }
        String s = value.trim();
        return s.equalsIgnoreCase("YES") || s.equalsIgnoreCase("true") || s.equals("1");
    }

    public static String toYesNo(boolean value) {
        return value ? "YES" : "NO";
    }

    /**
     * The ARGB value of "#RRGGBB", "#AARRGGBB" or a colour name that Color.parseColor knows
     * ("red", "white", ...). A missing or unknown colour is logged and gives 0 (transparent).
     */
    public static int getColorHexValue(String value) {
        if (value == null || value.trim().length() == 0) {
            return 0;
        }
        try {
            return Color.parseColor(value.trim());
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "unknown color " + value);
            return 0;
        }
    }

    /**
     * Parses a number, ignoring surrounding blanks; throws NumberFormatException when it is not one.
     */
    public static float parseFloat(String value) {
        if (value == null) {
            throw new NumberFormatException("null");
        }
        return Float.parseFloat(value.trim());
    }

    /**
     * The whole-number part of a percentage: "50%" gives 50, "12.5%" gives 12.
     */
    public static int getPercentageValue(String value) {
        String s = value.trim();
        if (s.endsWith("%")) {
            s = s.substring(0, s.length() - 1);
        }
        return (int) parseFloat(s);
    }

    public static boolean isFileResource(String path) {
        return path != null && path.startsWith("file://");
    }

    public static boolean isDeviceResource(String path) {
        return path != null && path.startsWith("device://");
    }

    public static boolean isDocsResource(String path) {
        return path != null && path.startsWith("docs://");
    }

    public static boolean isCacheResource(String path) {
        return path != null && path.startsWith("cache://");
    }
}
