package javax.microedition.a;

/**
 * Соединение с потоками ввода и вывода.
 */
public interface h_2 extends e_2, f_2 {
}
