/*
 * A mutable float point that converts coordinates between device pixels and a virtual display
 * space whose dimensions come from LoadView. Its values are copied in place through set, and
 * sizeFromDevice and sizeToDevice write into a point the caller passes, so instances, including
 * pooled ones, can be reused. The constructors that take arguments log running counts to track
 * allocations. The no-argument constructor does not log, and CGPointPool fills itself with it.
 */
package com.dalrilio.viz.widgets.geom;

import android.util.Log;

import com.dalrilio.viz.LoadView;

public class CGPoint {

	protected static String TAG = CGPoint.class.getSimpleName();

	// construction counters, logged to track allocations outside the pool
	private static int copyCount = 0;
	private static int floatCount = 0;
	private static int doubleCount = 0;
	private static	int emptyCount = 0;
	/**
	 * allCount is shared by all three logging constructors, so it gives the total while each other
	 * counter gives one constructor's share.
	 */
	private static int allCount = 0;

	public float x;
	public float y;

	/**
	 * Both fields stay 0 by Java defaults, and nothing is logged.
	 */
	public CGPoint() {
	}
	
	/**
	 * Copies through set, which skips a null source, so new CGPoint(null) is (0,0) but still
	 * counts in the log.
	 */
	public CGPoint(final CGPoint rfPoint) {
		set(rfPoint);
		Log.d(TAG, "P_B==" + ++copyCount + " " + ++allCount);
	}

	public CGPoint(final float x, final float y) {
		this.x = x;
		this.y = y;
		Log.d(TAG, "P_C==" + ++floatCount + " " + ++allCount);
	}

	/**
	 * The casts narrow to float, so precision beyond float is dropped.
	 */
	public CGPoint(final double x, final double y) {
		this.x = (float) x;
		this.y = (float) y;
		Log.d( TAG, "P_D==" + ++doubleCount + " " + ++allCount );
	}

	public void zero() {
		x = 0.0f;
		y = 0.0f;
	}

	public static CGPoint newZero() {
		CGPoint p = new CGPoint();
		p.set(0.0f, 0.0f);
		return p;
	}

	/**
	 * A null source leaves this point unchanged.
	 */
	public void set(final CGPoint source) {
		if (source != null) {
			set(source.x, source.y);
		}
	}

	public void set(final float sourceX, final float sourceY) {
		x = sourceX;
		y = sourceY;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}

	/**
	 * Scales by virtual over device height and rounds to a whole number. For example, with virtual
	 * height 768 and display height 1536, y 100 becomes round(100*768/1536) = 50.
	 */
	public static float yFromDevice(float y) {
		float virtualDeviceHeight = LoadView.getVirtualDisplayHeight();
		return Math.round(y * virtualDeviceHeight / LoadView.getDisplayHeight());
	}

	public static float xFromDevice(float x) {
		float virtualDeviceWidth = LoadView.getVirtualDisplayWidth();
		return Math.round(x * virtualDeviceWidth / LoadView.getDisplayWidth());
	}

	/**
	 * This is the inverse of yFromDevice: 1536*50/768 = 100. Because both directions round, a
	 * round trip can drift by a fraction of a unit.
	 */
	public static float yToDevice(float y) {
		float virtualDeviceHeight = LoadView.getVirtualDisplayHeight();
		return Math.round(LoadView.getDisplayHeight() * y / virtualDeviceHeight);
	}

	public static float xToDevice(float x) {
		float virtualDeviceWidth = LoadView.getVirtualDisplayWidth();
		return Math.round(LoadView.getDisplayWidth() * x / virtualDeviceWidth);
	}

	/**
	 * Both arguments are computed before out.set runs, so out may be this point.
	 */
	public void sizeFromDevice(CGPoint out) {
		out.set(xFromDevice(x), yFromDevice(y));
	}

	public void sizeToDevice(CGPoint out) {
		out.set(xToDevice(x), yToDevice(y));
	}

	/**
	 * This overloads rather than overrides Object.equals. It compares floats exactly, and a null
	 * point throws NullPointerException.
	 */
	public boolean equals(final CGPoint point) {
		return point.x == x && point.y == y;
	}
}
