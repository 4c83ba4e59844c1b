/*
 * Loads the view named by the evaluated "view" property through the firing object's load view,
 * replacing the current view.
 */
package com.dalrilio.viz.actions;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

/**
 * Handles the "navigate" action: loads the view named by "view" in place of the current one.
 */
public class RFNavigateAction extends RFAction {

    public RFNavigateAction(String onOperation, String condition) throws RFActionException {
        super(onOperation, condition);
    }

    @Override
    public String getName() {
        return "navigate";
    }

    @Override
    public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException,
            Exception {
        if (!super.execute(rfObject, sandbox)) {
            return false;
        }
        String view = getProperties().getStringProperty("view", rfObject, null, sandbox);
        // A missing view name throws instead of loading nothing.
        if (view == null) {
            throw new RFActionException("navigate: view not specified");
        }
        rfObject.getLoadView().loadView(view);
        return true;
    }
}
