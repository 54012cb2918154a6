package javax.microedition.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Интерфейс для соединений на ввод данных.
 *
 */
public interface InputConnection extends Connection {
	
	/**
	 * Открыть соединение для ввода данных.
	 * @return поток для ввода
	 * @throws IOException -
	 */
	DataInputStream openDataInputStream() throws IOException;
	
	/**
	 * Открыть соединение для ввода данных.
	 * @return поток для ввода
	 * @throws IOException -
	 */
	InputStream openInputStream() throws IOException;
}
