/*
 * Builds a rectangular array value recursively: each level holds one nested array per slot for the
 * remaining sizes, and the last level holds integer zeros.
 */
package calc.value;

/** представляет массив значений. */
public final class ArrayValue extends Value {
	
	public Value[] items;
	byte dimensions = 0;

	/**
	 * Конструктор.
	 * @param sizes размеры
	 */
	public ArrayValue (int[] sizes) {
		
		dimensions = (byte)sizes.length;
		// sizes needs at least one entry; for {2,3}, two nested arrays each hold three IntValue
		// zeros.
		int newSize = sizes[0];
		if (dimensions > 1) {
			// вложенные массивы получают оставшиеся размеры
			int[] innerSizes = new int[dimensions - 1];
			System.arraycopy(sizes, 1, innerSizes, 0, dimensions-1);
			items = new ArrayValue[newSize];
			for (int j = 0; j < items.length; j++) {
				items[j] = new ArrayValue(innerSizes);
			}
		} else {
			items = new Value[newSize];
			for (int j = 0; j < items.length; j++) {
				items[j] = new IntValue(0);
			}
		}
	}
	
	@Override
	final public String asText() {
		return "Array[" + (items == null ? "" : items.length + "]");
	}

}
