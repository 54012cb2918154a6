/*
 * Stand-in for the payment service's client that an order opens (MIDlet.nextScreen, which RefreshTask shows once
 * the passport made the order): a billing service that can't be had here. It shows the order and answers unpaid,
 * as a player who cancels (resultStatus {6001}); only a test's own call (answer) gives the next order another
 * result. The result goes to the handler the MIDlet gave it, as the client's result does, and the game's screen
 * comes back.
 */
package stand;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.ui.CommandListener;
import javax.microedition.ui.Display;
import javax.microedition.ui.Displayable;

import app.engine.PacketHandler;

/**
 * Shows the order's session id, then posts to the main looper a message 1 carrying the queued
 * result (unpaid unless answer set one) and a switch back to the game.
 */
public final class PaymentClient implements Displayable {
	static final String UNPAID = "resultStatus={6001};memo={};result={}";

	private static String next = UNPAID;

	private final MIDlet midlet;

	private final Handler results;

	public PaymentClient(MIDlet midlet, Handler results) {
		this.midlet = midlet;
		this.results = results;
	}

	/** The result the next order gets (a test's own call); after it, unpaid again. */
	public static void answer(String result) {
		next = result;
	}

	public View getView() {
		TextView page = new TextView(midlet);
		page.setText("Payment client (stand-in): order " + midlet.sessionId);
		final String result = next;
		next = UNPAID;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				results.obtainMessage(1, result).sendToTarget();
				Display.getInstance(midlet).setCurrent(PacketHandler.getGame());
			}
		});
		return page;
	}

	public Vector getItems() {
		return new Vector();
	}

	public CommandListener getMenu() {
		return null;
	}
}
