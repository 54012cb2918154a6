/*
 * Each screen supplies its Android View, its items as a Vector and the CommandListener used as its
 * menu, and has access to two shared Command constants.
 */
package javax.microedition.ui;

import android.view.View;

import java.util.Vector;

/**
 * A screen-oriented component. Set as current using setCurrent.
 */
public interface Displayable {

    public static final Command EMPTY_LABEL = new Command("", 4, 0);
    public static final Command OK_LABEL = new Command("OK", 4, 0);

    public abstract View getView();
    
    public abstract Vector getItems();
    
    public abstract CommandListener getMenu();
}
