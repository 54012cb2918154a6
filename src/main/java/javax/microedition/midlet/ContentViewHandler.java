/*
 * Runs MIDlet view changes on the thread of this handler's Looper. Code 1 sets a View as the
 * content, 3 shows a DisplayHost and 4 shows a DialogScreen, each taken from obj; any other code
 * is ignored.
 */
package javax.microedition.midlet;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import javax.microedition.ui.DialogScreen;
import javax.microedition.ui.DisplayHost;

final class ContentViewHandler extends Handler
{
    final MIDlet midlet;
    
    ContentViewHandler(MIDlet p_midlet)
    {
        midlet = p_midlet;
    }
    
    @Override
    public final void handleMessage(Message p_msg)
    {
    	switch (p_msg.what) {
		case 1:
			midlet.setContentView((View) p_msg.obj);
			break;
		case 3:
			midlet.showHostNow((DisplayHost) p_msg.obj);
			break;
		case 4:
			midlet.showScreenNow((DialogScreen) p_msg.obj);
			break;
		default:
			break;
		}
        super.handleMessage(p_msg);
    }
}
