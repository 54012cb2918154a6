/*
 * A two-button bar has the positive button on the left and the negative on the right. build
 * creates the buttons, so it must run before setCommands or refresh. showCommands blanks both
 * buttons, then binds each kind 4 command to the positive button and each kind 2 command to the
 * negative one. A later match replaces an earlier one: with [Go(4), Back(2), Next(4)], the
 * positive button shows Next. Clicks and context-menu picks go to dispatchCommand, which routes by
 * tag.
 */
package javax.microedition.ui;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Vector;

import javax.microedition.AppContextHolder;

final class CommandMenu {
  /**
   * It is static: each build replaces it, so a retry posted by refresh runs showCommands on the
   * menu built last.
   */
  private static Handler handler;
  
  private LinearLayout layout;
  
  private Button positiveButton;
  
  private Button negativeButton;
  
  Command positiveCommand;
  
  Command negativeCommand;
  
  Vector commands;
  
  /**
   * These are listed in the context menu after commands. The initial capacity is 3.
   */
  Vector extraCommands;
  
  /**
   * MenuItemListener ignores this command's id.
   */
  static final Command cancelCommand = new Command("取消", 3, 0);
  
  protected View.OnCreateContextMenuListener createMenuListener;
  
  protected MenuItem.OnMenuItemClickListener menuItemListener;
  
  static final GradientDrawable backgroundDrawable;
  
  static {
    backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { -65536, -256 });
  }
  
  public CommandMenu() {
    this.extraCommands = new Vector(3);
    this.createMenuListener = new MenuCreateListener(this);
    this.menuItemListener = new MenuItemListener(this);
  }
  
  /**
   * A DialogScreen tag goes to its dialog's internalListener and a CanvasBase tag to its surface's
   * listener. A null tag does nothing.
   */
  static void dispatchCommand(Command command) {
    Object object = command.tag;
    if (object != null)
      if (object instanceof Item) {
        ItemCommandListener callback = ((Item)object).commandListener;
      } else if (object instanceof DialogScreen) {
        ((DialogScreen)object).dialog.internalListener.onCommand(command, (DialogScreen)object);
      } else if (object instanceof CanvasBase) {
        ((CanvasBase)object).surface.dispatchCommand(command);
      }  
  }
  
  private void disableButtons() {
    this.negativeButton.setEnabled(false);
    this.negativeButton.setFocusable(false);
    this.negativeButton.setFocusableInTouchMode(false);
    this.positiveButton.setEnabled(false);
    this.positiveButton.setFocusable(false);
    this.positiveButton.setFocusableInTouchMode(false);
    this.positiveButton.setText("");
    this.negativeButton.setText("");
  }
  
  final void showCommands() {
    // Starting blank leaves a button with no matching command disabled and empty.
    disableButtons();
    for (Command command : (Vector<Command>) this.commands) {
      if (command != null) {
        if (command.kind == 4) {
          this.positiveButton.setEnabled(true);
          this.positiveButton.setClickable(true);
          this.positiveButton.setText(command.label);
          this.positiveCommand = command;
          this.positiveButton.setOnClickListener(new PositiveClickListener(this));
          continue;
        } 
        if (command.kind == 2) {
          this.negativeButton.setEnabled(true);
          this.negativeButton.setClickable(true);
          this.negativeButton.setText(command.label);
          this.negativeCommand = command;
          this.negativeButton.setOnClickListener(new NegativeClickListener(this));
        } 
      } 
    } 
  }
  
  final void build() {
    this.layout = new LinearLayout(AppContextHolder.context);
    handler = new MenuHandler(this);
    this.layout.setOrientation(0);
    this.positiveButton = new Button(AppContextHolder.context);
    this.negativeButton = new Button(AppContextHolder.context);
    this.negativeButton.setCompoundDrawablePadding(0);
    this.positiveButton.setCompoundDrawablePadding(0);
    this.positiveButton.setPadding(this.positiveButton.getPaddingLeft(), 0, this.positiveButton.getPaddingRight(), 0);
    this.negativeButton.setPadding(this.negativeButton.getPaddingLeft(), 0, this.negativeButton.getPaddingRight(), 0);
    disableButtons();
    // A weight of 1 gives each button half the width at 36 pixels tall. Gravity 19 and 21 align
    // the text left and right, centred vertically.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, 36, 1.0F);
    this.positiveButton.setGravity(19);
    this.positiveButton.setHeight(36);
    this.layout.addView(this.positiveButton, params);
    this.negativeButton.setGravity(21);
    this.negativeButton.setHeight(36);
    this.layout.setBackgroundColor(-3355444);
    this.layout.addView(this.negativeButton, params);
    this.positiveButton.setFocusable(false);
    this.negativeButton.setFocusable(false);
    this.layout.setPadding(0, 0, 0, 0);
  }
  
  final void setCommands(Vector commands) {
    // A null list is replaced by an empty one, so the loops never iterate over null.
    if (commands != null) {
      this.commands = commands;
    } else {
      this.commands = new Vector();
    } 
    this.negativeButton.setEnabled((this.commands.size() > 0));
    refresh();
  }
  
  final void refresh() {
    // An empty list leaves the buttons as they are. If showCommands throws, message 1 makes
    // MenuHandler retry later.
    if (this.commands != null && this.commands.size() > 0)
      try {
        showCommands();
      } catch (Exception ex) {
        handler.sendEmptyMessage(1);
      }  
  }
  
  public final View getView() {
    return this.layout;
  }
}
