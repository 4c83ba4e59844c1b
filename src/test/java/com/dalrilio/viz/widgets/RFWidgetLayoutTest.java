/*
 * Robolectric tests for widget layout: flowed, horizontal, absolute and float placement,
 * visibility, alpha and background, scrolling and zoom in layout containers, touch actions, layout
 * flag propagation, copying, and the size settings and geometry helpers. load wraps the given
 * widgets in a full-size root Layout, parses it, realizes its views, makes its container the
 * activity content and forces one immediate layout pass, so frames can be read right after. Frames
 * are compared through CGRect's string form in assertFrame, and touches are sent through the decor
 * view at the target view's window position.
 */
package com.dalrilio.viz.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalrilio.viz.Views;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFActivity;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFSetAction;
import com.dalrilio.viz.parser.RFMLParser;
import com.dalrilio.viz.widgets.geom.CGRect;
import com.dalrilio.viz.widgets.geom.CGSize;
import com.dalrilio.viz.widgets.geom.CGSizePool;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class RFWidgetLayoutTest {
    private RFActivity activity;
    private LoadView loadView;

    @Before
    public void setUp() {
        // setup() takes the activity through creation and resume, so its window and LoadView exist
        // for load.
        activity = Robolectric.buildActivity(RFActivity.class).setup().get();
        loadView = activity.getLoadView();
    }

    /** Parses the view, realizes it, shows it and lays it out as LoadView does. */
    private RFLayoutWidget load(String widgets) throws Exception {
        String rfml = "<Layout id='main'><width>100%</width><height>100%</height><widgets>" + widgets + "</widgets></Layout>";
        // The parse has no parent and the first widget returned is the root Layout; w finds
        // widgets afterwards in loadView's sandbox, which this parser was given.
        RFWidget root = new RFMLParser(activity, loadView).doParseWidgetListSAX(null, new InputSource(new StringReader(rfml)), "t", 0).get(0);
        root.realizeView(activity);
        activity.setContentView(((RFLayoutWidget) root).getContainer());
        // Both flags are set before layoutImmediate, so the root and its whole subtree are laid
        // out in this one pass.
        root.setLayoutFlag(true);
        root.setChildLayoutFlag();
        LoadView.layoutImmediate(root);
        // Runs any work the layout posted to the main looper before the test reads frames.
        shadowOf(Looper.getMainLooper()).idle();
        return (RFLayoutWidget) root;
    }

    private RFWidget w(String id) {
        return loadView.getSandbox().findWidgetById(id);
    }

    private static String box(String id, String props) {
        return "<Widget id='" + id + "'>" + props + "</Widget>";
    }

    private void assertFrame(String id, float x, float y, float width, float height) {
        CGRect f = w(id).getFrame();
        // Compares string forms, so expected values print as floats, e.g. (10.0, 10.0, 140.0,
        // 40.0); the message carries the actual frame.
        assertEquals(id + " " + f, "(" + x + ", " + y + ", " + width + ", " + height + ")", f.toString());
    }

    private void touch(View view, int action, float x, float y, long downTime) {
        int[] loc = new int[2];
        // The given x and y are in the view's own space; adding its window position gives the
        // window coordinates the decor view dispatches by.
        view.getLocationInWindow(loc);
        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, loc[0] + x, loc[1] + y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(ev);
        // Returns the event to MotionEvent's pool once it has been dispatched.
        ev.recycle();
    }

    @Test
    public void flowsPlaceChildrenByUnitsPercentagesMarginsPaddingsAndAlignment() throws Exception {
        load("<Layout id='col'><width>300</width><height>400</height><padding>10</padding><widgets>"
                + box("v1", "<width>50%</width><height>40</height>")
                + box("v2", "<width>100</width><height>10%</height><margin>5</margin><horizontal-alignment>center</horizontal-alignment>")
                + box("v3", "<width>60</width><height>30</height><horizontal-alignment>right</horizontal-alignment><right-margin>20</right-margin>")
                + "</widgets></Layout>"
                + "<HorizontalLayout id='row'><width>200</width><height>80</height><left-padding>4</left-padding><widgets>"
                + box("h1", "<width>40</width><height>20</height>")
                + box("h2", "<width>25%</width><height>50%</height><left-margin>6</left-margin><vertical-alignment>middle</vertical-alignment>")
                + box("h3", "<width>30</width><height>30</height><vertical-alignment>bottom</vertical-alignment><bottom-margin>4</bottom-margin>")
                + "</widgets></HorizontalLayout>");
        // inside the 10 padding: 280 x 380
        assertFrame("v1", 10, 10, 140, 40);
        // 10% of 380 is 38 high; centred, x is 10 + (280 - 100) / 2 = 100, and y is v1's bottom at
        // 50 plus the 5 margin.
        assertFrame("v2", 100, 55, 100, 38);
        // v3 starts below v2's bottom margin, 55 + 38 + 5 = 98, and right alignment keeps its 20
        // margin: 10 + 280 - 20 - 60 = 210.
        assertFrame("v3", 210, 98, 60, 30);
        // The row follows the 400 high column in the root's flow.
        assertFrame("row", 0, 400, 200, 80);
        // the row flows left to right from its padding
        assertFrame("h1", 4, 0, 40, 20);
        // h2 starts after h1 and its 6 margin, 4 + 40 + 6 = 50; 25% of the 196 left after the
        // padding is 49; half of the 80 height is 40, centred at 20.
        assertFrame("h2", 50, 20, 49, 40);
        // h3 follows h2 at 99 and sits its 4 margin above the bottom: 80 - 4 - 30 = 46.
        assertFrame("h3", 99, 46, 30, 30);
        // getProperties fills each TagValue in place by its name; settings read back as written,
        // so width gives 60, not 60.0.
        List<TagValue> props = new ArrayList<TagValue>();
        props.add(new TagValue("right-margin", null));
        props.add(new TagValue("width", null));
        w("v3").getProperties(props);
        assertEquals("20", props.get(0).mValue);
        assertEquals("60", props.get(1).mValue);
        // actual-top reads back the laid-out y as a whole number instead of a setting.
        assertEquals("98", w("v3").getStringProperty("actual-top", null));
    }

    @Test
    public void absoluteChildrenArePlacedAndPushTheAutoSizedParentFloatsGoAbove() throws Exception {
        load("<Layout id='auto'><widgets>"
                + box("rel", "<width>50</width><height>20</height>")
                + box("abs", "<layout-type>absolute</layout-type><left-position>100</left-position><top-position>30</top-position><width>40</width><height>40</height>")
                + box("absNo", "<layout-type>absolute</layout-type><left-position>200</left-position><top-position>200</top-position><width>10</width><height>10</height>"
                        + "<include-in-parent-autosize>NO</include-in-parent-autosize>")
                + box("flt", "<layout-type>float</layout-type><width>30</width><height>30</height>")
                + box("after", "<width>10</width><height>10</height>")
                + "</widgets></Layout>");
        assertFrame("abs", 100, 30, 40, 40);
        assertFrame("absNo", 200, 200, 10, 10);
        // abs pushes the parent to 140 x 70; absNo, kept out of the autosize, does not
        assertFrame("auto", 0, 0, 140, 70);
        RFLayoutWidget auto = (RFLayoutWidget) w("auto");
        // the float child is in the float layout, drawn above the flowed children
        assertSame(auto.getFloatLayout(), w("flt").getView().getParent());
        // Flowed children sit in the scrolling layout and float children in the float layout, so
        // the two have different parents.
        assertSame(auto.getScrollingLayout(), w("rel").getView().getParent());
        assertFrame("after", 0, 50, 10, 10);
    }

    @Test
    public void horizontalLayoutWithWidthSharesTheRestEqually() throws Exception {
        load("<HorizontalLayout id='shares'><width>300</width><height>40</height><widgets>"
                + box("s1", "<width>100</width><height>100%</height>") + box("s2", "<height>100%</height>") + box("s3", "<height>50%</height>")
                + "</widgets></HorizontalLayout>"
                + "<HorizontalLayout id='over'><width>100</width><height>40</height><widgets>"
                + box("o1", "<width>150</width><height>10</height>") + box("o2", "<height>10</height>")
                + "</widgets></HorizontalLayout>");
        assertFrame("s1", 0, 0, 100, 40);
        // The 200 left after s1's 100 is split between the two children with no width, 100 each;
        // s3's 50% height is 20 of 40.
        assertFrame("s2", 100, 0, 100, 40);
        assertFrame("s3", 200, 0, 100, 20);
        // defined widths beyond the layout's leave nothing to share
        assertEquals(0f, w("o2").getFrame().size.width, 0f);
    }

    @Test
    public void hiddenWidgetsTakeNoSpaceAlphaAndBackgroundApplyAndReadBack() throws Exception {
        RFLayoutWidget root = load(box("hidden", "<width>100</width><height>30</height><visible>NO</visible>")
                + box("faded", "<width>100</width><height>30</height><alpha>0.3</alpha><background-color>#FF0000FF</background-color>"));
        assertEquals(View.GONE, w("hidden").getView().getVisibility());
        // faded sits at the top because the hidden widget takes no height.
        assertFrame("faded", 0, 0, 100, 30);
        View faded = w("faded").getView();
        assertEquals(0.3f, faded.getAlpha(), 0.001f);
        assertEquals(0xFF0000FF, ((ColorDrawable) faded.getBackground()).getColor());

        // The same list is reused for both widgets; each getProperties call overwrites the values.
        List<TagValue> props = new ArrayList<TagValue>();
        for (String tag : new String[] { "visible", "alpha", "background-color" })
            props.add(new TagValue(tag, null));
        w("hidden").getProperties(props);
        // visible reads back as YES or NO, alpha as a number string and background-color as a hex
        // string parsed back through Utility.
        assertEquals("NO", props.get(0).mValue);
        w("faded").getProperties(props);
        assertEquals("YES", props.get(0).mValue);
        assertEquals(0.3f, Float.parseFloat(props.get(1).mValue), 0.001f);
        assertEquals(0xFF0000FF, com.dalrilio.viz.util.Utility.getColorHexValue(props.get(2).mValue));

        // shown again, it takes its place in the flow before "faded"
        List<TagValue> show = new ArrayList<TagValue>();
        show.add(new TagValue("visible", "YES"));
        // Changing visible alone moves nothing: the widget's own flag and the root's child flag
        // are set and a layout is forced before faded moves down by hidden's 30.
        w("hidden").setProperties(show, loadView.getSandbox());
        w("hidden").setLayoutFlag(true);
        root.setChildLayoutFlag();
        LoadView.layoutImmediate(root);
        assertEquals(View.VISIBLE, w("hidden").getView().getVisibility());
        assertFrame("faded", 0, 30, 100, 30);
    }

    @Test
    public void tallContentScrollsInAFrameParentAndADragScrollsIt() throws Exception {
        load("<Layout id='list'><width>200</width><height>150</height><widgets>"
                + box("a", "<width>100%</width><height>100</height>") + box("b", "<width>100%</width><height>100</height>")
                + box("c", "<width>100%</width><height>100</height>")
                + "</widgets></Layout>"
                + "<Layout id='short'><width>200</width><height>150</height><widgets>" + box("d", "<width>100%</width><height>100</height>")
                + "</widgets></Layout>");
        RFLayoutWidget list = (RFLayoutWidget) w("list");
        // list's 300 of content exceeds its 150 height and it gets a frame container; short holds
        // only 100 and gets none.
        assertTrue(list.hasFrameContainer());
        assertFalse(((RFLayoutWidget) w("short")).hasFrameContainer());
        // With no overflow, short refuses even a vertical gesture.
        assertTrue(list.willScroll(0, 20));
        assertFalse(((RFLayoutWidget) w("short")).willScroll(0, 20));

        View view = list.getView();
        long down = SystemClock.uptimeMillis();
        // A drag upward in 10 pixel steps 16 ms apart; moving the finger up scrolls the content
        // down, so scrollY must grow above 0.
        touch(view, MotionEvent.ACTION_DOWN, 50, 120, down);
        for (int y = 110; y >= 20; y -= 10) {
            SystemClock.sleep(16);
            touch(view, MotionEvent.ACTION_MOVE, 50, y, down);
        }
        touch(view, MotionEvent.ACTION_UP, 50, 20, down);
        assertTrue("scrollY " + list.getScrollY(), list.getScrollY() > 0);

        // a float child added now goes into a float layout beside the scrolling content
        RFWidget flt = new RFMLParser(activity, loadView).doParseWidgetListSAX(list,
                new InputSource(new StringReader(box("flt", "<layout-type>float</layout-type>"))), "t", 0).get(0);
        flt.realizeView(activity);
        list.addSubview(flt);
        // The float layout is attached to the list's own view instead of inside the scrolling
        // content.
        assertSame(list.getView(), list.getFloatLayout().getParent());
        assertSame(list.getFloatLayout(), flt.getView().getParent());
    }

    @Test
    public void aSizePoolInFullUseStillAllocatesAndExpandKeepsTheFarEdges() {
        // 65 allocations are made before any release, and each must still give a usable size.
        CGSize[] sizes = new CGSize[65];
        for (int i = 0; i < sizes.length; i++)
            sizes[i] = CGSizePool.getInstance().allocate(1f, 2f);
        for (CGSize size : sizes) {
            assertEquals(2f, size.height, 0f);
            CGSizePool.getInstance().release(size);
        }
        CGRect rect = new CGRect(10f, 10f, 5f, 5f);
        // expand grows the rect to cover both: left and top drop to 0, while right and bottom stay
        // at 10 + 5 = 15.
        rect.expand(new CGRect(0f, 0f, 3f, 3f));
        assertEquals("(0.0, 0.0, 15.0, 15.0)", rect.toString());
    }

    @Test
    public void enableZoomMakesAScrollingLayoutAndDoubleTapZoomsToMaxZoom() throws Exception {
        // Both layouts share these settings and differ only in max-zoom.
        String zoomed = "<width>200</width><height>100</height><enable-zoom>YES</enable-zoom><min-zoom>0.5</min-zoom><widgets>"
                + box("z", "<width>50</width><height>50</height>") + "</widgets>";
        load("<Layout id='zoom'>" + zoomed + "<max-zoom>3</max-zoom></Layout><Layout id='flat'>" + zoomed + "<max-zoom>1</max-zoom></Layout>");
        for (String id : new String[] { "zoom", "flat" }) {
            RFLayoutWidget layout = (RFLayoutWidget) w(id);
            // enable-zoom gives a frame container even though the 50x50 child fits in 200x100.
            assertTrue(layout.hasFrameContainer());
            View view = layout.getScrollingLayout();
            // Two quick taps at the same spot, 50 ms apart, make a double tap.
            for (int tap = 0; tap < 2; tap++) {
                long down = SystemClock.uptimeMillis();
                touch(view, MotionEvent.ACTION_DOWN, 20, 20, down);
                touch(view, MotionEvent.ACTION_UP, 20, 20, down);
                SystemClock.sleep(50);
            }
        }
        // The double tap zooms to max-zoom 3, leaving content that can scroll; with max-zoom 1
        // there is nothing to zoom to.
        assertTrue(((RFLayoutWidget) w("zoom")).getScrollingLayout().isZoomedInAndCanScroll());
        assertFalse(((RFLayoutWidget) w("flat")).getScrollingLayout().isZoomedInAndCanScroll());
    }

    @Test
    public void tapFiresTouchDownAndTouchUpActions() throws Exception {
        load(box("btn", "<width>100</width><height>40</height><actions><set on='touch-down'><name>wdown</name><value>yes</value></set>"
                + "<set on='touch-up'><name>wup</name><value>yes</value></set></actions>"));
        long down = SystemClock.uptimeMillis();
        touch(w("btn").getView(), MotionEvent.ACTION_DOWN, 50, 20, down);
        // touch-down fires on ACTION_DOWN alone, while touch-up waits for the finger to lift.
        assertEquals("yes", RFSetAction.getSessionValue("wdown"));
        assertNull(RFSetAction.getSessionValue("wup"));
        touch(w("btn").getView(), MotionEvent.ACTION_UP, 50, 20, down);
        assertEquals("yes", RFSetAction.getSessionValue("wup"));
    }

    // ---- rules ----

    @Test
    public void sizeSettingsReadUnitsPercentagesAndFallBackToTheGeneralSide() {
        RFWidgetSettings s = new RFWidgetSettings();
        s.setSetting("width", "25%");
        s.setSetting("margin", "7");
        s.setSetting("left-margin", " 12.5 ");
        s.setSetting("top-padding", "oops");
        // 25% of the 320 base is 80.
        assertEquals(80f, s.getSizeSetting("width", 320, 0), 0f);
        // Surrounding spaces are tolerated and fractions kept.
        assertEquals(12.5f, s.getSizeSetting("left-margin", 320, 0), 0f);
        // bottom-margin is unset, so the general margin of 7 applies.
        assertEquals(7f, s.getSizeSetting("bottom-margin", 320, 0), 0f);
        // An unparsable value gives the default argument, 3.
        assertEquals(3f, s.getSizeSetting("top-padding", 320, 3), 0f);
        // height is unset and has no general side to fall back on, so the default 9 is returned.
        assertEquals(9f, s.getSizeSetting("height", 320, 9), 0f);
        // settingExists sees only keys set directly; the margin fallback does not count.
        assertTrue(s.settingExists("width"));
        assertFalse(s.settingExists("bottom-margin"));
    }

    @Test
    public void willScrollRefusesGesturesAlongTheAxisThatOverflowsLess() throws Exception {
        load("<Layout id='tall'><width>100</width><height>100</height><widgets>" + box("t", "<width>100</width><height>300</height>")
                + "</widgets></Layout>"
                + "<Layout id='novert'><width>100</width><height>100</height><enable-vertical-scroll>NO</enable-vertical-scroll><widgets>"
                + box("n", "<width>100</width><height>300</height>") + "</widgets></Layout>"
                + "<Layout id='free'><width>100</width><height>100</height><enable-zoom>YES</enable-zoom><widgets>"
                + box("f", "<width>100</width><height>300</height><include-in-parent-autosize>NO</include-in-parent-autosize>") + "</widgets></Layout>");
        RFLayoutWidget tall = (RFLayoutWidget) w("tall");
        // Content 300 high in a 100 high layout: vertical and mostly vertical gestures scroll.
        assertTrue(tall.willScroll(0, 30));
        assertTrue(tall.willScroll(5, 30));
        // horizontal-dominant while only the height overflows
        assertFalse(tall.willScroll(30, 5));
        // already at the start in both directions
        assertFalse(tall.willScroll(-5, -30));
        // With vertical scrolling switched off even a purely vertical gesture is refused.
        assertFalse(((RFLayoutWidget) w("novert")).willScroll(0, 30));
        // in a scrolling layout (zoom), a child kept out of the autosize does not make the content overflow
        assertFalse(((RFLayoutWidget) w("free")).willScroll(0, 30));
    }

    @Test
    public void layoutRequestsGoUpToTheParentsAndChildFlagsReachTheSubtree() throws Exception {
        RFLayoutWidget root = load("<Layout id='mid'><widgets>" + box("leaf", "<width>10</width><height>10</height>") + "</widgets></Layout>");
        root.setLayoutFlag(false);
        root.clearChildLayoutFlag();
        // Starting point: every layout flag on the three widgets is cleared.
        assertFalse(w("leaf").fNeedsLayout || w("mid").fNeedsLayout || root.fChildrenNeedLayout);

        // A leaf's request marks each ancestor both as needing layout and as having children that
        // do.
        w("leaf").setLayoutFlag(true);
        assertTrue(w("mid").fNeedsLayout && w("mid").fChildrenNeedLayout && root.fNeedsLayout && root.fChildrenNeedLayout);

        root.clearChildLayoutFlag();
        // With mid's notification off the request stops at mid: mid records its child, and the
        // root is not told.
        w("mid").mNotifyParentOfLayoutChanges = false;
        root.setLayoutFlag(false);
        w("leaf").setLayoutFlag(true);
        assertTrue(w("mid").fChildrenNeedLayout);
        assertFalse(root.fChildrenNeedLayout);

        // setChildLayoutFlag works downward, setting the leaf's own flag and mid's child flag.
        root.setChildLayoutFlag();
        assertTrue(w("leaf").fNeedsLayout && w("mid").fChildrenNeedLayout);
    }

    @Test
    public void copyIsANewWidgetOfTheSameTypeWithTagValuesIdActionsAndChildren() throws Exception {
        load("<Layout id='orig'><width>50</width><actions><set on='touch-up'><name>x</name><value>1</value></set></actions><widgets>"
                + box("kid", "<width>10</width>") + "</widgets></Layout>");
        RFWidget orig = w("orig");
        RFWidget copy = orig.copy();
        assertTrue(copy instanceof RFLayoutWidget);
        assertEquals("orig", copy.getId());
        // Tag values are held in a new list with the same contents.
        assertEquals("50", TagValue.findString("width", copy.getTagValues(), null));
        assertTrue(copy.getTagValues() != orig.getTagValues());
        // The copy shares the original's action objects.
        assertSame(Views.actions(orig).get(0), Views.actions(copy).get(0));
        RFWidget kid = copy.getSubwidgets()[0];
        // Children are copied as well and parented to the copy, while the original keeps its
        // single child.
        assertTrue(kid != w("kid"));
        assertSame(copy, kid.getParent());
        assertEquals(1, orig.getSubwidgets().length);
        // The copy has no view until it is realized.
        assertNull(copy.getView());
    }

    @Test
    public void preferredSizeOfAPlainWidgetIsItsViewsWithinTheLimit() {
        // Built directly, without RFML; its view exists from construction.
        RFWidget widget = new RFWidget(activity, true, "Widget");
        CGSize out = new CGSize();
        widget.getPreferredSizeForLayoutSize(new CGSize(100, 50), out);
        // The preferred size fills the 100 x 50 limit to within a unit.
        assertEquals(100f, out.width, 1f);
        assertEquals(50f, out.height, 1f);
        assertNotNull(widget.getView());
    }
}
