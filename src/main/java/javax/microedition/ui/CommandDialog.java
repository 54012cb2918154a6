/*
 * An AlertDialog shows a title, a message, an optional icon and a CommandMenu button bar. It
 * closes itself by sending itself to the static DialogHandler: show posts that message after
 * delayMillis, 2000 by default. DialogHandler then dismisses the dialog and makes the recorded
 * currentScreen current. A timeout of -2 turns off the automatic close and adds a button that
 * closes the dialog at once.
 */
package javax.microedition.ui;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Vector;

import javax.microedition.AppContextHolder;

final class CommandDialog extends AlertDialog {
  /**
   * It is shared by all dialogs. setCurrentScreen ignores null, so the last non-null screen stays
   * recorded.
   */
  private static Displayable currentScreen;
  
  static final Command okCommand;
  
  static Handler handler;
  
  private String message;
  
  private ActionKind kind;
  
  private Image picture;
  
  private Image lastPicture;
  
  private int delayMillis;
  
  private DisplayHost host;
  
  private String title;
  
  CommandMenu menu;
  
  public Vector items;
  
  CommandListener listener;
  
  LinearLayout container;
  
  CommandListener internalListener;
  
  public static void prepare() {}
  
  static {
    // Kind 4 places this command on the positive button. DialogListener hands it on as
    // Displayable.EMPTY_LABEL.
    okCommand = new Command("OK", 4, 0);
    handler = new DialogHandler();
  }
  
  public CommandDialog(String title, String message, Image image, ActionKind kind, DisplayHost host) {
    super(AppContextHolder.context);
    this.items = new Vector();
    this.internalListener = new DialogListener(this);
    this.host = host;
    setTitleText(title);
    if (image != null && image.bitmap != null)
      setIcon(new BitmapDrawable(image.bitmap)); 
    setBody(message);
    this.container = new LinearLayout(AppContextHolder.context);
    this.container.setOrientation(1);
    setView(this.container);
    // These fields are set under displayLock, like setTimeout, updatePicture and setListener,
    // which also change them.
    synchronized (Display.displayLock) {
      this.delayMillis = 2000;
      this.message = message;
      this.kind = kind;
      setPicture(image);
    } 
    this.menu = new CommandMenu();
    this.menu.build();
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
    LinearLayout linearLayout = new LinearLayout(AppContextHolder.context);
    this.container.addView(linearLayout, ModalPanel.layoutParams);
    this.container.addView(this.menu.getView(), layoutParams);
  }
  
  static void setCurrentScreen(Displayable displayable) {
    if (displayable != null)
      currentScreen = displayable; 
  }
  
  /**
   * delayed waits delayMillis. false closes the dialog on the handler's next turn.
   */
  void postUpdate(boolean delayed) {
    Message message = Message.obtain();
    message.obj = this;
    if (delayed) {
      handler.sendMessageDelayed(message, this.delayMillis);
    } else {
      handler.sendMessage(message);
    } 
  }
  
  static Displayable getCurrentScreen() {
    return currentScreen;
  }
  
  private void setPicture(Image image) {
    // A mutable image is wrapped in an ImmutableImage and the original is kept in lastPicture. An
    // immutable or null image is stored as is.
    if (image != null && image.isMutable()) {
      this.picture = new ImmutableImage(image);
      this.lastPicture = image;
    } else {
      this.picture = image;
      this.lastPicture = null;
    } 
  }
  
  /**
   * Only a positive millisecond count or -2 is accepted; 0 and other negatives throw. For example,
   * 3000 posts a close 3 s later.
   */
  public final void setTimeout(int timeout) {
    if (timeout <= 0 && timeout != -2)
      throw new IllegalArgumentException(); 
    synchronized (Display.displayLock) {
      this.delayMillis = timeout;
    } 
    if (timeout == -2) {
      ImageButton imageButton = new ImageButton(getContext());
      imageButton.setImageResource(android.R.drawable.btn_dialog);
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
      // Index 0 puts the close button above the earlier views.
      this.container.addView(imageButton, 0, layoutParams);
      this.container.setGravity(1);
      imageButton.setOnClickListener(new DialogCancelListener(this));
    } else {
      postUpdate(true);
    } 
  }
  
  public final void setBody(String body) {
    this.message = body;
    setMessage(body);
  }
  
  final void setItems(Vector items) {
    this.items = items;
    this.menu.setCommands(items);
    this.menu.refresh();
  }
  
  public final void updatePicture(Image image) {
    synchronized (Display.displayLock) {
      setPicture(image);
    } 
    // An image without a bitmap keeps the previous icon.
    if (image != null && image.bitmap != null)
      setIcon(new BitmapDrawable(image.bitmap)); 
    onContentChanged();
  }
  
  public final void setListener(CommandListener listener) {
    synchronized (Display.displayLock) {
      this.listener = listener;
    } 
  }
  
  public final void setTitleText(String title) {
    this.title = title;
    super.setTitle(title);
  }
  
  @Override
  public final void show() {
    // A -2 timeout posts nothing, so the dialog stays open until closed.
    if (this.delayMillis != -2) {
      Message message = Message.obtain();
      message.obj = this;
      handler.sendMessageDelayed(message, this.delayMillis);
    } 
    super.show();
  }
}
