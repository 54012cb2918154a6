package javax.microedition.recordstore;

/**
 * Indicates that the record store could not be found.
 */
public final class RecordStoreNotFoundException extends RecordStoreException {
}
