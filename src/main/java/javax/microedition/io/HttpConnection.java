package javax.microedition.io;

import java.io.IOException;
import java.net.ProtocolException;

/**
 * HTTP-соединение.
 *
 */
public interface HttpConnection extends StreamConnection {
	
	/**
	 * Получить код ответа.
	 * @return код
	 * @throws IOException исключение ввода/вывода
	 */
	int getResponseCode() throws IOException;

	/**
	 * Получить данные заголовка по ключу.
	 * @param key ключ
	 * @return данные
	 */
	String getHeaderField(String key);

	/**
	 * Установить поле в заголовке запроса.
	 * @param key поле
	 * @param value значение
	 */
	void setRequestProperty(String key, String value);
	
	/**
	 * Получить значение поля в заголовке запроса.
	 * @param key поле
	 * @return значение
	 */
	String getRequestProperty(String key);

	/**
	 * Установить метод запросу.
	 * @param method метод
	 * @throws ProtocolException -
	 */
	void setRequestMethod(String method) throws ProtocolException;
}
