package javax.microedition.io;

import java.io.IOException;

/** 
 * Определяет соединение с источником данных.
 */
public interface Connection {
	/**
	 * Закрыть соединение.
	 * @throws IOException -
	 */
	void close() throws IOException;
}
