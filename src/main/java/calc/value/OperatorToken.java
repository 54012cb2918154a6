/*
 * Maps an operator symbol to a numeric type code once, at construction, and keeps the symbol
 * itself for asText. The code drives the two predicates: relational operators get codes 5 to 10,
 * and the comparison check also accepts 11 to 13.
 */
package calc.value;

/** представляет оператор в выражении. */
public final class OperatorToken extends Value {
	
	private byte type = 0;
	private String symbol = null;
	
	/**
	 * Конструктор.
	 * @param data описание
	 */
	public OperatorToken (final String data) {
		// data must not be null, because equals is called on it.
		symbol = data;
		if (data.equals("+")) {
			type = 1;
		} else if (data.equals("-")) {
			type = 2;
		} else if (data.equals("*")) {
			type = 3;
		} else if (data.equals("/")) {
			type = 4;
		} else if (data.equals(">")) {
			type = 5;
		} else if (data.equals("<")) {
			type = 6;
		} else if (data.equals("=")) {
			type = 7;
		} else if (data.equals(">=")) {
			type = 8;
		} else if (data.equals("<=")) {
			type = 9;
		} else if (data.equals("<>")) {
			type = 10;
		} else if (data.equals("!")) {
			type = 11;
		} else if (data.equals("(")) {
			// Parentheses get 14 and 15, outside both predicates.
			type = 14;
		} else if (data.equals(")")) {
			type = 15;
		} else if (data.equals("&")) {
			type = 12;
		} else if (data.equals("|")) {
			type = 13;
		} else {
			// Unrecognised symbols get code 0, which neither predicate accepts.
			type = 0;
		}
	}
	
	@Override
	final public String asText() {
		return symbol;
	}

	public final byte getType() {
		return type;
	}
	
	/** операторы сравнения и логические операторы. */
	public final boolean isComparison() {
		return (type == 5 || type == 6 
				|| type == 7 || type == 8 
				|| type == 9 || type == 10
				|| type == 11 || type == 12 
				|| type == 13);
	}
	
	/** только операторы сравнения. */
	public final boolean isRelational() {
		return (type == 5 || type == 6 
				|| type == 7 || type == 8 
				|| type == 9 || type == 10);
	}
	
}
