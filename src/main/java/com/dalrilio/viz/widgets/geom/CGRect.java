/*
 * A mutable rectangle made of a CGPoint origin and a CGSize size. It offers in-place offset and
 * expand, writes inset and shift results into an output rect, and reads far edges through getMaxX
 * and getMaxY. Device conversion borrows a temporary point and size from the singleton pools,
 * converts into them, copies the results into the output rect, then releases both. The coordinate
 * constructors replace origin and size through create with logging constructors. The no-argument
 * constructor uses the unlogged newZero factories, and CGRectPool fills itself with it.
 */
package com.dalrilio.viz.widgets.geom;

import android.util.Log;

public class CGRect {

	protected static String TAG = CGRect.class.getSimpleName();


	// construction counters, logged to track allocations outside the pool
	private static int copyCount = 0;
	private static int zeroCount = 0;
	private static int floatCount = 0;
	private static int doubleCount = 0;
	private static int countA = 0;
	private static int allCount = 0;

	/**
	 * Each rect owns its origin and size. The set methods copy values into them rather than
	 * swapping references, so objects are never shared between rects through set.
	 */
	public CGPoint origin;
	public CGSize size;

	public CGRect() {
		origin = CGPoint.newZero();
		size = CGSize.newZero();
	}

	public CGRect(final CGRect rfRect) {
		// This must run first so that set copies into non-null fields.
		this();
		set(rfRect);

		Log.d(TAG, "C1==" + ++copyCount + " " + ++allCount);
	}

	/**
	 * The floats widen to double in create, which allocates a new point and size and logs
	 * both.
	 */
	public CGRect(final float x, final float y, final float width, final float height) {
		create(x, y, width, height);

		Log.d(TAG, "C3==" + ++floatCount + " " + ++allCount);
	}

	public CGRect(final double x, final double y, final double width, final double height) {
		create(x, y, width, height);

		Log.d(TAG, "C4==" + ++doubleCount + " " + ++allCount);
	}

	public void zero() {
		size.zero();
		origin.zero();
	}

	/**
	 * The no-argument constructor already yields zeros, so zero() here keeps the rect at
	 * (0,0,0,0).
	 */
	public static	CGRect	newZero()
	{
		CGRect r = new CGRect();
		r.zero();
		return r;
	}

	/**
	 * A null source throws. A null source.origin is skipped by CGPoint.set, but a null source.size
	 * throws in CGSize.set.
	 */
	public void set(final CGRect source) {
		origin.set(source.origin);
		size.set(source.size);
	}

	public void set(final CGPoint p, final CGSize s) {
		origin.set(p);
		size.set(s);
	}

	public void set(final float x, final float y, final float width, final float height) {
		origin.set(x, y);
		size.set(width, height);
	}

	private void create(final double x, final double y, final double width, final double height) {
		origin = new CGPoint(x, y);
		size = new CGSize(width, height);
	}

	public void offset(final float x, final float y) {
		origin.x += x;
		origin.y += y;
	}

	/**
	 * Math.max keeps the result correct for a negative width: origin 10 with width -4 gives
	 * max(10, 6) = 10.
	 */
	public static float getMaxX(final CGRect rect) {
		return Math.max(rect.origin.x, rect.origin.x + rect.size.width);
	}

	public static float getMaxY(final CGRect rect) {
		return Math.max(rect.origin.y, rect.origin.y + rect.size.height);
	}

	@Override
	public String toString() {
		return "(" + origin.x + ", " + origin.y + ", " + size.width + ", " + size.height + ")";
	}

	/**
	 * The results are computed into pooled temporaries and copied at the end, so rect may be this.
	 */
	public void sizeToDevice(CGRect rect) {
		final CGPointPool pPool = CGPointPool.getInstance();
		final CGPoint sizeToDeviceOrigin = pPool.allocate();

		origin.sizeToDevice(sizeToDeviceOrigin);

		final CGSizePool sPool= CGSizePool.getInstance();
		final CGSize sizeToDeviceSize = sPool.allocate();

		size.sizeToDevice(sizeToDeviceSize);

		// rect.set copies the values before the releases zero the temporaries, so rect keeps the
		// converted values.
		rect.set(sizeToDeviceOrigin, sizeToDeviceSize);
		sPool.release(sizeToDeviceSize);
		pPool.release(sizeToDeviceOrigin);
	}

	public void sizeFromDevice(CGRect rect) {
		final CGPointPool pPool = CGPointPool.getInstance();
		final CGPoint sizeFromDeviceOrigin = pPool.allocate();

		origin.sizeFromDevice(sizeFromDeviceOrigin);

		final CGSizePool sPool = CGSizePool.getInstance();
		final CGSize sizeFromDeviceSize = sPool.allocate();

		size.sizeFromDevice(sizeFromDeviceSize);

		rect.set(sizeFromDeviceOrigin, sizeFromDeviceSize);
		pPool.release(sizeFromDeviceOrigin);
		sPool.release(sizeFromDeviceSize);
	}

	/**
	 * Each edge moves inward by its own amount. For example, (0,0,100,50) inset by left 10, top 5,
	 * right 10, bottom 5 gives (10,5,80,40). Nothing clamps, so large insets give negative sizes.
	 */
	public void inset(float left, float top, float right, float bottom, CGRect out) {
		float widthInset = right + left;
		float heightInset = top + bottom;

		out.set(origin.x + left, origin.y + top, size.width - widthInset, size.height - heightInset);
	}

	/**
	 * This rect is left unchanged; only out receives the moved origin.
	 */
	public void shift(float x, float y, CGRect out) {
		out.set(origin.x + x, origin.y + y, size.width, size.height);
	}

	/**
	 * This is an overload of Object.equals that compares exactly, size first, then origin.
	 */
	public boolean equals(final CGRect  rect){	
		return rect.size.equals(size) && rect.origin.equals(origin);
	}

	/**
	 * An origin moved back to rect's grows the size by as much, so the far edges stay; a size is
	 * then raised to rect's. For example, (10,10,5,5) expanded by (0,0,3,3) becomes (0,0,15,15).
	 */
	public void expand(CGRect rect) {
		if (rect.origin.x < origin.x) {
			size.width += origin.x - rect.origin.x;
			origin.x = rect.origin.x;
		}
		
		if (rect.origin.y < origin.y) {
			size.height += origin.y - rect.origin.y;
			origin.y = rect.origin.y;
		}
		
		if (rect.size.width > size.width) {
			size.width = rect.size.width;
		}
		
		if (rect.size.height > size.height) {
			size.height = rect.size.height;
		}
	}
}
