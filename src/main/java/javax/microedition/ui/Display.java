/*
 * Keeps one Display per MIDlet in a static table and switches which Displayable that MIDlet shows.
 * setCurrent and showForm remember the outgoing screen as previousDisplayable, then under
 * displayLock either attach the screen to a DisplayHost or hand it straight to the MIDlet.
 * isCurrent treats a screen as current only while the display is visible and not paused.
 */
package javax.microedition.ui;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Tells the device what to display.
 */

public final class Display {
    private static Hashtable displays = new Hashtable();
    private MIDlet midlet;
    static final Object displayLock = new Object();
    static final Object stateLock = new Object();
    private Displayable currentDisplayable;
    private Displayable previousDisplayable;
    private Display(final MIDlet midlet) {
        this.midlet = midlet;
    }

    public static int lastKeyAction;
    public static int lastKeyType;
    
    // Maps a direction or fire code, or its keypad digit, to the same code
    static int normalizeKeyCode(int j2meKeyCode) {
    	// Any other code yields -1; for example 52 gives 2 and 7 gives -1.
    	int gameAction = -1;
    	switch (j2meKeyCode) {
    	case 1:
    	case 50:
    		gameAction = 1;
    		break;
    	case 2:
    	case 52:
    		gameAction = 2;
    		break;
    	case 5:
    	case 54:
    		gameAction = 5;
    		break;
    	case 6:
    	case 56:
    		gameAction = 6;
    		break;
    	case 8:
    	case 53:
    		gameAction = 8;
    		break;
    	}
    	return gameAction;
    }

    /**
     * The first call for a MIDlet creates its Display; later calls return that same object, keyed
     * by the MIDlet instance.
     */
    public static Display getInstance(final MIDlet midlet) {
        if (!displays.containsKey(midlet)) {
            displays.put(midlet, new Display(midlet));
        }
        return (Display) displays.get(midlet);
    }

    public final Displayable getCurrent() {
        return currentDisplayable;
    }
    
    /**
     * The host, not the form, becomes currentDisplayable. Passing another DisplayHost as the form
     * is rejected, so hosts never nest.
     */
    public final void showForm(DisplayHost host, Displayable nextDisplayable) {
    	if	(	host	==	null	||	nextDisplayable	==	null)
			throw new NullPointerException();
		
		if	(	nextDisplayable	instanceof	DisplayHost	)
			throw new IllegalArgumentException();
		
		previousDisplayable	=	currentDisplayable;
    	
        synchronized (displayLock) {
			host.attach(nextDisplayable);
            currentDisplayable = host;
			midlet.showHost(host);
        }
    }

    public final void setCurrent(final Displayable nextDisplayable) {

        synchronized (displayLock) {
			previousDisplayable	=	currentDisplayable;

			// A DisplayHost wraps the screen that was current before it and is shown as a host.
			if( nextDisplayable instanceof DisplayHost ) {
				((DisplayHost)nextDisplayable).attach(currentDisplayable);
				currentDisplayable = nextDisplayable;
				midlet.showHost((DisplayHost)nextDisplayable);
			} else {
				if	(	currentDisplayable	instanceof	ModalPanel	) {
					((ModalPanel)currentDisplayable).dismiss();
				}
				
				// A modal panel replaces the current screen without the canvas setup below; a
				// canvas under it gets onHide first.
				if	(	nextDisplayable	instanceof	ModalPanel	) {
					if	(	currentDisplayable	instanceof	CanvasBase)
						((CanvasBase)currentDisplayable).onHide();
					currentDisplayable = nextDisplayable;
					midlet.showDisplayable(nextDisplayable);
					return;
				}

				if	(	nextDisplayable	!=	null	)
					if	(	nextDisplayable.equals(previousDisplayable)	) {
					}

				currentDisplayable = nextDisplayable;

				// Setup canvas in case we get the chance to paint it
				if( currentDisplayable instanceof CanvasBase ) {
					((CanvasBase)currentDisplayable).buildLayout();
					((CanvasBase)currentDisplayable).onShow();
					((CanvasBase)currentDisplayable).setManager(this);
				}

				if( currentDisplayable != null )
					midlet.setView(currentDisplayable.getView());
			}
        }
    }

    private boolean visible = true;
    private boolean paused;
	
    final boolean isCurrent(final Displayable d) {
        return visible && !paused && currentDisplayable == d;
    }
    
    private static Graphics graphics;
    
    static void setGraphics(Graphics g) {graphics = g;}
}
