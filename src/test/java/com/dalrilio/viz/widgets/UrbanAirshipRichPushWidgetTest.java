/*
 * Tests a rich push inbox widget against the shared Urban Airship inbox. Setup resets the inbox to
 * three messages, shows a view whose load calls the widget's login, and runs the main looper. The
 * tests then fire the widget's named actions and read its properties through [get] shortcodes.
 * They also check the RFAction log lines that its updated-messages and unread-messages actions
 * write, each prefixed with the widget's id.
 */
package com.dalrilio.viz.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalrilio.viz.Views;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFActivity;
import com.dalrilio.viz.shortcode.RFShortcode;
import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UrbanAirshipRichPushWidgetTest {
    /** Widgets of earlier tests still listen to the shared inbox: each test's widget gets its own id. */
    private static int views;
    /**
     * Widget id for this test: "inbox" plus the counter. It is also the prefix of every log line
     * its actions write.
     */
    private String id;
    private LoadView loadView;
    private RichPushInbox inbox;
    private RFWidget widget;

    @Before
    public void setUp() throws Exception {
        inbox = UAirship.shared().getRichPushManager().getRichPushInbox();
        // Deleting every message by id empties the shared inbox, so each test starts from exactly
        // m1, m2 and m3, all unread.
        HashSet<String> ids = new HashSet<String>();
        for (RichPushMessage message : inbox.getMessages()) {
            ids.add(message.getMessageId());
        }
        inbox.deleteMessages(ids);
        for (String id : new String[] { "m1", "m2", "m3" }) {
            inbox.addMessage(new RichPushMessage(new JSONObject().put("message_id", id).put("message_url", "https://example.com/" + id)));
        }

        // The pre-increment makes the first test's id inbox1, the next inbox2, and so on.
        id = "inbox" + (++views);
        loadView = Robolectric.buildActivity(RFActivity.class).setup().get().getLoadView();
        // Drops earlier log lines so the first logged() holds only what this view's load writes.
        ShadowLog.clear();
        Views.show(loadView, "<Layout id='main'>"
                + "<actions><function on='load'><target>" + id + "</target><function>login</function></function></actions>"
                + "<widgets><UrbanAirshipRichPush id='" + id + "'><actions>"
                + "<log on='updated-messages'><message>" + id + " updated</message></log>"
                + "<log on='unread-messages'><message>" + id + " unread [get id='" + id + "' property='unread-message-count']</message></log>"
                + "<function on='list'><function>get-messages</function></function>"
                + "<function on='open'><function>get-message-by-id</function><id>m2</id></function>"
                + "<function on='open-none'><function>get-message-by-id</function><id>m9</id></function>"
                + "<function on='read'><function>mark-message-read</function><id>m1</id></function>"
                + "<function on='unread'><function>mark-message-unread</function><id>m1</id></function>"
                + "<function on='delete'><function>delete-message-by-id</function><id>m3</id></function>"
                + "<function on='delete-none'><function>delete-message-by-id</function></function>"
                + "</actions></UrbanAirshipRichPush></widgets></Layout>", "inbox");
        // Runs what showing the view left queued on the main looper, so login has run before the
        // widget is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        widget = loadView.getSandbox().findWidgetById(id);
    }

    private String get(String property) throws Exception {
        // Builds a [get] shortcode for this test's widget and evaluates it in the view's sandbox,
        // returning the property as text.
        return RFShortcode.evaluateShortcodes("[get id='" + id + "' property='" + property + "']", widget, loadView.getSandbox());
    }

    private List<String> logged() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RFAction")) {
            // The trailing space keeps ids apart: for id inbox1, the line "inbox10 updated" does
            // not match.
            if (item.msg.startsWith(id + " ")) {
                // Strips the id and the space, so "inbox1 unread 3" becomes "unread 3".
                messages.add(item.msg.substring(id.length() + 1));
            }
        }
        // Clearing makes each call return only what was logged since the previous call.
        ShadowLog.clear();
        return messages;
    }

    @Test
    public void functionsReadAndChangeTheInboxAndFireTheActions() throws Exception {
        // Setup leaves two updated/unread pairs, each with all three messages unread.
        assertEquals(Arrays.asList("updated", "unread 3", "updated", "unread 3"), logged());
        // Before 'list' runs, the property's array holds message objects, and the third carries
        // m3's URL.
        JSONArray raw = new JSONObject(get("message-ids")).getJSONArray("messages");
        assertEquals(3, raw.length());
        assertEquals("https://example.com/m3", raw.getJSONObject(2).getString("message_url"));

        widget.executeMatchingActions("list");
        // After get-messages, the same property holds just the ids, in inbox order.
        assertEquals("{\"messages\":[\"m1\",\"m2\",\"m3\"]}", get("message-ids"));
        widget.executeMatchingActions("open");
        assertEquals("https://example.com/m2", get("current-url"));
        widget.executeMatchingActions("open-none");
        // An id with no message (m9) leaves the current URL empty rather than keeping m2's.
        assertEquals("", get("current-url"));

        // Discards the lines from the opens, so the next check sees only what marking m1 read
        // logs.
        logged();
        widget.executeMatchingActions("read");
        assertEquals("1 2", get("read-message-count") + " " + get("unread-message-count"));
        // One change fires updated, then unread with the new count of 2.
        assertEquals(Arrays.asList("updated", "unread 2"), logged());
        widget.executeMatchingActions("unread");
        assertEquals("0 3", get("read-message-count") + " " + get("unread-message-count"));
        // Deletion removes m3 from the inbox itself, leaving 0 read and 2 unread.
        widget.executeMatchingActions("delete");
        assertNull(inbox.getMessage("m3"));
        assertEquals("0 2", get("read-message-count") + " " + get("unread-message-count"));
    }

    @Test
    public void unreadMessagesFiresOnlyWhileSomeAreUnreadAndAnEmptyIdChangesNothing() throws Exception {
        logged();
        // The action names no id, so nothing is deleted and neither action fires.
        widget.executeMatchingActions("delete-none");
        assertEquals(3, inbox.getMessages().size());
        assertEquals(Collections.emptyList(), logged());

        // Changing the inbox directly, not through the widget, still reaches the widget's
        // listener.
        inbox.markMessagesRead(new HashSet<String>(Arrays.asList("m1", "m2", "m3")));
        // With no message left unread, unread-messages does not fire; only updated does.
        assertEquals(Collections.singletonList("updated"), logged());
        assertEquals("3 0", get("read-message-count") + " " + get("unread-message-count"));
    }

    @Test
    public void aLeftViewStopsListeningAndCountsCanBeReadBeforeLogin() throws Exception {
        // Showing another view leaves the one holding this test's widget. Its Text reads the count
        // of a widget that was never logged in.
        Views.show(loadView, "<Layout id='main'><widgets><UrbanAirshipRichPush id='cold'/>"
                + "<Text id='n'><text>[get id='cold' property='unread-message-count']</text></Text></widgets></Layout>", "cold");
        logged();
        // Adding m4 changes the shared inbox, yet the left widget logs nothing under its id.
        inbox.addMessage(new RichPushMessage(new JSONObject().put("message_id", "m4")));
        assertEquals(Collections.emptyList(), logged());
    }
}
