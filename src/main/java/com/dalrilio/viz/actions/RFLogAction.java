package com.dalrilio.viz.actions;

import android.app.Activity;
import android.util.Log;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.track.TrackerUtil;

/**
 * Handles the "log" action: writes its message to the log and reports it as an event.
 */
public class RFLogAction extends RFAction {

    public RFLogAction(String onOperation, String condition) throws RFActionException {
        super(onOperation, condition);
    }

    @Override
    public String getName() {
        return "log";
    }

    @Override
    public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException,
            Exception {
        if (!super.execute(rfObject, sandbox)) {
            return false;
        }
        String message = getProperties().getStringProperty("message", rfObject, "", sandbox);
        Log.i(TAG, message);
        logRemote(rfObject.getActivity(), message);
        return true;
    }

    /** Hands the event to the analytics tracker. */
    public static void logRemote(Activity activity, String event) {
        TrackerUtil.trackEvent(event, null);
    }
}
