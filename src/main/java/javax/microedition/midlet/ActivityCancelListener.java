package javax.microedition.midlet;

import android.app.Activity;
import android.content.DialogInterface;

public final class ActivityCancelListener implements DialogInterface.OnCancelListener 
{
	public ActivityCancelListener(Activity a) {
		super();
		activity = a;
	}

	@Override
	public final void onCancel(DialogInterface paramDialogInterface) {
		// Key code 4 is Android's BACK key, so cancelling the dialog acts like pressing Back with
		// no KeyEvent.
		this.activity.onKeyDown(4, null);
	}

	Activity activity;
}
