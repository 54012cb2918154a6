package javax.microedition.io;

import java.io.IOException;

/**
 * Общий класс исключений на работу соединения.
 *
 */
public final class ConnectionNotFoundException extends IOException {
}
