package javax.microedition.a;

import java.io.IOException;

/**
 * Общий класс исключений на работу соединения.
 *
 */
public final class b_2 extends IOException {
}
