package javax.microedition.io;

/**
 * Соединение с потоками ввода и вывода.
 */
public interface StreamConnection extends InputConnection, OutputConnection {
}
