package javax.microedition.recordstore;

/**
 * Indicates that a requested operation cannot be completed because a
 * Record Store is busy processing a previous request.
 */
public final class RecordStoreBusyException extends RecordStoreException {
}
