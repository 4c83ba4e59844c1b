package com.dalrilio.viz.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.Toast;

/**
 * Shows the message of a location reminder (remind_near_location) when the device enters its area.
 */
public class LocationReminderReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false))
        {
            Toast.makeText(context, intent.getStringExtra("message"), Toast.LENGTH_LONG).show();
        }
    }

}
