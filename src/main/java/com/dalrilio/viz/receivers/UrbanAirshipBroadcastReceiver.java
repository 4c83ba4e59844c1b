/*
 * Receives broadcast intents and sorts them by action string into a push-received case and a
 * push-opened case.
 */
package com.dalrilio.viz.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handle Urban Airship events.
 */
public class UrbanAirshipBroadcastReceiver extends BroadcastReceiver
{

    private static String ACTIVITY_ACTIONS[] = { "deep_link_action", "open_external_url_action", "landing_page_action"};

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The constant string is the receiver of equals, so an intent with a null action fails
        // both tests without throwing.
        if ( "com.urbanairship.push.RECEIVED".equals(intent.getAction()) )
        {
        }
        else if ( "com.urbanairship.push.OPENED".equals(intent.getAction()) )
        {
        }
    }

}
