package javax.microedition.ui;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

public abstract class Item {

	static void sendMessage(int message) {
		// Does nothing until some item has run createLayout() and created the shared handler.
		if (j != null)
			j.sendEmptyMessage(message);
	}

	Item(String label) {
		this.d = label;
	}

	String d;
	ItemCommandListener c;

	static void focusGained() {
	}

	final void createLayout() {
		if (a == null) {
			javax.microedition.AppContextHolder.prepareLooper();
			a = new LinearLayout(javax.microedition.AppContextHolder.context);
			// j is static, so the last item to initialise receives all posted messages.
			j = new ItemHandler(this);
		}
	}

	static final Font g = Font.getFont(ModalPanel.resources.getFace(), 1, ModalPanel.resources.getSize());
	/**
	 * Line height is the font height plus 2 pixels.
	 */
	static final int h = g.getHeight() + 2;

	static final int b = 0x7F33;
	LinearLayout a;

	int e = -1;
	int f = -1;
	final View getView() {
		return a;
	}

	void b(int message) {
		onMessage(message);
	}

	private static Handler j;

	/** What an item does with a message that sendMessage posted; runs on the handler's thread. */
	abstract void onMessage(int message);

	View.OnFocusChangeListener i = new ItemFocusListener(this);
}
