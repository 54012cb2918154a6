package javax.messaging.sms;

import android.telephony.gsm.SmsManager;
import java.util.ArrayList;

import javax.microedition.io.Connection;

/**
 * Класс для обеспечения работы соединения через сервис SMS.
 */
public final class SmsConnection implements Connection {

	private String url;
	private String number;
	
	/**
	 * Конструктор. Аргумент - строка вида sms://[номер].
	 * @param address адрес для связи
	 */
	public SmsConnection(final String address) {
		url = address;
		
		// выберем только номер
		String[] parts = address.split("//");
		number = parts[1];
	}
	
	/**
	 * Отправить данные по соединению. Отправляется только текст, остальные данные игнорируются.
	 * @param payload данные
	 */
	final public void send(final Payload payload) {
		// Payloads of any other type are dropped without an error.
		if (payload instanceof TextPayload) {
			TextPayload data = (TextPayload)payload;
			SmsManager sms = SmsManager.getDefault();
			// длинный текст отправляется несколькими сообщениями
			ArrayList<String> parts = sms.divideMessage(data.text);
			for (String part : parts) {
				sms.sendTextMessage(number, null, part, null, null);
			}
		}
	}
	
	/**
	 * Закрыть соединение. Ничего не делает.
	 */
	public final void close() {
	}



}
