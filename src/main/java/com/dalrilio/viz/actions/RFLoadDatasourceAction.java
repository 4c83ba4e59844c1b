/*
 * Makes a data provider load its data. The target must be a data provider, and its execute result
 * becomes the action's result.
 */
package com.dalrilio.viz.actions;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

/**
 * Handles the "load_datasource" action: the target data provider loads its data.
 */
public class RFLoadDatasourceAction extends RFAction {

    public RFLoadDatasourceAction(String onOperation, String condition) throws RFActionException {
        super(onOperation, condition);
    }

    @Override
    public String getName() {
        return "load_datasource";
    }

    @Override
    public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException,
            Exception {
        if (!super.execute(rfObject, sandbox)) {
            return false;
        }
        // With no target property the firing object itself is the target, so an action on a widget
        // with no target throws below.
        RFObject target = findTarget(rfObject, sandbox);
        if (!(target instanceof RFDataProvider)) {
            throw new RFActionException("load_datasource: " + target.getId() + " is not a data provider");
        }
        // The firing object, not the provider, is passed to execute.
        return target.execute(rfObject);
    }
}
