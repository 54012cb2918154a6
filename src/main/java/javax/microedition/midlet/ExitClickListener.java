package javax.microedition.midlet;

import android.content.DialogInterface;

final class ExitClickListener
	implements android.content.DialogInterface.OnClickListener
{
    final MIDlet midlet;
    
    ExitClickListener(MIDlet p_midlet)
    {
        midlet = p_midlet;
    }
    
    @Override
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
        // The game ends first as destroyApp ends it: its loop, sound and connection.
        midlet.destroyApp();
        // Killing its own process ends the app at once, bypassing the normal activity finish path.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
