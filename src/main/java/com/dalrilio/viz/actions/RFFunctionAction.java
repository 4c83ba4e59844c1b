/*
 * Calls a named function on a target object. "function" names it, "target" picks the object (or
 * else the firing one), and every other property, evaluated for the firing object, becomes a
 * parameter. Returns whether the target applied it; an unsupported function is logged and yields
 * false rather than throwing.
 */
package com.dalrilio.viz.actions;

import android.util.Log;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

/**
 * Handles the "function" action: applies the function named by "function" to the target, with the
 * action's other properties (evaluated) as its parameters.
 */
public class RFFunctionAction extends RFAction {

    public RFFunctionAction(String onOperation, String condition) throws RFActionException {
        super(onOperation, condition);
    }

    @Override
    public String getName() {
        return "function";
    }

    @Override
    public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException,
            Exception {
        if (!super.execute(rfObject, sandbox)) {
            return false;
        }
        String function = getProperties().getStringProperty("function", rfObject, null, sandbox);
        if (function == null) {
            // A missing function name throws before any target lookup.
            throw new RFActionException("function: function not specified");
        }
        RFObject target = findTarget(rfObject, sandbox);

        RFPropertiesImpl parameters = new RFPropertiesImpl();
        // "function" and "target" are dropped so that only the call's own arguments reach
        // applyFunction. For example, function=scroll, target=list, index=3 gives the parameters
        // {index=3}.
        parameters.set(evaluateTagValues(rfObject, sandbox, "function", "target"));

        boolean fApplied = target.applyFunction(function, parameters);
        if (!fApplied) {
            Log.e(TAG, "function " + function + " not supported by " + target.getId());
        }
        return fApplied;
    }
}
