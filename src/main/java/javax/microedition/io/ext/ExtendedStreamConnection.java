/*
 * Stream connection type that declares no methods beyond StreamConnection.
 */
package javax.microedition.io.ext;

import javax.microedition.io.StreamConnection;

public interface ExtendedStreamConnection extends StreamConnection {
}
