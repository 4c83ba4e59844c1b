/*
 * Checks that RFMLParser turns RFML markup into widgets inside a real activity's LoadView. It
 * covers ids registered in the sandbox, parent links, tag values, data providers and actions. The
 * parse helper feeds a string to doParseWidgetListSAX under a source name, which error messages
 * report as source:line. A null parent parses a whole layout, while a given parent receives the
 * widgets of a bare widgets list.
 */
package com.dalrilio.viz.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrilio.viz.Views;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFActivity;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.io.StringReader;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

@RunWith(RobolectricTestRunner.class)
public class RFMLParserTest {
    private RFActivity activity;
    private LoadView loadView;

    @Before
    public void setUp() {
        // setup drives the activity through creation and resume, so the LoadView and its sandbox
        // exist before any parse.
        activity = Robolectric.buildActivity(RFActivity.class).setup().get();
        loadView = activity.getLoadView();
    }

    /**
     * Each call builds a new parser over the same activity and LoadView, whose sandbox the tests
     * then search by id.
     */
    private List<RFWidget> parse(RFLayoutWidget parent, String rfml, String source) throws Exception {
        return new RFMLParser(activity, loadView).doParseWidgetListSAX(parent, new InputSource(new StringReader(rfml)), source, 0);
    }

    @Test
    public void buildsTreeWithPropertiesDatasourcesAndActions() throws Exception {
        String rfml = "<Layout id='root'>\n"
                + "  <width> 100% </width>\n"
                + "  <datasources><XMLDataProvider id='feed'><data><root><t a=\"1\">x &amp; y</t></root></data>"
                + "<auto-load>NO</auto-load></XMLDataProvider></datasources>\n"
                + "  <actions><log on='tick' if='YES'><message>hi</message></log></actions>\n"
                + "  <widgets>\n"
                + "    <Layout id='inner'><widgets><Text id='t1'><text><![CDATA[ <b>raw</b> ]]></text></Text></widgets></Layout>\n"
                + "  </widgets>\n"
                + "</Layout>";
        List<RFWidget> top = parse(null, rfml, "tree");
        assertEquals(1, top.size());
        RFWidget root = top.get(0);
        RFSandbox sandbox = loadView.getSandbox();
        assertSame(root, sandbox.findWidgetById("root"));
        RFWidget inner = sandbox.findWidgetById("inner");
        RFWidget t1 = sandbox.findWidgetById("t1");
        assertSame(root, inner.getParent());
        assertSame(inner, t1.getParent());
        // Only the inner layout counts as a subwidget of root; the datasources and actions are not
        // in the widget list.
        assertEquals(1, root.getSubwidgets().length);

        // Blanks around a plain value are trimmed, so ' 100% ' reads back as '100%'.
        assertEquals("100%", TagValue.findString("width", root.getTagValues(), null));
        // CDATA is kept as written, blanks included; nested markup comes back as text
        assertEquals(" <b>raw</b> ", TagValue.find("text", t1.getTagValues()).getRawValue());

        RFDataProvider feed = sandbox.getDataProviderById("feed");
        assertSame(root, feed.getParent());
        // Markup under data is kept as text with its entity still escaped, instead of being parsed
        // as RFML.
        assertEquals("<root><t a=\"1\">x &amp; y</t></root>", TagValue.findString("data", feed.getTagValues(), null));

        // The log action is attached to root, and its on attribute and message tag read back as
        // written.
        List<RFAction> actions = Views.actions(root);
        assertEquals(1, actions.size());
        assertEquals("tick", actions.get(0).getOn());
        assertEquals("hi", TagValue.findString("message", actions.get(0).getTagValues(), null));
    }

    @Test
    public void widgetsListIsAddedToTheGivenParent() throws Exception {
        RFLayoutWidget parent = (RFLayoutWidget) loadView.getMainWidget();
        int before = parent.getSubwidgets().length;
        List<RFWidget> added = parse(parent, "<widgets><Text id='a'/><Text id='b'/></widgets>", "main");
        assertEquals(2, added.size());
        assertEquals(before + 2, parent.getSubwidgets().length);
        assertSame(parent, added.get(1).getParent());
        assertSame(added.get(0), loadView.getSandbox().findWidgetById("a"));
    }

    @Test
    public void errorsAreReportedWithSourceAndLine() throws Exception {
        String[][] cases = {
                { "<Layout id='x'>\n<widgets>\n<Text></Layout>", "bad:3" },
                { "<Layout>\n<widgets>\n\n<NoSuchWidget/></widgets></Layout>", "bad:4: unknown widget NoSuchWidget" },
                { "<Layout><actions>\n<nosuch on='load'/></actions></Layout>", "bad:2: unknown action nosuch" },
                { "<Layout><datasources><NoProvider/></datasources></Layout>", "bad:1: unknown data provider" } };
        for (String[] c : cases) {
            try {
                parse(null, c[0], "bad");
                fail(c[0]);
            } catch (SAXParseException expected) {
                // Passing the message as the assertion text shows what was actually reported when
                // the prefix does not match.
                assertTrue(expected.getMessage(), expected.getMessage().startsWith(c[1]));
            }
        }
    }
}
