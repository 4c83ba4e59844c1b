// Stand-in for Urban Airship's UAirship: the one shared airship with its push and rich push
// managers.
package com.urbanairship;

import com.urbanairship.push.PushManager;
import com.urbanairship.richpush.RichPushManager;

public class UAirship {
    private static UAirship sharedAirship;

    private final PushManager pushManager = new PushManager();
    private final RichPushManager richPushManager = new RichPushManager();

    public static synchronized UAirship shared() {
        if (sharedAirship == null) {
            sharedAirship = new UAirship();
        }
        return sharedAirship;
    }

    public RichPushManager getRichPushManager() {
        return richPushManager;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
