/*
 * Base canvas that holds the current form, turns raw key codes into two bitmasks, and routes
 * pointer events and painting to that form or to subclass hooks. keyPressed sets bits in keysDown
 * and copies them into keysPressed, keyReleased clears only keysDown, and paint clears keysPressed
 * after each frame, so isActionHeld still sees a tap released before the next paint. Screen size,
 * font metrics, pause state and frame counters are static and shared by every screen. With no form
 * open, update and pointer events go to the onIdle, onPointerReleased and onPointerMoved hooks.
 */
package ui;

import javax.microedition.ui.CanvasBase;
import javax.microedition.ui.Font;
import javax.microedition.ui.Graphics;

import java.util.Vector;
import javax.microedition.AppContextHolder;
import javax.microedition.midlet.MIDlet;
import main.GameConstants;
import main.GameUtil;

public abstract class BaseScreen extends CanvasBase implements Node {
    // Frames run so far; GameMain.tick adds one per frame. Blinks and marquees count on it.
    public static int tickCount;

    /**
     * Reset to 0 whenever setPaused turns pausing off.
     */
    public static int idleTicks;

    /**
     * Set by a pointer press and cleared by update, clearKeys, and once an open form has handled
     * the press.
     */
    public static boolean repaintPending;

    public static boolean paused = false;

    public static Font font;

    /**
     * Defaults used until the constructor and each paint read the real size.
     */
    public static int screenWidth = 176;

    public static int screenHeight = 220;

    /**
     * Pixel width of GameUtil.texts[67] in the current font, cast to a byte, so widths over 127
     * wrap negative.
     */
    public static byte charWidthUnit = 12;

    public static byte fontHeight = 12;

    /**
     * Compared with lastKeyTime in isActionHeld for the one-second repeat gate.
     */
    public static long clockMillis = 0L;

    /**
     * When false, a pointer press only records its position and starts the touch pulse.
     */
    public static boolean eventsEnabled = true;

    public static boolean rendering = false;

    /**
     * The key fields below are bit positions in keysDown and keysPressed: digits use bits 0 to 9
     * (mask 0x3FF), game actions 10 to 14, star 15, hash 16, soft keys 17 and 18, clear 19.
     */
    public static byte keyDigit0 = 0;

    public static byte keyDigit1 = 1;

    public static byte keyDigit2 = 2;

    public static byte keyDigit3 = 3;

    public static byte keyDigit4 = 4;

    public static byte keyDigit5 = 5;

    public static byte keyDigit6 = 6;

    public static byte keyDigit7 = 7;

    public static byte keyDigit8 = 8;

    public static byte keyDigit9 = 9;

    public static byte gameUp = 10;

    public static byte gameDown = 11;

    public static byte gameLeft = 12;

    public static byte gameRight = 13;

    public static byte gameFire = 14;

    public static byte keyStar = 15;

    public static byte keyHash = 16;

    public static byte keySoftLeft = 17;

    public static byte keySoftRight = 18;

    public static byte keyClear = 19;

    /**
     * True between a left soft key press and its release.
     */
    public boolean softHeld;

    Form currentScreen;

    public MIDlet midlet;

    /**
     * clockMillis at the last key press.
     */
    long lastKeyTime;

    // Bits of the keys currently held down.
    int keysDown;

    // Bits of the keys pressed since the last paint.
    int keysPressed;

    /**
     * Set by each key press and cleared once isActionHeld reports a key; after that, a held key
     * repeats only after a second has passed.
     */
    boolean keyFresh;

    private GameUi canvas;

    /**
     * Where the last press landed; the touch pulse icon is drawn there.
     */
    int pointerX;

    int pointerY;

    boolean pulseActive;

    /**
     * Frame passed to drawLevelIcon for the touch pulse.
     */
    int pulseFrame;

    public BaseScreen(MIDlet m) {
        this.canvas = null;
        this.keysDown = 0;
        this.keyFresh = true;
        this.keysPressed = 0;
        this.midlet = m;
        markFinished();
        font = Font.getFont(0, 0, 8);
        char[] charWidths = GameUtil.texts[67].toCharArray();
        charWidthUnit = (byte) font.charsWidth(charWidths, charWidths.length);
        fontHeight = (byte) font.getHeight();
        screenWidth = AppContextHolder.getScreenWidth();
        screenHeight = getHeight();
    }

    public static void setPaused(boolean b) {
        paused = b;
        if (!paused)
            idleTicks = 0;
    }

    public final void clearChildren() {
        // Walks from the top form through each parent and tells every node on that chain to drop
        // its form.
        for (Node n = getTopScreen(); n != null; n = n.getParent())
            n.accept(null);
    }

    public final boolean isReady() {
        // True when not paused and either no form is open or forms are active; canAccept applies
        // the same test.
        return (!paused && (this.currentScreen == null || Form.isActive()));
    }

    public final void clearKeys() {
        this.keysPressed = 0;
        this.keysDown = 0;
        repaintPending = false;
    }

    public final boolean hasKeys() {
        return (this.keysDown != 0 || this.keysPressed != 0);
    }

    public final int firstKeyIndex() {
        // Returns the lowest bit set in either mask, so fire alone (bit 14) gives 14, and -1 when
        // no bit is set.
        for (int i = 0; i < 32; i++) {
            if ((this.keysDown >> i & 0x1) != 0 || (this.keysPressed >> i & 0x1) != 0)
                return i;
        }
        return -1;
    }

    public final boolean hasNonGameKeys() {
        // Checks only the digit bits, 0 to 9.
        return ((this.keysDown & 0x3FF) != 0 || (this.keysPressed & 0x3FF) != 0);
    }

    public final Form getCurrentScreen() {
        return this.currentScreen;
    }

    public final Form getTopScreen() {
        return (this.currentScreen != null) ? this.currentScreen.getTopForm() : null;
    }

    @Override
    public final Node getParent() {
        return null;
    }

    public final boolean canAccept() {
        return (!paused && (this.currentScreen == null || Form.isActive()));
    }

    @Override
    public final void pointerPressed(int x, int y) {
        this.pointerX = x;
        this.pointerY = y;
        this.pulseActive = true;
        this.pulseFrame = 0;
        repaintPending = true;
        if (eventsEnabled) {
            if (this.currentScreen != null) {
                // The form handles the press before the focus comparison below.
                this.currentScreen.onPointer(x, y);
                // Runs only when the press moved focus on a touchable top form. A later item that
                // contains the point wins over earlier ones.
                if (this.currentScreen != null && this.currentScreen.getTopForm().previousFocus != this.currentScreen.getTopForm().focus && this.currentScreen.getTopForm().touchable) {
                    Form top = this.currentScreen.getTopForm();
                    Vector v = Form.collectFocusable(top, null);
                    Element hit = null;
                    for (int i = 0; i < v.size(); i++) {
                        Element item = (Element) v.elementAt(i);
                        if (item.isHit(x, y))
                            hit = item;
                    }
                    // The focused item gets a second dispatch only if it is also the last
                    // focusable item under the point.
                    if (hit == top.focus &&
                            top.focus != null)
                        top.focus.onPointer(x, y);
                }
                repaintPending = false;
            } else {
                // With no form open, the press goes straight to the onPointerReleased hook.
                onPointerReleased(x, y);
            }
        }
    }

    public final void setCanvas(GameUi c) {
        this.canvas = c;
    }

    @Override
    public final void accept(Form form) {
        this.currentScreen = form;
        if (form != null) {
            form.opened = true;
            form.setContainer(this);
        }
    }

    public abstract void drawContent(Graphics g, boolean full);

    @Override
    public final void pointerMoved(int x, int y) {
        if (this.currentScreen != null) {
            // An open form receives only the vertical coordinate.
            this.currentScreen.onDrag(y);
        } else {
            onPointerMoved(x, y);
        }
    }

    @Override
    public final void paint(Graphics g) {
        try {
            // Size is read again each frame, so a change in display size takes effect on the next
            // paint.
            screenWidth = AppContextHolder.getScreenWidth();
            screenHeight = getHeight();
            rendering = true;
            GameConstants.chatBottomMargin = 55;
            // Subclass content draws first, then the form; a full-size top form brings a second
            // drawContent pass over it, and the overlay comes last.
            paintContent(g);
            if (this.currentScreen != null) {
                this.currentScreen.renderFrame(g, this.canvas);
                if (getTopScreen() != null && getTopScreen().isFullSize())
                    drawContent(g, true);
            }
            paintOverlay(g);
            // Press bits last exactly one frame, while keysDown keeps the held state.
            this.keysPressed = 0;
            if (this.pulseActive) {
                GameUi.drawLevelIcon(g, this.pointerX, this.pointerY, this.pulseFrame);
                // The post-increment compares the old value, so frames 0 to 4 are drawn, five
                // paints in all, and the pulse ends after frame 4.
                if (this.pulseFrame++ >= 4) {
                    this.pulseActive = false;
                    this.pulseFrame = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setInactive(boolean b) {
        // True activates forms and unpauses, false deactivates them and pauses; forms change only
        // while one is open.
        if (this.currentScreen != null)
            Form.setActive(b);
        setPaused(!b);
    }

    @Override
    public final void keyPressed(int key) {
        this.lastKeyTime = clockMillis;
        this.keyFresh = true;
        // Each soft key accepts three codes; 35, 42 and 48 to 57 are the character codes of '#',
        // '*' and '0' to '9'.
        switch (key) {
            case -21:
            case -6:
            case 21:
                this.keysDown |= 1 << keySoftLeft;
                this.softHeld = true;
                break;
            case -22:
            case -7:
            case 22:
                this.keysDown |= 1 << keySoftRight;
                break;
            case 35:
                this.keysDown |= 1 << keyHash;
                break;
            case 42:
                this.keysDown |= 1 << keyStar;
                break;
            case -8:
                this.keysDown |= 1 << keyClear;
                break;
            case 48:
                this.keysDown |= 1 << keyDigit0;
                break;
            case 49:
                this.keysDown |= 1 << keyDigit1;
                break;
            case 50:
                this.keysDown |= 1 << keyDigit2;
                break;
            case 51:
                this.keysDown |= 1 << keyDigit3;
                break;
            case 52:
                this.keysDown |= 1 << keyDigit4;
                break;
            case 53:
                this.keysDown |= 1 << keyDigit5;
                break;
            case 54:
                this.keysDown |= 1 << keyDigit6;
                break;
            case 55:
                this.keysDown |= 1 << keyDigit7;
                break;
            case 56:
                this.keysDown |= 1 << keyDigit8;
                break;
            case 57:
                this.keysDown |= 1 << keyDigit9;
                break;
        }
        // Game actions map only while no digit bit is held or pressed, so a digit key sets just
        // its digit bit, and arrows are ignored while a digit is down.
        if (!hasNonGameKeys()) {
            int dKey = getGameAction(key);
            switch (dKey) {
                case 2:
                    this.keysDown |= 1 << gameLeft;
                    break;
                case 5:
                    this.keysDown |= 1 << gameRight;
                    break;
                case 1:
                    this.keysDown |= 1 << gameUp;
                    break;
                case 6:
                    this.keysDown |= 1 << gameDown;
                    break;
                case 8:
                    this.keysDown |= 1 << gameFire;
                    break;
            }
        }
        // Copies every held bit into the pressed mask, not only the new key.
        this.keysPressed = this.keysDown;
    }

    public void onPointerMoved(int x, int y) {
    }

    public abstract void paintContent(Graphics g);

    @Override
    public final void keyReleased(int key) {
        switch (key) {
            case -21:
            case -6:
            case 21:
                // Precedence makes this keysDown & ~(1 << keySoftLeft), which clears one bit; each
                // key below is cleared the same way.
                this.keysDown &= 1 << keySoftLeft ^ 0xFFFFFFFF;
                this.softHeld = false;
                break;
            case -22:
            case -7:
            case 22:
                this.keysDown &= 1 << keySoftRight ^ 0xFFFFFFFF;
                break;
            case 35:
                this.keysDown &= 1 << keyHash ^ 0xFFFFFFFF;
                break;
            case 42:
                this.keysDown &= 1 << keyStar ^ 0xFFFFFFFF;
                break;
            case -8:
                this.keysDown &= 1 << keyClear ^ 0xFFFFFFFF;
                break;
            case 48:
                this.keysDown &= 1 << keyDigit0 ^ 0xFFFFFFFF;
                break;
            case 49:
                this.keysDown &= 1 << keyDigit1 ^ 0xFFFFFFFF;
                break;
            case 50:
                this.keysDown &= 1 << keyDigit2 ^ 0xFFFFFFFF;
                break;
            case 51:
                this.keysDown &= 1 << keyDigit3 ^ 0xFFFFFFFF;
                break;
            case 52:
                this.keysDown &= 1 << keyDigit4 ^ 0xFFFFFFFF;
                break;
            case 53:
                this.keysDown &= 1 << keyDigit5 ^ 0xFFFFFFFF;
                break;
            case 54:
                this.keysDown &= 1 << keyDigit6 ^ 0xFFFFFFFF;
                break;
            case 55:
                this.keysDown &= 1 << keyDigit7 ^ 0xFFFFFFFF;
                break;
            case 56:
                this.keysDown &= 1 << keyDigit8 ^ 0xFFFFFFFF;
                break;
            case 57:
                this.keysDown &= 1 << keyDigit9 ^ 0xFFFFFFFF;
                break;
        }
        // Game bits are cleared only while some bit at 10 or above is set in either mask;
        // keysPressed is never cleared here, so a quick tap lasts until paint.
        if ((this.keysDown & 0xFFFFFC00) > 0 || (this.keysPressed & 0xFFFFFC00) > 0) {
            int dKey = getGameAction(key);
            switch (dKey) {
                case 2:
                    this.keysDown &= 1 << gameLeft ^ 0xFFFFFFFF;
                    break;
                case 5:
                    this.keysDown &= 1 << gameRight ^ 0xFFFFFFFF;
                    break;
                case 1:
                    this.keysDown &= 1 << gameUp ^ 0xFFFFFFFF;
                    break;
                case 6:
                    this.keysDown &= 1 << gameDown ^ 0xFFFFFFFF;
                    break;
                case 8:
                    this.keysDown &= 1 << gameFire ^ 0xFFFFFFFF;
                    break;
            }
        }
    }

    public void onPointerReleased(int x, int y) {
    }

    public void paintOverlay(Graphics g) {
    }

    public final boolean isActionHeld(byte action) {
        boolean result = false;
        // Reports when a second has passed since the last press, the press is fresh, no form is
        // open, or a press is still pending. With a form open: a press at 0 ms reports true, a
        // call at 500 ms after the next paint gets false, and from 1000 ms on each call reports
        // true while the key stays down.
        if (clockMillis - this.lastKeyTime >= 1000L || this.keyFresh || this.currentScreen == null || this.keysPressed != 0)
            if ((this.keysPressed >>> action & 0x1) == 1) {
                this.keyFresh = false;
                result = true;
            } else if ((this.keysDown >>> action & 0x1) == 1) {
                this.keyFresh = false;
                result = true;
            }
        return result;
    }

    @Override
    public final void update() {
        // Clears the pending repaint, then runs the open form's per-frame work or the subclass
        // idle hook.
        repaintPending = false;
        if (this.currentScreen != null) {
            this.currentScreen.onLoad();
        } else {
            onIdle();
        }
    }

    public final Form findItem(String path) {
        return (this.currentScreen != null) ? this.currentScreen.findForm(path) : null;
    }

    public final Form findScreen(String name) {
        if (this.currentScreen != null)
            return name.equals(this.currentScreen.getName()) ? this.currentScreen : this.currentScreen.findAbove(name);
        return null;
    }

    public void onIdle() {
    }
}
