package com.dalrilio.viz.shortcode;

import java.util.Map;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.actions.RFSetAction;
import com.dalrilio.viz.exceptions.RFShortcodeException;

/** [app name="k"]: the value the set action keeps in SharedPreferences, "" when none is set. */
public class RFAppShortcode extends RFShortcode {
    @Override
    public String evaluate(Map<String, String> attributes, RFObject caller, RFSandbox sandbox) throws RFShortcodeException {
        String name = getRequired(attributes, "name", "app");
        return RFSetAction.getAppPreferences(caller.getActivity()).getString(name, "");
    }
}
