/*
 * Form item wrapping an EditText. Text, maximum length and input mode are kept in fields and
 * applied to the editor in onMessage, keyed by the codes that setText, setMaxSize and setInputMode
 * pass to sendMessage. createView must build the editor before any of those messages is handled,
 * because onMessage uses it without a check. The low 16 bits of the input mode choose the keyboard
 * type and key listener, the high bits add one extra behavior, and getText copies the editor's
 * content back into the field.
 */
package javax.microedition.ui;

import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TextKeyListener;
import android.widget.EditText;
import android.widget.LinearLayout;

import javax.microedition.AppContextHolder;

public final class TextField
  extends Item
{
  private String text;
  private int maxLength;
  /**
   * Set true by createView, so every handled message ends with the editor in multi-line form with
   * eight lines.
   */
  private boolean multiline;
  ValueListener listener;
  EditText editor;
  private int inputMode;
  
  public TextField(String label, String text, int maxLength, int inputMode)
  {
    super(label);
    this.text = text;
    this.maxLength = maxLength;
    this.inputMode = inputMode;
  }
  
  public static void reset() {}
  
  public final void setText(String text)
  {
    this.text = text;
    sendMessage(1048582);
  }
  
  public final String getText()
  {
    // Before createView there is no editor, so the last value from setText or the constructor is
    // returned.
    if (this.editor != null) {
      this.text = this.editor.getText().toString();
    }
    return this.text;
  }
  
  public final void setListener(ValueListener listener)
  {
    this.listener = listener;
  }
  
  @Override
  final void onMessage(int message)
  {
    switch (message)
    {
    case 1048582: 
      this.editor.setText(this.text);
      break;
    case 1048584: 
      InputFilter[] filters = this.editor.getFilters();
      // With no filters, a single LengthFilter is installed; otherwise only slot 0 is replaced and
      // any later filters stay.
      if ((filters == null) || (filters.length <= 0)) {
        this.editor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(this.maxLength) });
      } else {
        filters[0]= new InputFilter.LengthFilter(this.maxLength);
        this.editor.setFilters((InputFilter[])filters);
      }
      break;
    case 1048583: 
      // Example: inputMode 0x10002 gives baseMode 2 (numeric keys) and modeFlags 0x10000 (password
      // transformation).
      int baseMode= this.inputMode & 0xFFFF;
      int modeFlags= this.inputMode >> 16 & 0xFFFF;
      // modeFlags keeps the high half in place, equal to inputMode & 0xFFFF0000.
      modeFlags <<= 16;
      int lineMask = this.inputMode & 0x20000;
      // The editor is disabled whenever bit 0x20000 is set, even when other high flags are set
      // too.
      boolean enabled = lineMask != 131072;
      this.editor.setEnabled(enabled);
      // Plain text with PlainTextKeyListener is the base; the switch below replaces it for modes 1
      // to 5 and keeps it for 0.
      this.editor.setInputType(1);
      this.editor.setKeyListener(new PlainTextKeyListener(this,TextKeyListener.Capitalize.CHARACTERS));
      switch (baseMode)
      {
      case 2: 
        this.editor.setInputType(2);
        // DigitsKeyListener(false, true) accepts digits and a decimal point but no sign.
        this.editor.setKeyListener(new DigitsKeyListener(false, true));
        break;
      case 5: 
        this.editor.setInputType(8192);
        this.editor.setKeyListener(new DigitsKeyListener(false, true));
        break;
      case 1: 
        this.editor.setInputType(32);
        this.editor.setKeyListener(new WordCapsKeyListener(this,TextKeyListener.Capitalize.CHARACTERS));
        break;
      case 3: 
        // TextView.setKeyListener adopts the listener's getInputType(), so the setInputType call
        // after it decides the final type.
        this.editor.setKeyListener(new TextFieldKeyListener(this));
        this.editor.setInputType(3);
        break;
      case 4: 
        this.editor.setKeyListener(new UriKeyListener(this,TextKeyListener.Capitalize.CHARACTERS));
        this.editor.setInputType(16);
        break;
      case 0: 
      default: 
        break;
      }
      // Type left by the base-mode step; the flag cases below add to it.
      int extraType= this.editor.getInputType();
      // Matches only exact values, so combined flags such as 0x30000 fall to default and get only
      // the enabled setting above.
      switch (modeFlags)
      {
      case 131072: 
        this.editor.setEnabled(false);
        break;
      case 65536: 
        this.editor.setTransformationMethod(PasswordTransformationMethod.getInstance());
        break;
      case 1048576: 
        this.editor.setInputType(extraType | 0x2000);
        // The listener is given extraType so its getInputType() returns the same combined type set
        // just above.
        this.editor.setKeyListener(new AutoCorrectKeyListener(this,TextKeyListener.Capitalize.CHARACTERS,extraType));
        break;
      case 2097152: 
        this.editor.setInputType(extraType | 0x4000);
        // Falls into case 0 and ends there with no further action.
        this.editor.setKeyListener(new SentenceCapKeyListener(this,TextKeyListener.Capitalize.CHARACTERS,extraType));
      case 0: 
      default: 
        break;
      }
      break;
    }
    if (this.multiline)
    {
      this.editor.setSingleLine(false);
      this.editor.setLines(8);
    }
  }
  
  public final int setMaxSize(int maxSize)
  {
    this.maxLength = maxSize;
    sendMessage(1048584);
    return this.maxLength;
  }
  
  final void createView()
  {
    super.createLayout();
    // Set before the editor exists, so the messages sent below also make it multi-line.
    this.multiline = true;
    this.editor = new EditText(AppContextHolder.context);
    this.editor.setText(this.text);
    // Sends the length message so the filter is installed from the stored maximum.
    setMaxSize(this.maxLength);
    this.editor.setWidth(AppContextHolder.getScreenWidth());
    this.editor.setHeight(AppContextHolder.getScreenHeight());
    // 0x30 is Gravity.TOP, so text starts at the top of the tall editor.
    this.editor.setGravity(0x30);
    this.layout.addView(this.editor, new LinearLayout.LayoutParams(-1, -2));
    setInputMode(this.inputMode);
  }
  
  public final void setInputMode(int inputMode)
  {
    // The low half must be 0 to 5, else IllegalArgumentException; the high flags are not checked.
    if (((inputMode & 0xFFFF) < 0) || ((inputMode & 0xFFFF) > 5)) {
      throw new IllegalArgumentException();
    }
    this.inputMode = inputMode;
    sendMessage(1048583);
  }
  
  public final int getInputMode()
  {
    return this.inputMode;
  }
}
