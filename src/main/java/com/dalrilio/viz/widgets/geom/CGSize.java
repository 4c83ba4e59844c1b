/*
 * A mutable float width and height pair that converts between device pixels and the LoadView
 * virtual display using the same scaling and rounding as CGPoint. It can also shrink itself
 * proportionally to fit bounds and test whether it exceeds another size. Values are copied in
 * place, and conversions write into a size the caller passes, so pooled instances can be reused.
 */
package com.dalrilio.viz.widgets.geom;

import android.util.Log;

import com.dalrilio.viz.LoadView;

public class CGSize {

	protected static String TAG = CGSize.class.getSimpleName();
	// construction counters, logged to track allocations outside the pool
	private static int floatCount = 0;
	private static int doubleCount = 0;
	private static int allCount = 0;

	public float width;
	public float height;

	/**
	 * Fields default to 0, and nothing is logged; CGSizePool fills itself with this constructor.
	 */
	public CGSize() {
	}

	public CGSize(final float width, final float height) {
		this.width = width;
		this.height = height;
		Log.d(TAG, "S_A==" + ++floatCount + " " + ++allCount);
	}

	public CGSize(final double width, final double height) {
		this.width = (float) width;
		this.height = (float) height;
		Log.d( TAG, "S_C==" + ++doubleCount + " " + ++allCount );
	}

	public void zero() {
		width = 0.0f;
		height = 0.0f;
	}

	public static CGSize newZero() {
		CGSize s = new CGSize();
		s.set(0.0f, 0.0f);
		return s;
	}

	/**
	 * Unlike CGPoint.set, there is no null check here, so a null source throws
	 * NullPointerException.
	 */
	public void set(final CGSize source) {
		set(source.width, source.height);
	}

	public void set(final float sourceWidth, final float sourceHeight) {
		width = sourceWidth;
		height = sourceHeight;
	}

	@Override
	public String toString() {
		return "(" + width + ", " + height + ")";
	}

	/**
	 * This uses the same formula and rounding as CGPoint.yFromDevice, applied to a height.
	 */
	public static float heightFromDevice(float height) {
		float virtualDeviceHeight =  LoadView.getVirtualDisplayHeight();
		return Math.round(height * virtualDeviceHeight / LoadView.getDisplayHeight());
	}

	public static float widthFromDevice(float width) {
		float virtualDeviceWidth = LoadView.getVirtualDisplayWidth();
		return Math.round(width * virtualDeviceWidth / LoadView.getDisplayWidth());
	}

	public static float heightToDevice(float height) {
		float virtualDeviceHeight =  LoadView.getVirtualDisplayHeight();
		return Math.round(LoadView.getDisplayHeight() * height / virtualDeviceHeight);
	}

	public static float widthToDevice(float width) {
		float virtualDeviceWidth = LoadView.getVirtualDisplayWidth();
		return Math.round(LoadView.getDisplayWidth() * width / virtualDeviceWidth);
	}

	public void sizeFromDevice(CGSize out) {
		out.set(widthFromDevice(width), heightFromDevice(height));
	}

	public void sizeToDevice(CGSize out) {
		out.set(widthToDevice(width), heightToDevice(height));
	}

	public boolean equals(final CGSize size) {
		return size.width == width && size.height == height;
	}

	/**
	 * Each axis is checked in turn, and both dimensions are scaled by the same factor, so the
	 * aspect ratio is kept. For example, 200x100 in bounds 100x100 shrinks by 0.5 to 100x50 and
	 * returns true. Then 100x300 in bounds 200x150 passes the width check and shrinks by 0.5 to
	 * 50x150. Returns false when no shrinking was needed.
	 */
	public boolean constrainProportionally(CGSize bounds)
	{
		boolean fChanged = false;
		if (bounds.width < width) {
			float shrink = bounds.width / width;
			width *= shrink;
			height *= shrink;
			fChanged = true;
		}
	
		if (bounds.height < height) {
			float shrink = bounds.height / height;
			width *= shrink;
			height *= shrink;
			fChanged = true;
		}
	
		return	fChanged;
	}

	/**
	 * Returns true if either dimension is larger, so 10x5 against 5x10 and 5x10 against 10x5 both
	 * give true.
	 */
	public boolean bigger(CGSize smaller) {
		return (width > smaller.width || height > smaller.height);
	}
	
}
