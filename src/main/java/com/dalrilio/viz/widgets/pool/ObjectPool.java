package com.dalrilio.viz.widgets.pool;

/**
 * A pool of (pre-existing) objects that we can use at runtime.
 */
public abstract class ObjectPool<T> {
	/**
	 * The TAG used by the android logging framework.
	 */
	static final String LOG_TAG = ObjectPool.class.getSimpleName();

	/**
	 * By default, create room for 100 objects.
	 */
	private static final int DEFAULT_SIZE = 100;

	/**
	 * The number of available entries in our pool. This value tracks the number of entries in this.available[].
	 */
	private int count;
	private T[] available;

	/**
	 * How many entries beyond size exist since an empty pool was filled again; that many releases
	 * let their entries go instead of adding them.
	 */
	private int surplus;

	/**
	 * The size of our pool (total # of entries when pool is full).
	 */
	private int size;

	/**
	 * Initialize a new object pool with the default size.
	 */
	public ObjectPool() {
		setSize(DEFAULT_SIZE);
	}

	/**
	 * Initialize a new object pool of the provided specific size.
	 * 
	 * @param size The number of Objects that can be preallocated.
	 */
	public ObjectPool(int size) {
		setSize(size);
	}

	/**
	 * Retrieve an entry that is not currently being used from our pool.
	 * 
	 * @return Returns an unused entry that is ready to use.
	 */
	public T allocate() {
		// take entries from the end of the pool until a non-null one is found
		int attempts = 0;
		T entry = null;
		// count is re-read after each removal, so the bound shrinks as entries are taken. An empty
		// pool is filled again with new entries.
		do {
			entry = removeLast();
			attempts++;
		} while (entry == null && attempts < count);
		if (entry == null) {
			fill();
			surplus += size;
			entry = removeLast();
		}
		return entry;
	}

	/**
	 * Return an object that is no longer being used to our pool.
	 * 
	 * @param entry An object to add back to our pool
	 */
	public void release(T entry) {
		// Null entries are ignored here, so they never take a slot.
		if (entry != null) {
			if (surplus > 0)
				surplus--;
			else
				add(entry);
		}
	}

	/**
	 * Returns (caller takes exclusive ownership) the last object in this Pool.
	 * 
	 * @return The last T object in this Pool
	 */
	public T removeLast() {
		T entry = null;
		if (count > 0) {
			entry = available[count - 1];
			// Clear the slot so the pool holds no reference to an entry it has handed out.
			available[count - 1] = null;
			count--;
		}
		return entry;
	}

	/**
	 * Add the provided entry to our pool.
	 * 
	 * @param entry A pool entry to add back to our pool.
	 */
	public final void add(T entry) {

		// Capacity is fixed at size and never grows; adding beyond it throws.
		if (count >= available.length) {
			String typeName = entry != null ? entry.getClass().getSimpleName() : "[Null Object]";
			throw new RuntimeException(typeName + " Pool Exhausted!");
		}
		available[count] = entry;
		// update the # of available entries
		count++;
	}

	/**
	 * Pre-allocate a new pool size.
	 * 
	 * @param size The size of the pool to create.
	 */
	@SuppressWarnings("unchecked")
	private void setSize(int size) {
		this.size = size;
		// unchecked cast; the array only ever holds T entries
		available = (T[]) new Object[this.size];
		// fill() runs from inside the constructor, before any subclass field initialisers, so it
		// can rely only on add() and the array set above.
		fill();
	}

	/**
	 * Method to fill our available pool with Objects.
	 */
	protected abstract void fill();

	/**
	 * Retrieve the currently raw pool data.
	 * 
	 * WARNING: This is not really safe, since the memory can be updated from another thread while it is being accessed again.
	 * Synchronize around this call!
	 */
	protected T[] getAvailable() {
		// This is the live array; slots from count upward are null.
		return available;
	}

	/**
	 * Retrieve the size of our pool.
	 * 
	 * @return The size of our pool.
	 */
	public int getSize() {
		return size;
	}
}
