/*
 * Removes a widget from the widget tree. The target, named by "target" or else the firing object,
 * must be a widget with a parent. It is removed from that parent, the parent is flagged, and the
 * loaded view is laid out again.
 */
package com.dalrilio.viz.actions;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * Handles the "delete_widget" action: takes the target widget out of its parent and lays the
 * parent out again.
 */
public class RFDeleteWidgetAction extends RFAction {

    public RFDeleteWidgetAction(String onOperation, String condition) throws RFActionException {
        super(onOperation, condition);
    }

    @Override
    public String getName() {
        return "delete_widget";
    }

    @Override
    public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException,
            Exception {
        if (!super.execute(rfObject, sandbox)) {
            return false;
        }
        // Without a target property this is the firing widget itself, so an action can delete its
        // own owner.
        RFObject target = findTarget(rfObject, sandbox);
        // A data provider, or a widget without a parent, cannot be removed this way, and both
        // cases throw.
        if (!(target instanceof RFWidget) || ((RFWidget) target).getParent() == null) {
            throw new RFActionException("delete_widget: " + target.getId() + " is not a child widget");
        }
        RFWidget widget = (RFWidget) target;
        RFWidget parent = widget.getParent();
        parent.removeSubview(widget);
        // Flags the parent before the layout that follows, which is run on the parent's activity.
        parent.setLayoutFlag(true);
        parent.getLoadView().layout(parent.getActivity());
        return true;
    }
}
