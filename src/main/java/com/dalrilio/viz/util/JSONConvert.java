package com.dalrilio.viz.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes JSON as XML elements without a document element: an object's members become elements
 * named by their keys, an array's members elements named itemName, e.g. {"a":[1,{"b":2}]} gives
 * "<a><item>1</item><item><b>2</b></item></a>".
 */
public class JSONConvert {

    public static String createXMLStringFromCollection(Object collection, String itemName) {
        StringBuilder sb = new StringBuilder();
        appendValue(sb, collection, itemName);
        return sb.toString();
    }

    private static void appendValue(StringBuilder sb, Object value, String itemName) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                appendElement(sb, elementName(key), object.opt(key), itemName);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                appendElement(sb, itemName, array.opt(i), itemName);
            }
        } else if (value != null && value != JSONObject.NULL) {
            escape(sb, value.toString());
        }
    }

    private static void appendElement(StringBuilder sb, String name, Object value, String itemName) {
        sb.append('<').append(name).append('>');
        appendValue(sb, value, itemName);
        sb.append("</").append(name).append('>');
    }

    /**
     * A key turned into an XML name: characters a name cannot hold become '_', and a name that
     * cannot start with its first character gets a leading '_', e.g. "1st name" gives "_1st_name".
     */
    private static String elementName(String key) {
        StringBuilder sb = new StringBuilder(key.length() + 1);
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            boolean fStart = Character.isLetter(c) || c == '_';
            if (i == 0 && !fStart) {
                sb.append('_');
            }
            sb.append(fStart || Character.isDigit(c) || c == '-' || c == '.' ? c : '_');
        }
        if (sb.length() == 0) {
            sb.append('_');
        }
        return sb.toString();
    }

    /**
     * Escapes markup characters and drops characters XML 1.0 does not allow.
     */
    private static void escape(StringBuilder sb, String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            default:
                if (c >= 0x20 || c == 0x9 || c == 0xA || c == 0xD) {
                    if (c != 0xFFFE && c != 0xFFFF) {
                        sb.append(c);
                    }
                }
            }
        }
    }
}
