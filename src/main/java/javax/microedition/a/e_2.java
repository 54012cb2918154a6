package javax.microedition.a;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Интерфейс для соединений на ввод данных.
 *
 */
public interface e_2 extends a_2 {
	
	/**
	 * Открыть соединение для ввода данных.
	 * @return поток для ввода
	 * @throws IOException -
	 */
	DataInputStream b() throws IOException;
	
	/**
	 * Открыть соединение для ввода данных.
	 * @return поток для ввода
	 * @throws IOException -
	 */
	InputStream c() throws IOException;
}
