package javax.microedition.recordstore;

/**
 * This class is a cache for a RecordStore object.
 */
final class StoreCache {

	/**
	 * RecordStore associated with this Cache.
	 */
	final RecordStore store;

	/**
	 * Slots cache array. <code>slots[i] == null</code> means <i>available
	 * </i> slot.
	 */
	private CacheEntry slots[];

	/**
	 * Every slot starts null, so all cacheSize entries are available; RecordStore passes 8.
	 */
	StoreCache(RecordStore store, int cacheSize) {
		this.store = store;
		this.slots = new CacheEntry[cacheSize];
	}
}
