package calc.value;

/** представляет массив значений. */
public final class ArrayValue extends Value {
	
	public Value[] items;
	byte count = 0;

	/**
	 * Конструктор.
	 * @param z размеры
	 */
	public ArrayValue (int[] z) {
		
		// Each level takes the first size and passes the rest down; the innermost level holds
		// IntValue zeros, so sizes {2,3} give two arrays of three zeros.
		count = (byte)z.length;
		int newSize = z[0];
		if (count > 1) {
			// вложенные массивы получают оставшиеся размеры
			int[] zz = new int[count - 1];
			System.arraycopy(z, 1, zz, 0, count-1);
			items = new ArrayValue[newSize];
			for (int j = 0; j < items.length; j++) {
				items[j] = new ArrayValue(zz);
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
