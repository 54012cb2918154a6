package javax.microedition.a;

import java.io.IOException;

/** 
 * Определяет соединение с источником данных.
 */
public interface a_2 {
	/**
	 * Закрыть соединение.
	 * @throws IOException -
	 */
	void d() throws IOException;
}
