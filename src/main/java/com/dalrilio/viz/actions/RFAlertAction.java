/*
 * Shows an alert dialog when the action fires and its condition holds. The title and message
 * properties are evaluated for the firing object, and the dialog is built on that object's
 * activity.
 */
package com.dalrilio.viz.actions;

import android.app.AlertDialog;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

/**
 * Handles the "alert" action: shows title and message in a dialog with an OK button.
 */
public class RFAlertAction extends RFAction {

    public RFAlertAction(String onOperation, String condition) throws RFActionException {
        super(onOperation, condition);
    }

    @Override
    public String getName() {
        return "alert";
    }

    @Override
    public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException,
            Exception {
        // The base execute evaluates the "if" condition. When it is false, no dialog is shown and
        // false is returned.
        if (!super.execute(rfObject, sandbox)) {
            return false;
        }
        // The OK button has no listener, so it only dismisses the dialog. show() returns at once,
        // so true is returned without waiting for the user.
        new AlertDialog.Builder(rfObject.getActivity())
                .setTitle(getProperties().getStringProperty("title", rfObject, null, sandbox))
                .setMessage(getProperties().getStringProperty("message", rfObject, null, sandbox))
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
}
