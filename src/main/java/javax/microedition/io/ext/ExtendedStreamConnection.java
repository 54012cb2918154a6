package javax.microedition.io.ext;

import javax.microedition.a.h_2;

/**
 * Declares nothing of its own beyond what StreamConnection already defines.
 */
public interface ExtendedStreamConnection extends h_2 {
}
