package javax.microedition.ui;

import android.util.Log;
import android.view.View;

final class af implements View.OnFocusChangeListener {

	af(ae item) {
		this.a = item;
	}

	final ae a;

	@Override
	public final void onFocusChange(View view, boolean focused) {
		// Logs every focus change; only gaining focus calls ae.c().
		Log.i("Item","onFocusChanged;"+view.toString()+" hasFocus="+focused);
		if(focused)
		{
			ae.c();
		}
	}
}
