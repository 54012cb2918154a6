package calc.value;

/**
 * Текстовое значение.
 *
 */
public final class StringValue extends Value {
	
	private String value = null;
	
	/**
	 * Конструктор.
	 * @param data данные
	 */
	public StringValue (final String data) {
		// The text is kept as given, so asText and getValue return exactly it, null included.
		value = data;
	}
	
	/**
	 * Предоставить данные в виде текста.
	 * @return объект в виде текста
	 */
	@Override
	final public String asText() {
		return value;
	}

	/**
	 * Установить значение строки.
	 * @param x - текст
	 */
	final public void setValue(final String x) {
		value = x;
	}
	
	/**
	 * Получить значение.
	 * @return текст
	 */
	final public String getValue() {
		return value;
	}

}
