package javax.messaging.sms;

/**
 * Класс, используемый для посылки сообщений SMS.
 *
 */
public final class TextPayload implements Payload {
	
	/**
	 * Package-private, so SmsConnection in the same package reads it directly.
	 */
	String text;

	/**
	 * Установить текст сообщения.
	 * @param data текст
	 */
	public final void setText(final String data) {
		text = data;
	}
}
