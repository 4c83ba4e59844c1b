package com.dalrilio.viz.shortcode;

import java.util.Map;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFShortcodeException;

/** [form id="widgetId"]: the widget's form value (a checkbox gives YES/NO), "" when it has none. */
public class RFFormShortcode extends RFShortcode {
    @Override
    public String evaluate(Map<String, String> attributes, RFObject caller, RFSandbox sandbox) throws RFShortcodeException {
        String value = getWidget(attributes, sandbox, "form").getFormValue();
        return (value == null) ? "" : value;
    }
}
