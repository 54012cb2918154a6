/*
 * Base of form items backed by an Android LinearLayout. createLayout builds the layout once and
 * makes the shared Handler on a prepared looper. sendMessage posts a code to that handler, and
 * ItemHandler hands it back to onMessage of the item that made the handler.
 */
package javax.microedition.ui;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

public abstract class Item {

	static void sendMessage(int message) {
		// Does nothing until some item has run createLayout() and created the shared handler.
		if (handler != null)
			handler.sendEmptyMessage(message);
	}

	Item(String label) {
		this.label = label;
	}

	String label;
	ItemCommandListener commandListener;

	static void focusGained() {
	}

	final void createLayout() {
		if (layout == null) {
			// A looper must exist on this thread before a Handler can be created here.
			javax.microedition.AppContextHolder.prepareLooper();
			layout = new LinearLayout(javax.microedition.AppContextHolder.context);
			// handler is static, so the last item to initialise receives all posted messages.
			handler = new ItemHandler(this);
		}
	}

	/**
	 * A bold (style 1) copy of ModalPanel's font, with the same face and size.
	 */
	static final Font font = Font.getFont(ModalPanel.font.getFace(), 1, ModalPanel.font.getSize());
	/**
	 * Line height is the font height plus 2 pixels.
	 */
	static final int lineHeight = font.getHeight() + 2;

	static final int b = 0x7F33;
	LinearLayout layout;

	int e = -1;
	int f = -1;
	final View getView() {
		return layout;
	}

	private static Handler handler;

	/** What an item does with a message that sendMessage posted; runs on the handler's thread. */
	abstract void onMessage(int message);

	View.OnFocusChangeListener focusListener = new ItemFocusListener(this);
}
