/*
 * Checks the widget classes through views shown in a real activity. show builds a fresh
 * RFActivity, renders rfml into its LoadView and runs the main looper. The tests then find widgets
 * by id, read their views and frames, and drive them with touch events sent to the window's decor
 * view. Each show replaces the activity field, so lookups go to the latest view. touch stores the
 * view's window position only on a down, so a gesture's later events must follow a down on the
 * same widget.
 */
package com.dalrilio.viz.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.VideoView;

import com.dalrilio.viz.Views;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFActivity;
import com.dalrilio.viz.RFObjectFactory;
import com.dalrilio.viz.exceptions.RFMapActivityException;
import com.dalrilio.viz.views.RFCheckbox;
import com.dalrilio.viz.views.RFHorizontalRuleView;
import com.dalrilio.viz.views.RFLayout;
import com.dalrilio.viz.widgets.geom.CGSize;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the widget classes, each through a view shown by LoadView. */
@RunWith(RobolectricTestRunner.class)
public class WidgetClassesTest {
    /**
     * Set by each show. w, text and touch look widgets up in this activity's sandbox.
     */
    private RFActivity activity;

    /** Shows rfml as the current view, as LoadView.loadView does with an asset. */
    private RFWidget show(String rfml) throws Exception {
        activity = Robolectric.buildActivity(RFActivity.class).setup().get();
        Views.show(activity.getLoadView(), rfml, "t");
        // 100 ms of looper time lets the view's layout and load actions run before the main widget
        // is returned.
        idle(100);
        return activity.getLoadView().getMainWidget();
    }

    private void idle(long ms) {
        // idleFor advances the main looper's clock by ms and runs whatever falls due, so delayed
        // tasks run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private RFWidget w(String id) {
        return activity.getLoadView().getSandbox().findWidgetById(id);
    }

    private String text(String id) {
        // Only for widgets whose view is a TextView; any other view fails the cast.
        return ((TextView) w(id).getView()).getText().toString();
    }

    /**
     * Window position, x then y, of the last touched view at its down.
     */
    private int[] loc = new int[2];

    /** A touch at (x, y) inside the view of widget id (where it was at the down), to the window. */
    private void touch(String id, int action, float x, float y, long downTime, long eventTime) {
        // Later events reuse the down's position, so a move keeps its offsets even after scrolling
        // carries the view away.
        if (action == MotionEvent.ACTION_DOWN)
            w(id).getView().getLocationInWindow(loc);
        // The event is in window coordinates: the view's window position plus the offset, with
        // meta state 0.
        MotionEvent ev = MotionEvent.obtain(downTime, eventTime, action, loc[0] + x, loc[1] + y, 0);
        // Through the decor view the event takes a real touch's path, parents first, so a
        // scrolling parent can take it.
        activity.getWindow().getDecorView().dispatchTouchEvent(ev);
        // Returns the event to the pool once it has been dispatched.
        ev.recycle();
    }

    private void tap(String id) {
        View v = w(id).getView();
        long down = SystemClock.uptimeMillis();
        // Down and up at the same centre point, 50 ms apart, with no move between them.
        touch(id, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, down, down);
        touch(id, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, down, down + 50);
        // Lets actions queued by the up run before the caller checks them.
        idle(50);
    }

    /**
     * Writes down or up into the Text log when the widget carrying these actions sees a touch-down
     * or touch-up.
     */
    private static final String TOUCH_LOG = "<actions><modify on='touch-down'><target>log</target><text>down</text></modify>"
            + "<modify on='touch-up'><target>log</target><text>up</text></modify></actions>";

    @Test
    public void checkboxTappedReadsYesThenNoThroughForm() throws Exception {
        show("<Layout id='main'><widgets><Checkbox id='agree'><text>Agree</text><actions>"
                + "<modify on='touch-up'><target>status</target><text>[form id=\"agree\"]</text></modify></actions></Checkbox>"
                + "<Text id='status'><text>none</text></Text></widgets></Layout>");
        // The touch-up action's [form] reads the box after the tap has toggled it, so the first
        // tap reads YES and the second NO.
        tap("agree");
        assertEquals("YES", text("status"));
        tap("agree");
        assertEquals("NO", text("status"));
    }

    @Test
    public void horizontalRuleIsDrawnInItsColourOneUnitHighUnlessSized() throws Exception {
        show("<Layout id='main'><widgets><HorizontalRule id='red'><color>#FF0000</color><height>6</height></HorizontalRule>"
                + "<HorizontalRule id='plain'/></widgets></Layout>");
        // #FF0000 has no alpha and comes out fully opaque: 0xFFFF0000.
        assertEquals(0xFFFF0000, ((ColorDrawable) w("red").getView().getBackground()).getColor());
        assertEquals(6f, w("red").getFrame().size.height, 0f);
        // Without a height the rule is 1 unit high.
        assertEquals(1f, w("plain").getFrame().size.height, 0f);
        // Without a width the rule spans 320 units.
        assertEquals(320f, w("plain").getFrame().size.width, 0f);
    }

    @Test
    public void buttonTextAndTextInputShowTheirTextAtTheTextsSize() throws Exception {
        show("<Layout id='main'><widgets><Button id='b'><text>Press me</text></Button><Text id='t'><text>Hello</text></Text>"
                + "<TextInput id='in'><width>200</width><text>typed</text></TextInput>"
                + "<Text id='copy'><text>[form id=\"in\"] [get id=\"b\" property=\"text\"]</text></Text></widgets></Layout>");
        assertEquals("Press me", ((Button) w("b").getView()).getText().toString());
        assertEquals("Hello", text("t"));
        // The shortcodes are evaluated when the Text is shown: the input's form value "typed", a
        // space, then the button's text property.
        assertEquals("typed Press me", text("copy"));
        ((EditText) w("in").getView()).setText("changed");
        // getFormValue reads the EditText as it is now, not the text the rfml gave it.
        assertEquals("changed", w("in").getFormValue());
        // a text is as wide as its words, not as its layout
        float width = w("t").getFrame().size.width;
        assertTrue("width " + width, width > 0 && width < 100);
        // The frame width is the view's measured pixel width converted back to units, within one
        // unit.
        assertEquals(CGSize.widthFromDevice(w("t").getView().getMeasuredWidth()), width, 1f);
    }

    @Test
    public void keyboardActionsFireWhenTheTopLayoutReachesBelowTheVisibleFrame() throws Exception {
        // The layout's own actions: keyboard-shown and keyboard-hidden write into the Text kb, and
        // fit resizes the layout itself.
        RFLayoutWidget main = (RFLayoutWidget) show("<Layout id='main'><height>900</height><actions>"
                + "<modify on='keyboard-shown'><target>kb</target><text>shown</text></modify>"
                + "<modify on='keyboard-hidden'><target>kb</target><text>hidden</text></modify>"
                + "<modify on='fit'><height>100%</height></modify>"
                + "</actions><widgets><Text id='kb'><text>none</text></Text></widgets></Layout>");
        // far taller than the visible frame, as with a keyboard up; the layout that "shown" starts keeps it so
        assertEquals("shown", text("kb"));
        // fit sets the height to 100%, so the layout no longer reaches below the visible frame and
        // keyboard-hidden fires.
        main.executeMatchingActions("fit");
        assertEquals("hidden", text("kb"));
    }

    @Test
    public void dragOnAChildOfTallContentScrollsWithTheFingerAndIsNoTap() throws Exception {
        StringBuilder rows = new StringBuilder();
        // Six rows of 150 units make 900 units of content under the log Text, taller than a 100%
        // layout, so it can scroll. Only r0 carries TOUCH_LOG.
        for (int i = 0; i < 6; i++)
            rows.append("<Widget id='r" + i + "'><height>150</height>" + (i == 0 ? TOUCH_LOG : "") + "</Widget>");
        RFLayoutWidget main = (RFLayoutWidget) show("<Layout id='main'><height>100%</height><widgets>"
                + "<Text id='log'><text>none</text></Text>" + rows + "</widgets></Layout>");
        long down = SystemClock.uptimeMillis();
        // The down lands 50 px across and 100 px down inside r0.
        touch("r0", MotionEvent.ACTION_DOWN, 50, 100, down, down);
        for (int i = 1; i <= 10; i++)
            touch("r0", MotionEvent.ACTION_MOVE, 50, 100 - 8 * i, down, down + 40 * i);
        // the finger rests before it lifts: no fling
        touch("r0", MotionEvent.ACTION_MOVE, 50, 100 - 80, down, down + 600);
        // The content followed the finger: 10 × 8 = 80 px scrolled.
        assertEquals(80, main.getScrollY());
        touch("r0", MotionEvent.ACTION_UP, 50, 100 - 80, down, down + 650);
        idle(500);
        // Half a second after the up, the offset is still 80.
        assertEquals(80, main.getScrollY());
        // touch-down fired at the down, but the drag kept touch-up from firing, so the log still
        // reads down.
        assertEquals("down", text("log"));
    }

    @Test
    public void everyWidgetNameBuildsItsClassAndAMapIsRefusedInTheAppActivity() throws Exception {
        // An empty layout is shown only to get an activity to build widgets in.
        show("<Layout id='main'/>");
        // Each row holds an rfml name, the widget class it must build, and the class its view must
        // be, or null where the widget has no view.
        Object[][] expected = { { "Text", RFTextWidget.class, TextView.class }, { "TextLabel", RFTextWidget.class, TextView.class },
                { "Button", RFButtonWidget.class, Button.class }, { "Checkbox", RFCheckboxWidget.class, RFCheckbox.class },
                { "TextInput", RFTextInputWidget.class, EditText.class }, { "Sound", RFSoundWidget.class, null },
                { "Movie", RFMovieWidget.class, VideoView.class }, { "view", RFViewWidget.class, View.class },
                { "HorizontalRule", RFHorizontalRuleWidget.class, RFHorizontalRuleView.class }, { "Gallery", RFPagedViewWidget.class, View.class },
                { "RFGalleryWidget", RFPagedViewWidget.class, View.class }, { "Selector", RFSelectorWidget.class, View.class },
                { "User", RFUserWidget.class, RFLayout.class }, { "Element", RFUserWidget.class, RFLayout.class },
                { "View", RFViewWidget.class, View.class }, { "Email", RFEmailWidget.class, null },
                { "ActivityIndicator", RFActivityIndicatorWidget.class, ProgressBar.class },
                { "MediaPicker", RFMediaPickerWidget.class, null }, { "PDF", RFPDFWidget.class, View.class },
                { "CodeScanner", RFCodeScannerWidget.class, null }, { "StoreItem", RFStoreItem.class, null },
                { "LineChart", RFLineChartWidget.class, View.class }, { "TimePicker", RFTimePickerWidget.class, TimePicker.class },
                { "ViewPager", RFViewPagerWidget.class, View.class }, { "Facebook", RFFacebookWidget.class, null },
                { "DatePicker", RFDatePickerWidget.class, DatePicker.class } };
        for (Object[] row : expected) {
            String name = (String) row[0];
            // assertSame demands the exact class, not a subclass.
            RFWidget widget = RFObjectFactory.createWidget(activity, name, false);
            assertSame(name, row[1], widget.getClass());
            // The view is checked only after createView has run for the widget.
            widget.createView(activity);
            if (row[2] == null)
                assertNull(name, widget.getView());
            else
                assertTrue(name + " " + widget.getView(), ((Class<?>) row[2]).isInstance(widget.getView()));
        }
        // A name the factory does not know gives null, not an exception.
        assertNull(RFObjectFactory.createWidget(activity, "NoSuchWidget", false));
        try {
            // A Map cannot be built in RFActivity: the factory throws RFMapActivityException, and
            // catching it is the pass.
            RFObjectFactory.createWidget(activity, "Map", false);
            fail("a map in the app's activity");
        } catch (RFMapActivityException expectedException) {
        }
    }
}
