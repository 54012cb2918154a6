package javax.microedition.recordstore;

/**
 * Indicates that an operation could not be completed because a record store has
 * reached its storage capacity.
 */
public final class RecordStoreFullException extends RecordStoreException {
}
