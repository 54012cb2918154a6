/*
 * Passes Android focus changes of an item's view on to the static Item.focusGained hook.
 */
package javax.microedition.ui;

import android.util.Log;
import android.view.View;

final class ItemFocusListener implements View.OnFocusChangeListener {

	ItemFocusListener(Item item) {
		this.item = item;
	}

	final Item item;

	@Override
	public final void onFocusChange(View view, boolean focused) {
		// Logs every focus change; only gaining focus calls Item.focusGained().
		Log.i("Item","onFocusChanged;"+view.toString()+" hasFocus="+focused);
		if(focused)
		{
			Item.focusGained();
		}
	}
}
