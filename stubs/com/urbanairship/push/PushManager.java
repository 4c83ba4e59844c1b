// Stand-in for Urban Airship's PushManager: keeps the device's tags in memory.
package com.urbanairship.push;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class PushManager {
    private Set<String> tags = new HashSet<String>();

    public synchronized void setTags(Set<String> tags) {
        this.tags = new HashSet<String>(tags);
        Log.i("PushManager", "tags set: " + this.tags);
    }

    public synchronized Set<String> getTags() {
        return new HashSet<String>(tags);
    }
}
