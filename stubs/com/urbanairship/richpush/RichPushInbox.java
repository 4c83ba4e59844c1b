// Stand-in for Urban Airship's RichPushInbox: holds the messages in memory with their read
// state and tells its listeners of every change. addMessage puts a delivered message in.
package com.urbanairship.richpush;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class RichPushInbox {
    private final Map<String, RichPushMessage> messages = new LinkedHashMap<String, RichPushMessage>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public void addListener(RichPushInbox.Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RichPushInbox.Listener listener) {
        listeners.remove(listener);
    }

    /** Puts a delivered message in, unread, replacing one with the same id. */
    public void addMessage(RichPushMessage message) {
        synchronized (this) {
            message.read = false;
            messages.put(message.getMessageId(), message);
        }
        notifyListeners();
    }

    /**
     * Messages come back in the order they were added, while Urban Airship's inbox sorts them by
     * sent date, newest first.
     */
    public synchronized List<RichPushMessage> getMessages() {
        return new ArrayList<RichPushMessage>(messages.values());
    }

    public synchronized RichPushMessage getMessage(String messageId) {
        return messages.get(messageId);
    }

    /**
     * This only removes messages from memory, while Urban Airship's inbox also deletes them on its
     * server.
     */
    public void deleteMessages(Set<String> messageIds) {
        boolean changed;
        synchronized (this) {
            changed = messages.keySet().removeAll(messageIds);
        }
        if (changed) {
            notifyListeners();
        }
    }

    public void markMessagesRead(Set<String> messageIds) {
        setRead(messageIds, true);
    }

    public void markMessagesUnread(Set<String> messageIds) {
        setRead(messageIds, false);
    }

    public synchronized int getUnreadCount() {
        return messages.size() - getReadCount();
    }

    public synchronized int getReadCount() {
        int count = 0;
        for (RichPushMessage message : messages.values()) {
            if (message.read) {
                count++;
            }
        }
        return count;
    }

    private void setRead(Set<String> messageIds, boolean read) {
        boolean changed = false;
        synchronized (this) {
            for (String id : messageIds) {
                RichPushMessage message = messages.get(id);
                if (message != null && message.read != read) {
                    message.read = read;
                    changed = true;
                }
            }
        }
        if (changed) {
            notifyListeners();
        }
    }

    void notifyListeners() {
        for (Listener listener : listeners) {
            listener.onUpdateInbox();
        }
    }

    public static interface Listener {
        void onUpdateInbox();
    }
}
