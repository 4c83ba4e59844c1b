/*
 * Robolectric tests for the repeater widget and its RFRepeaterView: row and column placement,
 * recycled cells, header and footer areas, paging, separators, highlight, reloading and scrolling
 * rules. Each test shows a full-size Layout with an inline JSON provider feed, whose rows are
 * named by a prefix and index, and a 300 unit tall Repeater list that binds each row's name into a
 * Text cell. showWidgets runs the main looper for 400 ms and stores the repeater and its view in
 * rep and view. Gestures are built as timed move sequences sent to the activity, with the looper's
 * clock advanced between steps, and Counter actions count the repeater's events.
 */
package com.dalrilio.viz.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalrilio.viz.Views;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFActivity;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.views.RFRepeaterView;
import com.dalrilio.viz.widgets.geom.CGSize;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The repeater as a view shows it: RFML through LoadView, rows from an inline JSON provider. */
@RunWith(RobolectricTestRunner.class)
public class RepeaterTest {
    /**
     * Default cell: a full-size Layout holding one Text bound to the row's name, so text reads a
     * cell's row name from its first subwidget.
     */
    static final String CELL = "<Layout><width>100%</width><height>100%</height><widgets>"
            + "<Text><width>100%</width><height>100%</height><text>[data path='name']</text></Text></widgets></Layout>";

    RFActivity activity;
    /**
     * Set by showWidgets for the latest view; each show replaces rep and view.
     */
    RFRepeaterWidget rep;
    RFRepeaterView view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(RFActivity.class).setup().get();
    }

    static String json(int rows, String prefix) {
        // Builds a rows array of objects whose name is prefix plus index, e.g. 2 rows with prefix
        // Row give Row 0 and Row 1; 0 rows gives an empty array.
        StringBuilder sb = new StringBuilder("{\"rows\":[");
        for (int i = 0; i < rows; i++)
            sb.append(i == 0 ? "" : ",").append("{\"name\":\"").append(prefix).append(i).append("\"}");
        return sb.append("]}").toString();
    }

    /** Shows a view holding a 300 unit tall repeater "list" over the provider "feed". */
    void show(int rows, String props, String areas) throws Exception {
        // areas comes before CELL, so header and footer elements precede the cell template.
        showWidgets(rows, props, areas + CELL);
    }

    void showWidgets(int rows, String props, String widgets) throws Exception {
        String rfml = "<Layout id='main'><width>100%</width><height>100%</height><datasources>"
                + "<JSONDataProvider id='feed'><data>" + json(rows, "Row ") + "</data></JSONDataProvider></datasources>"
                + "<widgets><Repeater id='list'><height>300</height><row-data-id>feed</row-data-id>"
                + "<row-path>/root/rows/item</row-path>" + props + "<widgets>" + widgets + "</widgets></Repeater>"
                + "</widgets></Layout>";
        Views.show(activity.getLoadView(), rfml, "t");
        // 400 ms of looper and real time lets the provider load and the first cells be laid out
        // before rep and view are read.
        run(400);
        rep = (RFRepeaterWidget) activity.getLoadView().getSandbox().findWidgetById("list");
        view = (RFRepeaterView) rep.getView();
    }

    static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 20) {
            // Advances the looper's clock and sleeps in 20 ms steps so both posted timers and
            // background threads progress; any positive millis runs at least one step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    static String text(RFWidget cell) {
        return ((TextView) cell.getSubwidgets()[0].getView()).getText().toString();
    }

    /** Row index to the text of each visible cell. */
    TreeMap<Integer, String> visibleRows() {
        TreeMap<Integer, String> rows = new TreeMap<Integer, String>();
        // Only visible cells count, keyed by child index, the row a cell shows now; hidden cells
        // are left out.
        for (RFWidget cell : rep.getCellSubwidgets())
            if (cell.getView().getVisibility() == View.VISIBLE)
                rows.put(cell.getChildIndex(), text(cell));
        return rows;
    }

    /** A finger from the repeater's centre moved by (dx, dy) device pixels in steps stepMs apart, lifted. */
    void drag(float dx, float dy, int steps, long stepMs) {
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        // Starts at the view's centre in window coordinates; dx and dy are split into equal steps.
        float x = loc[0] + view.getWidth() / 2f, y = loc[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= steps; i++) {
            // The looper's clock advances stepMs between moves and event times come from it, so
            // the step count and spacing set the drag's speed: many slow steps settle, a few quick
            // ones fling.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            touch(down, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
        }
        touch(down, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    void touch(long down, int action, float x, float y) {
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        // Sent to the activity, which routes it by window position.
        activity.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** Counts the repeater's events. */
    static class Counter extends RFAction {
        int count;

        Counter(RFObject owner, String on) throws Exception {
            super(on, null);
            owner.addAction(this);
        }

        @Override
        public boolean execute(RFObject rfObject, RFSandbox sandbox) {
            count++;
            return true;
        }
    }

    // ---- jobs

    @Test
    public void verticalRepeaterShowsTheFirstRowsWithTheirValues() throws Exception {
        show(30, "<item-height>40</item-height>", "");
        TreeMap<Integer, String> rows = visibleRows();
        assertEquals("Row 0", rows.get(0));
        // 300 / 40 is 7.5 rows, so row 7 is only partly in view.
        assertEquals("Row 7", rows.get(7));
        // the rows that fit in 300 units, one more entering at the bottom, and no more
        assertEquals(9, rows.size());
        // The adapter holds all 30 rows while only the rows near the view are shown in cells.
        assertEquals(30, rep.getAdapter().getCount());
        // Cell tops are in device pixels: row 1 starts one 40 unit row height down.
        assertEquals((int) CGSize.heightToDevice(40), rep.getCellSubwidgets()[1].getView().getTop());
    }

    @Test
    public void dragAndGotoRowShowLaterRowsInRecycledCells() throws Exception {
        show(30, "<item-height>40</item-height>", "");
        int cells = rep.getCellSubwidgets().length;
        // Drags up four rows in 20 slow steps; only three must be covered, leaving room for touch
        // slop and settling.
        drag(0, -4 * view.getRowHeight(), 20, 200);
        run(100);
        assertTrue(view.getScrollY() >= 3 * view.getRowHeight());
        assertTrue(rep.getTopRowIndex() >= 3);
        assertEquals("Row 11", visibleRows().get(11));
        // The cell count is unchanged: cells leaving the top are reused for rows entering below.
        assertEquals(cells, rep.getCellSubwidgets().length);

        RFPropertiesImpl props = new RFPropertiesImpl();
        props.setProperty("row-index", "20");
        assertTrue(rep.applyFunction("goto-row", props));
        // goto-row puts row 20 exactly at the top; with no header scrollY is 20 row heights.
        assertEquals(20 * view.getRowHeight(), view.getScrollY());
        assertEquals("Row 20", visibleRows().firstEntry().getValue());
        assertEquals(cells, rep.getCellSubwidgets().length);
    }

    @Test
    public void aRowOfOneTextShowsOneCellPerRow() throws Exception {
        // A lone Text as the template still gives one cell per row; text reads subwidget 0, so
        // each cell wraps the Text.
        showWidgets(3, "<item-height>40</item-height>", "<Text><height>30</height><text>word [data path='name']</text></Text>");
        assertEquals(3, visibleRows().size());
        assertEquals("word Row 2", visibleRows().get(2));
    }

    @Test
    public void headerAndFooterAreasFrameTheRows() throws Exception {
        show(3, "<item-height>40</item-height>",
                "<Text><area>header</area><height>50</height><text>Head</text></Text>"
                + "<Text><area>footer</area><height>30</height><text>Foot</text></Text>");
        int header = (int) CGSize.heightToDevice(50);
        // The header sits at the top, 50 units high in device pixels, and its Text fills it.
        assertEquals(0, rep.getHeader().getView().getTop());
        assertEquals(header, rep.getHeader().getView().getHeight());
        assertEquals(header, rep.getHeader().getSubwidgets()[0].getView().getHeight());
        assertEquals(3, visibleRows().size());
        // Rows start below the header, and the footer follows the 3 rows to within a pixel.
        assertEquals(header, rep.getCellSubwidgets()[0].getView().getTop());
        assertEquals(header + 3 * view.getRowHeight(), rep.getFooter().getView().getTop(), 1);
        assertEquals("Foot", ((TextView) rep.getFooter().getSubwidgets()[0].getView()).getText().toString());
        // with a header and no footer a drag still reaches the end of the last row
        show(30, "<item-height>40</item-height>", "<Text><area>header</area><height>50</height></Text>");
        drag(0, -32 * view.getRowHeight(), 40, 200);
        // At the end scrollY is the contents height minus the view height, so the last row's
        // bottom meets the view's bottom.
        assertEquals(rep.getContentsHeight() - view.getMeasuredHeight(), view.getScrollY());
    }

    @Test
    public void itemHeightInUnitsAndPercent() throws Exception {
        show(30, "<item-height>40</item-height>", "");
        assertEquals((int) CGSize.heightToDevice(40), view.getRowHeight());
        show(30, "<item-height>25%</item-height>", "");
        // 25% of the repeater's 300 is 75 units.
        assertEquals((int) CGSize.heightToDevice(75), view.getRowHeight());
        assertEquals(view.getRowHeight(), rep.getCellSubwidgets()[0].getView().getHeight(), 1);
        // 300 / 75 = 4 rows fill the view, plus the next row entering below.
        assertEquals(5, visibleRows().size());
    }

    @Test
    public void horizontalRepeaterLaysColumnsOfItemWidth() throws Exception {
        // item-height 100% makes a single row, so the 30 items take 30 columns of 100 units.
        show(30, "<orientation>horizontal</orientation><item-width>100</item-width><item-height>100%</item-height>", "");
        int column = (int) CGSize.widthToDevice(100);
        assertEquals(column, view.getColumnWidth());
        assertEquals(1, view.getNumRows());
        assertEquals(30, view.getNumColumns());
        assertEquals(column, rep.getCellSubwidgets()[1].getView().getLeft());
        assertEquals("Row 1", visibleRows().get(1));
        // Dragging left scrolls along x only; scrollY stays 0.
        drag(-2 * column, 0, 20, 200);
        assertTrue(view.getScrollX() >= column);
        assertEquals(0, view.getScrollY());
        // the columns start after a header
        show(30, "<orientation>horizontal</orientation><item-width>100</item-width><item-height>100%</item-height>",
                "<Text><area>header</area><width>50</width><text>Head</text></Text>");
        int header = rep.getHeader().getView().getMeasuredWidth();
        assertTrue(header > 0);
        // Columns start at the header's measured width.
        assertEquals(header, rep.getCellSubwidgets()[0].getView().getLeft());
    }

    @Test
    public void separatorColorDrawsALineBetweenVisibleRows() throws Exception {
        show(30, "<item-height>40</item-height><separator-color>#FF0000</separator-color>", "");
        final List<float[]> lines = new ArrayList<float[]>();
        final List<Integer> colors = new ArrayList<Integer>();
        // A Canvas that records each drawLine call and its paint colour instead of drawing.
        Canvas canvas = new Canvas() {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                lines.add(new float[] { x0, y0, x1, y1 });
                colors.add(paint.getColor());
            }
        };
        view.drawSeparators(rep, canvas);
        // The 7 boundaries between the 8 rows that start within 300 units are at least drawn.
        assertTrue(lines.size() >= 7);
        // The first line lies at the bottom of row 0, one row height down.
        assertEquals(view.getRowHeight(), lines.get(0)[1], 0);
        // #FF0000 is read with full alpha added.
        assertEquals(0xFFFF0000, (int) colors.get(0));
    }

    @Test
    public void highlightRowOnTouchColoursTheTouchedRow() throws Exception {
        show(30, "<item-height>40</item-height><highlight-row-on-touch>YES</highlight-row-on-touch>", "");
        // Nothing has scrolled, so cell 2 in the array shows row 2, as the check below expects.
        View second = rep.getCellSubwidgets()[2].getView();
        int[] loc = new int[2];
        second.getLocationInWindow(loc);
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, loc[0] + 5, loc[1] + 5);
        touch(down, MotionEvent.ACTION_UP, loc[0] + 5, loc[1] + 5);
        for (RFWidget cell : rep.getCellSubwidgets()) {
            int color = ((ColorDrawable) cell.getView().getBackground()).getColor();
            // Only the touched row has the highlight colour 0xff0000ff.
            assertEquals(cell.getChildIndex() == 2, color == 0xff0000ff);
        }
        // a cell recycled for another row loses the highlight
        RFPropertiesImpl props = new RFPropertiesImpl();
        props.setProperty("row-index", "10");
        rep.applyFunction("goto-row", props);
        for (RFWidget cell : rep.getCellSubwidgets())
            assertFalse(((ColorDrawable) cell.getView().getBackground()).getColor() == 0xff0000ff);
    }

    @Test
    public void enablePagingSettlesOnAPageAndFiresPageEvents() throws Exception {
        // item-height 100% makes each row a full 300 unit page.
        show(10, "<item-height>100%</item-height><enable-paging>YES</enable-paging>", "");
        Counter willChange = new Counter(rep, "page-will-change");
        Counter changed = new Counter(rep, "page-changed");
        int page = view.getRowHeight();
        // a slow drag well past half a page settles on the next page
        drag(0, -0.7f * page, 30, 200);
        run(800);
        assertEquals(page, view.getScrollY());
        assertEquals(1, rep.getTopRowIndex());
        // One page change fires each event once.
        assertEquals(1, willChange.count);
        assertEquals(1, changed.count);
        List<TagValue> rowIndex = new ArrayList<TagValue>();
        rowIndex.add(new TagValue("row-index", null));
        rep.getProperties(rowIndex);
        // row-index reads back the top row as a string.
        assertEquals("1", rowIndex.get(0).mValue);
        // a slow drag short of half a page goes back; a quick flick goes on to the next page
        drag(0, -0.3f * page, 15, 200);
        run(800);
        assertEquals(page, view.getScrollY());
        // The same distance in 3 steps 10 ms apart is quick enough to count as a flick.
        drag(0, -0.3f * page, 3, 10);
        run(800);
        assertEquals(2 * page, view.getScrollY());
        assertEquals(2, rep.getTopRowIndex());
        rep.getProperties(rowIndex);
        assertEquals("2", rowIndex.get(0).mValue);
    }

    @Test
    public void withAHeaderGotoRowAndPagingStopOnWholeRowsAndTheTopIsRowZero() throws Exception {
        show(30, "<item-height>40</item-height><enable-paging>YES</enable-paging>", "<Text><area>header</area><height>30</height></Text>");
        int header = rep.getHeader().getView().getHeight(), row = view.getRowHeight();
        List<TagValue> rowIndex = new ArrayList<TagValue>();
        rowIndex.add(new TagValue("row-index", null));
        RFPropertiesImpl props = new RFPropertiesImpl();
        props.setProperty("row-index", "3");
        rep.applyFunction("goto-row", props);
        // With a header, row 3 lies at the header height plus 3 rows.
        assertEquals(header + 3 * row, view.getScrollY());
        rep.getProperties(rowIndex);
        assertEquals("3", rowIndex.get(0).mValue);
        // a slow drag down past the top settles on it, and the top is row 0
        drag(0, 5 * row, 20, 200);
        run(800);
        assertEquals(0, view.getScrollY());
        rep.getProperties(rowIndex);
        assertEquals("0", rowIndex.get(0).mValue);
        // a slow drag that ends past half the first row (the touch slop is not scrolled) settles on the next whole row
        drag(0, -(header + 1.4f * row), 30, 200);
        run(800);
        // The page settles with row 1 at the top, header plus one row down.
        assertEquals(header + row, view.getScrollY());
        rep.getProperties(rowIndex);
        assertEquals("1", rowIndex.get(0).mValue);
    }

    @Test
    public void loadRowsShowsTheRowsOfAReloadedProvider() throws Exception {
        show(30, "<item-height>40</item-height><auto-load>NO</auto-load>", "");
        // The first load-rows shows the provider's rows as loaded.
        rep.applyFunction("load-rows", new RFPropertiesImpl());
        run(100);
        assertEquals("Row 0", visibleRows().get(0));
        RFDataProvider feed = activity.getLoadView().getSandbox().getDataProviderById("feed");
        // Reloading the provider with 4 rows named New leaves the repeater showing the old rows
        // until load-rows is applied again.
        feed.setStringProperty("data", json(4, "New "));
        feed.execute(feed);
        run(400);
        assertEquals("Row 0", visibleRows().get(0));
        rep.applyFunction("load-rows", new RFPropertiesImpl());
        run(100);
        // The second load-rows takes the new count, and all 4 fit in the view.
        assertEquals(4, rep.getAdapter().getCount());
        assertEquals("New 0", visibleRows().get(0));
        assertEquals(4, visibleRows().size());
    }

    @Test
    public void scrolledPastEndFiresWhenDraggedAtTheEnd() throws Exception {
        show(30, "<item-height>40</item-height>", "");
        Counter pastEnd = new Counter(rep, "scrolled-past-end");
        Counter beforeStart = new Counter(rep, "scrolled-before-start");
        int end = rep.getContentsHeight() - view.getMeasuredHeight();
        // Jumps straight to the last scroll position, the contents height minus the view height.
        view.scrollTo(0, end);
        assertEquals("Row 29", visibleRows().lastEntry().getValue());
        // A further upward drag cannot move past the end but fires scrolled-past-end, while
        // scrolled-before-start stays at 0.
        drag(0, -2 * view.getRowHeight(), 5, 100);
        assertEquals(end, view.getScrollY());
        assertTrue(pastEnd.count > 0);
        assertEquals(0, beforeStart.count);
    }

    @Test
    public void autoLoadNoWaitsForLoadRows() throws Exception {
        show(30, "<item-height>40</item-height><auto-load>NO</auto-load>", "");
        // With auto-load NO there is no adapter and no cells until load-rows.
        assertNull(rep.getAdapter());
        assertEquals(0, rep.getCellSubwidgets().length);
        rep.applyFunction("load-rows", new RFPropertiesImpl());
        run(100);
        // After load-rows the same 9 rows show as in an auto-loaded list.
        assertEquals(9, visibleRows().size());
    }

    // ---- rules

    @Test
    public void rowAndColumnCountsOfAGrid() throws Exception {
        show(7, "<item-height>40</item-height><item-width>100</item-width>", "");
        // 320 units wide hold 3 columns of 100, so 7 items take 3 rows, the last one partly filled
        assertEquals(3, view.getNumColumns());
        assertEquals(3, view.getNumRows());
        // Item 4 is at row 1, column 1 of a 3 column grid: one column width left and one row
        // height down.
        assertEquals("Row 4", visibleRows().get(4));
        assertEquals(view.getColumnWidth(), rep.getCellSubwidgets()[4].getView().getLeft());
        assertEquals(view.getRowHeight(), rep.getCellSubwidgets()[4].getView().getTop());
        // horizontal: the rows that fit in the height, columns rounded up
        show(7, "<orientation>horizontal</orientation><item-width>100</item-width><item-height>100</item-height>", "");
        // 300 / 100 gives 3 rows, and 7 items need 7 / 3 rounded up, 3 columns, so the contents
        // are 3 column widths wide.
        assertEquals(3, view.getNumRows());
        assertEquals(3, view.getNumColumns());
        assertEquals(3 * view.getColumnWidth(), rep.getContentsWidth());
    }

    @Test
    public void aPartlyFilledLastRowEndsTheContentsAndTheFooterFollowsIt() throws Exception {
        show(7, "<item-height>40</item-height><item-width>100</item-width>", "<Text><area>footer</area><height>30</height></Text>");
        int footer = rep.getFooter().getView().getMeasuredHeight();
        // Footer top: 7 items in 3 columns take 3 rows; the contents height adds the footer's
        // measured height.
        assertEquals(3 * view.getRowHeight(), rep.getFooter().getView().getTop(), 1);
        assertEquals(3 * view.getRowHeight() + footer, rep.getContentsHeight());
        // 7 rows of 43 fill the 300 exactly: a column holds all 7
        show(30, "<orientation>horizontal</orientation><item-width>100</item-width><item-height>43</item-height>", "");
        assertEquals(view.getMeasuredHeight(), 7 * view.getRowHeight());
        // Item 6 is still in column 0, so the first column holds items 0 to 6.
        assertEquals(0, rep.getCellSubwidgets()[6].getView().getLeft());
    }

    @Test
    public void getReusableChildRecyclesFromTheFarEnd() throws Exception {
        show(0, "<auto-load>NO</auto-load>", "");
        RFWidget[] pool = new RFWidget[8];
        for (int i = 3; i <= 7; i++) {
            pool[i] = new RFWidget(activity, "Widget");
            pool[i].setChildIndex(i);
            rep.addReusableChild(pool[i]);
        }
        // clearUsed marks every pooled cell as free before the requests below.
        rep.clearUsed();
        // An exact index match comes back first.
        assertSame(pool[5], rep.getReusableChild(5, 0));
        // With no match the cell farthest from the request is taken: 7 for 2, then 3 for 8.
        assertSame(pool[7], rep.getReusableChild(2, 0));
        assertSame(pool[3], rep.getReusableChild(8, 0));
        // 5 is in use and 4..6 holds no other match
        assertNull(rep.getReusableChild(5, 0));
        assertSame(pool[4], rep.getReusableChild(4, 0));
        // Only 6 is still free, so 9 gets it, and none remain for 1.
        assertSame(pool[6], rep.getReusableChild(9, 0));
        assertNull(rep.getReusableChild(1, 0));
    }

    @Test
    public void aFlingGoesOnAfterReleaseUntilATouchStopsIt() throws Exception {
        show(30, "<item-height>40</item-height>", "");
        // Two rows in 4 quick 10 ms steps leave the view moving at release.
        drag(0, -2 * view.getRowHeight(), 4, 10);
        int released = view.getScrollY();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int flung = view.getScrollY();
        assertTrue(flung > released);
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        // A new touch down stops the fling, and scrollY then stays put for 500 ms.
        touch(SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, loc[0] + 10, loc[1] + 10);
        int stopped = view.getScrollY();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(stopped, view.getScrollY());
    }

    @Test
    public void getNumItemsScrolledRoundsBackwardScrollsUp() throws Exception {
        show(30, "<item-height>40</item-height>", "");
        int row = view.getRowHeight();
        // One row plus 5 pixels counts as 1 item forward but 2 backward, since backward scrolls
        // round up; an exact row counts 1 either way, and FORCE_LAYOUT in both other places gives
        // the forward count.
        assertEquals(1, view.getNumItemsScrolled(0, 0, row + 5, 10));
        assertEquals(2, view.getNumItemsScrolled(0, 0, row + 5, -10));
        assertEquals(1, view.getNumItemsScrolled(0, 0, row, -10));
        assertEquals(1, view.getNumItemsScrolled(0, RFRepeaterView.FORCE_LAYOUT, row + 5, RFRepeaterView.FORCE_LAYOUT));
    }

    @Test
    public void scrollsPastTheContentsAreIgnored() throws Exception {
        show(30, "<item-height>40</item-height>", "");
        int end = rep.getContentsHeight() - view.getMeasuredHeight();
        view.scrollTo(0, 3 * view.getRowHeight());
        // Scrolling to 3 row heights puts row 3 at the top.
        assertEquals(3, rep.getTopRowIndex());
        // One pixel past the end is ignored: the top row stays 3 and row 29 is not shown.
        view.scrollTo(0, end + 1);
        assertEquals(3, rep.getTopRowIndex());
        assertFalse(visibleRows().containsKey(29));
        // A negative scroll is ignored in the same way.
        view.scrollTo(0, -1);
        assertEquals(3, rep.getTopRowIndex());
    }
}
