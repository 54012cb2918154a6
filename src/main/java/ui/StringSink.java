/*
 * Callback that receives one command string per write call.
 */
package ui;

public interface StringSink {
    void write(String command);
}
