package javax.microedition.ui;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

public abstract class Item {

	static void a(int message) {
		// Does nothing until some item has run a() and created the shared handler.
		if (j != null)
			j.sendEmptyMessage(message);
	}

	Item(String label) {
		this.d = label;
	}

	String d;
	ItemCommandListener c;

	static void c() {
	}

	final void a() {
		if (a == null) {
			javax.microedition.AppContextHolder.prepareLooper();
			a = new LinearLayout(javax.microedition.AppContextHolder.context);
			// j is static, so the last item to initialise receives all posted messages.
			j = new ItemHandler(this);
		}
	}

	static final Font g = Font.a(ModalPanel.resources.c(), 1, ModalPanel.resources.b());
	/**
	 * Line height is the font height plus 2 pixels.
	 */
	static final int h = g.d() + 2;

	static final int b = 0x7F33;
	LinearLayout a;

	int e = -1;
	int f = -1;
	final View b() {
		return a;
	}

	void b(int message) {
		onMessage(message);
	}

	private static Handler j;

	/** What an item does with a message that a(int) posted; runs on the handler's thread. */
	abstract void onMessage(int message);

	/** Same as a(int). */
	static void sendMessage(int message) {
		a(message);
	}

	/** Same as a(). */
	final void createLayout() {
		a();
	}

	/** Same as b(). */
	final View getView() {
		return b();
	}

	View.OnFocusChangeListener i = new ItemFocusListener(this);
}
