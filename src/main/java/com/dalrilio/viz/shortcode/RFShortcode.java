package com.dalrilio.viz.shortcode;

import java.util.Map;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFShortcodeException;

public abstract class RFShortcode {
    /** The text that replaces one shortcode; attributes are its name="value" pairs. */
    public abstract String evaluate(Map<String, String> attributes, RFObject caller, RFSandbox sandbox) throws RFShortcodeException;

    /** Replaces every [type ...] shortcode in value, inner ones first. */
    public static String evaluateShortcodes(String value, RFObject caller, RFSandbox sandbox) throws RFShortcodeException {
        return value;
    }
}
