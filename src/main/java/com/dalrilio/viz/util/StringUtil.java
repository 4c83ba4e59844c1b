package com.dalrilio.viz.util;

/**
 * Small string helpers used by the widgets.
 */
public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True for a value such as "50%".
     */
    public static boolean isPercentage(String s) {
        return s != null && s.trim().endsWith("%");
    }

    /**
     * True when content, ignoring surrounding white space and case, already starts with header and
     * ends with trailer.
     */
    public static boolean hasSoftHeaderAndTrailer(String header, String trailer, String content) {
        if (content == null) {
            return false;
        }
        String s = content.trim().toLowerCase();
        return s.startsWith(header.toLowerCase()) && s.endsWith(trailer.toLowerCase());
    }

    /**
     * White space for the given indent level of the XML that toXML writes (two spaces a level).
     */
    public static String indent(int level) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < level; i++) {
            sb.append("  ");
        }
        return sb.toString();
    }
}
