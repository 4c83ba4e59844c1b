/*
 * Checks how the UrbanAirship widget's register-tags function turns a comma-separated tag-values
 * element into the push manager's tags. Each call shows a fresh view whose load runs the function,
 * then runs the main looper.
 */
package com.dalrilio.viz.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalrilio.viz.Views;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFActivity;
import com.urbanairship.UAirship;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrbanAirshipWidgetTest {
    /**
     * tagValues is spliced into the load function as is, so an empty string leaves the function
     * with no tag-values element at all.
     */
    private void registerTags(String tagValues) throws Exception {
        LoadView loadView = Robolectric.buildActivity(RFActivity.class).setup().get().getLoadView();
        Views.show(loadView, "<Layout id='main'><actions>"
                + "<function on='load'><target>ua</target><function>register-tags</function>" + tagValues + "</function>"
                + "</actions><widgets><UrbanAirship id='ua'/></widgets></Layout>", "ua");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registerTagsSplitsOnCommasWithoutTrimmingOrEmptyTags() throws Exception {
        registerTags("<tag-values>a, b,,c</tag-values>");
        // "a, b,,c" splits into a, " b" and c: the space after the first comma stays, and the
        // empty piece between two commas is dropped.
        assertEquals(new HashSet<String>(Arrays.asList("a", " b", "c")), UAirship.shared().getPushManager().getTags());

        registerTags("");
        // Without tag-values, the tags become an empty set rather than staying a, " b" and c.
        assertEquals(Collections.emptySet(), UAirship.shared().getPushManager().getTags());
    }
}
