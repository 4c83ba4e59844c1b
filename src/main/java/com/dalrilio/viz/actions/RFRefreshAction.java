package com.dalrilio.viz.actions;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

/**
 * Handles the "refresh" action: the target re-applies its properties, then runs again (a data
 * provider reloads, a repeater reloads its rows).
 */
public class RFRefreshAction extends RFAction {

    public RFRefreshAction(String onOperation, String condition) throws RFActionException {
        super(onOperation, condition);
    }

    @Override
    public String getName() {
        return "refresh";
    }

    @Override
    public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException,
            Exception {
        if (!super.execute(rfObject, sandbox)) {
            return false;
        }
        RFObject target = findTarget(rfObject, sandbox);
        target.refreshProperties();
        target.execute(target);
        return true;
    }
}
