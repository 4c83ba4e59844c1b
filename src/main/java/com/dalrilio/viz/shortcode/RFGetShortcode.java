/*
 * Reads one property through the widget's batch getter. A list holding a single TagValue with a
 * null value is passed in, and whatever value is left in that TagValue afterwards is returned, or
 * "" when it is still null.
 */
package com.dalrilio.viz.shortcode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.widgets.RFWidget;

/** [get id="widgetId" property="p"]: the widget's current value of that property. */
public class RFGetShortcode extends RFShortcode {
    @Override
    public String evaluate(Map<String, String> attributes, RFObject caller, RFSandbox sandbox) throws RFShortcodeException {
        RFWidget widget = getWidget(attributes, sandbox, "get");
        String property = getRequired(attributes, "property", "get");
        List<TagValue> tagValueList = new ArrayList<TagValue>(1);
        TagValue tagValue = new TagValue(property, null);
        tagValueList.add(tagValue);
        widget.getProperties(tagValueList);
        return (tagValue.mValue == null) ? "" : tagValue.mValue;
    }
}
