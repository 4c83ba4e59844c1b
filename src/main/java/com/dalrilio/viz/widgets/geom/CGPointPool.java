/*
 * A lazily created singleton pool of 84 reusable CGPoints built on ObjectPool. Entries come from
 * allocate and must be handed back through release, which zeroes them; CGRect's conversions follow
 * this borrow-then-release pattern.
 */
package com.dalrilio.viz.widgets.geom;

import com.dalrilio.viz.widgets.pool.ObjectPool;

public class CGPointPool extends ObjectPool<CGPoint> {
	private static final int DEFAULT_CG_POINT_POOL_SIZE = 84;

	private static CGPointPool INSTANCE;

	public static CGPointPool getInstance() {
		if (INSTANCE == null)
			INSTANCE = new CGPointPool();

		return INSTANCE;
	}

	private CGPointPool() {
		super (DEFAULT_CG_POINT_POOL_SIZE);
	}

	protected void fill() {
		for (int x = 0; x < getSize(); x++)
		{
			add (new CGPoint());
		}
	}

	/**
	 * The entry is zeroed before it goes back, so it returns to the pool at (0,0).
	 */
	public void release(final CGPoint entry) {
		entry.zero();
		super.release(entry);
	}

	/**
	 * A null source leaves the entry with the values it came out of the pool with.
	 */
	public CGPoint allocate(final CGPoint source) {
		CGPoint entry = super.allocate();
		entry.set(source);
		return entry;
	}

	public CGPoint allocate(float x, float y) {
		CGPoint entry = super.allocate();
		entry.set(x, y);
		return entry;
	}
}
