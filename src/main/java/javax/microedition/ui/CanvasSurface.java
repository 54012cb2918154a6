/*
 * A SurfaceView draws a CanvasBase and turns Android input into calls on it. The holder callbacks
 * set ready when the surface exists and clear it when the surface is destroyed. drawFrame only
 * draws while ready: it paints through the owner's paintSurface into a locked canvas, then asks
 * the owner to schedule a toolbar refresh. mapKeyCode translates key codes for the owner's
 * onKeyDown and onKeyUp, touches become pointer calls, and commands go to the listener given by
 * setListener.
 */
package javax.microedition.ui;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Vector;

import javax.microedition.AppContextHolder;

final class CanvasSurface extends SurfaceView implements SurfaceHolder.Callback {
  public Vector events = new Vector();
  
  private static CanvasSurface current;
  
  private CanvasBase owner;
  
  public SurfaceHolder holder;
  
  CommandListener listener;
  
  private Graphics graphics;
  
  private boolean ready;
  
  CanvasSurface(CanvasBase owner) {
    super(AppContextHolder.context);
    this.owner = owner;
    // Each new surface replaces the static current.
    current = this;
    this.holder = getHolder();
    this.holder.addCallback(this);
    setFocusable(true);
  }
  
  /**
   * Unlisted codes give 0. Digit keys 7 to 16 become 48 to 57, so 8 (the 1 key) gives 49. D-pad
   * up, down, left and right (19 to 22) give 1, 6, 2 and 5, and center (23) and enter (66) both
   * give 8.
   */
  private static int mapKeyCode(int keyCode) {
    int code = 0;
    switch (keyCode) {
      case 1:
        code = -6;
        break;
      case 2:
        code = -7;
        break;
      case 7:
        code = 48;
        break;
      case 8:
        code = 49;
        break;
      case 9:
        code = 50;
        break;
      case 10:
        code = 51;
        break;
      case 11:
        code = 52;
        break;
      case 12:
        code = 53;
        break;
      case 13:
        code = 54;
        break;
      case 14:
        code = 55;
        break;
      case 15:
        code = 56;
        break;
      case 16:
        code = 57;
        break;
      case 17:
        code = 42;
        break;
      case 18:
        code = 35;
        break;
      case 19:
        code = 1;
        break;
      case 20:
        code = 6;
        break;
      case 21:
        code = 2;
        break;
      case 22:
        code = 5;
        break;
      case 23:
      case 66:
        code = 8;
        break;
      case 28:
        code = -8;
        break;
      case 29:
        code = 9;
        break;
      case 30:
        code = 10;
        break;
      case 31:
        code = 11;
        break;
      case 32:
        code = 12;
        break;
    } 
    return code;
  }
  
  public static void resetState() {}
  
  final synchronized void drawFrame() {
    Canvas canvas;
    // One frame at a time: the game loop (serviceRepaints) and the UI thread (surfaceCreated) both draw.
    if (this.ready) {
      // lockCanvas can return null when no surface is available. The frame is still painted into
      // the owner's buffer, but only a non-null canvas is posted and followed by scheduleRefresh.
      canvas = this.holder.lockCanvas(null);
      this.graphics.setCanvas(canvas);
      try {
        this.owner.paintSurface(this.graphics);
      } finally {
        // This runs in finally, so a locked canvas is unlocked even when painting throws;
        // otherwise the surface would stay locked.
        if (canvas != null) {
          this.holder.unlockCanvasAndPost(canvas);
          this.owner.scheduleRefresh();
        } 
      } 
    } 
  }
  
  final void dispatchCommand(Command command) {
    // A command that arrives before setListener is dropped.
    if (this.listener != null)
      this.listener.onCommand(command, this.owner); 
  }
  
  public final void setListener(CommandListener listener) {
    synchronized (Display.displayLock) {
      this.listener = listener;
    } 
  }
  
  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    // 82, the menu key, is consumed without reaching the canvas.
    if (keyCode != 82) {
      long heldMillis = event.getEventTime() - event.getDownTime();
      // A repeat (repeat count above 1) less than 20 ms after the press goes to onBackground
      // instead of the canvas; for example, repeat count 2 after 10 ms.
      if (heldMillis < 20L && event.getRepeatCount() > 1) {
        CanvasBase.onBackground();
      } else {
        this.owner.onKeyDown(mapKeyCode(keyCode));
      } 
    } 
    return true;
  }
  
  @Override
  public final boolean onKeyUp(int keyCode, KeyEvent event) {
    this.owner.onKeyUp(mapKeyCode(keyCode));
    return true;
  }
  
  @Override
  public final boolean onTouchEvent(MotionEvent motionEvent) {
    // 0 is press, 1 is release and 2 is move. Coordinates are truncated to int, and other actions
    // are ignored but still consumed.
    switch (motionEvent.getAction()) {
      case 0:
        this.owner.onPointerDown((int)motionEvent.getX(), (int)motionEvent.getY());
        break;
      case 1:
        this.owner.onPointerUp();
        break;
      case 2:
        this.owner.onPointerMove((int)motionEvent.getX(), (int)motionEvent.getY());
        break;
    } 
    return true;
  }
  
  @Override
  public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
  
  @Override
  public final void surfaceCreated(SurfaceHolder holder) {
    // The Graphics takes the view's current size and is shared through Display.setGraphics.
    this.graphics = new Graphics(getWidth(), getHeight());
    Display.setGraphics(this.graphics);
    // ready must be set before drawFrame, which draws nothing otherwise.
    this.ready = true;
    drawFrame();
  }
  
  @Override
  public final void surfaceDestroyed(SurfaceHolder holder) {
    this.ready = false;
  }
}
