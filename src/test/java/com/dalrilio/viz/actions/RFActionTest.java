/*
 * Robolectric tests that drive RFML actions end to end: timers, modify, create and delete widget,
 * share, function calls on layouts and special widgets, navigate, set, conditions, data
 * shortcodes, location reminders, animations and snapshots. Each test gets a fresh RFActivity,
 * then shows a snippet through show, which wraps it in a vertical Layout with id 'v'. Events are
 * triggered by id with fire. Outcomes are read back through text, through eval (shortcodes
 * evaluated against widget 'v'), or through Robolectric shadows. The rules tests instead build a
 * standalone action with action() and call execute directly, so exceptions reach the test rather
 * than being handled by event dispatch.
 */
package com.dalrilio.viz.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.dalrilio.viz.Views;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFActivity;
import com.dalrilio.viz.RFObjectFactory;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.shortcode.RFShortcode;
import com.dalrilio.viz.widgets.RFWidget;
import com.dalrilio.viz.widgets.geom.CGSize;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RFActionTest {
    /**
     * Replaced before every test by setUp, so no widget, view or timer carries over between tests
     * through this field.
     */
    RFActivity activity;

    @Before
    public void setUp() {
        // Robolectric's setup() takes the activity through its creation lifecycle, so
        // getLoadView() is usable as soon as a test starts.
        activity = Robolectric.buildActivity(RFActivity.class).setup().get();
    }

    /** Shows the RFML as the current view, the way the start shows main.xml. */
    void show(String widgets) throws Exception {
        // The wrapper's id 'v' is what eval uses as its widget context and what the animation test
        // looks up as a container.
        String rfml = "<Layout id='v'><layout-flow>vertical</layout-flow><widgets>" + widgets + "</widgets></Layout>";
        // The view name passed matches the wrapper's id, so the shown view is named "v".
        Views.show(activity.getLoadView(), rfml, "v");
    }

    /**
     * Looks the id up in the current view's sandbox; a missing id gives null, as the create_widget
     * failure test relies on.
     */
    RFWidget find(String id) {
        return activity.getLoadView().getSandbox().findWidgetById(id);
    }

    String eval(String value) throws Exception {
        // Shortcodes are evaluated with the wrapper layout as the calling widget; an unknown data
        // source makes this throw RFShortcodeException rather than return a value.
        return RFShortcode.evaluateShortcodes(value, find("v"), activity.getLoadView().getSandbox());
    }

    void fire(String id, String event) {
        // Runs the widget's actions whose on attribute equals the event, in list order; an unknown
        // id fails with a NullPointerException from find.
        find(id).executeMatchingActions(event);
    }

    /** An action of that type on event "e", its tags from name/value pairs. */
    static RFAction action(String type, String condition, String... tagPairs) throws Exception {
        // Every action built here listens for event "e"; a null condition makes it unconditional.
        RFAction action = RFObjectFactory.createAction(type, "e", condition);
        List<TagValue> tagValues = new ArrayList<TagValue>();
        // Pairs are read two at a time, so ("name", "c") yields one tag name=c; an odd count runs
        // past the end of the array on the last name.
        for (int i = 0; i < tagPairs.length; i += 2) {
            tagValues.add(new TagValue(tagPairs[i], tagPairs[i + 1]));
        }
        action.setTagValues(tagValues);
        return action;
    }

    String text(String id) {
        // Assumes the widget's view is a TextView; any other widget fails with a
        // ClassCastException.
        return ((TextView) find(id).getView()).getText().toString();
    }

    static void run(long millis) throws InterruptedException {
        // Steps in 20 ms slices, rounding up: run(150) makes 8 steps, giving 160 ms of looper time
        // and roughly 160 ms of real time.
        for (long t = 0; t < millis; t += 20) {
            // Advances the main looper's clock and runs everything that became due, such as posted
            // timer firings and animation frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real sleep gives work on other threads time to progress; advancing the looper's
            // clock alone would not.
            Thread.sleep(20);
        }
    }

    @Test
    public void timerFiresStopsAndStartsAgain() throws Exception {
        // The 'rep' stop condition is evaluated inside each firing, when fire-count still counts
        // only earlier firings. Firing 1 gives 0 - 1 = -1 (false), firing 2 gives 0 (false), and
        // firing 3 gives 1 (true), so the timer stops.
        show("<Text id='t1'><text>-</text></Text><Text id='t2'><text>-</text></Text>"
                + "<Timer id='one'><interval-in-seconds>0.1</interval-in-seconds><actions><modify on='timer-fired'>"
                + "<target>t1</target><text>one [get id='one' property='fire-count']</text></modify></actions></Timer>"
                + "<Timer id='rep'><interval-in-seconds>0.1</interval-in-seconds><repeat>YES</repeat><actions>"
                + "<modify on='timer-fired'><target>t2</target><text>rep [get id='rep' property='fire-count']</text></modify>"
                + "<function on='timer-fired' if=\"[eval expr='[get id=&quot;rep&quot; property=&quot;fire-count&quot;] - 1']\">"
                + "<function>stop</function></function><function on='restart'><function>start</function></function></actions></Timer>");
        // 700 ms covers seven 0.1 s intervals, enough that 'rep' would pass three firings if its
        // stop action failed.
        run(700);
        // The one-shot timer fired once: its text was built from the count before that firing,
        // while the count read afterwards is 1.
        assertEquals("one 0", text("t1"));
        assertEquals("1", eval("[get id='one' property='fire-count']"));
        // stopped by its own action on the third firing
        assertEquals("rep 2", text("t2"));
        assertEquals("3", eval("[get id='rep' property='fire-count']"));

        // The start function resets fire-count to zero, which the next line checks before any
        // looper time passes.
        fire("rep", "restart");
        assertEquals("0", eval("[get id='rep' property='fire-count']"));
        run(150);
        // One firing fits in 150 ms, and its text shows the count from before that firing, so 0.
        assertEquals("rep 0", text("t2"));
    }

    @Test
    public void enabledNoKeepsATimerFromFiringAndYesStartsItAgain() throws Exception {
        // The timer starts with enabled NO, so it must not fire until a modify sets it to YES.
        show("<Timer id='t'><interval-in-seconds>0.05</interval-in-seconds><repeat>YES</repeat><enabled>NO</enabled></Timer>"
                + "<Button id='b'><actions><modify on='on'><target>t</target><enabled>YES</enabled></modify>"
                + "<modify on='off'><target>t</target><enabled>NO</enabled></modify></actions></Button>");
        // 200 ms would allow four firings at 0.05 s if the disabled flag were ignored.
        run(200);
        assertEquals("0", eval("[get id='t' property='fire-count']"));
        fire("b", "on");
        run(200);
        String fired = eval("[get id='t' property='fire-count']");
        // The count is passed as the assertion message, so a failure shows the actual value.
        assertTrue(fired, Integer.parseInt(fired) > 0);
        fire("b", "off");
        // The count is read right after disabling, so the later equality shows that no firing
        // happened while enabled was NO.
        fired = eval("[get id='t' property='fire-count']");
        run(200);
        assertEquals(fired, eval("[get id='t' property='fire-count']"));
    }

    @Test
    public void replacingTheViewStopsItsTimers() throws Exception {
        // The timer sits inside a nested Layout, so replacing the view must stop timers below the
        // top level as well.
        show("<Layout><widgets><Timer id='t'><interval-in-seconds>0.05</interval-in-seconds><repeat>YES</repeat></Timer>"
                + "</widgets></Layout>");
        // A reference to the old timer is kept because find only searches the view that replaces
        // it.
        RFWidget timer = find("t");
        show("<Text id='calm'/>");
        run(200);
        List<TagValue> count = new ArrayList<TagValue>();
        count.add(new TagValue("fire-count", null));
        // getProperties fills each TagValue's mValue in place; a count still at "0" after 200 ms
        // shows the replaced timer never fired.
        timer.getProperties(count);
        assertEquals("0", count.get(0).mValue);
    }

    @Test
    public void firingQueuedBeforeStartIsDropped() throws Exception {
        show("<Timer id='rep'><interval-in-seconds>0.05</interval-in-seconds><repeat>YES</repeat><actions>"
                + "<function on='restart'><function>start</function></function></actions></Timer>");
        // the timer thread queues firings on the main looper, which does not run meanwhile
        Thread.sleep(200);
        // Starting resets the count, so firings queued before the restart must not be counted when
        // the looper finally runs.
        fire("rep", "restart");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", eval("[get id='rep' property='fire-count']"));
    }

    @Test
    public void modifyLengtheningTextWidensTextWithoutWidth() throws Exception {
        // The Text has a height but no width, so its width has to come from its text.
        show("<Text id='t'><text>short</text><height>30</height></Text><Button id='b'><actions>"
                + "<modify on='same'><target>t</target><text>short</text></modify>"
                + "<modify on='longer'><target>t</target><text>a much longer text than before</text></modify></actions></Button>");
        // a relayout that changes no size comes first
        fire("b", "same");
        float before = find("t").getFrame().size.width;
        // "a much longer text than before" has 30 characters against the 5 of "short", so the
        // measured width should more than double.
        fire("b", "longer");
        assertTrue(find("t").getFrame().size.width > before * 2);
    }

    @Test
    public void touchUpModifiesTextAndAnimatesResize() throws Exception {
        show("<Text id='label'><text>before</text><height>40</height></Text>"
                + "<Text id='box'><text>box</text><width>100</width><height>40</height><background-color>#ff0000</background-color></Text>"
                + "<Button id='go'><text>go</text><actions>"
                + "<modify on='touch-up'><target>label</target><text>after [eval expr='6*7']</text></modify>"
                + "<modify on='touch-up'><target>box</target><width>200</width><background-color>#0000ff</background-color>"
                + "<animation-duration>100</animation-duration></modify></actions></Button>");
        // Both modify actions share the touch-up event, so a single fire runs the text change and
        // the animated resize together.
        fire("go", "touch-up");
        assertEquals("after 42", text("label"));
        RFWidget box = find("box");
        // The color change is animated as a crossfade, so the background becomes a
        // TransitionDrawable rather than a plain color.
        assertTrue(box.getView().getBackground() instanceof TransitionDrawable);
        // 300 ms is well past the 100 ms animation. Afterwards the frame holds the new width, the
        // scale is back to 1, and the view's pixel width matches 200 converted by
        // CGSize.widthToDevice, within one pixel.
        run(300);
        assertEquals(200f, box.getFrame().size.width, 0.01f);
        assertEquals(1f, box.getView().getScaleX(), 0.001f);
        assertEquals(CGSize.widthToDevice(200), box.getView().getWidth(), 1f);
    }

    @Test
    public void createWidgetAddsUnderParentAndDeleteRemoves() throws Exception {
        // The CDATA widget-config is RFML for the new widgets. It holds a Text and a Timer whose
        // own modify action targets the created Text.
        show("<Layout id='holder'><layout-flow>vertical</layout-flow><height>200</height></Layout>"
                + "<Button id='make'><actions><create_widget on='touch-up'><parent-widget-id>holder</parent-widget-id>"
                + "<widget-config><![CDATA[<Text id='made'><text>made</text><height>40</height></Text>"
                + "<Timer id='madeTimer'><interval-in-seconds>0.05</interval-in-seconds><actions><modify on='timer-fired'>"
                + "<target>made</target><text>made, timer fired</text></modify></actions></Timer>]]></widget-config>"
                + "</create_widget><delete_widget on='delete'><target>made</target></delete_widget></actions></Button>");
        fire("make", "touch-up");
        RFWidget holder = find("holder");
        RFWidget made = find("made");
        // The new widget has to be attached in both trees: the widget tree through getParent, and
        // the Android view tree through the view's parent.
        assertSame(holder, made.getParent());
        assertSame(holder.getView(), made.getView().getParent());
        assertEquals(40f, made.getFrame().size.height, 0.01f);
        // A Timer created at run time starts on its own and can reach its sibling by id.
        run(200);
        assertEquals("made, timer fired", text("made"));

        fire("make", "delete");
        // Holder gained two widgets and loses only 'made', so exactly one subwidget, the created
        // timer, remains.
        assertEquals(1, holder.getSubwidgets().length);
        assertNull(made.getView().getParent());
    }

    @Test
    public void shareStartsChooserNarrowedToTheNetwork() throws Exception {
        // Registers a fake activity that accepts text/plain ACTION_SEND, so the share action has a
        // matching package to narrow to.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.twitter";
        info.activityInfo.name = "com.example.twitter.Compose";
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, info);
        show("<Button id='b'><actions><share on='touch-up'><text>hi [eval expr='1+1']</text>"
                + "<social-network>Twitter</social-network></share></actions></Button>");
        fire("b", "touch-up");

        // The share is launched as a chooser whose EXTRA_INTENT holds the actual send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        assertEquals("hi 2", inner.getStringExtra(Intent.EXTRA_TEXT));
        // The social-network value picked the registered package, and the send intent is
        // restricted to it with setPackage.
        assertEquals("com.example.twitter", inner.getPackage());
    }

    @Test
    public void functionReachesLayoutEventComposerAndApptentive() throws Exception {
        // Layout 'snap' answers save-snapshot-finished with a set action, which lets the test
        // detect that the snapshot completed.
        show("<Layout id='snap'><width>50</width><height>50</height><background-color>#00ff00</background-color><actions>"
                + "<set on='save-snapshot-finished'><name>snap</name><value>done</value></set></actions></Layout>"
                + "<Button id='b'><actions>"
                + "<function on='snapshot'><target>snap</target><function>save-snapshot</function></function>"
                + "<function on='scroll'><target>snap</target><function>scroll-to-start</function></function>"
                + "<function on='event'><target>cal</target><function>create-event</function><title>Meet [eval expr='2+3']</title>"
                + "<location>Room</location><start-date>1000</start-date><end-date>2000</end-date><all-day>YES</all-day>"
                + "<access-level>private</access-level><availability>free</availability></function>"
                + "<function on='apt'><target>apt</target><function>show-message-center</function></function>"
                + "<function on='apt'><target>apt</target><function>show-rating-flow-if-conditions-are-met</function></function>"
                + "<function on='apt'><target>apt</target><function>log-significant-event</function></function>"
                + "<function on='apt'><target>apt</target><function>no-such</function></function>"
                + "</actions></Button><EventComposer id='cal'/><Apptentive id='apt'/>");
        RFWidget b = find("b");
        b.executeMatchingActions("snapshot");
        // The session value shows that save-snapshot raised save-snapshot-finished on the layout
        // during this same call.
        assertEquals("done", RFSetAction.getSessionValue("snap"));
        File[] jpegs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        // The snapshot is written as a non-empty .jpg in the public DCIM directory.
        assertTrue(jpegs.length > 0 && jpegs[0].getName().endsWith(".jpg") && jpegs[0].length() > 0);

        b.executeMatchingActions("event");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        // The calendar insert intent carries the evaluated title; start-date is passed but not
        // checked here.
        assertEquals("Meet 5", intent.getStringExtra("title"));
        assertEquals("Room", intent.getStringExtra("eventLocation"));
        assertEquals(2000L, intent.getLongExtra("endTime", 0));
        assertTrue(intent.getBooleanExtra("allDay", false));
        // The access-level and availability strings map to CalendarContract.Events constants.
        assertEquals(Events.ACCESS_PRIVATE, intent.getIntExtra("accessLevel", -1));
        assertEquals(Events.AVAILABILITY_FREE, intent.getIntExtra("availability", -1));
        // After create-event, the EventComposer reports itself as visible.
        assertEquals("YES", eval("[get id='cal' property='visible']"));

        StringBuilder results = new StringBuilder();
        // Runs the scroll action and the four apt actions directly, in list order. The results
        // read true, true, true, true, then false for the unknown "no-such" function, which is
        // returned rather than thrown.
        for (RFAction action : Views.actions(b)) {
            if (action.getOn().equals("scroll") || action.getOn().equals("apt")) {
                results.append(action.execute(b, b.getSandbox(true))).append(' ');
            }
        }
        assertEquals("true true true true false ", results.toString());
    }

    /**
     * Native graphics mode makes drawing produce real pixels, which the JPEG colour check below
     * depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveSnapshotShowsTheLayoutWithItsBackgroundAndLeavesItOnScreen() throws Exception {
        // The outer layout is 100 wide with a blue background, and it contains a 50-wide red
        // layout.
        show("<Layout id='shot'><width>100</width><height>50</height><background-color>#0000FF</background-color><widgets>"
                + "<Layout><width>50</width><height>50</height><background-color>#FF0000</background-color></Layout></widgets></Layout>"
                + "<Button id='b'><actions><function on='snap'><target>shot</target><function>save-snapshot</function></function>"
                + "</actions></Button>");
        View shot = find("shot").getView();
        // The width is captured before the snapshot so the test can confirm the snapshot leaves
        // the view's size unchanged.
        int width = shot.getWidth();
        fire("b", "snap");
        // Takes the first DCIM file, which relies on this test's storage starting empty.
        File jpeg = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles()[0];
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Samples four fifths across and halfway down, where the outer blue background is expected
        // rather than the red child.
        int background = image.getPixel(image.getWidth() * 4 / 5, image.getHeight() / 2);
        // The thresholds allow for JPEG colour loss; the pixel's hex value is the failure message.
        assertTrue(Integer.toHexString(background), Color.blue(background) > 200 && Color.red(background) < 50);
        assertEquals(width, shot.getWidth());
    }

    @Test
    public void navigateLoadsTheNamedView() throws Exception {
        show("<Button id='b'><actions><navigate on='touch-up'><view>main</view></navigate></actions></Button>");
        RFWidget old = activity.getLoadView().getMainWidget();
        fire("b", "touch-up");
        // Navigation updates the static current view name as well as the main widget.
        assertEquals("main", LoadView.getCurrentViewName());
        assertNotSame(old, activity.getLoadView().getMainWidget());
        assertEquals("Hello", text("title"));
    }

    @Test
    public void setThenSessionAndAppReadBack() throws Exception {
        // The same name k is written once in the default scope and once with scope app. The
        // session and app shortcodes then read the two values separately, giving "s2 a3".
        show("<Button id='b'><actions><set on='touch-up'><name>k</name><value>s[eval expr='1+1']</value></set>"
                + "<set on='touch-up'><name>k</name><value>a3</value><scope>app</scope></set>"
                + "<modify on='touch-up'><target>t</target><text>[session name='k'] [app name=\"k\"]</text></modify>"
                + "<alert on='touch-up'><title>Title</title><message>[session name='k']</message></alert>"
                + "</actions></Button><Text id='t'><text>-</text></Text>");
        fire("b", "touch-up");
        assertEquals("s2 a3", text("t"));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The alert's message is evaluated when it is shown, after the set action in the same
        // event.
        assertEquals("s2", shadowOf(alert).getMessage().toString());
        // App-scope values are stored in the "RFAppValues" shared preferences under the value's
        // name.
        assertEquals("a3", activity.getSharedPreferences("RFAppValues", 0).getString("k", null));
    }

    @Test
    public void falseConditionStopsTheActionAndUnknownShortcodeIsReported() throws Exception {
        // The checkbox starts unchecked, so the first modify's condition fails. The second
        // modify's unknown shortcode must be reported without changing the text.
        show("<Checkbox id='agree'/><Text id='t'><text>-</text></Text><Button id='b'><actions>"
                + "<modify on='touch-up' if=\"[form id='agree']\"><target>t</target><text>agreed</text></modify>"
                + "<modify on='touch-up'><target>t</target><text>[nosuch a='1']</text></modify>"
                + "</actions></Button>");
        // Clears earlier log entries so only this firing can satisfy the check below.
        ShadowLog.clear();
        fire("b", "touch-up");
        // The text stays "-", which shows both that the condition skipped the first modify and
        // that the failing shortcode stopped the second one.
        assertEquals("-", text("t"));
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The report may come either as a logged throwable's message or as the log message
            // itself, so both are searched.
            reported |= item.throwable != null && String.valueOf(item.throwable.getMessage()).contains("nosuch");
            reported |= String.valueOf(item.msg).contains("nosuch");
        }
        assertTrue(reported);

        // Clicking checks the box, so the condition now passes; the second modify still fails and
        // leaves "agreed" in place.
        find("agree").getView().performClick();
        fire("b", "touch-up");
        assertEquals("agreed", text("t"));
        assertFalse(eval("[form id='agree']").equals("NO"));
    }

    // ---- rules

    @Test
    public void conditionMustBeTrueAfterShortcodes() throws Exception {
        show("<Text id='t'/>");
        // Only an absent condition, "YES", or a result of exactly "1" passes. "NO", "0", "2", the
        // empty string and [null] all fail, which gives TTTFFFFF.
        String[] conditions = { null, "YES", "[eval expr='2 - 1']", "NO", "0", "2", "", "[null]" };
        StringBuilder results = new StringBuilder();
        for (String condition : conditions) {
            results.append(action("set", condition, "name", "c").execute(find("t"), find("t").getSandbox(true)) ? 'T' : 'F');
        }
        assertEquals("TTTFFFFF", results.toString());
        try {
            // Called directly, an unknown shortcode in a condition propagates out of execute as
            // RFShortcodeException.
            action("set", "[nosuch]").execute(find("t"), find("t").getSandbox(true));
            fail();
        } catch (RFShortcodeException expected) {
        }
    }

    @Test
    public void modifyOnMissingTargetThrowsAndToXMLWritesRFML() throws Exception {
        show("<Text id='t'><text>-</text></Text>");
        // toXML(1, true) indents two spaces per level, with the tags one level deeper. The
        // condition's double quotes become &quot; inside the if attribute, and the tags keep the
        // order they were given.
        assertEquals("  <modify on=\"e\" if=\"[form id=&quot;a&quot;]\">\n    <target>missing</target>\n"
                + "    <text>x</text>\n  </modify>\n",
                action("modify", "[form id=\"a\"]", "target", "missing", "text", "x").toXML(1, true));
        try {
            // A modify whose target id is not found throws RFActionException, and the existing
            // text is left as it was.
            action("modify", null, "target", "missing", "text", "x").execute(find("t"), find("t").getSandbox(true));
            fail();
        } catch (RFActionException expected) {
        }
        assertEquals("-", text("t"));
    }

    @Test
    public void dataShortcodesReadTheProviderAndFollowItsLoads() throws Exception {
        // auto-load NO keeps the provider empty until the load_datasource action runs, even though
        // its data is inline.
        show("<Layout><datasources><XMLDataProvider id='feed'><data><items><item><title>A</title></item>"
                + "<item><title>B</title></item></items></data><auto-load>NO</auto-load></XMLDataProvider></datasources><widgets>"
                + "<Button id='b'><actions><load_datasource on='e'><target>feed</target></load_datasource></actions></Button>"
                + "<Text id='first'><text>[data source='feed' path='/items/item[2]/title']</text></Text>"
                + "<Text id='count'><text>[data-row-count source=\"feed\" path=\"/items/item\"]</text></Text>"
                + "</widgets></Layout>");
        run(100);
        // Before any load, data-row-count renders -1 rather than 0.
        assertEquals("-1", text("count"));
        fire("b", "e");
        // After loading, the dependent Text widgets re-evaluate their shortcodes. item[2] is
        // 1-based, so it picks B, and two item rows are counted.
        run(400);
        assertEquals("B", text("first"));
        assertEquals("2", text("count"));
        try {
            // A data shortcode naming an unknown source throws rather than rendering an empty
            // value.
            eval("[data source='none' path='/x']");
            fail();
        } catch (RFShortcodeException expected) {
        }
    }

    @Test
    public void locationRemindersAreAddedEachAndCancelledAll() throws Exception {
        show("<Button id='b'><actions><remind_near_location on='add'><latitude>52.5</latitude><longitude>13.4</longitude>"
                + "<radius>100</radius><message>near [eval expr='1+1']</message></remind_near_location>"
                + "<cancel_all_location_reminders on='cancel'/></actions></Button>");
        fire("b", "add");
        fire("b", "add");
        // Copied because the cancel action empties the static sReminders list that the later
        // checks compare against.
        List<PendingIntent> reminders = new ArrayList<PendingIntent>(RFCreateLocationReminderAction.sReminders);
        assertEquals(2, reminders.size());
        // Each add registers its own PendingIntent, even when the coordinates are identical.
        assertNotSame(reminders.get(0), reminders.get(1));
        // The message shortcode is evaluated when the reminder is added, so the stored intent
        // holds "near 2".
        assertEquals("near 2", shadowOf(reminders.get(1)).getSavedIntent().getStringExtra("message"));
        fire("b", "cancel");
        assertTrue(RFCreateLocationReminderAction.sReminders.isEmpty());
        assertTrue(shadowOf(reminders.get(0)).isCanceled() && shadowOf(reminders.get(1)).isCanceled());
    }

    @Test
    public void aLocationReminderIsShownOnEnteringItsAreaOnly() throws Exception {
        show("<Button id='b'><actions><remind_near_location on='add'><latitude>59.91</latitude><longitude>10.75</longitude>"
                + "<radius>250</radius><message>near Oslo</message></remind_near_location>"
                + "<cancel_all_location_reminders on='cancel'/></actions></Button>");
        fire("b", "add");
        List<PendingIntent> reminders = RFCreateLocationReminderAction.sReminders;
        PendingIntent alert = reminders.get(reminders.size() - 1);
        // The fill-in intent supplies the proximity-entering extra that the receiver checks.
        alert.send(activity, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
        shadowOf(Looper.getMainLooper()).idle();
        // An exit event, with entering false, must not show a toast.
        assertEquals(0, ShadowToast.shownToastCount());
        alert.send(activity, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("near Oslo", ShadowToast.getTextOfLatestToast());
        // Cancelling at the end empties the static reminder list, so later tests do not inherit
        // this reminder.
        fire("b", "cancel");
    }

    @Test
    public void createWidgetUnderAMissingParentFailsAndAddsNothing() throws Exception {
        show("<Text id='t'><text>-</text></Text>");
        try {
            // The parent id does not exist, so creation throws RFActionException before any widget
            // from the config is registered.
            action("create_widget", null, "parent-widget-id", "none", "widget-config", "<Text id='made'/>")
                    .execute(find("t"), find("t").getSandbox(true));
            fail();
        } catch (RFActionException expected) {
        }
        assertNull(find("made"));
    }

    @Test
    public void onlyAScaleAnimationCountsAsAContainerResize() throws Exception {
        show("<Text id='t'><text>-</text></Text>");
        List<RFAnimation> animations = new ArrayList<RFAnimation>();
        // A scale on 't' does not count because 't' is a Text rather than a container.
        animations.add(new RFAnimation(find("t"), new ScaleAnimation(1, 2, 1, 2)));
        // Resizing needs a scale, not merely any animation on a container.
        animations.add(new RFAnimation(find("v"), new AlphaAnimation(1, 0)));
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new AlphaAnimation(1, 0));
        animations.add(new RFAnimation(find("v"), set));
        assertFalse(RFAnimation.anyContainersBeingResized(animations));
        // The set is already in the list by reference, so adding a scale to it is seen, including
        // when the scale is nested in an AnimationSet.
        set.addAnimation(new ScaleAnimation(1, 2, 1, 2));
        assertTrue(RFAnimation.anyContainersBeingResized(animations));
    }

    @Test
    public void aStoppedOneShotTimerLetsLayoutsRunAndANewIntervalTakesEffect() throws Exception {
        // The JSON provider's top-level object is read under /root. Both timers use 30 s
        // intervals, so neither fires during the test unless changed.
        show("<Layout><datasources><JSONDataProvider id='feed'><data>{\"name\":\"fed\"}</data></JSONDataProvider></datasources>"
                + "<widgets><Text id='t'><height>30</height><text>[data source='feed' path='/root/name']</text></Text></widgets></Layout>"
                + "<Timer id='late'><interval-in-seconds>30</interval-in-seconds></Timer>"
                + "<Timer id='rep'><interval-in-seconds>30</interval-in-seconds><repeat>YES</repeat></Timer><Button id='b'><actions>"
                + "<function on='halt'><target>late</target><function>stop</function></function>"
                + "<modify on='fast'><target>rep</target><interval-in-seconds>0.05</interval-in-seconds></modify></actions></Button>");
        // The layout check comes after 'late', a one-shot timer, is stopped before it ever fired.
        run(200);
        fire("b", "halt");
        // The Text has no width, so a positive width shows its data-driven text was laid out.
        assertTrue(find("t").getFrame().size.width > 0);
        // Lowering the interval of a running repeating timer takes effect at once. With the old 30
        // s interval, no firing could land within 300 ms.
        fire("b", "fast");
        run(300);
        assertTrue(Integer.parseInt(eval("[get id='rep' property='fire-count']")) > 0);
    }

    @Test
    public void saveSnapshotOfAnEmptyLayoutOnlyFails() throws Exception {
        // Both handlers write the same session name, so the final value shows which outcome ran
        // last.
        show("<Layout id='e'><width>0</width><height>40</height><actions><set on='save-snapshot-failed'><name>s0</name>"
                + "<value>failed</value></set><set on='save-snapshot-finished'><name>s0</name><value>done</value></set></actions></Layout>");
        // A zero-width layout cannot be captured, so saveSnapshot returns false. Only
        // save-snapshot-failed is raised, which leaves "failed" rather than "done".
        assertFalse(((com.dalrilio.viz.widgets.RFLayoutWidget) find("e")).saveSnapshot());
        assertEquals("failed", RFSetAction.getSessionValue("s0"));
    }
}
