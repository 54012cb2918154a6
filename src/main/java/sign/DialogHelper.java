/*
 * Builds and shows a one-button Android alert in a single call. Like any dialog, it must be shown
 * on the activity's UI thread.
 */
package sign;

import android.app.Activity;
import android.app.AlertDialog;

import javax.microedition.midlet.ActivityCancelListener;

/**
 * Message box of the payment results.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    /**
     * Shows a box with an icon, a title, a message and one button that closes it. Cancelling the
     * box (BACK) acts as BACK on the activity.
     */
    public static void show(Activity activity, String title, String message, int icon) {
        new AlertDialog.Builder(activity)
                .setIcon(icon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .setOnCancelListener(new ActivityCancelListener(activity))
                .show();
    }
}
