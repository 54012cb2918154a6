/*
 * Gives the layer's tests a MIDlet activity whose startApp, pauseApp and destroyApp do nothing.
 */
package javax.microedition.midlet;

/** A MIDlet with an empty life cycle: the layer's tests show their own screens on it. */
public class BareMidlet extends MIDlet {
	@Override
	protected void startApp() {
	}

	@Override
	protected void pauseApp() {
	}

	@Override
	protected void destroyApp() {
	}
}
