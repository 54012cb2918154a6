package javax.microedition.midlet;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

public final class ActivityCancelListener implements DialogInterface.OnCancelListener 
{
	public ActivityCancelListener(Activity a) {
		super();
		activity = a;
	}

	@Override
	public final void onCancel(DialogInterface paramDialogInterface) {
		// Cancelling the dialog acts like pressing Back with no KeyEvent.
		this.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
	}

	Activity activity;
}
