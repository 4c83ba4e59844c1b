package com.dalrilio.viz;

import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.shortcode.RFShortcode;
import com.dalrilio.viz.util.Utility;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table of named string properties, kept in the order they were first set.
 */
public class RFPropertiesImpl {
    protected Map<String, RFPropertiesImpl.Property> mPropertyTable = new LinkedHashMap<String, RFPropertiesImpl.Property>();

    public String getStringProperty(String name, String defaultValue) {
        Property property = mPropertyTable.get(name);
        return (property == null || property.mValue == null) ? defaultValue : property.mValue;
    }

    /**
     * The property with its shortcodes evaluated for rfObject; defaultValue (as is) when absent.
     */
    public String getStringProperty(String name, RFObject rfObject, String defaultValue, RFSandbox sandbox)
            throws RFShortcodeException {
        String value = getStringProperty(name, null);
        return value == null ? defaultValue : RFShortcode.evaluateShortcodes(value, rfObject, sandbox);
    }

    public boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = getStringProperty(name, null);
        return value == null ? defaultValue : Utility.getBoolean(value);
    }

    /**
     * Sets the property to value with its shortcodes evaluated.
     */
    public void setStringProperty(String name, String value) throws RFShortcodeException {
        setProperty(name, value == null ? null : RFShortcode.evaluateShortcodes(value, null, null));
    }

    /**
     * Sets the property to value as given.
     */
    public void setProperty(String name, String value) {
        mPropertyTable.put(name, new Property(value));
    }

    public void set(List<TagValue> tagValues) {
        if (tagValues != null) {
            for (TagValue tagValue : tagValues) {
                setProperty(tagValue.mTag, tagValue.mValue);
            }
        }
    }

    /**
     * Fills the value of every tag value that names a property in the table.
     */
    public void get(List<TagValue> tagValues) {
        if (tagValues != null) {
            for (TagValue tagValue : tagValues) {
                Property property = mPropertyTable.get(tagValue.mTag);
                if (property != null) {
                    tagValue.mValue = property.mValue;
                }
            }
        }
    }

    public static class Property {
        public String mValue;

        public Property(String value) {
            mValue = value;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }
}
