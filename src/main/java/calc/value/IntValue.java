package calc.value;

/** представляет числовое значение. */
public final class IntValue extends Value {
	
	private int value = 0;
	
	/**
	 * Конструктор.
	 * @param x - значение
	 */
	public IntValue (final int x) {
		value = x;
	}
	
	/**
	 * Разбор "сырых данных".
	 * @param text - например "123"
	 */
	public IntValue (final String text) {
		// Integer.parseInt throws NumberFormatException for text that is not a decimal int, such
		// as "12a" or an out-of-range number.
		value = Integer.parseInt(text);
	}
	
	/**
	 * Получить текстовое описание значения.
	 * @return текст
	 */
	@Override
	final public String asText() {
		return Integer.toString(value);
	}

	/**
	 * Получить числовое значение.
	 * @return число
	 */
	final public int getValue() {
		return value;
	}
}
