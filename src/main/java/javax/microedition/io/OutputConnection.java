package javax.microedition.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Интерфейс для соединений на вывод данных.
 *
 */
public interface OutputConnection extends Connection {
	
	/**
	 * Открыть соединение для вывода данных.
	 * @return поток для вывода
	 * @throws IOException -
	 */
	DataOutputStream openDataOutputStream() throws IOException;

	/**
	 * Открыть соединение для вывода данных.
	 * @return поток для вывода
	 * @throws IOException -
	 */
	OutputStream openOutputStream() throws IOException;
}
