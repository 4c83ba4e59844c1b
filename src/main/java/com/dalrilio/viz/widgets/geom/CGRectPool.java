/*
 * A lazily created singleton pool of 62 reusable CGRects, following the same pattern as the point
 * and size pools. The allocate overloads take an entry from ObjectPool and copy the given values
 * into it, and release zeroes an entry before handing it back.
 */
package com.dalrilio.viz.widgets.geom;

import com.dalrilio.viz.widgets.pool.ObjectPool;

public class CGRectPool extends ObjectPool<CGRect> {
	private static final int DEFAULT_CG_RECT_POOL_SIZE = 62;

	private static CGRectPool INSTANCE;

	public static CGRectPool getInstance() {
		if (INSTANCE == null)
			INSTANCE = new CGRectPool();
		
		return INSTANCE;
	}

	private CGRectPool() {
		super (DEFAULT_CG_RECT_POOL_SIZE);
	}

	protected void fill() {
		for (int x = 0; x < getSize(); x++)
		{
			// The no-argument constructor gives each pooled rect its own zero origin and size
			// without logging.
			add (new CGRect());
		}
	}
	
	/**
	 * Zeroing clears both the origin and the size, so a released rect goes back as (0,0,0,0).
	 */
	public void release(final CGRect entry) {
		entry.zero();
		super.release(entry);
	}

	public CGRect allocate(final CGRect source) {
		CGRect entry = super.allocate();
		entry.set(source);
		return entry;
	}
	
	/**
	 * A null p leaves the pooled origin as it was. A null s throws in CGSize.set after the entry
	 * has already left the pool.
	 */
	public CGRect allocate(CGPoint p, CGSize s) {
		CGRect entry = super.allocate();
		entry.set(p, s);
		return entry;
	}

	public CGRect allocate(float xpos, float ypos, float width, float height) {
		CGRect entry = super.allocate();
		entry.set(xpos, ypos, width, height);
		return entry;
	}
}
