/*
 * Holds the pen and window state shared by the elements of one render pass; isVisible tests the
 * current line against the window, taking at least the font height so an empty line still counts.
 */
package ui;

/**
 * The pen handed from element to element during one render pass: the position the next element
 * starts at, the height of the line being filled, the visible window of the form being drawn and
 * the renderer for sprite entries.
 */
public final class RenderState {
    // Where the next element is placed.
    public short posX, posY;

    // Height of the current line. Blocks move posY past it and reset it; inline items raise it.
    public short lineHeight;

    // The form's content window: its top and its height.
    public short baseY, visibleHeight;

    public GameUi ui;

    /**
     * Whether the line at the pen lies at least partly inside the window, so it is worth drawing.
     */
    public final boolean isVisible() {
        int h = lineHeight > BaseScreen.fontHeight ? lineHeight : BaseScreen.fontHeight;
        // With posY 90, lineHeight 0, fontHeight 12, baseY 100 and visibleHeight 50, 102 > 100 and
        // 90 < 150, so the line is drawn.
        return posY + h > baseY && posY < baseY + visibleHeight;
    }
}
