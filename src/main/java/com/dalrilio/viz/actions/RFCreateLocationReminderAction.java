package com.dalrilio.viz.actions;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the "remind_near_location" action: a proximity alert around latitude/longitude within
 * radius (meters) that broadcasts the message; cancel_all_location_reminders removes them all.
 */
public class RFCreateLocationReminderAction extends RFAction {
    /** Every alert still registered, in the order made. */
    static final List<PendingIntent> sReminders = new ArrayList<PendingIntent>();

    public RFCreateLocationReminderAction(String onOperation, String condition) throws RFActionException {
        super(onOperation, condition);
    }

    @Override
    public String getName() {
        return "remind_near_location";
    }

    @Override
    public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException,
            Exception {
        if (!super.execute(rfObject, sandbox)) {
            return false;
        }
        double latitude = Double.parseDouble(getProperties().getStringProperty("latitude", rfObject, null, sandbox));
        double longitude = Double.parseDouble(getProperties().getStringProperty("longitude", rfObject, null, sandbox));
        float radius = Float.parseFloat(getProperties().getStringProperty("radius", rfObject, null, sandbox));
        String message = getProperties().getStringProperty("message", rfObject, "", sandbox);

        Activity activity = rfObject.getActivity();
        Intent intent = new Intent("com.dalrilio.viz.LOCATION_REMINDER");
        intent.setPackage(activity.getPackageName());
        intent.putExtra("message", message);

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        synchronized (sReminders) {
            // each reminder needs its own request code, or the PendingIntents would be one and the same;
            // mutable, as the location manager adds whether the device entered or left
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, sReminders.size(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            locationManager.addProximityAlert(latitude, longitude, radius, -1, pendingIntent);
            sReminders.add(pendingIntent);
        }
        return true;
    }
}
