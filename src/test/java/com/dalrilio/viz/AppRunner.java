package com.dalrilio.viz;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalrilio.viz.widgets.RFWidget;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android would: builds RFActivity, lets the main looper
 * and the background threads run for -Dseconds (default 3), taps the widgets named by -Dtap, prints
 * the main widget's RFML and writes the screen to buildDir/screen.png. -Ddrag=id:dx:dy,... drags a
 * finger from the centre of each named widget by (dx, dy) pixels. Not a test: surefire's
 * default pattern skips it; run it with -Dtest=AppRunner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    static final long STEP_MS = 50;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        long seconds = Long.parseLong(System.getProperty("seconds", "3"));
        String taps = System.getProperty("tap", "");
        String drags = System.getProperty("drag", "");

        RFActivity activity = Robolectric.buildActivity(RFActivity.class).setup().get();
        run(seconds * 1000);

        for (String id : taps.split(",")) {
            if (id.trim().length() > 0) {
                tap(activity, id.trim());
            }
        }

        for (String drag : drags.split(",")) {
            String[] parts = drag.trim().split(":");
            if (parts.length == 3) {
                drag(activity, parts[0], Float.parseFloat(parts[1]), Float.parseFloat(parts[2]));
            }
        }

        RFWidget mainWidget = activity.getLoadView().getMainWidget();
        System.out.println("==== " + LoadView.getCurrentViewName() + " ====");
        System.out.println(mainWidget.toXML(0, true));

        View content = activity.findViewById(android.R.id.content);
        int width = Math.max(1, content.getWidth());
        int height = Math.max(1, content.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("buildDir", "target"), "screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + width + "x" + height + " written to " + file.getAbsolutePath());
    }

    /** Runs the main looper in small steps, with real sleeps so timer and worker threads run. */
    static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            Thread.sleep(STEP_MS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger down, then up, at the centre of the widget's view on screen. */
    static void tap(RFActivity activity, String id) throws InterruptedException {
        drag(activity, id, 0, 0);
    }

    /** A finger down at the centre of the widget's view, moved by (dx, dy) in ten steps, then up. */
    static void drag(RFActivity activity, String id, float dx, float dy) throws InterruptedException {
        RFWidget widget = activity.getLoadView().getSandbox().findWidgetById(id);
        if (widget == null || widget.getView() == null) {
            System.out.println("touch: no widget with a view has id " + id);
            return;
        }
        View view = widget.getView();
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2.0f;
        float y = location[1] + view.getHeight() / 2.0f;
        System.out.println((dx == 0 && dy == 0 ? "tap " : "drag ") + id + " at " + x + "," + y);

        long downTime = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        run(STEP_MS * 2);
        int steps = (dx == 0 && dy == 0) ? 0 : 10;
        for (int i = 1; i <= steps; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps, 0));
            run(STEP_MS);
        }
        run(STEP_MS * 2);
        MotionEvent up = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x + dx, y + dy, 0);
        activity.dispatchTouchEvent(up);
        run(STEP_MS * 10);
    }
}
