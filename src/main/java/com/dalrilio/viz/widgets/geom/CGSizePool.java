/*
 * A lazily created singleton pool of 64 reusable CGSizes built on ObjectPool. Entries are taken
 * with allocate, optionally filled from a source or from width and height values, and are zeroed
 * by release when they are returned.
 */
package com.dalrilio.viz.widgets.geom;

import com.dalrilio.viz.widgets.pool.ObjectPool;

public class CGSizePool extends ObjectPool<CGSize> {
	private static final int DEFAULT_CG_SIZE_POOL_SIZE = 64;

	private static CGSizePool INSTANCE;

	public static CGSizePool getInstance() {
		if (INSTANCE == null)
			INSTANCE = new CGSizePool();
		return INSTANCE;
	}

	private CGSizePool() {
		super(DEFAULT_CG_SIZE_POOL_SIZE);
	}

	protected  void fill() {
		for (int x = 0; x < getSize(); x++) {
			add(new CGSize());
		}
	}

	public void release(final CGSize entry) {
		entry.zero();
		super.release(entry);
	}

	public CGSize allocate(final CGSize source) {
		CGSize entry = super.allocate();
		entry.set(source);
		return entry;
	}

	/**
	 * x and y become the width and height of the entry.
	 */
	public CGSize allocate(float x, float y) {
		CGSize entry = super.allocate();
		entry.set(x, y);
		return entry;
	}
}
