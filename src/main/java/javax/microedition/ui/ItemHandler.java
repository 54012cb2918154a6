package javax.microedition.ui;

import android.os.Handler;
import android.os.Message;

final class ItemHandler extends Handler {

	final Item a;

	ItemHandler(Item item) {
		super();
		this.a = item;
	}

	@Override
	public final void handleMessage(Message message)
	{
		// Runs on the thread whose looper was current when the handler was created.
		a.b(message.what);
		super.handleMessage(message);
	}
}
