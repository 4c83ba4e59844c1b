/*
 * Checks the Analytics hits TrackerUtil sends through the newest Tracker registered with
 * GoogleAnalytics, and the lines it logs. setUp initialises a tracker for a plain Activity so
 * trackEvent has a target. The first test instead starts an RFActivity and reads the tracker that
 * setup leaves newest. Hits are read as maps keyed by HitBuilders and Tracker field names, and log
 * lines come from ShadowLog under the TrackerUtil tag.
 */
package com.dalrilio.viz.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalrilio.viz.Views;
import com.dalrilio.viz.RFActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackerUtilTest {
    private Tracker tracker;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        TrackerUtil.initTracker(activity, "UA-TEST-1");
        tracker = lastTracker(activity);
    }

    private static Tracker lastTracker(Activity activity) {
        List<Tracker> trackers = GoogleAnalytics.getInstance(activity).getTrackers();
        // The last entry is taken so the tracker most recently set up is the one read.
        return trackers.get(trackers.size() - 1);
    }

    @Test
    public void startNavigateAndLogActionsAreTracked() throws Exception {
        // Starting RFActivity sets up a tracker of its own, so the reference from setUp is
        // replaced with the newest.
        RFActivity activity = Robolectric.buildActivity(RFActivity.class).setup().get();
        tracker = lastTracker(activity);
        Views.show(activity.getLoadView(), "<Layout id='v'><actions>"
                + "<log on='load'><message>hello</message></log><navigate on='load'><view>main</view></navigate>"
                + "</actions></Layout>", "v");
        // Idling lets the load actions and the navigation run before the hits are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> sent = new ArrayList<String>();
        for (Map<String, String> hit : tracker.getHits()) {
            sent.add(hit.get(HitBuilders.HIT_TYPE) + " " + hit.get(Tracker.SCREEN_NAME) + " " + hit.get(HitBuilders.ACTION)
                    + " " + hit.get(Tracker.TRACKING_ID));
        }
        // Four hits in this order: the startup Home Screen view, a view of main, the log event,
        // and another view of main, all carrying this tracker's id of UA-XXXXXXXX-X instead of the
        // one from setUp.
        assertEquals(Arrays.asList("screenview Home Screen null UA-XXXXXXXX-X", "screenview main null UA-XXXXXXXX-X",
                "event main hello UA-XXXXXXXX-X", "screenview main null UA-XXXXXXXX-X"), sent);
    }

    private Map<String, String> lastHit() {
        List<Map<String, String>> hits = tracker.getHits();
        return hits.get(hits.size() - 1);
    }

    private String lastTrackEventLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TrackerUtil");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void trackEventFillsDefaultsOnlyForMissingKeys() {
        // With no params, every default is filled: category [System], an empty label, and the id
        // given to initTracker.
        TrackerUtil.trackEvent("tap", null);
        Map<String, String> hit = lastHit();
        assertEquals("event", hit.get(HitBuilders.HIT_TYPE));
        assertEquals("tap", hit.get(HitBuilders.ACTION));
        assertEquals("[System]", hit.get(HitBuilders.CATEGORY));
        assertEquals("", hit.get(HitBuilders.LABEL));
        assertEquals("UA-TEST-1", hit.get(Tracker.TRACKING_ID));

        Map<String, String> params = new HashMap<String, String>();
        params.put("category", "menu");
        // A key present with a null value counts as given, so no default replaces it and the label
        // stays null.
        params.put("label", null);
        TrackerUtil.trackEvent("open", params);
        hit = lastHit();
        assertEquals("menu", hit.get(HitBuilders.CATEGORY));
        assertNull(hit.get(HitBuilders.LABEL));
    }

    @Test
    public void trackEventParsesValueAndStillSendsWhenItIsNotANumber() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("value", "42");
        TrackerUtil.trackEvent("buy", params);
        // The log line ends with the parsed value, and the hit carries it as the event value.
        assertTrue(lastTrackEventLog(), lastTrackEventLog().endsWith("val=42"));
        assertEquals("42", lastHit().get(HitBuilders.VALUE));

        // Counted before the second call to prove the hit is still sent when the value does not
        // parse.
        int sent = tracker.getHits().size();
        params.put("value", "lots");
        TrackerUtil.trackEvent("buy", params);
        assertEquals(sent + 1, tracker.getHits().size());
        // An unparseable value is logged as val=null, and the NumberFormatException is logged
        // rather than thrown.
        assertTrue(lastTrackEventLog().endsWith("val=null"));
        boolean errorLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TrackerUtil")) {
            // Every line under the tag is scanned because the last one is the val=null line, not
            // the error.
            errorLogged |= item.msg.startsWith("ERROR parsing event value") && item.throwable instanceof NumberFormatException;
        }
        assertTrue(errorLogged);
    }
}
