/*
 * The tests pin the rules of TagValue lists, the property table of RFObject and sandbox scopes.
 * TagValue lookups, copies, shortcode evaluation and XML output are checked with one list that
 * repeats a name and holds a null value. On an RFObject they check evaluated and raw properties
 * and property queries, and that refreshProperties brings back the RFML tag values. The scope test
 * wires an outer and an inner sandbox by hand around a user widget and checks which widget each id
 * lookup and parent search finds.
 */
package com.dalrilio.viz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFUserWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RFObjectRulesTest {
    private RFActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(RFActivity.class).setup().get();
    }

    /**
     * The arguments alternate between names and values, so an odd count throws
     * ArrayIndexOutOfBoundsException; a null value is kept as it is.
     */
    private static List<TagValue> tags(String... tagsAndValues) {
        List<TagValue> list = new ArrayList<TagValue>();
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            list.add(new TagValue(tagsAndValues[i], tagsAndValues[i + 1]));
        }
        return list;
    }

    @Test
    public void tagValueLookupsCopiesAndXml() throws Exception {
        List<TagValue> list = tags("a", "1", "b", "[eval expr='2*3']", "a", "3", "c", null);
        // "a" appears twice, and the first entry, "1", wins.
        assertEquals("1", TagValue.find("a", list).mValue);
        assertNull(TagValue.find("z", list));
        assertNull(TagValue.find("a", null));
        assertSame(list.get(1), TagValue.findAny(new String[] { "z", "b" }, list));
        // The first list entry whose name is any of those given is found, in list order, so "a" at
        // index 0 beats "b".
        assertSame(list.get(0), TagValue.findAny(new String[] { "b", "a" }, list));
        assertNull(TagValue.findAny(new String[] { "z" }, list));
        // A null value counts as missing and gives the default.
        assertEquals("dflt", TagValue.findString("c", list, "dflt"));
        assertEquals("dflt", TagValue.findString("z", list, "dflt"));

        List<TagValue> copy = TagValue.copy(list);
        copy.get(0).mValue = "changed";
        assertEquals("1", list.get(0).mValue);

        // The evaluated list holds new entries: each keeps its raw text, and the source list still
        // has the unevaluated shortcode.
        List<TagValue> evaluated = TagValue.evaluateList(new RFObject(activity, "Thing"), list, null);
        assertEquals("6", evaluated.get(1).mValue);
        assertEquals("[eval expr='2*3']", evaluated.get(1).getRawValue());
        assertEquals("[eval expr='2*3']", list.get(1).mValue);

        assertEquals("<b>6</b>", evaluated.get(1).toXML(true));
        assertEquals("<b>[eval expr='2*3']</b>", evaluated.get(1).toXML(false));
        // A null value gives an empty element, and markup in a value is wrapped in CDATA.
        assertEquals("<c></c>", list.get(3).toXML(true));
        assertEquals("<w><![CDATA[<x/> & y]]></w>", new TagValue("w", "<x/> & y").toXML(true));
        // Each level indents by two spaces, and each element ends with a newline.
        assertEquals("  <a>1</a>\n  <b>6</b>\n", TagValue.toXML(evaluated.subList(0, 2), 1, true));
    }

    @Test
    public void propertyTable() throws Exception {
        RFObject thing = new RFObject(activity, "Thing");
        thing.setProperties(tags("x", "[eval expr='1+1']", "flag", "YES", "request_header.A", "a"), null);
        assertEquals("2", thing.getStringProperty("x", null));
        assertEquals("dflt", thing.getStringProperty("missing", "dflt"));
        assertTrue(thing.getBooleanProperty("flag", false));
        assertTrue(thing.getBooleanProperty("missing", true));
        // The keys come back in the order they were set.
        assertEquals(Arrays.asList("x", "flag", "request_header.A"), new ArrayList<String>(thing.mPropertyTable.keySet()));

        // a bad shortcode is logged and leaves the table as it was
        thing.setProperties(tags("x", "[nosuch]"), null);
        assertEquals("2", thing.getStringProperty("x", null));

        thing.setStringProperty("progress", "[eval expr='3*3']");
        assertEquals("9", thing.getStringProperty("progress", null));
        // setProperty stores the text as it is, while setStringProperty evaluates it first.
        thing.setProperty("raw", "[eval expr='3*3']");
        assertEquals("[eval expr='3*3']", thing.getStringProperty("raw", null));
        // The four-argument getter evaluates the stored raw text when it is read.
        assertEquals("9", thing.getStringProperty("raw", thing, null, null));

        List<TagValue> query = tags("x", null, "missing", "keep");
        thing.getProperties(query);
        assertEquals("2", query.get(0).mValue);
        // A query name that is not in the table keeps the value it had.
        assertEquals("keep", query.get(1).mValue);

        // the RFML tag values are applied again, not the table's values
        thing.setTagValues(tags("x", "[eval expr='5+5']"));
        thing.setProperty("x", "0");
        thing.refreshProperties();
        // refreshProperties applies the saved tag values again, so the "0" set by hand is replaced
        // by 10.
        assertEquals("10", thing.getStringProperty("x", null));
    }

    @Test
    public void sandboxScopes() throws Exception {
        RFSandbox view = new RFSandbox();
        RFLayoutWidget root = new RFLayoutWidget(activity, false, "Layout");
        RFUserWidget user = new RFUserWidget(activity, false, "User");
        RFWidget outerText = new RFWidget(activity, false, "Widget");
        RFWidget innerText = new RFWidget(activity, false, "Widget");
        RFWidget innerOnly = new RFWidget(activity, false, "Widget");
        root.setId("root");
        user.setId("user");
        outerText.setId("text");
        innerText.setId("text");
        innerOnly.setId("only");
        // The inner sandbox gets the view sandbox as its parent, so it can fall back to it.
        RFSandbox inner = new RFSandbox(view);
        user.setSandbox(view);
        user.setInnerSandbox(inner);
        for (RFWidget w : new RFWidget[] { root, user, outerText }) {
            view.addWidget(w);
        }
        inner.addWidget(innerText);
        inner.addWidget(innerOnly);
        user.setParent(root);
        innerText.setParent(user);

        // The inner sandbox finds its own "text" before the outer one, and "root" only through the
        // fallback.
        assertSame(innerText, inner.findWidgetById("text"));
        assertSame(outerText, view.findWidgetById("text"));
        assertSame(root, inner.findWidgetById("root"));
        // Lookups never go down into an inner sandbox.
        assertNull(view.findWidgetById("only"));
        assertNull(view.findWidgetById("nosuch"));

        // true gives the scope the user widget was placed in, false gives the sandbox of its own
        // contents.
        assertSame(view, user.getSandbox(true));
        assertSame(inner, user.getSandbox(false));
        assertSame(inner, innerText.getSandbox(true));
        assertTrue(view.isCallerScope(user));
        assertFalse(inner.isCallerScope(user));

        assertSame(user, innerText.findParentUserWidgetOrRoot(true));
        // With false, the user widget itself counts as its own match; with true, the search starts
        // above it and, finding none, the OrRoot form gives root.
        assertSame(user, user.findParentUserWidget(false));
        assertNull(user.findParentUserWidget(true));
        assertSame(root, user.findParentUserWidgetOrRoot(true));
    }
}
