/*
 * A single-line form field whose behaviour branches on the byte type set from "t". It covers free
 * text, letter or digit keypad entry, masked passwords, numbers clamped to a range, a cycling
 * switch, and a drop-down that opens a child form. parseAttributes fills value, displayText and
 * the buffers. update turns held keys and taps into edits of textBuffer (and of maskBuffer for
 * passwords) and copies the result into value and displayText. render draws displayText with a
 * blinking cursor. For free text or a tap, update builds the system editor with ensureEditor and
 * shows it with openEditor. onCommand then writes the edited text back and returns to the saved
 * screen.
 */
package ui;

import java.io.IOException;

import javax.microedition.ui.Command;
import javax.microedition.ui.CommandListener;
import javax.microedition.ui.DialogScreen;
import javax.microedition.ui.Display;
import javax.microedition.ui.Displayable;
import javax.microedition.ui.Graphics;
import javax.microedition.ui.Image;
import javax.microedition.ui.DisplayHost;

import main.GameMain;
import main.GameUtil;

/**
 * Text field driven by the "t" attribute's first character, stored as its char code: 99 'c', 101
 * 'e', 112 'p', 110 'n', 115 's', 104 'h', 116 't', 97 'a'. Handles keypad multi-tap entry, a
 * system editor screen, a switch control and a drop-down opener.
 */
public final class InputField extends Element implements CommandListener {

	/**
	 * Multi-tap letters per keypad digit, indexed by key 0..9; pressing the same key repeatedly
	 * walks along the string.
	 */
	public static final String[] keyLetters = new String[]{"0","1,.+_)(*&^%$#@", "abc2", "def3", "ghi4", "jkl5",
			"mno6", "pqrs7", "tuv8", "wxyz9"};

	/**
	 * Used as keySet in digit mode; each key maps to its single digit.
	 */
	public static final String[] digitLabels = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

	/**
	 * Points at keyLetters or digitLabels, and the hash key in update switches between them.
	 */
	public String[] keySet = keyLetters;

	/**
	 * 0 means letters and 1 means digits. It also picks which of the two mode icons render draws.
	 */
	private byte caseMode = 0;

	/**
	 * Becomes the label of a type 99 field that has none, when that field's editor is first built.
	 */
	public static final String defaultText = GameUtil.texts[98];

	/**
	 * Shared by every drop-down field and loaded on the first drop-down render.
	 */
	public static Image arrowIcon; //下拉箭头

	/**
	 * appendChar, maskString, parseAttributes and render all read this character, so changing it
	 * changes every password display.
	 */
	public static char maskChar = '*';

	/**
	 * Number fields append digitChars.charAt(key), so key 5 adds '5'.
	 */
	public static String digitChars = "0123456789";

	/**
	 * A single shared box for rejected input; onCommand sets its title and text each time it is
	 * shown.
	 */
	public static DisplayHost alert = new DisplayHost("");

	/**
	 * The last tap position, stored by onPointer and read by the switch logic in update.
	 */
	public int pointerX;

	public int pointerY;

	//类型字符：c 文本，e/p 密码，n 数字，s 纯数字，h 开关，t 下拉，a 只读
	public byte type = 99;

	/**
	 * Set to false for type 97. isFocusable and the keypad branch of update both check it.
	 */
	public boolean enabled = true;

	/**
	 * The text colour, replaced by the hex "c" attribute.
	 */
	public int color = 0xF7C437;

	/**
	 * Null until parseAttributes creates it, so parseAttributes must run before any edit, render
	 * or update.
	 */
	public StringBuffer textBuffer = null;

	/**
	 * Holds the stars shown for type 112. It is created only for passwords; other types leave it
	 * null.
	 */
	public StringBuffer maskBuffer = null;

	/**
	 * From "del". Any value makes render skip the field entirely.
	 */
	public String deleteAction;  //删除

	private int blinkCounter = 0;

	/**
	 * Limits keypad entry in appendChar and sets the digit count behind the numeric maxValue. The
	 * system editor uses maxLength instead.
	 */
	public int maxChars = 30;

	/**
	 * The key of the previous multi-tap press, or -1 so that the next press starts a new
	 * character.
	 */
	private int lastKey = -1;

	/**
	 * The position in keySet[lastKey] of the character appended last.
	 */
	private int cycleIndex = 0;

	/**
	 * A repeat of the same key within 1000 ms replaces the last character instead of adding a new
	 * one.
	 */
	private long multiTapTimeout = 1000, lastKeyTime = 0;

	/**
	 * Kept between 0 and the textBuffer length by the left and right keys.
	 */
	public byte cursorPos;

	private byte maskDelay = 0;

	/**
	 * The upper bound for numbers. -1 means no bound, because every clamp first checks maxValue >=
	 * 0.
	 */
	public long maxValue = -1;

	/**
	 * The lower bound for numbers. It stays 0 in this class, so emptying a numeric field gives
	 * "0".
	 */
	private long minValue = 0;

	/**
	 * The screen that was showing before the editor opened; onCommand restores it.
	 */
	private Displayable savedFocus = null;

	//开关标签与开关值
	public String[] switchLabels;
	/**
	 * Parallel to switchLabels. switchIndex picks the label that is shown and the value that is
	 * stored.
	 */
	public String[] switchValues;
	public byte switchIndex;

	/**
	 * Built lazily by ensureEditor, and rebuilt by openEditor on every open when hasIcon is set.
	 */
	public DialogScreen editor; //编辑器

	/**
	 * The marquee position for over-long switch labels; render changes it by 2 px per frame.
	 */
	private short scrollOffset; //左右滑动位移

	//确认和取消
	private Command okCommand;
	private Command cancelCommand;

	/**
	 * The submitted data. For passwords this is the real text, while displayText holds the stars.
	 */
	public String value = "";
	public String displayText = "";

	/**
	 * The top-left corner from the last render; arrowAt and isHit test taps against it.
	 */
	private int originX;
	private int originY;

	/**
	 * Drop-down only: the child form to open and the name of the item to focus in it, taken from
	 * fields 1 and 2 of "t".
	 */
	public String targetName;
	public String targetId;

	/**
	 * Set by "isno". Only then does onCommand reject text that holds a character isInputChar
	 * refuses.
	 */
	public boolean optional = false;
	public boolean pendingInput = false;  //等待输入
	/**
	 * Set by "ic". openEditor then rebuilds the editor on every open.
	 */
	public boolean hasIcon = false;
	/**
	 * The capacity of the system editor. "len" sets it and also replaces maxValue.
	 */
	public int maxLength = 200; //最大长度
	//初始化
	public InputField(Element parent) {
		// Only the parent is set here. parseAttributes must run before render or update touch the
		// buffers.
		this.parent = parent;
	}
	//字符追加
	private void appendChar(char c) {
		// Characters past maxChars are silently dropped.
		if (textBuffer.length() < maxChars) {
			textBuffer.append(c);
			// For passwords every character but the newest is masked, so "abc" shows as "**c";
			// maskDelay keeps the last one visible for 10 render passes before render masks it
			// too.
			if (type == 112) {
				maskBuffer.delete(0, maskBuffer.length());
				int len = textBuffer.length();
				for (int i = 0;i < len - 1;++i) maskBuffer.append(maskChar);
				if (len > 0)  maskBuffer.append(textBuffer.charAt(textBuffer.length() - 1));
				maskDelay = 10;
			} else if (type == 110) {
				// A number above maxValue is replaced by maxValue: with maxValue 999, typing
				// another 9 into "999" keeps "999". If parsing fails, intVal stays at minValue and
				// the buffer is left alone.
				long intVal = minValue;
				if (maxValue >= 0) {
                    try {
    					intVal = Long.parseLong(textBuffer.toString());
    					if (intVal > maxValue)
                            setBuffer(Long.toString(maxValue));
                        else setBuffer(Long.toString(intVal));
                    } catch (Exception e) {}

				}
				// A value below minValue is raised to it. After a parse failure intVal equals
				// minValue, so this step changes nothing.
				if (intVal < minValue) {
					setBuffer(minValue + "");
				}
			}
		}
	}
	//绘制光标
	private void drawCursor(Graphics g, int x, int y) {
		g.setColor(0);
		// The counter runs 0..5 and the cursor is drawn while it is below 3, so it shows on three
		// of every six frames.
		if (++blinkCounter > 5) blinkCounter = 0;
		// The cursor line runs from 3 px below the field's top down to the font height.
		if (blinkCounter < 3) g.drawLine(x, y + 3, x, y + BaseScreen.fontHeight);
	}
	//是输入字符
	private static boolean isInputChar(char c) {
		char[] unchars = new char[]{'<', '>', '`', '/', '\\', '\'', '"'};
		// The excluded list must be checked first because '`' lies inside the '_'..'z' range
		// accepted below.
		for (char unchar : unchars) if (c == unchar) return false;
		// Accepts CJK ideographs U+4E00..U+9FA4, '_' through 'z', digits and capitals; space and
		// other punctuation are rejected.
		if( c >= '\u4e00' && c <= '\u9fa4' || c >= '_' && c <= 'z'||  c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' ) return true;
		return false;
	}
	//点击箭头
	private int arrowAt(int x, int y) {
		// Returns 0 for the left arrow zone, 1 for the right one and -1 for neither, using the
		// position from the last render.
		if (x > originX - 3 && y > originY && x < originX + 5 && y < originY + BaseScreen.fontHeight + 4) return 0;
		// The right zone is the last 7 px of the field width, between the top of the field and
		// font height + 4 below it.
		if (x > originX + width - 7 && y > originY && x < originX + width && y < originY + BaseScreen.fontHeight + 4) return 1;
		return -1;
	}
	//掩码字符串
	public static String maskString(String inputStr) {
		// Only the length of inputStr matters, so "abc" gives "***".
		StringBuffer maskStr = new StringBuffer();
		for (int len = inputStr.length(), i = 0;i < len;++i)
			maskStr.append(maskChar);
		return maskStr.toString();
	}
	//删除输入
	private void deleteLast() {
		if (textBuffer.length() > 0) {
			textBuffer.deleteCharAt(textBuffer.length() - 1);
			// The mask loses one star so that it stays as long as the text.
			if (type == 112) {
				maskBuffer.deleteCharAt(maskBuffer.length() - 1);
			} else if (type == 110 && (textBuffer.length() == 0 || getIntValue() < minValue))
				setBuffer(minValue + "");
		}
		// Resetting lastKey and cycleIndex makes the next press start a fresh character instead of
		// cycling the deleted one.
		blinkCounter = 0;
		lastKey = -1;
		cycleIndex = 0;
	}
	//整数
	private int getIntValue() {
		// Blank or unparsable text counts as 0, and so does a number beyond int range, because
		// parseInt throws and the exception is swallowed.
		int val = 0;
		try {
			if (!textBuffer.toString().trim().equals("")) val = Integer.parseInt(textBuffer.toString());
		} catch (Exception e) {}
		return val;
	}

	private static int measureText(String str) {
		int totalWidth = 0;

		for (int i = 0;i < str.length(); ++i) {
			char ch = str.charAt(i);
			// Characters below 0xFF use the font width, all others a fixed charWidthUnit; the draw
			// loop in render advances the same way, so the cursor lands after the text.
			if (ch < 0xFF) totalWidth += BaseScreen.font.charWidth(ch);
			else totalWidth += BaseScreen.charWidthUnit;
		}

		return totalWidth;
	}


	/**
	 * Replaces textBuffer's content in place. Null or empty clears it, and for passwords clears
	 * the mask as well.
	 */
	private void setBuffer(String value) {
		if (value == null || value.length() == 0) {
			textBuffer.delete(0, textBuffer.length());
			if (type == 112) maskBuffer.delete(0, maskBuffer.length());
		} else {
			// For numeric fields a value with any non-digit, including '-', is ignored and the
			// buffer keeps its old content.
			if (type == 110) for(int i = 0, len = value.length();i < len;++i) if (!Character.isDigit(value.charAt(i))) return;
			textBuffer.delete(0, textBuffer.length());
			textBuffer.append(value);
		}
	}

	//输入渲染
	@Override
	public final RenderState render(Graphics g, RenderState rs) {
		// A deleted or hidden field returns rs untouched and takes no space in the row.
		if (deleteAction != null || !visible)  return rs;//删除
		// -32768 marks a width that was never set; it defaults to 80 and is capped at the parent's
		// available width.
		if (width == -32768)  width = 80;//默认宽度
		// The parent's availWidth caps the width on every frame, and the cap is written back into
		// width, so it persists.
		if (width > parent.availWidth)  width = parent.availWidth;//宽度
		posX = rs.posX;//绘图左侧
		posY = rs.posY;
		// originX and originY keep this frame's position for arrowAt and isHit.
		originX = rs.posX;
		originY = rs.posY;
		int left = rs.posX;//左侧偏离
		int boxWidth = width; //宽度
		// Switch fields reserve 12 px on each side for the arrow icons drawn at the end of render.
		if (type == 104) {
			left = (short) (rs.posX + 12);
			boxWidth = (short) (width - 24); //宽度
		}
		// Outside the visible area nothing is drawn, but height and rs.posX still advance below.
		if (rs.isVisible()) {//绘制输入框
			GameUi.drawStyledBox(g, left, rs.posY, boxWidth, BaseScreen.fontHeight + 4, (byte) 1, getForm().getFocus() == this);
			g.setColor(0xFF00);//绘制绿色
			// The rounded outline is drawn on even ticks only, so it flashes while the field has
			// focus.
			if (getForm().getFocus() == this && GameMain.tickCount % 2 == 0) {
				g.drawRoundRect(left, rs.posY + 1, boxWidth - 1, BaseScreen.fontHeight + 1, 6, 6);//绘制圆角
			}
			if (type == 116) {
				if (arrowIcon == null)//箭头
					arrowIcon = GameUtil.loadImage("/ui/arrow.png");//箭头
				g.drawImage(arrowIcon,left + boxWidth - arrowIcon.getWidth() - 2, rs.posY + (BaseScreen.fontHeight + 4) / 2, 6);//绘制图片
			}

			// This clip is restored only after the mode icons are drawn; keep the save and restore
			// paired.
			int oldClipX = g.getClipX(); 
			int oldClipY = g.getClipY(); 
			int oldClipWidth = g.getClipWidth(); 
			int oldClipHeight = g.getClipHeight();

			

			// The clip top is clamped to the form's baseY and its height cut at baseY +
			// availHeight, so a partly scrolled field never paints outside the form; drop-downs
			// also exclude the arrow and 2 px.
			if (type == 116)
				g.setClip(left, rs.posY < getForm().baseY? getForm().baseY:(int)rs.posY, boxWidth - arrowIcon.getWidth() - 2,
				rs.posY + BaseScreen.fontHeight + 4 > getForm().baseY + getForm().availHeight? (getForm().baseY + getForm().availHeight) - rs.posY:BaseScreen.fontHeight + 4 );
			else
				g.setClip(left, rs.posY < getForm().baseY? getForm().baseY:(int)rs.posY, boxWidth,
				rs.posY + BaseScreen.fontHeight + 4 > getForm().baseY + getForm().availHeight? (getForm().baseY + getForm().availHeight) - rs.posY:BaseScreen.fontHeight + 4 );

			g.setColor(color);//设置颜色

			int textY;//显示文本

			if (displayText != null) {
				int chX = left + 2;//位置坐标
				textY = rs.posY;

				if (type == 112 && maskDelay > 0) { //密码输入框
					maskDelay--;
					if (maskDelay == 0 && maskBuffer.length() > 0) {
						maskBuffer.setCharAt(maskBuffer.length() - 1, maskChar);
						setDisplayText(maskBuffer.toString());
					}
				}

				// When focused and the text is wider than the box, the draw x moves to boxWidth - 10
				// past the left edge so the end of the text, where typing happens, stays within
				// the clip.
				if ((type == 115 || type == 101 || type == 112) && getForm().getFocus() == this && 
				measureText(displayText) > boxWidth - 4) {
					// With boxWidth 100, chX becomes left + 2 + 96 - 6 = left + 92.
					chX += (boxWidth - 4) - 6;
					g.drawString(displayText, chX, textY + 2, 24);
				} else if (type == 116 && getForm().getFocus() == this &&
				measureText(displayText) > boxWidth - arrowIcon.getWidth() - 2) {
					chX += (boxWidth - arrowIcon.getWidth() - 2) - 6;
					g.drawString(displayText, chX, textY + 2, 24);
				} else {//显示文本
					if (type == 104) {
						if (measureText(displayText) > boxWidth - 4) {//超出宽度时滚动
							// Marquee: moves 2 px left per frame and restarts at the right edge
							// once the whole text has scrolled past.
							scrollOffset -= 2;
							if (scrollOffset < -measureText(displayText))
								scrollOffset = (short) (boxWidth - 4);
							g.drawString(displayText, chX + scrollOffset, textY + 2, 20);
						} else g.drawString(displayText, chX + boxWidth / 2, textY + 2, 17);
					} else {
						// Drawn one character at a time with the same advance as measureText, so
						// chX ends just after the last character.
						for (int i = 0;i < displayText.length();++i) {
							char ch = displayText.charAt(i);
							g.drawChar(ch, chX, textY + 2);
							if (ch < 0xFF) chX += BaseScreen.font.charWidth(ch);
							else   chX += BaseScreen.charWidthUnit;
						}
					}
				}

				// In both drawing paths chX marks where the text ends, so the cursor follows the
				// last character.
				if (getForm().getFocus() == this && type != 116 && type != 97 &&
				type != 104) drawCursor(g, chX + 2, rs.posY);
			} else if (getForm().getFocus() == this && type != 116 && type != 97 && 
			type != 104) drawCursor(g, left + 2, rs.posY);//绘制光标


			// Resets the clip to the whole box before the mode icon, which undoes the narrower
			// drop-down clip.
			g.setClip(left, rs.posY < getForm().baseY? getForm().baseY:(int)rs.posY, boxWidth,
			rs.posY + BaseScreen.fontHeight + 4 > getForm().baseY + getForm().availHeight? (getForm().baseY + getForm().availHeight) - rs.posY:BaseScreen.fontHeight + 4 );

			g.setColor(0x8A5200);
			if (getForm().getFocus() == this && (type == 101 || type == 112)) {
				if (caseMode == 0) {
					// The clip is the icon-sized area just above the box's top-right corner, so
					// only that area can be painted.
					g.setClip(left + boxWidth - GameUi.inputModeIcons[0].image.getWidth(), rs.posY - GameUi.inputModeIcons[0].image.getHeight(),
					GameUi.inputModeIcons[0].image.getWidth(), GameUi.inputModeIcons[0].image.getHeight());
					g.drawImage(GameUi.inputModeIcons[0].image,
					left + boxWidth, rs.posY, 40);//绘制图标

				} else if (caseMode == 1) {
					g.setClip(left + boxWidth - GameUi.inputModeIcons[1].image.getWidth(), rs.posY - GameUi.inputModeIcons[1].image.getHeight(),
					GameUi.inputModeIcons[1].image.getWidth(), GameUi.inputModeIcons[1].image.getHeight());
					g.drawImage(GameUi.inputModeIcons[1].image,
					left + boxWidth, rs.posY, 40);//绘制图标

				};
			}

			// The row becomes at least one field tall, even when earlier items on it were shorter.
			if (rs.lineHeight < BaseScreen.fontHeight + 4)  rs.lineHeight = (short) (BaseScreen.fontHeight + 4);//高度

			// 重置 clip 区域 恢复原始状态 
			g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

			// The arrows are drawn after the clip is restored, because they sit in the 12 px
			// margins outside the box clip.
			if (type == 104) {
				// When focused the arrows shift outward by GameMain.tickCount % 3, between 0 and
				// 2 px.
				int offset = getForm().getFocus() == this?GameMain.tickCount % 3:0;
				GameUi.rightIcon.drawFrame(g, rs.posX - 1 - offset,
				rs.posY + (BaseScreen.fontHeight + 4 - 15) / 2, 0 ,
				GameUi.transformRotate90);
				offset = getForm().getFocus() == this?GameMain.tickCount % 3:0;
				GameUi.rightIcon.drawFrame(g, left + boxWidth + 1 + offset,
				rs.posY + (BaseScreen.fontHeight + 4 - 15) / 2, 0, 0);//绘制图标
			}
		}

		// height is taken from the row height, which can be larger than this field's own box.
		height = rs.lineHeight;//高度
		// Following controls start 3 px after this one.
		rs.posX += width + 3;//下一个控件的位置

		return rs;
	}

	//设置选择索引
	public final void setSwitchId(int index) {
		// The index must be valid for both switchLabels and switchValues.
		switchIndex = (byte) index;//设置当前索引
		setDisplayText(switchLabels[switchIndex]);//显示文本
		setValue(switchValues[switchIndex]);//设置数据
	}

	//属性分析
	@Override
	public final void parseAttributes(XmlParser parser) throws IOException {
		String str = parser.getAttributeValue(null, "alt");//标题
		if (str != null && str.length() > 0)
			label = str;
		str = parser.getAttributeValue(null, "t");//获得类型
		if (str != null) {//类型不为空
			// Only the first character of "t" sets type; drop-downs also read fields 1 and 2 of
			// the same string.
			type = (byte) str.charAt(0);
			switch (type) {
				case 97:
					// parseAttributes never sets enabled back to true, so a read-only field stays
					// disabled.
					enabled = false;
					break;
				case 116:
					targetName = GameUi.getField(str, 1);//分隔字符串
					targetId = GameUi.getField(str, 2);//分隔字符串
					break;
			}
		}
		String maxLenStr = parser.getAttributeValue(null, "len");//获得长度
		if (maxLenStr != null) {//长度不为空
			// When "len" is present it also becomes maxValue below, replacing the digit bound
			// computed for numeric fields.
			maxLength = Integer.parseInt(maxLenStr);
		}
		readName(parser);
		str = parser.getAttributeValue(null, "id");
		if (str != null)
			id = (byte) Integer.parseInt(str);
		str = parser.getAttributeValue(null, "isno");
		if (str != null)
			optional = true;
		str = parser.getAttributeValue(null, "ic");
		if (str != null)
			hasIcon = true;
		str = parser.getAttributeValue(null, "w");
		if (str != null)
			width = Short.parseShort(str);
		str = parser.getAttributeValue(null, "del");
		if (str != null)
			deleteAction = str;
		str = parser.getAttributeValue(null, "hide");
		// Any "hide" value other than "n" hides the field.
		if (str != null && !str.equals("n"))
			visible = false;//控件不可见
		str = parser.getAttributeValue(null, "v");
		if (str != null)
			value = str;
		str = parser.getAttributeValue(null, "s");
		if (str != null)
			displayText = str;
		str = parser.getAttributeValue(null, "sws");
		if (str != null)
			switchLabels = GameUtil.split(str, ':');
		str = parser.getAttributeValue(null, "swid");
		if (str != null && str.length() > 0)
			switchIndex = Byte.parseByte(str);
		str = parser.getAttributeValue(null, "swv");
		if (str != null)
			switchValues = GameUtil.split(str, ':');
		// Without "swv", values default to the indices "0", "1", ...
		if (switchValues == null && switchLabels != null) {//未设置值
			switchValues = new String[switchLabels.length];
			for (int i = 0;i < switchLabels.length;++i)
				switchValues[i] = "" + i;
		}
		// Runs after "sws", "swid" and "swv" are all read; "swid" must index both arrays.
		if (switchLabels != null) {//开关不为空
			displayText = switchLabels[switchIndex];//显示文本
			value = switchValues[switchIndex];//值
		}
		str = parser.getAttributeValue(null, "c");
		if (str != null)
				color = Integer.parseInt(str, 16);//颜色
		// Password fields edit value and show only stars; with an empty value displayText keeps
		// the "s" attribute.
		textBuffer = new StringBuffer(displayText);
		if (type == 112) {//密码替换
			textBuffer = new StringBuffer(value);
			maskBuffer = new StringBuffer();
			for ( int len = textBuffer.length(), i = 0;i < len;++i) {
				maskBuffer.append(maskChar);
				displayText = maskBuffer.toString();
			}
		} else if (type == 110) {
			long ones = 0;
			// Builds a number of maxChars ones, at most 18 so that it fits a long, and multiplies
			// it by nine; with maxChars 3 that is 111 * 9 = 999.
			for (int i = 0;i < maxChars && i < 18;++i) ones = ones * 10 + 1;
			// With the default maxChars of 30, the loop stops at 18 ones, so maxValue is eighteen
			// nines.
			maxValue = ones * 9;//最大值
		}
		if (maxLenStr != null) {//长度不为空
			// "len" sets the numeric bound itself, not a digit count: "len" 5 allows numbers up to
			// 5.
			maxValue = Integer.parseInt(maxLenStr);
		}
		// Leaves the parser after the closing "i" tag.
		skipToEndTag(parser, "i");
	}

	//打开编辑器
	public final void openEditor(Form form, boolean focus) {
		// Without a midlet there is no display, so the call does nothing.
		if (form.screen.midlet != null) {
			Display display = Display.getInstance(form.screen.midlet);
			// Does nothing if the editor is already the current screen.
			if (editor != display.getCurrent()) {
				form.screen.clearKeys();
				// Rebuilds the editor keeping its mode; ensureEditor must have run first, since
				// the old editor and both commands are reused.
				if (focus && hasIcon) {
					int mode = editor.getMode();
					editor = null;
					// The new editor is built with capacity 200, and setMaxSize then applies
					// maxLength.
					editor = new DialogScreen("", "", 200);
					editor.setMode(mode);
					editor.setMaxSize(maxLength);
					editor.addItem(okCommand);//确定
					editor.addItem(cancelCommand);//取消
					editor.setCommandListener(this);
					editor.setListener(getForm().screen);
				} else {
					// Otherwise the existing editor is reused and loaded with the shown text.
					editor.setText(displayText);
				}
				// The screen to return to in onCommand on OK or cancel.
				savedFocus = display.getCurrent();//获得当前屏幕
				display.setCurrent(editor);
			}
		}
	}
	//设置值
	public final void setValue(String value) {
		this.value = value;
		// textBuffer is replaced only when its content differs from the new value.
		if (!textBuffer.toString().equals(value))  textBuffer = new StringBuffer(value);
	}
	/**
	 * The field's text is its value and what it shows, so both are set; a password shows stars.
	 * Null empties the field.
	 */
	@Override
	public final void setText(String text) {
		if (text == null) text = "";
		setValue(text);
		setDisplayText(type == 112 ? maskString(text) : text);
	}
	//编辑器命令处理
	@Override
	public final void onCommand(Command command, Displayable callback) {
		Display display = Display.getInstance(getForm().screen.midlet);
		if (command == okCommand) {//输入文字
			// Leading and trailing spaces are dropped before any check runs.
			String inputText = editor.getText().trim();
			int len = inputText.length();
			// '\0' stands for "no rejected character found"; the input is rejected only when
			// optional is set.
			char invalidChar = '\0';
			StringBuffer textBuff = new StringBuffer(inputText);
			// Only the first rejected character is found and reported.
			for (int i = 0;i < len;++i) {
				if (!isInputChar(textBuff.charAt(i))){
					invalidChar = textBuff.charAt(i);
					break;
				}
			}
			if (invalidChar != '\0' && optional) {//含有非法字符时提示
				alert.setTitle(GameUtil.texts[103]);
				alert.setText(GameUtil.texts[104] + invalidChar
				+ GameUtil.texts[105]);
				alert.resetTimeout();
				// Returns without restoring savedFocus, and value and displayText keep their old
				// contents.
				display.showForm(alert, callback);
				return;
			}

			if (type == 112) {
				// Stored values for these types never hold ASCII ':' or '&'; ':' becomes
				// full-width and '&' becomes '*'.
				value = inputText.replace(':','：');
				value = value.replace('&','*');
				displayText = maskString(value);
			} else if (type == 110) {
				// Any non-digit, a sign included, rejects the whole input.
				for (int i = 0;i < len;++i)
				if (!Character.isDigit(inputText.charAt(i))) {
					alert.setTitle(GameUtil.texts[101]);
					alert.setText(GameUtil.texts[102]);
					alert.resetTimeout();
					display.showForm(alert, callback);
					return;
				}
				// Input above maxValue is clamped to it; if parsing fails, as for empty input,
				// value and displayText stay unchanged.
				if (maxValue >= 0) {//最大值
                    try {
    					long val = Long.parseLong(inputText.toString());
    					if (val > maxValue)
                            value = displayText = Long.toString(maxValue);
                        else value = displayText = Long.toString(val);
                    } catch (Exception e) {}
				}
			} else {
				// Type 115 gets the same digit check as numbers but no range clamp.
				if (type == 115) {
					for (int i = 0;i < len;++i)
					if (!Character.isDigit(inputText.charAt(i))) {
						alert.setTitle(GameUtil.texts[101]);
						alert.setText(GameUtil.texts[102]);
						alert.resetTimeout();
						display.showForm(alert, callback);
						return;
					}
				}
				value = displayText = inputText.replace(':','：');
				value = displayText = value.replace('&','*');
			}
			// Reached only when every check has passed. It returns to the saved screen and forgets
			// it.
			display.setCurrent(savedFocus);//显示
			savedFocus = null;
		} else if (command == cancelCommand) {
			// Cancel restores the saved screen without touching value or displayText.
			display.setCurrent(savedFocus);//显示
			savedFocus = null;
		}
	}

	//焦点相关
	@Override
	public final boolean isFocusable () {
		// Read-only and hidden fields are passed over when focus moves.
		return enabled && visible;
	}

	//点击测试
	@Override
	public final boolean isHit(int x, int y) {
		// Uses the last rendered position and width with a fixed height of font height + 4. Edge
		// pixels do not count as hits.
		return x > originX && y > originY && x < originX + width && y < (originY + BaseScreen.fontHeight + 4);
	}
	//按键处理
	@Override
	public final void update() {
		Form form = getForm();
		// The hash key switches e/p fields between letter multi-tap (caseMode 0) and plain digits
		// (caseMode 1).
		if (form.screen.isActionHeld(BaseScreen.keyHash) && (type == 101 || type == 112)) {
			// Every update call with the hash key held toggles the mode of e and p fields, and the
			// rest of update is skipped for that call.
			++caseMode;
			if (caseMode > 1)
				caseMode = 0;
			switch (caseMode) {//检测切换
				case 0:
					keySet = keyLetters;
					break;
				case 1:
					keySet = digitLabels;
					break;
			}
		} else {
			if (type == 116) { //下拉框
				if (form.screen.isActionHeld(BaseScreen.gameFire) || 
				form.screen.isActionHeld(BaseScreen.keyStar) || 
				form.screen.isActionHeld(BaseScreen.keySoftLeft) || 
				pendingInput) {
					// The popup opens below the field, above it if it would pass screenHeight - 2,
					// and if that goes above y = 2 it is centered, or placed at 2 when taller than
					// the screen minus 4. With screenHeight 320, height 100, posY 250 and field
					// height 20: 370 > 318, so y = 150.
					Form subForm = form.findChild(targetName);
					// The popup takes this field's width before its position is worked out.
					subForm.width = width;
					form.screen.clearKeys();
					int szY = posY + height;
					if (szY + subForm.height >  BaseScreen.screenHeight - 2)szY = posY - subForm.height;
					if (szY < 2) {
						szY = BaseScreen.screenHeight - 4 > subForm.height? (BaseScreen.screenHeight - 4 - subForm.height) >> 1: 2;
					}
					if (targetId != null && !targetId.equals("")) {
						Element childNode = subForm.findByName(targetId);
						// Focus moves to the named item only when the popup contains it.
						if (childNode != null)  subForm.focusItem(childNode);
					}
					subForm.setBounds(posX, szY);
					form.accept(subForm);
				}
			//选择器
			} else if (type == 104) {//开关类型
				// A switch with one label or none never changes, but keys are still cleared below.
				if (switchLabels != null && switchLabels.length > 1) {
					// Fire, left softkey, right key, a tap on the right arrow or on the field
					// steps forward. Otherwise, unless the tap is in the left softkey area, the
					// left key or left arrow steps back and anything else does nothing.
					int step = 1;//切换方向：1 下一个，-1 上一个，0 不切换
					if (!form.screen.isActionHeld(BaseScreen.gameFire) &&
					!form.screen.isActionHeld(BaseScreen.keySoftLeft) &&
					!form.screen.isActionHeld(BaseScreen.gameRight) &&
					arrowAt(pointerX, pointerY) != 1 &&
					!isHit(pointerX, pointerY)) {
						int bY = BaseScreen.screenHeight - Form.softkeyHeight - 15;//软键区域顶部
						// 0 is the left softkey area, 1 the right one, -1 anywhere else. With
						// screenHeight 320, softkeyHeight 20 and so bY 285, a tap at (30, 300)
						// falls in region 0.
						int pointerRegion = pointerX > 0 && pointerY > bY &&
							pointerX < 53 && pointerY < BaseScreen.screenHeight ? 0
							: pointerX > BaseScreen.screenWidth - 3 - 50 && pointerY > bY &&
							pointerX < BaseScreen.screenWidth && pointerY < BaseScreen.screenHeight ? 1 : -1;
						if (pointerRegion != 0) {
							if (form.screen.isActionHeld(BaseScreen.gameLeft) || arrowAt(pointerX, pointerY) == 0) step = -1;
							else step = 0;
						}
					}
					if (step < 0) {
						switchIndex--;
						// Stepping wraps in both directions: with three labels, stepping back from
						// 0 gives 2 and stepping forward from 2 gives 0.
						if (switchIndex < 0) switchIndex = (byte)(switchLabels.length - 1);
						setDisplayText(switchLabels[switchIndex]);
						setValue(switchValues[switchIndex]);
					} else if (step > 0) {
						switchIndex++;
						if (switchIndex > switchLabels.length - 1) switchIndex = 0;
						setDisplayText(switchLabels[switchIndex]);
						setValue(switchValues[switchIndex]);
					}
				}
				// Keys are cleared even when the switch did not move.
				form.screen.clearKeys();
			} else if (form.getFocus() == this && form.screen != null && enabled) {
				//文本输入
				if (type == 99) {
					// Plain text fields are edited here only by the delete and left/right keys.
					// Fire, star, the left softkey, a tap or any non-game key opens the system
					// editor instead.
					if (!form.screen.isActionHeld(BaseScreen.gameFire) &&
									!form.screen.isActionHeld(BaseScreen.keyStar) &&
									!form.screen.isActionHeld(BaseScreen.keySoftLeft) && !pendingInput && 
									!form.screen.hasNonGameKeys()) {
						if (form.screen.isActionHeld(BaseScreen.keySoftRight) ||
						form.screen.isActionHeld(BaseScreen.keyClear)) deleteLast();
						else if (form.screen.isActionHeld(BaseScreen.gameLeft)) {
							cursorPos--;
							if (cursorPos < 0) cursorPos = 0;
						} else if (form.screen.isActionHeld(BaseScreen.gameRight)) {
							cursorPos++;
							if (cursorPos > textBuffer.length()) cursorPos = (byte) textBuffer.length();
						}
					} else {
						ensureEditor();
						openEditor(form, true);
					}
					
					// After every key pass the buffer is copied into value and displayText, which
					// keeps all three in step.
					if (type == 112) {
						setValue(textBuffer.toString());
						setDisplayText(maskBuffer.toString());
					} else {
						setValue(textBuffer.toString());
						setDisplayText(textBuffer.toString());
					}
					form.screen.clearKeys();
				} else {
					// For the other types a tap opens the system editor; otherwise keypad digits
					// type directly.
					if (pendingInput) {
						ensureEditor();
						openEditor(form, true);
					} else {
						if (form.screen.hasNonGameKeys()) {
							// firstKeyIndex gives the held key. The loop matches it against 0..9
							// and does nothing for any other index.
							int key = form.screen.firstKeyIndex();
							for (int i = 0; i < 10; ++i) {
								if (i == key) {
									if (type == 101 || type == 112) {
										//同一键在超时内连按时循环切换字符
										boolean cycle = key == lastKey;
										cycle = cycle && System.currentTimeMillis() - lastKeyTime <= multiTapTimeout;
										// Keys whose set has one character, as in digit mode,
										// always append instead of cycling.
										cycle = cycle && keySet[i].length() != 1;
										if (cycle) {
											// Cycling replaces the last character: pressing 2
											// three times quickly gives 'a', then 'b', then 'c'.
											if (textBuffer.length() > 0)
												textBuffer.deleteCharAt(textBuffer.length() - 1);
											cycleIndex++;
											if (cycleIndex >= keySet[i].length()) cycleIndex = 0;
											appendChar(keySet[i].charAt(cycleIndex));
										} else {
											cycleIndex = 0;
											// At maxChars the press is dropped and lastKey is
											// reset, so the next press does not cycle either.
											if (textBuffer.length() < maxChars) {
												appendChar(keySet[i].charAt(cycleIndex));
												lastKey = key;
											} else lastKey = -1;
										}
										// The time is stored on every letter-mode press, including
										// dropped ones.
										lastKeyTime = System.currentTimeMillis();
									} else {
										// Number and other keypad types append the plain digit,
										// and appendChar then clamps numbers.
										appendChar(digitChars.charAt(i));
									}

									break;
								}
							}
						} else if (form.screen.isActionHeld(BaseScreen.keySoftRight) || form.screen.isActionHeld(BaseScreen.keyClear)) deleteLast();
						else if (form.screen.isActionHeld(BaseScreen.gameLeft)) {
							cursorPos--;
							if (cursorPos < 0) cursorPos = 0;
						} else if (form.screen.isActionHeld(BaseScreen.gameRight)) {
							cursorPos++;
							if (cursorPos > textBuffer.length()) cursorPos = (byte) textBuffer.length();
						}
						if (type == 112) {
							setValue(textBuffer.toString());
							setDisplayText(maskBuffer.toString());
						} else {
							setValue(textBuffer.toString());
							setDisplayText(textBuffer.toString());
						}
						form.screen.clearKeys();
					}
				}
			}
			// Cleared after every update, so a tap acts only once.
			pendingInput = false;//状态清除
		}
	}
	//触摸相关
	@Override
	public final void onPointer(int x, int y) {
		// A tap sets pendingInput and runs update immediately. update clears the flag at the end
		// of every path except the hash-key one.
		pendingInput = true;
		pointerX = x;
		pointerY = y;
		update();
	}
	//显示文本
	public final void setDisplayText(String str) {
		this.displayText = str;//显示文本
		// Non-password fields rebuild textBuffer from the shown text; password fields rebuild only
		// the mask.
		if (type != 112) textBuffer = new StringBuffer(str);//获得类型不是密码型
		else maskBuffer = new StringBuffer(str);
	}
	//确保编辑器
	public final void ensureEditor() {
		// Runs only once per field; later calls keep the first editor and its commands.
		if (editor == null) {
			editor = new DialogScreen("", "", maxLength);
			editor.setMaxSize(maxLength);
			// Mode 0 for text and password fields and 2 for numeric ones; other types keep the
			// editor's default mode.
			switch(type){//类型
				case 99 :
				case 101 :
					editor.setMode(0);
					break;
				case 110 ://数字
					editor.setMode(2);
					break;
				case 112 :
					editor.setMode(0);
					break;
			}
			if (type == 99) {//文本框类型
				if (label == null)//标签
					label = defaultText;
			}
			// onCommand tells the two commands apart by identity, so these same instances must be
			// the ones added to any rebuilt editor.
			okCommand = new Command(GameUtil.texts[99], 4, 0);
			cancelCommand = new Command(GameUtil.texts[100], 2, 5);
			editor.addItem(okCommand);
			editor.addItem(cancelCommand);
			editor.setCommandListener(this);
			editor.setListener(getForm().screen);
		}
	}
	//设置开关标签
	public final void setSwitchStatus(String labels) {
		// The values reset to "0", "1", ... while switchIndex is kept, so switchIndex must still
		// index the new labels.
		switchLabels = GameUtil.split(labels, ':');
		switchValues = new String [ switchLabels.length ];
		for (int i = 0;i < switchLabels.length;++i)
				switchValues[i] = "" + i;//初始化
	}
	//是空
	public final boolean isEmpty() {
		// Uses the shown text, so for passwords the star mask decides emptiness.
		return displayText == null || displayText.length() == 0;
	}
	//获得值
	public final String getValue() {
		return value;
	}
	//设置开关值
	public final void setSwitchValue(String values) {
		// The new array must be at least as long as switchLabels for index lookups to work.
		switchValues = GameUtil.split(values, ':');
	}
	/**
	 * Same type handling as parseAttributes; enabled is not reset when changing to a type other
	 * than 97.
	 */
	public final void setInputType(String str) {
		if (str != null) {
			type = (byte) str.charAt(0);
			switch (type) {
				case 97:
					enabled = false;
					break;
				case 116:
					targetName = GameUi.getField(str, 1);//分隔字符串
					targetId = GameUi.getField(str, 2);//分隔字符串
					break;
			}
		}
	}
}
