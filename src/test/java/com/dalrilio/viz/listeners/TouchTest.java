/*
 * Renders RFML with a Text named log whose text the touch actions rewrite, sends synthetic
 * MotionEvents through the window's decor view, and checks tap against drag, interception by the
 * layout, checkbox toggling, flings, auto open/close, swipes, and pinch zoom with a double tap.
 * show builds a new activity on each call, so a second show in one test starts fresh. touch stores
 * the down time and the widget's window position at ACTION_DOWN in fields, and every later event
 * of that gesture reuses them, so a gesture must begin with a down.
 */
package com.dalrilio.viz.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalrilio.viz.Views;
import com.dalrilio.viz.RFActivity;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the touch listeners: tap against drag, check box toggling, flings and swipes. */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {
    /**
     * touch-down sets the log to "down" and touch-up to "up", so a log left at "down" means the
     * widget saw no touch-up.
     */
    private static final String TOUCH_LOG = "<actions><modify on='touch-down'><target>log</target><text>down</text></modify>"
            + "<modify on='touch-up'><target>log</target><text>up</text></modify></actions>";

    private RFActivity activity;
    /**
     * Window position of the touched widget, captured at the down and kept even if the content
     * scrolls during the gesture.
     */
    private int[] loc = new int[2];
    /**
     * Uptime of the last down; each event's time is this plus its ms.
     */
    private long down;

    private RFWidget show(String widgets) throws Exception {
        activity = Robolectric.buildActivity(RFActivity.class).setup().get();
        String rfml = "<Layout id='main'><height>100%</height><widgets><Text id='log'><text>none</text></Text>" + widgets + "</widgets></Layout>";
        Views.show(activity.getLoadView(), rfml, "t");
        // Lets layout and any posted work settle before the test touches anything.
        idle(100);
        return activity.getLoadView().getMainWidget();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private RFWidget w(String id) {
        return activity.getLoadView().getSandbox().findWidgetById(id);
    }

    private String log() {
        return ((TextView) w("log").getView()).getText().toString();
    }

    /** A finger at (x, y) of where widget id was at the down, at ms after the down. */
    private void touch(String id, int action, float x, float y, long ms) {
        if (action == MotionEvent.ACTION_DOWN) {
            w(id).getView().getLocationInWindow(loc);
            down = SystemClock.uptimeMillis();
        }
        // Arguments are down time, event time, action, window x and y, and meta state 0.
        MotionEvent ev = MotionEvent.obtain(down, down + ms, action, loc[0] + x, loc[1] + y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** A drag from (x, y) by (dx, dy) in ten moves of stepMs each; the finger rests first when rest. */
    private void drag(String id, float x, float y, float dx, float dy, long stepMs, boolean rest) {
        // Example: drag("r0", 50, 140, 0, -100, 10, false) moves to y 130, 120 … 40 at 10 … 100 ms
        // and lifts at 105 ms. With rest and stepMs 40, a still move at 900 ms comes before the
        // lift at 905 ms, so the lift speed is near zero.
        touch(id, MotionEvent.ACTION_DOWN, x, y, 0);
        for (int i = 1; i <= 10; i++)
            touch(id, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, stepMs * i);
        long end = stepMs * 10 + (rest ? 500 : 5);
        if (rest)
            touch(id, MotionEvent.ACTION_MOVE, x + dx, y + dy, end);
        touch(id, MotionEvent.ACTION_UP, x + dx, y + dy, end + 5);
    }

    private static String rows(int count, int width, int height) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < count; i++)
            rows.append("<Widget id='r" + i + "'><width>" + width + "</width><height>" + height + "</height>" + (i == 0 ? TOUCH_LOG : "") + "</Widget>");
        return rows.toString();
    }

    @Test
    public void aTapFiresTouchUpAndADragPastTheSlopDoesNot() throws Exception {
        show("<Text id='t'><text>touch me</text>" + TOUCH_LOG + "</Text>");
        // A 2 px by 1 px wiggle stays within the touch slop, so the lift still counts as a tap and
        // fires touch-up.
        touch("t", MotionEvent.ACTION_DOWN, 2, 10, 0);
        assertEquals("down", log());
        touch("t", MotionEvent.ACTION_MOVE, 4, 11, 20);
        touch("t", MotionEvent.ACTION_UP, 4, 11, 40);
        assertEquals("up", log());

        show("<Text id='t'><text>touch me</text>" + TOUCH_LOG + "</Text>");
        touch("t", MotionEvent.ACTION_DOWN, 2, 10, 0);
        // Moving 58 px past the slop cancels the tap for good; returning to the start point does
        // not bring it back, so the log stays at "down".
        touch("t", MotionEvent.ACTION_MOVE, 60, 10, 20);
        touch("t", MotionEvent.ACTION_MOVE, 2, 10, 40);
        touch("t", MotionEvent.ACTION_UP, 2, 10, 60);
        assertEquals("down", log());
    }

    @Test
    public void onlyADragPastTheSlopTowardsContentIsIntercepted() throws Exception {
        // Six rows of 150 px make the content taller than the screen and no wider than it; the
        // interceptor is called directly with one down and one move per case.
        RFLayoutWidget main = (RFLayoutWidget) show(rows(6, 320, 150));
        TouchInterceptor interceptor = main.getTouchInterceptor();
        int[][] moves = { { 0, -5 }, { 40, 0 }, { 0, -40 } };
        boolean[] intercepted = { false, false, true };
        for (int i = 0; i < moves.length; i++) {
            long t = SystemClock.uptimeMillis();
            assertFalse(interceptor.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0)));
            MotionEvent move = MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100 + moves[i][0], 200 + moves[i][1], 0);
            // within the slop, sideways with no wider content, up towards the end of the content
            assertEquals("move " + i, intercepted[i], interceptor.onInterceptTouchEvent(move));
        }
        // a tap on a row of the scrolling content stays the row's
        touch("r0", MotionEvent.ACTION_DOWN, 50, 50, 0);
        // The tap on r0 reaches the row and the layout does not scroll.
        touch("r0", MotionEvent.ACTION_UP, 50, 50, 30);
        assertEquals("up", log());
        assertEquals(0, main.getScrollY());
    }

    @Test
    public void aCheckboxTogglesOnlyWhenTheFingerIsLiftedInsideIt() throws Exception {
        show("<Checkbox id='c'><text>box</text>" + TOUCH_LOG + "</Checkbox>");
        CheckBox box = (CheckBox) w("c").getView();
        touch("c", MotionEvent.ACTION_DOWN, 10, 10, 0);
        // Lifting 30 px past the right edge leaves the box unchecked, as does a cancel; only a
        // lift inside checks it, after which its form value is "YES".
        touch("c", MotionEvent.ACTION_UP, box.getWidth() + 30, 10, 30);
        assertFalse(box.isChecked());
        touch("c", MotionEvent.ACTION_DOWN, 10, 10, 0);
        touch("c", MotionEvent.ACTION_CANCEL, 10, 10, 30);
        assertFalse(box.isChecked());
        touch("c", MotionEvent.ACTION_DOWN, 10, 10, 0);
        touch("c", MotionEvent.ACTION_UP, 12, 10, 30);
        assertTrue(box.isChecked());
        assertEquals("up", log());
        assertEquals("YES", w("c").getFormValue());
    }

    @Test
    public void aFlingGoesOnAfterTheFingerLiftsUntilItIsStopped() throws Exception {
        RFLayoutWidget main = (RFLayoutWidget) show(rows(12, 320, 150));
        // A fast drag of 100 px in 100 ms, and after 50 ms more the scroll is already past 100, so
        // motion went on after the lift.
        drag("r0", 50, 140, 0, -100, 10, false);
        idle(50);
        int flung = main.getScrollY();
        assertTrue("scrollY " + flung, flung > 100);
        main.getScrollingLayout().mLayoutGestureListener.stopFling();
        idle(1000);
        assertEquals(flung, main.getScrollY());

        // a slow drag that rests before the finger lifts does not fling; a new touch stops a fling
        main.performManualScroll(0, 0);
        // The rest before the lift leaves the scroll at exactly the 100 px dragged, with no fling
        // added.
        drag("r1", 50, 140, 0, -100, 40, true);
        idle(500);
        assertEquals(100, main.getScrollY());
        drag("r2", 50, 140, 0, -100, 10, false);
        idle(30);
        // A new down on the layout 30 ms into a fling holds the scroll where it is from then on.
        touch("main", MotionEvent.ACTION_DOWN, 50, 300, 0);
        int stopped = main.getScrollY();
        idle(1000);
        assertEquals(stopped, main.getScrollY());
    }

    @Test
    public void autoOpenCloseSettlesARowOpenOrClosedAndSwipesFireTheirActions() throws Exception {
        // The row holds two 320 px pages in a 320 px layout, so open means scrollX 320. A 40 px
        // rested drag settles back to 0 and a 150 px one settles open. On pad, fast drags fire
        // swipe-left and swipe-down, while a slow rested drag fires no swipe and the log keeps its
        // last text.
        show("<HorizontalLayout id='row'><width>320</width><height>100</height><enable-horizontal-auto-open-close>YES</enable-horizontal-auto-open-close>"
                + "<widgets>" + rows(2, 320, 100) + "</widgets></HorizontalLayout>"
                + "<Layout id='pad'><width>320</width><height>100</height><actions>"
                + "<modify on='swipe-left'><target>log</target><text>left</text></modify>"
                + "<modify on='swipe-down'><target>log</target><text>down-swipe</text></modify></actions></Layout>");
        RFLayoutWidget row = (RFLayoutWidget) w("row");
        drag("r0", 200, 50, -40, 0, 40, true);
        idle(1000);
        assertEquals(0, row.getScrollX());
        drag("r0", 250, 50, -150, 0, 40, true);
        idle(1000);
        assertEquals(320, row.getScrollX());

        drag("pad", 250, 50, -150, 0, 10, false);
        assertEquals("left", log());
        drag("pad", 150, 10, 0, 80, 10, false);
        assertEquals("down-swipe", log());
        drag("pad", 250, 50, -150, 0, 40, true);
        assertEquals("down-swipe", log());
    }

    /** A touch event at ms with one finger per (x, y) pair. */
    private static MotionEvent fingers(long ms, int action, float... xy) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < props.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Pointer ids run 0 to n-1 with down time 0; x and y precision are 1 and the remaining
        // fields are 0.
        return MotionEvent.obtain(0, ms, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aDoubleTapStillZoomsAfterADragThenAPinch() throws Exception {
        RFPinchAndPanListener zoom = new RFPinchAndPanListener(RuntimeEnvironment.getApplication(), new View(RuntimeEnvironment.getApplication()));
        // Starts zoomed in at 2 so that both the pinch and the double tap have a change to show.
        zoom.resetZoomScale(2f);
        // one finger drags, a second joins and pinches in, both lift
        zoom.onTouchEvent(fingers(0, MotionEvent.ACTION_DOWN, 100, 100));
        zoom.onTouchEvent(fingers(20, MotionEvent.ACTION_MOVE, 120, 100));
        zoom.onTouchEvent(fingers(40, MotionEvent.ACTION_POINTER_2_DOWN, 120, 100, 600, 700));
        for (int i = 1; i <= 8; i++)
            zoom.onTouchEvent(fingers(40 + 20 * i, MotionEvent.ACTION_MOVE, 120, 100, 600 - 44 * i, 700 - 51 * i));
        zoom.onTouchEvent(fingers(300, MotionEvent.ACTION_POINTER_2_UP, 120, 100, 248, 292));
        zoom.onTouchEvent(fingers(320, MotionEvent.ACTION_UP, 120, 100));
        assertTrue("" + zoom.getCurrentZoomScale(), zoom.getCurrentZoomScale() < 1f);

        // Down at 1000, up at 1050, down at 1100, up at 1150 form a double tap at (50, 50), which
        // must still reset the scale to exactly 1 after the earlier drag and pinch.
        for (long t = 1000; t < 1200; t += 50)
            zoom.onTouchEvent(fingers(t, t % 100 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 50, 50));
        assertEquals(1f, zoom.getCurrentZoomScale(), 0f);
    }
}
