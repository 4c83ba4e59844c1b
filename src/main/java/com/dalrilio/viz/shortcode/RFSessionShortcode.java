package com.dalrilio.viz.shortcode;

import java.util.Map;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.actions.RFSetAction;
import com.dalrilio.viz.exceptions.RFShortcodeException;

/** [session name="k"]: the value the set action keeps in memory, "" when none is set. */
public class RFSessionShortcode extends RFShortcode {
    @Override
    public String evaluate(Map<String, String> attributes, RFObject caller, RFSandbox sandbox) throws RFShortcodeException {
        String value = RFSetAction.getSessionValue(getRequired(attributes, "name", "session"));
        return (value == null) ? "" : value;
    }
}
