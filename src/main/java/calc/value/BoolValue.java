package calc.value;

/** представляет логическое значение. */
public final class BoolValue extends Value {
	
	private boolean value = false;
	
	/**
	 * Конструктор.
	 * @param data текст для разбора
	 */
	public BoolValue (final String data) {
		
		// Case is ignored, so "TRUE" and "True" give true; any other text, empty included, gives
		// false.
		if (data.toLowerCase().equals("true")) {
			value = true;
		} else {
			value = false;
		}
	}
	
	/**
	 * Конструктор
	 * @param x значение
	 */
	public BoolValue (final boolean x) {
		value = x;
	}
	
	@Override
	final public String asText() {
		return Boolean.valueOf(value).toString();
	}
	
	final public boolean getValue() {
		return value;
	}
}
