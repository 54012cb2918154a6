package javax.microedition.recordstore;

/**
 * An entry of a StoreCache.
 */
final class CacheEntry {
}
