package javax.microedition.ui;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import javax.microedition.AppContextHolder;
import javax.microedition.midlet.MIDlet;

/**
 * Base for drawn screens: a title bar, a CanvasSurface, then a toolbar container with the command
 * menu and an optional keypad. The views are built once, in buildLayout.
 */
public abstract class CanvasBase implements ValueListener, Displayable {
  Vector commands;
  
  private boolean refreshPending;
  
  LinearLayout toolbarContainer;
  
  private Display manager;
  
  private CommandMenu menu;
  
  boolean finished;
  
  private TextView titleView;
  
  static Handler refreshHandler;
  
  boolean focusHandled;
  
  KeypadLayout toolbar;
  
  LinearLayout canvasContainer;
  
  CanvasSurface surface;
  
  protected Image background;
  
  private String title;
  
  private static CommandListener listener;
  
  boolean shown;
  
  /**
   * The keypad is added at most once, and only when MIDlet.needsKeypad() is true. It also sets shown, so
   * that the toolbar container gets attached.
   */
  private void ensureToolbar(boolean isLandscape) {
    if (MIDlet.needsKeypad() && this.toolbar == null) {
      this.toolbar = KeypadLayout.create(this, isLandscape);
      this.toolbarContainer.addView(this.toolbar.getLayout(), new LinearLayout.LayoutParams(-1, -2));
      bindListeners();
      this.shown = true;
    } 
  }
  
  protected CanvasBase() {
    this.commands = new Vector();
    // Screen-sized buffer. paint draws the frame into it, then copies it to the target at 0,0.
    this.background = Image.createImage(AppContextHolder.getScreenWidth(), AppContextHolder.getScreenHeight());
  }
  
  protected static void onBackground() {}
  
  public static int getWidth() {
    return AppContextHolder.getScreenWidth();
  }
  
  private void bindListeners() {
    this.canvasContainer.setOnKeyListener(new CanvasKeyListener(this));
    this.canvasContainer.setOnFocusChangeListener(new OwnerFocusListener(this));
    this.surface.setOnFocusChangeListener(new CanvasFocusListener(this));
    this.surface.requestFocus();
  }
  
  protected void onPointerDown(int x, int y) { pointerPressed(x, y); }
  
  final void paintSurface(Graphics g) {
    Graphics graphics = this.background.getGraphics();
    paintFrame(graphics);
    if (g.canvas != null)
      g.drawImage(this.background, 0, 0, 20);
  }
  
  final void setManager(Display display) {
    this.manager = display;
  }
  
  public final boolean isActive() {
    // False until buildLayout has created the surface and a Display has been set.
    return (this.surface != null && this.manager != null) ? this.manager.isCurrent(this) : false;
  }
  
  public final void markFinished() {
    if (true != this.finished) {
      this.finished = true;
      synchronized (Display.displayLock) {
        if (!this.finished) {
          this.finished = true;
        } 
      } 
    } 
  }
  
  protected void onPointerMove(int x, int y) { pointerMoved(x, y); }
  
  protected void paintFrame(Graphics g) { paint(g); }
  
  @Override
  public final View getView() {
    return this.canvasContainer;
  }
  
  protected void onKeyDown(int keyCode) { keyPressed(keyCode); }
  
  protected void onKeyUp(int keyCode) { keyReleased(keyCode); }
  
  @Override
  public final Vector getItems() {
    return this.commands;
  }
  
  @Override
  public final CommandListener getMenu() {
    return listener;
  }
  
  protected void onPointerUp() {}
  
  public final void refresh() {
    this.surface.drawFrame();
  }
  
  protected final void scheduleRefresh() {
    // Queues the toolbar re-attach 2000 ms later, only when the layout is shown and none is
    // pending.
    if (this.shown && !this.refreshPending) {
      this.refreshPending = true;
      refreshHandler.sendEmptyMessageDelayed(3145729, 2000L);
    } 
  }
  
  public final void release() {
    CanvasSurface.resetState();
  }
  
  final void buildLayout() {
    // Only the first call builds anything; later calls keep the existing views.
    if (this.surface == null) {
      AppContextHolder.prepareLooper();
      this.surface = new CanvasSurface(this);
      this.canvasContainer = new LinearLayout(AppContextHolder.context);
      this.canvasContainer.setPadding(0, 0, 0, 0);
      // This field is static, so the most recently built canvas replaces any earlier handler.
      refreshHandler = new RefreshHandler(this);
      this.surface.setPadding(0, 0, 0, 0);
      this.canvasContainer.setOrientation(1);
      this.toolbarContainer = new LinearLayout(AppContextHolder.context);
      this.toolbarContainer.setOrientation(1);
      LinearLayout.LayoutParams shellParams = new LinearLayout.LayoutParams(-1, getHeight());
      LinearLayout.LayoutParams fullWidth = new LinearLayout.LayoutParams(-1, -2);
      // Unfinished screens get the title, the command menu and a portrait keypad. Finished ones
      // get only the surface and a landscape keypad.
      if (!this.finished) {
        this.titleView = new TextView(AppContextHolder.context);
        this.titleView.setHeight(18);
        this.titleView.setBackgroundColor(-3355444);
        this.titleView.setGravity(1);
        this.titleView.setTextColor(-16777216);
        this.titleView.setText(this.title);
        this.titleView.setCompoundDrawablePadding(0);
        this.canvasContainer.addView(this.titleView, fullWidth);
        this.canvasContainer.addView(this.surface, shellParams);
        bindListeners();
        this.menu = new CommandMenu();
        this.menu.build();
        Vector vector = this.commands;
        this.menu.setCommands(vector);
        this.menu.refresh();
        // This is the static listener, shared by all canvases.
        this.surface.setListener(listener);
        this.shown = true;
        this.toolbarContainer.addView(this.menu.getView(), fullWidth);
        ensureToolbar(false);
      } else {
        this.canvasContainer.addView(this.surface, shellParams);
        ensureToolbar(true);
      } 
      // Always true on the unfinished path. On the finished path it is true only if ensureToolbar
      // added a keypad; otherwise the toolbar container is left out.
      if (this.shown)
        this.canvasContainer.addView(this.toolbarContainer, fullWidth); 
    } 
  }
  
  protected void onShow() {}
  
  protected void onHide() {}
  
  public final int getHeight() {
    // Example for an unfinished screen 800 high with the keypad: 800 - 36 - 18 - 162 = 584. 36
    // matches the menu button height and 18 the title height.
    int toolbarSize = MIDlet.needsKeypad() ? 162 : 0;
    return !this.finished ? (AppContextHolder.getScreenHeight() - 36 - 18 - toolbarSize) : (AppContextHolder.getScreenHeight() - toolbarSize);
  }
  
  // The J2ME canvas face of this class. A game canvas overrides these; onKeyDown, onKeyUp,
  // onPointerDown, onPointerMove and paintFrame above pass each event and frame on to them.
  
  /** Draws one frame into the canvas's off-screen buffer. */
  protected abstract void paint(Graphics g);
  
  /** One step of the game canvas's own work between frames. */
  public abstract void update();
  
  protected void keyPressed(int keyCode) {}
  
  protected void keyReleased(int keyCode) {}
  
  protected void pointerPressed(int x, int y) {}
  
  protected void pointerMoved(int x, int y) {}
  
  private volatile boolean repaintRequested;
  
  /** Asks for a frame; serviceRepaints draws it. */
  public final void repaint() {
    this.repaintRequested = true;
  }
  
  /**
   * Draws the frame that repaint asked for, on the calling thread, and returns once it is on the
   * surface (see refresh). Before buildLayout has made the surface there is nothing to draw on.
   */
  public final void serviceRepaints() {
    if (this.repaintRequested && this.surface != null) {
      this.repaintRequested = false;
      refresh();
    } 
  }
  
  /** The game action (1 up, 2 left, 5 right, 6 down, 8 fire) of a key code, or -1. */
  public int getGameAction(int keyCode) {
    return Display.normalizeKeyCode(keyCode);
  }
  
  /**
   * A text box that has this canvas as its listener reports its BACK key (4) here: the text box
   * is closed, so this canvas becomes the current screen again.
   */
  @Override
  public void onValueChanged(int keyCode) {
    if (keyCode == 4 && this.manager != null)
      this.manager.setCurrent(this);
  }
}
