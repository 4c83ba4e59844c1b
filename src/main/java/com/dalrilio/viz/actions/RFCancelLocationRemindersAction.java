/*
 * Removes the proximity alerts that remind_near_location registered. It walks the static
 * sReminders list shared with RFCreateLocationReminderAction, unregisters each PendingIntent from
 * the LocationManager and cancels it, then empties the list.
 */
package com.dalrilio.viz.actions;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

/**
 * Handles the "cancel_all_location_reminders" action: removes every proximity alert that
 * remind_near_location made.
 */
public class RFCancelLocationRemindersAction extends RFAction {

    public RFCancelLocationRemindersAction(String onOperation, String condition) throws RFActionException {
        super(onOperation, condition);
    }

    @Override
    public String getName() {
        return "cancel_all_location_reminders";
    }

    @Override
    public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException,
            Exception {
        if (!super.execute(rfObject, sandbox)) {
            return false;
        }
        LocationManager locationManager = (LocationManager) rfObject.getActivity()
                .getSystemService(Context.LOCATION_SERVICE);
        // Locks the same list that RFCreateLocationReminderAction locks. This way no reminder is
        // added, and no request code is taken from the list size, while the list is being drained.
        synchronized (RFCreateLocationReminderAction.sReminders) {
            for (PendingIntent pendingIntent : RFCreateLocationReminderAction.sReminders) {
                locationManager.removeProximityAlert(pendingIntent);
                pendingIntent.cancel();
            }
            // Clearing the list keeps a second cancel from revisiting intents that were already
            // cancelled. It also restarts the next reminder's request code at 0.
            RFCreateLocationReminderAction.sReminders.clear();
        }
        return true;
    }
}
