/*
 * Checks RFAdWidget in a vertical layout shown in a real RFActivity. Each ad is built with a log
 * action on ad-loaded, so the messages under the RFAction tag show which ads fired that event.
 * Banners get an AdView attached to the window and a frame sized from admob-banner-size. An
 * interstitial has no view, and ads with a missing or empty unit id create nothing and fire
 * nothing.
 */
package com.dalrilio.viz.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalrilio.viz.Views;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFActivity;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdWidgetTest {
    private LoadView loadView;

    @Before
    public void setUp() {
        loadView = Robolectric.buildActivity(RFActivity.class).setup().get().getLoadView();
    }

    private void show(String widgets) throws Exception {
        // Clearing first means loaded() and the size warning only see output from this show.
        ShadowLog.clear();
        Views.show(loadView,
                "<Layout id='main'><layout-flow>vertical</layout-flow><widgets>" + widgets + "</widgets></Layout>", "ads");
        // Idling runs the queued work so ad-loaded fires before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String ad(String id, String props) {
        return "<Ad id='" + id + "'>" + props
                + "<actions><log on='ad-loaded'><message>loaded " + id + "</message></log></actions></Ad>";
    }

    private RFAdWidget widget(String id) {
        return (RFAdWidget) loadView.getSandbox().findWidgetById(id);
    }

    private List<String> loaded() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RFAction")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void everyBannerSizeAndTheInterstitialFireAdLoaded() throws Exception {
        String[] sizes = { "320x50", "468x60", "728x90", "300x250", "300x100", "100x600", "smart-banner" };
        StringBuilder rfml = new StringBuilder();
        for (int i = 0; i < sizes.length; i++) {
            // Each banner gets its own id and unit id so loaded() can tell the sizes apart.
            rfml.append(ad("b" + i, "<admob-unit-id>unit/" + i + "</admob-unit-id><admob-banner-size>" + sizes[i] + "</admob-banner-size>"));
        }
        show(rfml + ad("inter", "<type>interstitial</type><admob-unit-id>unit/i</admob-unit-id>"));

        List<String> loaded = loaded();
        for (int i = 0; i < sizes.length; i++) {
            assertTrue(sizes[i], loaded.contains("loaded b" + i));
            RFAdWidget banner = widget("b" + i);
            assertTrue(banner.getView() instanceof AdView);
            assertTrue(banner.getView().isAttachedToWindow());
            assertTrue(banner.execute(banner));
        }
        assertTrue(loaded.contains("loaded inter"));
        // The interstitial fires ad-loaded yet leaves no view in the layout, and its execute
        // returns false, unlike each banner's.
        assertNull(widget("inter").getView());
        assertFalse(widget("inter").execute(widget("inter")));
    }

    @Test
    public void bannerSizeSetsTheFrameAndUnknownSizesFallBackTo320x50() throws Exception {
        show(ad("rect", "<admob-banner-size>300x250</admob-banner-size><admob-unit-id>u</admob-unit-id>")
                + ad("sky", "<admob-unit-id>u</admob-unit-id><admob-banner-size>100x600</admob-banner-size>")
                + ad("odd", "<admob-unit-id>u</admob-unit-id><admob-banner-size>1x1</admob-banner-size>"));

        // Frames print as (x, y, width, height), and the vertical flow stacks the ads: the
        // rectangle at y 0, the tall ad at 250, and the 1x1 ad at 250 + 600 = 850 with the
        // fallback size of 320x50.
        assertEquals("(0.0, 0.0, 300.0, 250.0)", widget("rect").getFrame().toString());
        assertEquals("(0.0, 250.0, 100.0, 600.0)", widget("sky").getFrame().toString());
        assertEquals("(0.0, 850.0, 320.0, 50.0)", widget("odd").getFrame().toString());
        // The warning for the unknown size is the first entry under the RFAdWidget tag.
        assertEquals("incorrect ad size specified 1x1 using default of 320x50",
                ShadowLog.getLogsForTag("RFAdWidget").get(0).msg);
    }

    @Test
    public void noOrEmptyUnitIdMeansNoAd() throws Exception {
        // Without a unit id no AdView is made, so neither widget has a view and no ad-loaded
        // message appears.
        show(ad("none", "<admob-banner-size>320x50</admob-banner-size>") + ad("empty", "<admob-unit-id></admob-unit-id>"));

        assertNull(widget("none").getView());
        assertNull(widget("empty").getView());
        assertTrue(loaded().isEmpty());
    }
}
