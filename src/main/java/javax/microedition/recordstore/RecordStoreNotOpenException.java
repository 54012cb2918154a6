package javax.microedition.recordstore;

/**
 * Indicates that an operation was attempted on a closed record store.
 */
public final class RecordStoreNotOpenException extends RecordStoreException {


	/**
	 * Constructs a new  exception with no specified detail message.
	 */
	public RecordStoreNotOpenException() {
		super();
	}
	
	/**
	 * Constructs a new exception with specified detail message.
	 */
	public RecordStoreNotOpenException(String message) {
		// checkOpen passes the store's file name followed by " NotOpenException" as the message.
		super(message);
	}
}
