/*
 * Delivers each code that Item.sendMessage posts to the item that created this handler, one
 * onMessage call per message.
 */
package javax.microedition.ui;

import android.os.Handler;
import android.os.Message;

final class ItemHandler extends Handler {

	final Item item;

	ItemHandler(Item item) {
		super();
		this.item = item;
	}

	@Override
	public final void handleMessage(Message message)
	{
		// Runs on the thread whose looper was current when the handler was created.
		item.onMessage(message.what);
		super.handleMessage(message);
	}
}
