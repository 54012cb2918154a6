package ui;

/**
 * Layout choices shared by the dialog chrome that GameUi.drawDialog draws.
 */
public final class Layout {
    // Style of the dialog's top bar; drawDialog reads it before drawing the bar.
    public static int mode = 0;
}
