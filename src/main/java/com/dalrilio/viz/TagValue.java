package com.dalrilio.viz;

import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.shortcode.RFShortcode;
import com.dalrilio.viz.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One RFML property: the element name (mTag) and its text (mValue). The text as written in the
 * RFML is kept apart (getRawValue), so an evaluated copy still knows its shortcodes.
 */
public class TagValue {
    public String mTag;
    public String mValue;
    protected String mRawValue;

    public TagValue(String tag, String value) {
        mTag = tag;
        mValue = value;
        mRawValue = value;
    }

    /**
     * The value before shortcode evaluation (the current value when none was given).
     */
    public String getRawValue() {
        return mRawValue != null ? mRawValue : mValue;
    }

    /**
     * &lt;tag&gt;value&lt;/tag&gt;: the current value, or the raw one when evalShortcodes is false.
     * A value with markup is written as CDATA.
     */
    public String toXML(boolean evalShortcodes) {
        String value = evalShortcodes ? mValue : getRawValue();
        if (value == null) {
            value = "";
        }
        if (value.indexOf('<') >= 0 || value.indexOf('&') >= 0) {
            value = "<![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]>";
        }
        return "<" + mTag + ">" + value + "</" + mTag + ">";
    }

    public static TagValue find(String tag, List<TagValue> tagValues) {
        if (tagValues != null) {
            for (TagValue tagValue : tagValues) {
                if (tagValue.mTag.equals(tag)) {
                    return tagValue;
                }
            }
        }
        return null;
    }

    /**
     * The first tag value in the list whose tag is one of tags.
     */
    public static TagValue findAny(String[] tags, List<TagValue> tagValues) {
        if (tags != null && tagValues != null) {
            for (TagValue tagValue : tagValues) {
                for (String tag : tags) {
                    if (tagValue.mTag.equals(tag)) {
                        return tagValue;
                    }
                }
            }
        }
        return null;
    }

    public static String findString(String tag, List<TagValue> tagValues, String defaultValue) {
        TagValue tagValue = find(tag, tagValues);
        return (tagValue == null || tagValue.mValue == null) ? defaultValue : tagValue.mValue;
    }

    public static List<TagValue> copy(List<TagValue> tagValues) {
        if (tagValues == null) {
            return null;
        }
        List<TagValue> copyList = new ArrayList<TagValue>(tagValues.size());
        for (TagValue tagValue : tagValues) {
            TagValue tagValueCopy = new TagValue(tagValue.mTag, tagValue.mValue);
            tagValueCopy.mRawValue = tagValue.mRawValue;
            copyList.add(tagValueCopy);
        }
        return copyList;
    }

    /**
     * A copy of the list with the shortcodes of every value evaluated for caller; the given tag
     * values are left as they are.
     */
    public static List<TagValue> evaluateList(RFObject caller, List<TagValue> tagValues, RFSandbox sandbox)
            throws RFShortcodeException {
        List<TagValue> evaluated = copy(tagValues);
        if (evaluated == null) {
            return new ArrayList<TagValue>();
        }
        for (TagValue tagValue : evaluated) {
            if (tagValue.mValue != null) {
                tagValue.mValue = RFShortcode.evaluateShortcodes(tagValue.mValue, caller, sandbox);
            }
        }
        return evaluated;
    }

    /**
     * One line a tag value, each indented to the given level.
     */
    public static String toXML(List<TagValue> tagValues, int indent, boolean evalShortcodes) {
        StringBuilder sb = new StringBuilder();
        if (tagValues != null) {
            for (TagValue tagValue : tagValues) {
                sb.append(StringUtil.indent(indent)).append(tagValue.toXML(evalShortcodes)).append("\n");
            }
        }
        return sb.toString();
    }
}
