package com.dalrilio.viz.shortcode;

import java.util.Map;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.widgets.RFWidget;

/** [form id="widgetId"]: the widget's form value (a checkbox gives YES/NO), "" when it has none. */
public class RFFormShortcode extends RFShortcode {
    @Override
    public String evaluate(Map<String, String> attributes, RFObject caller, RFSandbox sandbox) throws RFShortcodeException {
        String id = getRequired(attributes, "id", "form");
        RFWidget widget = sandbox.findWidgetById(id);
        if (widget == null) {
            throw new RFShortcodeException("form: widget " + id + " not found");
        }
        String value = widget.getFormValue();
        return (value == null) ? "" : value;
    }
}
