/*
 * Socket stream connection type; adds no methods to StreamConnection.
 */
package javax.microedition.io;

public interface SocketConnection extends StreamConnection {}
