package com.dalrilio.viz.widgets.geom;

import com.dalrilio.viz.widgets.pool.ObjectPool;

/**
 * Shared pool of reusable sizes, created on first use.
 */
public class CGSizePool extends ObjectPool<CGSize> {
	private static final int DEFAULT_CG_RECT_POOL_SIZE = 64;

	private static CGSizePool INSTANCE;

	// sizes made by allocate while the pool was empty and not yet released
	private int madeWhenEmpty;

	public static CGSizePool getInstance() {
		if (INSTANCE == null)
			INSTANCE = new CGSizePool();
		return INSTANCE;
	}

	private CGSizePool() {
		super(DEFAULT_CG_RECT_POOL_SIZE);
	}

	protected  void fill() {
		for (int x = 0; x < getSize(); x++) {
			add(new CGSize());
		}
	}

	/**
	 * Zeroing here lets every allocate start from 0x0. As many releases as allocate made new sizes
	 * leave the size to the garbage collector, so the pool never holds more than it was filled with.
	 */
	public void release(final CGSize entry) {
		entry.zero();
		if (madeWhenEmpty > 0)
			madeWhenEmpty--;
		else
			super.release(entry);
	}

	/**
	 * An empty pool hands out a new size instead of null.
	 */
	@Override
	public CGSize allocate() {
		CGSize entry = super.allocate();
		if (entry == null) {
			madeWhenEmpty++;
			entry = new CGSize();
		}
		return entry;
	}

	/**
	 * A null source throws, because CGSize.set reads its fields.
	 */
	public CGSize allocate(final CGSize source) {
		CGSize entry = allocate();
		entry.set(source);
		return entry;
	}

	public CGSize allocate(float x, float y) {
		CGSize entry = allocate();
		entry.set(x, y);
		return entry;
	}
}
