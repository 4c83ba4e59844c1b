/*
 * Checks that the manifest registers UrbanAirshipBroadcastReceiver for both push actions, that a
 * broadcast of each is delivered without error, and that an intent with no action does not throw.
 */
package com.dalrilio.viz.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrbanAirshipBroadcastReceiverTest {
    @Test
    public void bothPushIntentsReachTheReceiverAndANullActionIsIgnored() {
        Application app = RuntimeEnvironment.getApplication();
        for (String action : new String[] { "com.urbanairship.push.RECEIVED", "com.urbanairship.push.OPENED" }) {
            Intent intent = new Intent(action);
            // Exactly one receiver must match each action, and it must be this class.
            List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(intent);
            assertEquals(action, 1, receivers.size());
            assertTrue(receivers.get(0) instanceof UrbanAirshipBroadcastReceiver);
            app.sendBroadcast(intent);
            // Idling the main looper runs the queued broadcast, so onReceive is called before the
            // next action is tried.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A bare Intent has a null action; the test passes as long as onReceive does not throw.
        new UrbanAirshipBroadcastReceiver().onReceive(app, new Intent());
    }
}
