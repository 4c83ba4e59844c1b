/*
 * Each test starts RFActivity through Robolectric, which loads the view named "main", and then
 * works on the activity's LoadView. The tests check the widget tree and the content view it fills,
 * the order in which load actions and parse-time events run, and how a bad or unknown view is
 * reported while the shown view stays. They also check that a top-level refresh waits for every
 * pending action key, and that an event sent from a widget reaches the matching actions on every
 * widget below it.
 */
package com.dalrilio.viz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.ViewGroup;

import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

@RunWith(RobolectricTestRunner.class)
public class LoadViewTest {
    private RFActivity activity;
    private LoadView loadView;

    /**
     * setup() takes the activity through its start, so "main" is already shown when each test
     * begins.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(RFActivity.class).setup().get();
        loadView = activity.getLoadView();
    }

    /**
     * The name is the one put in parse errors, as in "broken:1".
     */
    private void show(String rfml, String name) throws Exception {
        loadView.showView(new InputSource(new StringReader(rfml)), name);
    }

    /** Counts how often its event ran. */
    static class CountingAction extends RFAction {
        /**
         * Each execute call adds the object it ran for, so a test can check both how many times
         * the action ran and on which widget.
         */
        List<RFObject> runs = new ArrayList<RFObject>();

        CountingAction(String on) throws Exception {
            // The first argument is the event name the action answers to; the tests give
            // "keyboard-shown" or "keyboard-hidden".
            super(on, null);
        }

        @Override
        public boolean execute(RFObject rfObject, RFSandbox sandbox) {
            runs.add(rfObject);
            return true;
        }
    }

    @Test
    public void startLoadsMainViewAndBuildsTree() {
        RFWidget main = loadView.getMainWidget();
        assertEquals("main", main.getId());
        assertEquals("main", LoadView.getCurrentViewName());
        RFWidget title = loadView.getSandbox().findWidgetById("title");
        assertSame(main, title.getParent());
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertSame(((RFLayoutWidget) main).getContainer(), content.getChildAt(0));
        assertTrue(main.toXML(0, true).contains("<Text id=\"title\">"));
        assertFalse(LoadView.inParseView());
    }

    @Test
    public void eventsFiredWhileParsingRunAfterTheLoadActions() throws Exception {
        // Cleared so only the log lines written by this show are counted.
        ShadowLog.clear();
        show("<Layout id='v2'><datasources><XMLDataProvider id='d'><data><r/></data>"
                + "<actions><log on='load-started'><message>provider started</message></log></actions>"
                + "</XMLDataProvider></datasources>"
                + "<actions><log on='load'><message>view loaded</message></log></actions></Layout>", "v2");
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RFAction")) {
            messages.add(item.msg);
        }
        assertTrue(messages.toString(), messages.indexOf("view loaded") >= 0);
        // The provider's "load-started" event fires while the RFML is still being parsed, yet its
        // message comes after the view's load message.
        assertTrue(messages.toString(), messages.indexOf("view loaded") < messages.indexOf("provider started"));
        assertEquals("v2", loadView.getMainWidget().getId());
    }

    @Test
    public void badViewsAreReported() throws Exception {
        try {
            show("<Layout id='x'><widgets><Text></widgets></Layout>", "broken");
            fail();
        } catch (SAXParseException expected) {
            assertTrue(expected.getMessage().startsWith("broken:1"));
        }
        // The parse flag is reset even when parsing fails.
        assertFalse(LoadView.inParseView());
        // the view shown before stays
        assertEquals("main", LoadView.getCurrentViewName());
        assertSame(loadView.getMainWidget(), loadView.getSandbox().findWidgetById("main"));
        try {
            // A view name with no RFML behind it throws rather than leaving an empty screen.
            loadView.loadView("nosuchview");
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("nosuchview"));
        }
    }

    @Test
    public void refreshWaitsUntilTheActionRefreshCountIsZero() {
        RFWidget title = loadView.getSandbox().findWidgetById("title");
        List<TagValue> width = new ArrayList<TagValue>();
        width.add(new TagValue("width", "150"));
        float before = title.getFrame().size.width;

        // Each count is kept under an id and an event name, and the refresh runs only when none is
        // left.
        loadView.incrementActionRefreshCount("t", "timer-fired");
        loadView.incrementActionRefreshCount("d", "load");
        title.setProperties(width, title.getSandbox(false));
        loadView.setTopLevelRefreshWidget(title, null);
        loadView.decrementActionRefreshCount("t", "timer-fired");
        // an unmatched key releases nothing
        loadView.decrementActionRefreshCount("t", "timer-fired");
        // The second decrement of "t" does not release "d", so the width is still unchanged.
        assertEquals(before, title.getFrame().size.width, 0.01f);

        loadView.decrementActionRefreshCount("d", "load");
        // The last key is gone, so the deferred refresh applies the new width of 150.
        assertEquals(150f, title.getFrame().size.width, 0.01f);
    }

    @Test
    public void executeAllActionsFiresOnEveryWidgetBelow() throws Exception {
        RFWidget main = loadView.getMainWidget();
        RFWidget title = loadView.getSandbox().findWidgetById("title");
        CountingAction onMain = new CountingAction("keyboard-shown");
        CountingAction onTitle = new CountingAction("keyboard-shown");
        CountingAction other = new CountingAction("keyboard-hidden");
        main.addAction(onMain);
        title.addAction(onTitle);
        title.addAction(other);

        // The action on main counts as well, and the "keyboard-hidden" action on title does not
        // run.
        loadView.executeAllActions(main, "keyboard-shown");
        assertEquals(1, onMain.runs.size());
        assertSame(title, onTitle.runs.get(0));
        assertEquals(0, other.runs.size());
    }
}
