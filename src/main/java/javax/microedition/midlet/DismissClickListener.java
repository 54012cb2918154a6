/*
 * A dialog button listener that only dismisses its dialog; onClick never uses the stored MIDlet.
 */
package javax.microedition.midlet;

import android.content.DialogInterface;

final class DismissClickListener
	implements android.content.DialogInterface.OnClickListener
{
    final MIDlet midlet;
    
    DismissClickListener(MIDlet p_midlet)
    {
        midlet = p_midlet;
    }
    
    @Override
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
    }
}
