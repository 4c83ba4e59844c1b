// Stand-in for Urban Airship's RichPushManager: owns the in-memory inbox; a refresh tells its
// listeners and the inbox's listeners that the messages are up to date.
package com.urbanairship.richpush;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RichPushManager {
    private final RichPushInbox inbox = new RichPushInbox();
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public void addListener(RichPushManager.Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RichPushManager.Listener listener) {
        listeners.remove(listener);
    }

    public RichPushInbox getRichPushInbox() {
        return inbox;
    }

    /** The messages live in memory, so a refresh finds them as they are. */
    public void refreshMessages() {
        for (Listener listener : listeners) {
            listener.onUpdateMessages(true);
        }
        inbox.notifyListeners();
    }

    public static interface Listener {
        void onUpdateMessages(boolean success);
        void onUpdateUser(boolean success);
    }
}
