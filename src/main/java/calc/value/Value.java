package calc.value;

/** представляет любое значение в программе */
public abstract class Value {
	
	/** предоставить данные,описывающие объект, строкой */
	public abstract String asText();

}
