package javax.microedition.recordstore;

/**
 * A general Record Store exception.
 */
public class RecordStoreException extends java.lang.Exception {


	/**
	 * Constructs a new  general record store exception with no specified detail message.
	 */
	public RecordStoreException() {
		// The detail message is null; deleteRecordStore throws this form for every failure it
		// catches.
		super();
	}
	
	/**
	 * Constructs a new general record store exception with specified detail message.
	 */
	public RecordStoreException(String message) {
		super(message);
	}
}
