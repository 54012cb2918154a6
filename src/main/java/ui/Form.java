/*
 * Builds a window from markup and then draws it, stacks it with other windows and handles its
 * input. parseAttributes reads one form element, recursing for nested form elements, and ends by
 * calling layout. layout sizes the window and calls setBounds, which derives the content rectangle
 * (baseX, baseY, availWidth, availHeight) and places the optional caption area. Forms are linked
 * through above and container. accept and setContainer build that chain, renderFrame draws it from
 * the bottom up, and update, onPointer and onDrag act only on the topmost form. scrollTop is the y
 * at which the first child is drawn: it equals baseY at the top of the content and decreases as
 * content scrolls up. When "lab" is set, the tab pages are swapped in through copyFrom.
 */
package ui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.ui.Graphics;
import main.GameUtil;
import ui.sign.FormScript;

import org.xmlpull.v1.XmlPullParser;

/**
 * A window built from markup. above is the form stacked on top of this one, and container is the
 * node that opened it. subForms holds nested sub forms. When "lab" is set, the numeric-named sub
 * forms move to hiddenChildren and serve as tab pages.
 */
public final class Form extends HtmlContainer implements Node
{

	/**
	 * These three labels are read from GameUtil.texts when the class is first initialised, so that
	 * table must be filled before Form is first used.
	 */
	public static final String defaultRightLabel = GameUtil.texts[100];
	public static final String defaultLeftLabel = GameUtil.texts[99];
	public static final String actionLabel = GameUtil.texts[106];
	/**
	 * Shared by every form. render calls update only while it is true, and onPointer does nothing
	 * while it is false.
	 */
	private static boolean active = true;
	/**
	 * The pixel sizes below are shared by layout, setBounds and render, so a change here moves the
	 * content area and the drawn chrome together.
	 */
	public static int headerHeight = 24;
	public static int topPadding = 3;
	public static int innerPadding = 5;
	public static int borderWidth = 3;
	public static int softkeyHeight = 24;
	/**
	 * Computed once, at class initialisation, from the font height at that moment.
	 */
	public static int tabHeight = BaseScreen.fontHeight + 4;
	public static int bottomMargin = 0;
	public String leftKeyText;
	public String rightKeyText;
	public String overrideLeft;
	/**
	 * Number of frames between runs of runScript in renderFrame. With 0, the script runs only when
	 * the focus changes. It is forced to 1 while touchable is true.
	 */
	public byte repeatRate;
	/**
	 * Number of tab pages, taken from the "lab" attribute. Any value above 0 turns on the tab
	 * strip, the hidden pages and the tab keys.
	 */
	public int labelCount;
	/**
	 * Form drawn and handled on top of this one. Input always goes to the last form in this chain.
	 */
	private Form above;
	/**
	 * The node this form was stacked onto. accept, dismiss, detach and the timeout hand this
	 * form's place back through it.
	 */
	private Node container;
	private FormScript script;
	private String onExit;
	private byte alignMode;
	private byte scrollMode;
	/**
	 * Per-line horizontal offsets for the caption. Only element 0 is moved, by the horizontal
	 * marquee.
	 */
	private short[] textOffsets;
	/**
	 * Vertical marquee offset. scrollLimit is the full text height, and it is non-zero only when
	 * scroll mode 2 text is taller than the caption box.
	 */
	private short scrollY;
	private short scrollLimit;
	/**
	 * Caption text split into lines. It holds one unwrapped line in horizontal-scroll mode.
	 */
	private String[] lines;
	private boolean upDefined;
	public String labelText;
	/**
	 * selectedIndex is the shown tab page. firstVisible and lastVisible bound the tabs that fit in
	 * the strip during the last render.
	 */
	public int selectedIndex;
	public int firstVisible;
	public int lastVisible;
	/**
	 * Rebuilt on each tab render as short[4] {left, top, right, bottom}. Entry i is treated as tab
	 * firstVisible + i by onPointer.
	 */
	Vector hitRects;
	int arrowX;
	public Vector hiddenChildren;
	/**
	 * One flag per tab. A flagged tab's label blinks in render.
	 */
	public boolean[] labelChecked;
	public boolean visited;
	public String functionName;
	public String message;
	/**
	 * Marquee state for the bottom message. dismiss resets both fields.
	 */
	short messageScroll;
	int messageStartTime;
	String hotKeys;
	/**
	 * While keyGated is set, update returns at once unless one of keyCodes is held. setKeyGated
	 * clears keyCodes, so a newly gated form blocks input until setKeyCodes is called.
	 */
	public boolean keyGated;
	public byte[] keyCodes;
	public boolean topLevel;
	public int pageX;
	public int pageY;
	short repeatCounter;
	private String placement;
	private CaptionTemplate template;
	private String openScript;
	private String closeScript;
	public String title;
	public Element focus;
	public Element previousFocus;
	public boolean runOnShow;
	String extraTag;
	public String runScript;
	public String timeoutScript;
	public int contentHeight;
	public boolean opened;
	public String kind = "";
	private Vector subForms = new Vector(0);
	String background = null;
	RenderState renderState = new RenderState();
	/**
	 * The value -32768 stays until setBounds first runs. After that, scrollTop is never above
	 * baseY.
	 */
	private int scrollTop = -32768;
	/**
	 * A positive value makes dismiss leave the form stacked; only the reset and the exit script
	 * run.
	 */
	private int updateInterval = 0;
	/**
	 * Kept as text and parsed on every frame in renderFrame. null disables the timeout.
	 */
	private String timeoutSeconds = null;
	long lastTick = 0L;
	private short upX = 0;
	private short upY = 0;
	private short upWidth = 0;
	private short upHeight = 0;
	/**
	 * Type code read from the first character of the up element's "t" attribute. 110 means no
	 * caption area is laid out.
	 */
	private byte upType = 110;
	private int defaultColor = 4235721;
	/**
	 * Stays true only while the bottom caption has no explicit height, so render sizes it once
	 * from the free space.
	 */
	private boolean firstPass = true;
	/**
	 * Colours stepped through by each '[' in caption text. After the last one, that last colour
	 * repeats.
	 */
	private int[] colors = {65280};
	private int currentColor = 4235721;
	private String upCaption = " ";
	/**
	 * thumbTop and thumbHeight are -1 until render draws a scrollbar. Until then onPointer skips
	 * the scrollbar zones.
	 */
	private int thumbTop = -1;
	private int thumbHeight = -1;
	/**
	 * Drag anchors, -1 when no drag is active. dragStart is set by a press on the scrollbar thumb
	 * and dragEnd by a press in the content area; onDrag moves each in opposite directions.
	 */
	private int dragStart = -1;
	private int dragEnd = -1;
	/**
	 * Time of the last focus change. render uses it to show the tooltip between 1 and 11 seconds
	 * after the change.
	 */
	long lastChange = 0L;
	public String chromeMode = "";
	public char labelKeyChar = '\0';
	/**
	 * The "tch" attribute clears this. While it is true, renderFrame runs runScript every frame.
	 */
	boolean touchable = true;
	/**
	 * Sprite id drawn at pageX, pageY after everything else. Values of 0 or less draw nothing.
	 */
	public int overlayImage = -1;
	BaseScreen screen;
	private StringSink session;

	/**
	 * Leaves screen and session null, so sendAction writes nothing for a form built this way.
	 */
	public Form()
	{
	}

	public Form(BaseScreen screen, StringSink session)
	{
		this.screen = screen;
		this.session = session;
	}

	// '[' switches to the next highlight colour, ']' back to the default colour
	private byte drawLines(Graphics g, String text, int x, int y, byte colorIndex)
	{
		// Draws one character at a time and advances x by that character's width. A bracket uses
		// the width of the space drawn in its place. Since currentColor is a field, a colour begun
		// on one line carries into the next call. Example with colors {A, B}: "[x] [y] [z]" draws
		// x in A, y in B and z in B again, because index 2 is past the end. The returned index
		// lets the caller continue the sequence on the next line.
		for (int idx = 0; idx < text.length(); idx++)
		{
			char ch = text.charAt(idx);
			if (ch == '[')
			{
				if (colors != null)
				{
					if (colorIndex < colors.length)
					{
						currentColor = colors[colorIndex];
						colorIndex++;
					}
					else currentColor = colors[colors.length - 1];

				}
				else currentColor = defaultColor;
				ch = ' ';
			}
			else
				if (ch == ']')
				{
					currentColor = defaultColor;
					ch = ' ';
				}
			g.setColor(currentColor);
			g.drawChar(ch, x, y);
			x = x + BaseScreen.font.charWidth(ch);
		}
		return colorIndex;
	}

	/**
	 * Also pauses BaseScreen while forms are inactive and resumes it when they become active
	 * again.
	 */
	public static void setActive(boolean value)
	{
		active = value;
		BaseScreen.setPaused(!value);
	}

	/**
	 * Hit zones of the scrollbar drawn by the last render: 0 is the thumb, 1 the track above it, 2
	 * the track below it, 3 the content left of the bar, and -1 anything else. The bar column is
	 * the rightmost 12 px of the form. The thumb is measured from baseY + 4, using thumbTop and
	 * thumbHeight as last drawn.
	 */
	private int zoneAt(int x, int y)
	{
		if (x > posX + width - 7 - 5
			&& y > baseY + 4 + thumbTop
			&& x < posX + width
			&& y < baseY + 4 + thumbTop + thumbHeight)
			return 0;
		if (x > posX + width - 7 - 5
			&& x < posX + width
			&& y > baseY + 4
			&& y < baseY + 4 + thumbTop)
			return 1;
		if (x > posX + width - 7 - 5
			&& x < posX + width
			&& y > baseY + 4 + thumbTop + thumbHeight
			&& y < baseY + availHeight)
			return 2;
		if (x > posX && y > baseY && x < posX + width - 7 - 5 - 5
			&& y < baseY + availHeight) return 3;
		return -1;
	}

	private byte arrowAt(int x, int y)
	{
		// Matches the tab row's startY in render for a full-size form. The left arrow covers x 0
		// to 42 and exists only when tabs are scrolled off the left. The right arrow starts at
		// arrowX and exists only when tabs follow lastVisible.
		int tabTop = title == null ? posY + 10 : posY + 3 + headerHeight + 2;
		if (firstVisible > 0 && x >= 0 && x <= 42
			&& y >= tabTop
			&& y <= tabTop + tabHeight) return 0;
		if (lastVisible < labelCount - 1 && x >= arrowX
			&& x <= arrowX + 44
			&& y >= tabTop
			&& y <= tabTop + tabHeight) return 1;
		return (byte) -1;
	}

	private void layout(int x, int y)
	{
		// Menus and lists size themselves to their links. Each visible link's text is wrapped to
		// the screen width minus 10, and each link adds its line count times fontHeight, plus 5.
		// Items whose text is "`" are left out. Example with fontHeight 12 and borderWidth 3: a
		// one-line item and a two-line item give 17 + 29 + 6 = 52 px.
		if (kind.equals("menu") || kind.equals("list"))
		{
			width = 0;
			height = 0;
			for (int idx = 0; idx < childCount; idx++)
			{
				Element element = getChild(idx);
				// Each counted link is also forced into the same type, button and layout mode.
				if (element.visible && element instanceof LinkItem
						&& !element.text.equals("`"))
				{
					((LinkItem)element).type = 6;
					((LinkItem)element).button = "lr";
					((LinkItem)element).layoutMode = 1;
					short s = (short)BaseScreen.font.stringWidth(((LinkItem)element).text);
					if (width < s) width = s;
					String[] wrapped = wrapText(((LinkItem)element).text, BaseScreen.getWidth() - 4 - 6, BaseScreen.font);
					if (idx < childCount) height = (short)(wrapped.length * BaseScreen.fontHeight + 5 + height);
				}
			}
			// The 8 px added to the widest text is room for the scrollbar column that menus draw 7
			// px further right.
			width += borderWidth * 2 + 8;
			height += borderWidth * 2;
		}
		else
			if (kind.equals("msg"))
			{
				// A message box is 80% of the screen width. Consecutive link texts are joined into
				// one run and wrapped together. A Spacer or a "`" item closes the run and adds its
				// wrapped height.
				width = (short)(BaseScreen.getWidth() * 80 / 100);
				height = 0;
				byte lineHeight = BaseScreen.fontHeight;
				String msg = null;
				for (int idx = 0; idx < childCount; idx++)
				{
					Element element = getChild(idx);
					if (element.visible && element instanceof LinkItem && (element.text == null || !element.text.equals("`")))
					{
						msg = new StringBuilder(msg == null ? "" : msg).append(((LinkItem)element).text).toString();
						// A link of non-zero type in the run makes every line of that run 4 px
						// taller.
						if (((LinkItem)element).type != 0) lineHeight = (byte)(BaseScreen.fontHeight + 4);
					}
					else if (!(element instanceof Spacer) && (!(element instanceof LinkItem) || element.text == null || !element.text.equals("`")))
					{
						if (element instanceof InputField)
						{
							height += BaseScreen.fontHeight + 4;
						}
						else
							if (element instanceof TextItem)
							{
								height = (short)(((TextItem)element).height + height);
							}
					}
					else
					{
						String[] wrapped = wrapText(msg, width - (borderWidth + 3) * 2, BaseScreen.font);
						height = (short)(wrapped.length * lineHeight + height);
						lineHeight = BaseScreen.fontHeight;
						msg = null;
					}
				}
				// The loop flushes a run only when a separator arrives, so a run ending at the
				// last child is measured here. This reads children[childCount - 1] and needs at
				// least one child.
				if (!(children[childCount - 1] instanceof Spacer)
					&& children[childCount - 1] instanceof LinkItem
					&& !children[childCount - 1].text.equals("`"))
				{
					String[] wrapped = wrapText(msg, width - (borderWidth + 3) * 2, BaseScreen.font);
					height = (short)(wrapped.length * lineHeight + height);
				}
				height += (borderWidth + 3) * 2 + bottomMargin;
				if (title != null) height += headerHeight;
				// Clamped to the screen height minus 20, then raised to a minimum of 90 px of body
				// plus the header. Example: on a 320 px screen, a 400 px message becomes 300 px.
				if (height > screen.getHeight() - 20)
				{
					height = (short)(screen.getHeight() - 20);
				}
				if (title == null)
				{
					if (height < 90) height = 90;
				}
				else if (height < headerHeight + 90)
					height = (short)(headerHeight + 90);
			}
		// -32768 marks a size or position the markup left out. Size defaults to the full screen,
		// and position centres the form. Example: a 192 px form on a 240 px screen gets x = 24.
		if (width == -32768) width = (short)BaseScreen.getWidth();
		if (height == -32768) height = (short)screen.getHeight();
		if (x == -32768) x = (short)(BaseScreen.getWidth() - width >> 1);
		if (y == -32768) y = (short)(screen.getHeight() - height >> 1);
		// Placement "ld" anchors the form 9 px from the left, with its bottom 10 px above the soft
		// key bar.
		if (placement != null && placement.equals("ld"))
		{
			x = 9;
			y = (short)(BaseScreen.screenHeight - height - 10 - softkeyHeight);
		}
		// A windowed form larger than the screen is shrunk to leave 2 px on each side.
		if (!isFullSize())
		{
			if (width > BaseScreen.getWidth())
			{
				width = (short)(BaseScreen.getWidth() - 4);
				x = 2;
			}
			if (height > screen.getHeight())
			{
				height = (short)(screen.getHeight() - 4);
				y = 2;
			}
		}
		// numeric sub forms are the tab pages
		if (labelCount > 0)
		{
			// Only forms named with digits become tab pages. index advances only when nothing was
			// removed, because removeElementAt shifts the later forms down one place.
			int pCount = subForms.size();
			int index = 0;
			for (int loop = 0; loop < pCount; loop++)
			{
				Object obj = subForms.elementAt(index);
				if (hiddenChildren == null) hiddenChildren = new Vector(0);
				if (((Form)obj).name != null && isNumeric(((Form)obj).name))
				{
					hiddenChildren.addElement(obj);
					subForms.removeElementAt(index);
				}
				else index++;
			}
		}
		// setBounds must follow, since it derives the content rectangle from the final width,
		// height and position.
		setBounds(x, y);
	}

	/**
	 * Used to pick tab pages by name. An empty name counts as numeric.
	 */
	private static boolean isNumeric(String str)
	{
		for (int i = 0, limit = str.length(); i < limit; i++)
			if (!Character.isDigit(str.charAt(i))) return false;
		return true;
	}

	/**
	 * Case-insensitive search. It checks this form, then its sub forms and tab pages depth first,
	 * then repeats from each form further up the chain of forms above. formName must not be null.
	 */
	private Form findFormIgnoreCase(String formName)
	{
		Form current = this;
		// The name comparison ignores case. When nothing matches here, the search moves to the
		// next form above until the chain ends.
		while (current.name == null || !current.name.toLowerCase().equals(formName.toLowerCase()))
		{
			int count = current.subForms.size();
			for (int i = 0; i < count; i++)
			{
				Form form = ((Form)current.subForms.elementAt(i)).findFormIgnoreCase(formName);
				if (form != null) return form;
			}
			if (current.labelCount > 0 && current.hiddenChildren != null)
				for (int i = 0; i < current.hiddenChildren.size(); i++)
				{
					Form found = ((Form)current.hiddenChildren.elementAt(i)).findFormIgnoreCase(formName);
					if (found != null) return found;
				}
			if (current.above == null) return null;
			current = current.above;
		}
		return current;
	}

	public static boolean isActive()
	{
		return active;
	}

	/**
	 * Small screens without tabs skip the full-size chrome. parseAttributes drops their title and
	 * snaps w and h to the whole screen.
	 */
	private boolean isCompact()
	{
		return BaseScreen.screenWidth <= 128 && BaseScreen.screenHeight <= 160 && labelCount == 0;
	}

	@Override
	public final Node getParent()
	{
		return container;
	}

	@Override
	public final RenderState render(Graphics g, RenderState state)
	{
		// An invisible form returns the state unchanged, so whatever is drawn after it starts
		// where it would have.
		if (!visible) return state;
		g.setClip(posX, posY, width, height);
		int sizeX;
		int startX;
		int startY;
		// A full-size form clears from the origin and insets its content by 12 px. A windowed form
		// draws a rounded panel below its title instead. A "half" background fills rows instead of
		// the solid colour.
		if (isFullSize() && !isCompact())
		{
			startX = posX + 12;
			startY = posY + 10;
			if (title != null) startY = posY + 3 + headerHeight + 2;
			sizeX = width - 24;
			if (background == null)
			{
				g.setColor(0);
				g.fillRect(0, 0, width, height);
			}
			else if (background.equals("half")) GameUtil.fillRows(g, 0, 0, width, height, -1157627904);
		}
		else
		{
			startX = posX + 2;
			startY = posY;
			sizeX = width - 4;
			int sizeY = height;
			if (title != null)
			{
				startY = posY + headerHeight;
				sizeY = height - headerHeight;
			}
			if (labelCount > 0)
			{
				startX = posX + 5;
				sizeX = width - 10;
			}
			if (background == null)
			{
				g.setColor(1972759);
				g.fillRoundRect(posX + 2, startY, width - 4, sizeY, 10, 10);
			}
			else if (background.equals("half"))
			{
				GameUtil.fillRows(g, posX + 2, startY, width - 4, sizeY, -1157627904);
			}
		}
		// Tab strip. The left arrow sprite appears only when tabs before firstVisible are hidden,
		// and it shifts the first tab right by the sprite width plus 2.
		if (labelCount > 0)
		{
			int x;
			if (firstVisible > 0)
			{
				GameUi.drawSysSprite(g, 188, startX, startY + 2 + (tabHeight - GameUi.getSpriteHeight(188)) / 2);
				x = GameUi.getSpriteWidth(188) + 2 + startX;
			}
			else x = startX;
			hitRects = new Vector();
			for (int tab = firstVisible; tab < labelCount; tab++)
			{
				// Tab pages are found by their decimal index in hiddenChildren. A missing page
				// draws nothing and keeps its slot number.
				Form tabForm = findHiddenChild("" + tab);
				if (tabForm != null)
				{
					int itemW;
					// A label is 14 px wider than its text. A tab with no label is sized from a
					// fallback text plus 4.
					if (tabForm.labelText != null) itemW = BaseScreen.font.stringWidth(tabForm.labelText) + 14;
					else itemW = BaseScreen.font.stringWidth(GameUtil.texts[107]) + 4;
					if (selectedIndex != tab)
					{
						g.setColor(4342338);
						g.fillRoundRect(x + 2, startY + 2 + 2, itemW + 1 - 4, tabHeight + 6 - 4, 6, 6);
					}
					GameUi.drawFramedRect(g, x, startY + 2, itemW + 1, tabHeight + 6, 1);
					g.setColor(0);
					g.fillRect(startX, startY + 2 + tabHeight - 1, sizeX, 8);
					if (selectedIndex == tab)
					{
						g.setColor(16777215);
						g.setColor(16777215);
					}
					else
					{
						g.setColor(16755200);
						g.setColor(12170147);
					}
					// A checked tab's label is drawn only while BaseScreen.tickCount / 2 is odd,
					// so it alternates as that value changes.
					if (tabForm.labelText != null && (!labelChecked[tab] || BaseScreen.tickCount / 2 % 2 > 0))
						g.drawString(tabForm.labelText, x + 7, startY + 2 + 2, 20);
					x += itemW + 1;
					if (hitRects != null)
					{
						// Built after x has moved past the tab, so it spans that tab's own left
						// and right edges.
						short[] rect = {(short)(x - itemW - 3), (short)(startY + 2), (short)(x - 3), (short)(startY + 2 + tabHeight)};
						hitRects.addElement(rect);
					}
					// Looks ahead at the next tab's width. If that tab would pass width - 8, or
					// would leave less than 10 px for the right arrow when more tabs follow, the
					// strip stops here. Example: width 240, x 200 and next width 40 gives 240 >
					// 232, so the strip stops. A selected tab beyond the stop shifts the window
					// right by the difference.
					if (tab < labelCount - 1)
					{
						Form nextForm = findHiddenChild("" + (tab + 1));
						if (nextForm != null)
						{
							int nextW;
							if (nextForm.labelText != null) nextW = BaseScreen.font.stringWidth(nextForm.labelText) + 14;
							else nextW = BaseScreen.font.stringWidth(GameUtil.texts[107]) + 4;
							if (x + nextW > width - 5 - 3 || tab < labelCount - 2 && nextW + x + 10 > width - 5 - 3)
							{
								lastVisible = tab;
								if (lastVisible < selectedIndex)
								{
									firstVisible += selectedIndex - lastVisible;
									lastVisible += selectedIndex - lastVisible;
								}
								break;
							}
						}
					}
				}
				lastVisible = tab;
			}
			// The right arrow is drawn only when tabs remain after lastVisible. It is held at
			// least 6 px plus its width from the right edge, and arrowX records where it went for
			// arrowAt.
			if (lastVisible < labelCount - 1)
			{
				if (x >= width - 6 - GameUi.getSpriteWidth(189)) x = width - 6 - GameUi.getSpriteWidth(189);
				arrowX = x;
				GameUi.drawSysSprite(g, 189, arrowX, startY + 2 + (tabHeight - GameUi.getSpriteHeight(189)) / 2);
			}
			// The framed panel starts one pixel above the tab row's bottom. On full-size forms its
			// height leaves room for the soft key bar.
			int panelY = startY + 2 + tabHeight - 1;
			int panelHeight = height - panelY - (softkeyHeight + 10 + 2);
			if (!isFullSize())
			{
				panelHeight = height - tabHeight - 4;
				if (title != null) panelHeight -= headerHeight;
			}
			GameUi.drawFramedRect(g, startX - 2, panelY, sizeX + 4, panelHeight, 1);
			if (firstVisible > 0) startX += GameUi.getSpriteWidth(188) + 2;
			// Second pass over the same tab widths. It paints a black bar under the selected tab
			// so that tab opens into the panel.
			for (int tab = firstVisible; tab < labelCount; tab++)
			{
				Form tabForm = findHiddenChild("" + tab);
				if (tabForm != null)
				{
					int itemW;
					if (tabForm.labelText != null) itemW = BaseScreen.font.stringWidth(tabForm.labelText) + 14;
					else itemW = BaseScreen.font.stringWidth(GameUtil.texts[107]) + 4;
					if (selectedIndex == tab)
					{
						g.setColor(0);
						g.fillRect(startX + 2, startY + 2 + tabHeight - 1, itemW - 3, 3);
					}
					itemW++;
					startX += itemW;
				}
			}
		}
		// Children are clipped to the content rectangle, with 1 px of slack on the right and
		// bottom.
		g.clipRect(baseX, baseY, availWidth + 1, availHeight + 1);
		// A tab form with no children yet shows page 0 on its first render, marked visited, from
		// the top.
		if (labelCount > 0 && childCount == 0)
		{
			Form firstTab = findHiddenChild("0");
			if (firstTab != null)
			{
				firstTab.visited = true;
				copyFrom(firstTab);
				focus = null;
				previousFocus = null;
				state.lineHeight = 0;
				scrollTop = baseY;
			}
		}
		state.lineHeight = 0;
		for (int i = 0; i < childCount; i++)
		{
			state = getChild(i).render(g, state);
		}
		g.setClip(posX, posY, width, height);
		// The bottom of the last drawn line measured from the scroll origin, so it is the full
		// content height whatever the current scroll.
		contentHeight = state.posY + state.lineHeight - scrollTop;
		if (focus != null)
		{
			String tip = focus.label;
			// The tooltip shows while the focused element reports focused, or from 1 to 11 seconds
			// after the last focus change. Width is capped at 6 character units. It goes above the
			// element, or below it if it would rise past baseY, and is pulled left to stay 14 px
			// inside the screen edge.
			if (tip != null && (!focus.focused && BaseScreen.clockMillis - lastChange > 1000L && BaseScreen.clockMillis - lastChange < 11000L || focus.focused))
			{
				int labelWidth;
				if (tip.length() > 6) labelWidth = BaseScreen.charWidthUnit * 6;
				else labelWidth = tip.length() * BaseScreen.charWidthUnit;
				String[] tipLines = wrapText(tip, labelWidth, BaseScreen.font);
				int startLabelX = focus.posX + BaseScreen.charWidthUnit;
				int labelHeight = tipLines.length * BaseScreen.fontHeight + 2;
				int startLabelY = focus.posY - labelHeight;
				if (startLabelX + labelWidth > BaseScreen.screenWidth - 14) startLabelX = BaseScreen.screenWidth - 14 - labelWidth - 2;
				// A one-line tooltip shrinks to its text width plus 2.
				if (tipLines.length == 1) labelWidth = tipLines[0].length() * BaseScreen.charWidthUnit + 2;
				if (startLabelY < baseY) startLabelY = focus.posY + BaseScreen.fontHeight;
				g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
				labelHeight += 4;
				GameUi.drawStyledBox(g, startLabelX - 2, startLabelY - 2, labelWidth + 4, labelHeight, (byte)1, false);
				g.setColor(12632256);
				for (int lineLoop = 0; lineLoop < tipLines.length; lineLoop++)
					g.drawString(tipLines[lineLoop], startLabelX + 1, startLabelY + 1 + BaseScreen.fontHeight * lineLoop, 20);
			}
		}
		if (upDefined)
		{
			g.setColor(4078132);
			// With chromeMode "n", the caption box is drawn at its exact bounds. Otherwise it
			// grows 2 px to each side.
			if (chromeMode.equals("n"))
			{
				g.fillRoundRect(upX, upY, upWidth, upHeight, 3, 3);
				GameUi.drawFramedRect(g, upX, upY, upWidth, upHeight, 1);
				g.setClip(upX + 2, upY + 2, upWidth - 4, upHeight - 4);
			}
			else
			{
				g.fillRoundRect(upX - 2, upY - 1, upWidth + 4, upHeight + 3, 3, 3);
				GameUi.drawFramedRect(g, upX - 2, upY - 1, upWidth + 4, upHeight + 3, 1);
				g.setClip(upX, upY + 1, upWidth, upHeight + 2);
			}
			if (lines != null)
			{
				byte colorIndex = 0;
				// a bottom area takes whatever height the content leaves free
				if (upType == 98 && firstPass)
				{
					upHeight = (short)(availHeight - contentHeight);
					upY = (short)(baseY + availHeight - upHeight + 2);
					// Example with fontHeight 12: 20 px left free is below 24, so the caption
					// collapses to one line of marquee text 12 px high. That height is taken from
					// the content area once, and firstPass is cleared.
					if (upHeight < BaseScreen.fontHeight * 2)
					{
						scrollMode = 1;
						lines = new String[]{upCaption};
						upHeight = BaseScreen.fontHeight;
						firstPass = false;
						availHeight -= upHeight;
						upY = (short)(baseY + availHeight + 2);
					}
				}
				// A line wider than its box moves 2 px left per frame. Once fully off the left
				// edge, it restarts at the screen width minus 8.
				if (scrollMode == 1)
				{
					if (BaseScreen.font.stringWidth(lines[0]) > upWidth - 4)
					{
						textOffsets[0] -= 2;
						if (textOffsets[0] < -BaseScreen.font.stringWidth(lines[0]))
						{
							textOffsets[0] = (short)(BaseScreen.getWidth() - 8);
						}
					}
					drawLines(g, lines[0], upX + 2 + textOffsets[0], upY + 2, (byte)0);
				}
				else
				{
					// A vertical marquee moves up 2 px per frame. After its whole height has
					// passed, it restarts just inside the box bottom.
					if (scrollMode == 2 && scrollLimit > 0)
					{
						scrollY -= 2;
						if (scrollY < -scrollLimit)
						{
							scrollY = (short)(upHeight - 4);
						}
					}
					for (int linesLoop = 0; linesLoop < lines.length; linesLoop++)
					{
						// alignMode 1 centres each line on the screen width, not on the caption
						// box.
						if (alignMode == 0)
							colorIndex = drawLines(g, lines[linesLoop], upX + 2, upY + scrollY + BaseScreen.fontHeight * linesLoop + 2, colorIndex);
						else if (alignMode == 1)
							colorIndex
								= drawLines
									(g, lines[linesLoop],
										BaseScreen.getWidth() - BaseScreen.font.stringWidth(lines[linesLoop]) >> 1, upY + scrollY + BaseScreen.fontHeight * linesLoop + 2, colorIndex);
					}
				}
			}
		}
		g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
		if (isFullSize() && !isCompact())
		{
			// The right soft key shows rightKeyText or the default label, and its icon only for a
			// non-empty label. The left label depends on state: overrideLeft uses leftKeyText or a
			// fallback; a focused InputField uses one of two texts chosen by its type; other focus
			// uses leftKeyText or the default; with no focus it is empty and nothing is drawn.
			int barY = BaseScreen.screenHeight - (softkeyHeight + 10);
			String rightText;
			if (rightKeyText != null)
			{
				rightText = rightKeyText;
			}
			else rightText = defaultRightLabel;
			if (!rightText.equals(""))
			{
				GameUtil.commandIcon.drawFrame(g, BaseScreen.screenWidth - 12 - 50, barY, 0, 0);
			}
			GameUtil.drawText(g, rightText, BaseScreen.screenWidth - 12 - 25, barY + (softkeyHeight - BaseScreen.fontHeight) / 2, 0, 16777215, 17);
			String label;
			if (overrideLeft != null)
			{
				if (leftKeyText != null)
					label = leftKeyText;
				else label = GameUtil.texts[108];
			}
			else if (focus != null)
			{
				if (focus instanceof InputField)
				{
					if (((InputField)focus).type == 104) label = GameUtil.texts[109];
					else label = actionLabel;
				}
				else if (leftKeyText != null)
					label = leftKeyText;
				else label = defaultLeftLabel;
			}
			else label = "";
			if (!label.equals(""))
			{
				GameUtil.commandIcon.drawFrame(g, 12, barY, 0, 0);
				GameUtil.drawText(g, label, 37, barY + (softkeyHeight - BaseScreen.fontHeight) / 2, 0, 16777215, 17);
			}
			// The message sits between the soft keys, in the bar width minus 62 px on each side. A
			// short message is centred there.
			if (message != null)
			{
				int msgTextWidth = BaseScreen.font.stringWidth(message);
				int xWidth = BaseScreen.screenWidth - 124;
				g.setColor(16777215);
				g.setClip(62, barY, xWidth, softkeyHeight);
				// A message wider than the middle bar waits until tickCount has moved more than
				// 16 past its first value, then scrolls 2 px per frame. messageStartTime 0 means
				// "not started", and dismiss resets it.
				if (msgTextWidth > xWidth)
				{
					if (messageStartTime == 0)
						messageStartTime = BaseScreen.tickCount;
					if (BaseScreen.tickCount - messageStartTime > 16)
					{
						messageScroll -= 2;
						if (messageScroll <= -msgTextWidth + 5)
						{
							messageScroll = (short)(xWidth - 5);
						}
					}
					g.drawString(message, messageScroll + 62, (softkeyHeight - BaseScreen.fontHeight) / 2 + barY, 20);
				}
				else g.drawString(message, (xWidth >> 1) + 62, (softkeyHeight - BaseScreen.fontHeight) / 2 + barY, 17);
				g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
			}
			// Full-size chrome. With a title, a top bar carries it; without one, two corner
			// sprites are drawn. The bottom corners are the same sprite rotated.
			int frameX = posX + 3;
			int frameY = posY + 3;
			int frameW = width - 6;
			if (title != null)
			{
				GameUi.drawTopBar(g, frameX, frameY, frameW);
				frameY += 3;
				GameUtil.drawText(g, title, (width >> 1) + posX, frameY, 0, 16777215, 17);
			}
			else
			{
				GameUtil.cornerIcons[2].drawFrame(g, frameX, frameY, 0, 0);
				GameUtil.cornerIcons[2].drawFrame(g, frameX + frameW - 27, frameY, 0, GameUtil.transformRotate90);
			}
			GameUtil.cornerIcons[2].drawFrame(g, frameX, posY + height - 3 - 27, 0, GameUtil.transformRotate270);
			GameUtil.cornerIcons[2].drawFrame(g, frameX + frameW - 27, posY + height - 3 - 27, 0, GameUtil.transformRotate180);
			// Side and bottom rules. The line sprite is 280 px long and is centred on each rule
			// through clipping. Example: a 200 px rule starts the sprite 40 px before it.
			int lineX = posX + 3 + 5;
			int lineW = width - 6 - 10;
			g.setColor(5592661);
			int lineLength;
			int lineY;
			if (title != null)
			{
				lineY = posY + 3 + 24 + 40;
				lineLength = height - 6 - 24 - 40 - 27;
			}
			else
			{
				lineY = posY + 3 + 27;
				lineLength = height - 6 - 54;
				g.setColor(5592661);
				g.drawLine(posX + 3 + 27, posY + 3 + 5, posX + width - 3 - 27, posY + 3 + 5);
			}
			g.drawLine(lineX, lineY, lineX, lineY + lineLength);
			g.drawLine(lineX + lineW - 1, lineY, lineX + lineW - 1, lineY + lineLength);
			g.drawLine(posX + 3 + 27, posY + height - 3 - 5 - 1, posX + width - 3 - 27, posY + height - 3 - 5 - 1);
			// The clip is saved here and restored after the line sprites, because each sprite
			// needs its own narrow clip.
			int oldClipX = g.getClipX();
			int oldClipY = g.getClipY();
			int oldClipWidth = g.getClipWidth();
			int oldClipHeight = g.getClipHeight();
			g.setClip(lineX, lineY, width, lineLength);
			GameUtil.lineIcon.drawFrame(g, lineX, lineY - (280 - lineLength) / 2, 0, 0);
			GameUtil.lineIcon.drawFrame(g, lineX + lineW - 1, lineY - (280 - lineLength) / 2, 0, 0);
			g.setClip(posX + 3 + 27, posY + height - 3 - 5 - 1, width - 6 - 54, 1);
			GameUtil.lineIcon.drawFrame(g, posX + 3 + 27 - (280 - (width - 6 - 54)) / 2, posY + height - 3 - 5 - 1, 0, GameUtil.transformFlipY);
			if (title == null)
			{
				g.setClip(posX + 3 + 27, posY + 3 + 5, width - 6 - 54, 2);
				GameUtil.lineIcon.drawFrame(g, posX + 3 + 27 - (280 - (width - 6 - 54)) / 2, posY + 3 + 5, 0, GameUtil.transformFlipY);
			}
			g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
			// The inner content box is left out with chromeMode "n" or when the tab panel already
			// frames the content.
			if (!chromeMode.equals("n") && labelCount == 0)
			{
				int boxX = posX + 10;
				int boxW = width - 20;
				int boxY = title != null ? posY + 28 : posY + 10;
				int boxH = title != null ? height - 28 - (softkeyHeight + 10 + 2) : height - 10 - (softkeyHeight + 10 + 2);
				GameUi.drawFramedRect(g, boxX, boxY, boxW, boxH, 1);
			}
		}
		else
		{
			// Windowed forms get a frame by kind, with a lighter frame style for menus and lists.
			// Both soft key labels are always drawn with the fixed default texts.
			if (title != null && !kind.equals("menu") && !kind.equals("list"))
			{
				GameUi.drawFramedRect(g, posX, posY + 22, width, height - 22, 1);
				GameUi.drawTopBar(g, posX - 3, posY, width + 6);
				GameUtil.drawText(g, title, (width >> 1) + posX, posY + 3, 0, 16777215, 17);
			}
			else if (!kind.equals("menu") && !kind.equals("list"))
			{
				GameUi.drawFramedRect(g, posX, posY, width, height, 1);
			}
			else
			{
				GameUi.drawFramedRect(g, posX, posY, width, height, 0);
			}
			int barY = BaseScreen.screenHeight - (softkeyHeight + 10);
			GameUtil.commandIcon.drawFrame(g, 12, barY, 0, 0);
			GameUtil.drawText(g, GameUtil.texts[99], 37, barY + (softkeyHeight - BaseScreen.fontHeight) / 2, 0, 16777215, 17);
			GameUtil.commandIcon.drawFrame(g, BaseScreen.screenWidth - 12 - 50, barY, 0, 0);
			GameUtil.drawText(g, GameUtil.texts[100], BaseScreen.screenWidth - 12 - 25, barY + (softkeyHeight - BaseScreen.fontHeight) / 2, 0, 16777215, 17);
		}
		// The scrollbar is drawn only when content overflows. Thumb position and size scale by
		// track/content. Example: availHeight 200, contentHeight 400, no title (track 190),
		// scrolled by 100: thumbTop = 100 * 190 / 400 = 47 and thumbHeight = 200 * 190 / 400 = 95.
		if (contentHeight > availHeight)
		{
			int scrollBarY = baseY + 5;
			int scrollBarHeight = availHeight - 10;
			if (title != null)
			{
				scrollBarY = baseY + 30;
				scrollBarHeight = availHeight - 30;
			}
			g.setColor(10657187);
			int offsetX;
			// Menus and lists put the bar 7 px further right, into the width layout reserved, and
			// run it along the full content height.
			if (!kind.equals("menu") && !kind.equals("list"))
			{
				offsetX = 0;
			}
			else
			{
				offsetX = 7;
				scrollBarHeight = availHeight;
				scrollBarY = baseY;
			}
			g.drawRect(posX + width + offsetX - 7 - 1, scrollBarY, 6, scrollBarHeight);
			thumbTop = (baseY - scrollTop) * scrollBarHeight / contentHeight;
			thumbHeight = availHeight * scrollBarHeight / contentHeight;
			g.setColor(5198159);
			g.fillRoundRect(posX + width + offsetX - 7, thumbTop + scrollBarY + 7, 5, thumbHeight - 12, 2, 2);
			g.setColor(8947848);
			g.fillRect(posX + width + offsetX - 7 + 1, thumbTop + scrollBarY + 7, 3, thumbHeight - 12);
			g.setColor(12566465);
			g.fillRect(posX + width + offsetX - 7 + 2, thumbTop + scrollBarY + 7, 1, thumbHeight - 12);
			GameUtil.sarIcon.drawFrame(g, posX + width + offsetX - 7 - 1, scrollBarY + 1, 0, 0);
			GameUtil.sarIcon.drawFrame(g, posX + width + offsetX - 7 - 1, scrollBarY + scrollBarHeight - 5, 0, GameUtil.transformRotate270);
			g.setColor(10657187);
			g.drawLine(posX + width + offsetX - 7 - 1, scrollBarY + 7, posX + width + offsetX - 2, scrollBarY + 7);
			g.drawLine(posX + width + offsetX - 7 - 1, scrollBarY + scrollBarHeight - 7, posX + width + offsetX - 2, scrollBarY + scrollBarHeight - 7);
		}
		// Only the topmost form polls input, and only while forms are active. update then acts on
		// that same form.
		if (above == null && active) update();
		if (overlayImage > 0)
		{
			g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
			GameUi.drawSysSprite(g, overlayImage, pageX, pageY);
		}
		return state;
	}

	/**
	 * Exact name match over the direct sub forms. Tab pages moved to hiddenChildren are not
	 * searched.
	 */
	public final Form findChild(String name)
	{
		for (int i = 0; i < subForms.size(); i++)
		{
			Form form = (Form)subForms.elementAt(i);
			if (form.name != null && form.name.equals(name))
				return form;
		}
		return null;
	}

	@Override
	public final void parseAttributes(XmlParser parser) throws IOException
	{
		// -32768 tells layout the markup gave no position, so the form is centred.
		short startY = -32768;
		short startX = -32768;
		// Recorded so the child loop below stops at this form's own end tag and not at a nested
		// form's.
		depth = parser.getDepth();
		int attrCt = parser.getAttributeCount();
		for (int attr = 0; attr < attrCt; attr++)
			try
			{
			String aName = parser.getAttributeName(attr);
			String aValue = parser.getAttributeValue(attr);
			if (aName.equals("tp"))
			{
				background = aValue;
			}else
			if (aName.equals("nm"))
			{
				name = aValue;
			}else
			if (aName.equals("tl"))
			{
				title = aValue;
			}else
			if (aName.equals("pic"))
			{
				setPicture(Integer.parseInt(aValue));
			}else
			if (aName.equals("x"))
			{
				// A trailing '%' scales by the screen width. Example: "50%" on a 240 px screen
				// gives 120.
				if (aValue.indexOf('%') >= 0)
				{
					String trimmed = aValue.trim();
					short percent = Short.parseShort(trimmed.substring(0, trimmed.length() - 1));
					startX = (short)(percent * BaseScreen.getWidth() / 100);
					posX = startX;
				}
				else
				{
					startX = Short.parseShort(aValue);
					posX = startX;
				}
			}
			else
			if (aName.equals("y"))
			{
				if (aValue.indexOf('%') >= 0)
				{
					String trimmed = aValue.trim();
					startY = posY = (short)(Short.parseShort(trimmed.substring(0, trimmed.length() - 1)) * screen.getHeight() / 100);
				}
				else
					startY = posY = Short.parseShort(aValue);
			}else
			if (aName.equals("w"))
			{
				if (aValue.indexOf('%') >= 0)
				{
					String trimmed = aValue.trim();
					short percent = Short.parseShort(trimmed.substring(0, trimmed.length() - 1));
					width = (short)(percent * BaseScreen.getWidth() / 100);
				}else
					width = Short.parseShort(aValue);
				if (isCompact()) width = (short)BaseScreen.screenWidth;
			}else
			if (aName.equals("h"))
			{
				if (aValue.indexOf('%') >= 0)
				{
					String trimmed = aValue.trim();
					height = (short)(Short.parseShort(trimmed.substring(0, trimmed.length() - 1)) * screen.getHeight() / 100);
				}else
				if (aValue.indexOf('#') >= 0)
				{
					// "#n" sizes by text rows. Example: "#3" with fontHeight 12 gives 3 * 16 + 15
					// = 63 px.
					height = (short)(Short.parseShort(aValue.substring(1)) * (BaseScreen.fontHeight + 4) + 15);
				}
				else
					height = Short.parseShort(aValue);
				if (isCompact()) height = (short)BaseScreen.screenHeight;
			} else if (aName.equals("ap"))
			{
				if (aValue != null) overlayImage = Integer.parseInt(aValue);
			} else if (aName.equals("px"))
			{
				if (aValue.indexOf('%') >= 0)
				{
					String trimmed = aValue.trim();
					short percent = Short.parseShort(trimmed.substring(0, trimmed.length() - 1));
					pageX = percent * BaseScreen.getWidth() / 100;
				}
				else
					pageX = Short.parseShort(aValue);
			}
			else if (aName.equals("py"))
			{
				if (aValue.indexOf('%') >= 0)
				{
					String trimmed = aValue.trim();
					pageY = Short.parseShort(trimmed.substring(0, trimmed.length() - 1)) * screen.getHeight() / 100;
				}
				else
					pageY = Short.parseShort(aValue);
			}
			else if (aName.equals("pl"))
			{
				placement = aValue;
			}
			else if (aName.equals("run"))
			{
				runScript = aValue;
				runOnShow = true;
			}
			else if (aName.equals("ob"))
			{
				onExit = aValue;
			}
			else if (aName.equals("lc"))
			{
				timeoutSeconds = aValue;
			}
			else if (aName.equals("lcs"))
			{
				timeoutScript = aValue;
			}
			else if (aName.equals("ub"))
			{
				updateInterval = Integer.parseInt(aValue);
			}
			else if (aName.equals("type"))
			{
				kind = aValue;
			}
			else if (aName.equals("open"))
			{
				openScript = aValue;
				opened = true;
			}
			else if (aName.equals("close"))
			{
				closeScript = aValue;
			}
			else if (aName.equals("lkt"))
			{
				leftKeyText = aValue;
			}
			else if (aName.equals("rkt"))
			{
				rightKeyText = aValue;
			}
			else if (aName.equals("ol"))
			{
				overrideLeft = aValue;
			}
			else if (aName.equals("rt"))
			{
				repeatRate = Byte.parseByte(aValue);
			} else if (aName.equals("cr"))
			{
				chromeMode = aValue;
			} else if (aName.equals("cc"))
			{
			}
			else if (aName.equals("lab"))
			{
				// Turning on tabs allocates the blink flags and, unless a message was already set,
				// a default bottom message.
				if (aValue != null && !aValue.equals(""))
				{
					labelCount = Integer.parseInt(aValue);
					if (labelCount > 0)
					{
						labelChecked = new boolean[labelCount];
						if (message == null) message = GameUtil.texts[110];
					}
				}
			}
			else if (aName.equals("labtxt"))
			{
				labelText = aValue;
			}
			else if (aName.equals("labkey"))
			{
				if (aValue != null && aValue.length() > 0)
					labelKeyChar = aValue.charAt(0);
			}
			else if (aName.equals("msg"))
			{
				message = aValue;
			} else if (aName.equals("hide"))
			{
				// Any value other than "n" hides the form.
				if (aValue != null && !aValue.equals("n"))
					visible = false;
			} else if (aName.equals("fun"))
			{
				if (aValue != null && !aValue.equals(""))
					functionName = aValue;
			} else if (aName.equals("hk"))
			{
				if (aValue != null && !aValue.equals(""))
				{
					hotKeys = aValue;
				}
			}else if (aName.equals("top"))
			{
				// For "top" and "tch", the attribute being present is enough. The value is not
				// read.
				if (aValue != null) topLevel = true;
			}
			else if (aName.equals("tch"))
			{
				if (aValue != null) touchable = false;
			}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		// Runs after all attributes, so their order does not matter. Example: labkey "1" with
		// labtxt "Bag" gives the label "1Bag".
		if (labelKeyChar != '\0' && labelText != null && labelText.length() > 0)
			labelText = new StringBuilder(String.valueOf(labelKeyChar)).append(labelText).toString();
		if (isCompact()) title = null;
		// Reads children until the end tag at this form's depth. Nested forms parse themselves
		// recursively with the same screen and session. An "up" element configures the caption
		// area, and an "s" element holds this form's script. Everything else goes to parseChild.
		do
		{
			parser.next();
			String elementName = parser.getName();
			parseText(parser);
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				if (elementName.equals("form"))
				{
					Form subForm = new Form(screen, session);
					subForms.addElement(subForm);
					subForm.parseAttributes(parser);
				}
				else if (elementName.equals("up"))
				{
					upDefined = true;
					String widthText = parser.getAttributeValue(null, "w");
					if (widthText != null)
						upWidth = Short.parseShort(widthText);
					String heightText = parser.getAttributeValue(null, "h");
					if (heightText != null)
					{
						if (heightText.indexOf('#') >= 0)
						{
							// Caption rows are counted without the 4 px padding that the form's
							// own "#" height adds.
							upHeight = (short)(Byte.parseByte(heightText.substring(1)) * BaseScreen.fontHeight);
						}
						else upHeight = Short.parseShort(heightText);
					}
					String typeText = parser.getAttributeValue(null, "t");
					if (typeText != null) upType = (byte)typeText.charAt(0);
					String captionText = parser.getAttributeValue(null, "c");
					if (captionText != null) upCaption = captionText;
					String alignText = parser.getAttributeValue(null, "a");
					if (alignText != null)
					{
						if (alignText.equals("mid")) alignMode = 1;
						else alignMode = 0;
					}
					String scrollText = parser.getAttributeValue(null, "s");
					if (scrollText != null)
					{
						if (scrollText.equals("h")) scrollMode = 1;
						else if (scrollText.equals("v")) scrollMode = 2;
						else scrollMode = 0;
					}
					String colorText = parser.getAttributeValue(null, "color");
					if (colorText != null) currentColor = defaultColor = Integer.parseInt(colorText, 16);
					String colorsText = parser.getAttributeValue(null, "colors");
					if (colorsText != null)
					{
						// Colours are hex values separated by colons, such as "FF0000:00FF00".
						String[] as = GameUtil.split(colorsText, ':');
						colors = new int[as.length];
						for (int idx = 0; idx < colors.length; idx++)
							colors[idx] = Integer.parseInt(as[idx], 16);
					}
					skipToEndTag(parser, elementName);
				} else if (elementName.equals("s"))
				{
					parser.next();
					String scriptText = parser.getText();
					// The script is bound to a dispatcher for this form, so its commands act here.
					script = new FormScript();
					script.setScript(scriptText);
					script.setDispatcher(new CommandDispatcher(this));
					skipToEndTag(parser, elementName);
				}
				else parseChild(parser);
				// Every child handler must leave the parser on that child's end tag.
				parser.require(XmlPullParser.END_TAG, null, elementName);
			}
		} while (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equals("form") || depth != parser.getDepth());
		// Runs after all children exist, because menus and messages measure them and tab pages are
		// moved out of subForms.
		layout(startX, startY);
		// The flag is copied only to direct sub forms, after they have finished parsing.
		if (topLevel)
		{
			for (int idx = 0; idx < subForms.size(); idx++)
			{
				((Form)subForms.elementAt(idx)).topLevel = true;
			}
		}
	}

	public final void setTemplate(CaptionTemplate handler)
	{
		template = handler;
	}

	@Override
	public final void accept(Form next)
	{
		// Stacks next on this form and marks it opened, so renderFrame runs its open script. A
		// null next clears above at the end.
		Form current = this;
		Form previous;
		for (; next != null; next = previous)
		{
			next.container = current;
			next.opened = true;
			// "fw" forms open next to the focused element
			if (next.placement != null && next.placement.equals("fw") && current.focus != null)
			{
				short fX = current.focus.posX;
				short fY = current.focus.posY;
				int rightX = fX + 10;
				int leftX = rightX - next.width;
				int belowY = fY + 10;
				int maxY = BaseScreen.screenHeight - 16 - 7 - next.height;
				if (next.width + rightX <= BaseScreen.screenWidth) leftX = rightX;
				short x = (short)leftX;
				if (belowY >= maxY) belowY = maxY;
				short y = (short)belowY;
				if (x < 0) x = 0;
				if (y < 0) y = 0;
				next.setBounds(x, y);
			}
			// Clears whatever the new form had above it before it joins this chain.
			next.accept(null);
			if (next.topLevel)
			{
				current.above = next;
				return;
			}
			// A non-top-level form offered to a top-level form goes to that form's container
			// instead. The loop then runs again with the two swapped, and the top-level form is
			// stacked back above it. This keeps top-level forms on top.
			if (!current.topLevel)
			{
				current.above = next;
				return;
			}
			current.container.accept(next);
			previous = current;
			current = next;
		}
		current.above = null;
	}

	/**
	 * Also sets the back link: a BaseScreen gets this form as its current screen, and a Form gets
	 * it as the form above.
	 */
	public final void setContainer(Node node)
	{
		if (node != null)
		{
			if (node instanceof BaseScreen) ((BaseScreen)node).currentScreen = this;
			else if (node instanceof Form) ((Form)node).above = this;
		}
		container = node;
	}

	public final void renderFrame(Graphics g, GameUi gameUi)
	{
		// The open script runs once per opening, because opened is cleared first.
		if (opened && openScript != null)
		{
			opened = false;
			getScript().run(openScript);
		}
		// Skipped when a full-size form above would cover it. renderState is seeded with
		// scrollTop, so the children draw shifted by the current scroll.
		if (above == null || !above.isFullSize())
		{
			renderState.posX = baseX;
			renderState.posY = (short)scrollTop;
			renderState.visibleHeight = availHeight;
			renderState.baseY = baseY;
			renderState.ui = gameUi;
			render(g, renderState);
		}
		// The form above is drawn after this one so it paints over it.
		if (above != null) above.renderFrame(g, gameUi);
		if (runScript != null && runOnShow)
		{
			if (touchable) repeatRate = 1;
			if (repeatRate == 0)
			{
				if (focus != previousFocus)
				{
					getScript().run(runScript);
					previousFocus = focus;
				}
			}
			else
			{
				// Example: with repeatRate 3, the script runs on every frame whose counter is a
				// multiple of 3.
				repeatCounter++;
				if (repeatCounter > 65534) repeatCounter = 0;
				if (repeatCounter % repeatRate == 0)
					getScript().run(runScript);
			}
		}
		// The timeout clock starts on the first frame with a timeout set.
		if (timeoutSeconds != null && lastTick == 0L) lastTick = BaseScreen.clockMillis;
		// elapsed time in roughly seconds (>> 10)
		if (timeoutSeconds != null && BaseScreen.clockMillis - lastTick >> 10 > Integer.parseInt(timeoutSeconds))
		{
			if (timeoutScript != null)
				getScript().run(timeoutScript);
			if (container != null)
			{
				lastTick = 0L;
				container.accept(above);
			}
		}
	}

	/**
	 * Exact name match. Tabs pass their decimal index as the name.
	 */
	public final Form findHiddenChild(String name)
	{
		if (hiddenChildren != null)
		{
			for (int i = 0; i < hiddenChildren.size(); i++)
			{
				Form form = (Form)hiddenChildren.elementAt(i);
				if (form.name != null && form.name.equals(name)) return form;
			}
		}
		return null;
	}

	@Override
	public final void update()
	{
		// Walks to the topmost form. Every key-gated form along the way needs one of its key codes
		// held, or the whole update is skipped.
		Form form = this;
		while (true)
		{
			if (form.keyGated)
			{
				boolean keycodeOK = false;
				if (form.keyCodes != null)
					for (int keyCodesLoop = 0; keyCodesLoop < form.keyCodes.length; keyCodesLoop++)
						if (form.screen.isActionHeld(form.keyCodes[keyCodesLoop]))
						{
							keycodeOK = true;
							break;
						}
				if (!keycodeOK) return;
			}
			if (form.above == null) break;
			form = form.above;
		}
		// A form with no focus takes its first focusable element. The left soft key dismisses it
		// unless overrideLeft is set.
		if (form.focus == null)
		{
			Vector v = collectFocusable(form, null);
			if (v.size() > 0)
			{
				form.previousFocus = form.focus;
				form.focus = (Element)v.firstElement();
				form.lastChange = BaseScreen.clockMillis;
			}
			if (form.overrideLeft == null && form.screen.isActionHeld(BaseScreen.keySoftLeft))
			{
				form.dismiss();
				form.screen.clearKeys();
			}
		}
		// At most one action is handled per call, in this order: the focused link's soft keys, the
		// tab keys, hot keys, link hot keys, direction, the right soft key, overrideLeft, then the
		// 0 key and forwarding to the focus.
		if (form.screen.hasKeys())
		{
			Vector v = collectFocusable(form, null);
			int totalHeight = form.renderState.posY + form.renderState.lineHeight - form.scrollTop;
			if (form.focus != null && form.focus instanceof LinkItem && (((LinkItem)form.focus).softKey1Code > 0 || ((LinkItem)form.focus).softKey2Code > 0))
			{
				int keyPressed = form.screen.firstKeyIndex();
				if (keyPressed == ((LinkItem)form.focus).softKey1Code)
				{
					if (((LinkItem)form.focus).softKey1 != null)
					{
						form.getScript().run(((LinkItem)form.focus).softKey1);
						form.screen.clearKeys();
						return;
					}
				}
				else if (keyPressed == ((LinkItem)form.focus).softKey2Code && ((LinkItem)form.focus).softKey2 != null)
				{
					form.getScript().run(((LinkItem)form.focus).softKey2);
					form.screen.clearKeys();
					return;
				}
			}
			// The star key steps to the next tab and wraps to 0 with the strip reset. Digit keys
			// select the tab whose labelKeyChar matches.
			if (form.labelCount > 0)
			{
				if (form.screen.isActionHeld(BaseScreen.keyStar))
				{
					form.selectedIndex++;
					if (form.selectedIndex > form.labelCount - 1)
					{
						form.selectedIndex = 0;
						form.firstVisible = 0;
					}
					if (form.selectedIndex > form.lastVisible) form.firstVisible++;
					form.selectIndex("" + form.selectedIndex);
					form.screen.clearKeys();
					return;
				}
				int pressed = form.screen.firstKeyIndex();
				// Tab and hot keys are ignored while an InputField has focus, except for
				// InputField types 116 and 104.
				if (pressed != -1 && (!(form.focus instanceof InputField) || ((InputField)form.focus).type == 116 || ((InputField)form.focus).type == 104))
				{
					for (int tab = 0; tab < form.labelCount; tab++)
					{
						Form tabForm = form.findHiddenChild("" + tab);
						if (tabForm != null && (tabForm.labelKeyChar - '0' == pressed || tabForm.labelKeyChar == '*' && pressed == BaseScreen.keyStar || tabForm.labelKeyChar == '#' && pressed == BaseScreen.keyHash))
						{
							if (tab != form.selectedIndex) form.selectIndex("" + tab);
							form.screen.clearKeys();
							return;
						}
					}
				}
			}
			int key = form.screen.firstKeyIndex();
			if (key != -1 && (!(form.focus instanceof InputField) || ((InputField)form.focus).type == 116 || ((InputField)form.focus).type == 104))
			{
				if (form.hotKeys != null)
				{
					// hotKeys entries are separated by colons, and each entry's first character
					// picks its key. Example: "1:#" with key 1 pressed runs the script call
					// "s1()".
					String[] as = GameUtil.split(form.hotKeys, ':');
					for (int idx = 0; idx < as.length; idx++)
						if (as[idx].charAt(0) - '0' == key || as[idx].charAt(0) == '*' && key == BaseScreen.keyStar || as[idx].charAt(0) == '#' && key == BaseScreen.keyHash || as[idx].charAt(0) == 'l' && key == BaseScreen.gameLeft || as[idx].charAt(0) == 'r' && key == BaseScreen.gameRight)
						{
							form.getScript().run("s" + as[idx] + "()");
							form.screen.clearKeys();
							return;
						}
				}
				for (int idx = 0; idx < v.size(); idx++)
				{
					Element uiElement = (Element)v.elementAt(idx);
					if (uiElement instanceof LinkItem)
					{
						LinkItem child = (LinkItem)uiElement;
						// A link with a matching hotKey gets focus and runs its command. The
						// content then scrolls so the link is in view.
						if (child.hotKey - '0' == key || child.hotKey == '*' && key == BaseScreen.keyStar || child.hotKey == '#' && key == BaseScreen.keyHash)
						{
							form.previousFocus = form.focus;
							form.focus = child;
							child.executeCommand();
							if (child.posY < form.baseY)
								form.scrollTop += form.baseY - child.posY;
							if (child.posY > form.baseY + form.availHeight)
								form.scrollTop -= child.posY - (form.baseY + form.availHeight) + BaseScreen.fontHeight;
							form.screen.clearKeys();
							return;
						}
					}
				}
			}
			int actionType;
			// Digits 2, 8, 4 and 6 act like arrows unless an InputField of a type other than 104
			// has focus.
			if (form.screen.isActionHeld(BaseScreen.gameUp) || form.screen.isActionHeld(BaseScreen.keyDigit2) && (!(form.focus instanceof InputField) || ((InputField)form.focus).type == 104))
				actionType = 0;
			else if (form.screen.isActionHeld(BaseScreen.gameDown) || form.screen.isActionHeld(BaseScreen.keyDigit8) && (!(form.focus instanceof InputField) || ((InputField)form.focus).type == 104))
				actionType = 1;
			else if (form.screen.isActionHeld(BaseScreen.gameLeft) || form.screen.isActionHeld(BaseScreen.keyDigit4) && (!(form.focus instanceof InputField) || ((InputField)form.focus).type == 104))
				actionType = 2;
			else if (form.screen.isActionHeld(BaseScreen.gameRight) || form.screen.isActionHeld(BaseScreen.keyDigit6) && (!(form.focus instanceof InputField) || ((InputField)form.focus).type == 104))
				actionType = 3;
			else actionType = -1;
			// Down, and right except on text elements, move to the next focusable element.
			// findNode is tried first. Without a result, down skips elements on the same row as
			// the focus.
			if (actionType == 1 || actionType == 3 && !(form.focus instanceof TextItem) && !(form.focus instanceof InputField && ((InputField)form.focus).type == 104))
			{
				int pos = v.indexOf(form.focus) + 1;
				if (pos < v.size())
				{
					Element found;
					if (form.focus != null) found = form.focus.findNode(form.focus, (byte)actionType);
					else found = null;
					Element target;
					search:
					{
						if (found == null && actionType == 1)
						{
							for (int idx = pos; idx < v.size(); idx++)
							{
								target = (Element)v.elementAt(idx);
								if (target.posY != form.focus.posY) break search;
							}
						}
						target = found;
					}
					if (target == null) target = (Element)v.elementAt(pos);
					// The target takes focus only if its line fits in view. Otherwise the content
					// scrolls up one font line, clamped so the bottom of the content aligns with
					// the bottom of the area.
					if (target.posY + form.renderState.lineHeight <= form.baseY + form.availHeight)
					{
						form.previousFocus = form.focus;
						form.focus = target;
						form.lastChange = BaseScreen.clockMillis;
					}
					else
					{
						form.scrollTop -= BaseScreen.fontHeight;
						if (form.renderState.posY - BaseScreen.fontHeight + form.renderState.lineHeight <= form.baseY + form.availHeight)
							form.scrollTop = form.baseY - (totalHeight - form.availHeight);
					}
				}
				else if (form.scrollTop != form.baseY - (totalHeight - form.availHeight) && totalHeight >= form.availHeight || v.size() <= 0)
				{
					form.scrollTop -= BaseScreen.fontHeight;
					if (form.renderState.posY - BaseScreen.fontHeight + form.renderState.lineHeight <= form.baseY + form.availHeight)
						form.scrollTop = form.baseY - (totalHeight - form.availHeight);
				}
				else
				{
					form.previousFocus = form.focus;
					form.focus = (Element)v.firstElement();
					form.lastChange = BaseScreen.clockMillis;
					form.scrollTop = form.baseY;
				}
				// Content that fits the area stays pinned at the top.
				if (totalHeight < form.availHeight) form.scrollTop = form.baseY;
			}
			else if (actionType == 0 || actionType == 2 && !(form.focus instanceof TextItem) && !(form.focus instanceof InputField))
			{
				int pos = v.indexOf(form.focus) - 1;
				if (pos >= 0)
				{
					Element found;
					if (form.focus != null) found = form.focus.findNode(form.focus, (byte)actionType);
					else found = null;
					Element target;
					search:
					{
						if (found == null && actionType == 0)
						{
							for (int idx = pos; idx >= 0; idx--)
							{
								target = (Element)v.elementAt(idx);
								if (target.posY != form.focus.posY) break search;
							}
						}
						target = found;
					}
					if (target == null) target = (Element)v.elementAt(pos);
					if (target.posY >= form.baseY)
					{
						form.previousFocus = form.focus;
						form.focus = target;
						form.lastChange = BaseScreen.clockMillis;
					}
					else
					{
						form.scrollTop += BaseScreen.fontHeight;
						if (form.scrollTop > form.baseY)
							form.scrollTop = form.baseY;
					}
				}
				else if (form.scrollTop == form.baseY && v.size() > 0)
				{
					form.previousFocus = form.focus;
					form.focus = (Element)v.elementAt(v.size() - 1);
					form.lastChange = BaseScreen.clockMillis;
					form.scrollTop = form.baseY - (totalHeight - form.availHeight);
				}
				else
				{
					form.scrollTop += BaseScreen.fontHeight;
					if (form.scrollTop > form.baseY)
						form.scrollTop = form.baseY;
				}
				if (totalHeight < form.availHeight) form.scrollTop = form.baseY;
			}
			else if (form.screen.isActionHeld(BaseScreen.keySoftRight))
			{
				// The right soft key is passed to a focused InputField that holds a value, leaving
				// out some input types and type 110 holding "0". Otherwise it dismisses the form.
				if (form.focus instanceof InputField && ((InputField)form.focus).type != 116 && ((InputField)form.focus).type != 97 && ((InputField)form.focus).type != 104
						&& (((InputField)form.focus).type != 110 || !((InputField)form.focus).value.equals("0"))
						&& ((InputField)form.focus).value.length() > 0)
				{
					if (form.focus != null && form.focus.posY >= form.baseY && form.focus.posY <= form.baseY + form.availHeight)
						form.focus.update();
				}
				else
				{
					form.dismiss();
					form.screen.clearKeys();
				}
			}
			else if (form.overrideLeft != null && (form.screen.isActionHeld(BaseScreen.keySoftLeft) || form.screen.isActionHeld(BaseScreen.keyStar)))
			{
				form.getScript().run(form.overrideLeft);
				form.screen.clearKeys();
			}
			else
			{
				// The 0 key returns focus to the first element and the view to the top. The
				// focused element then gets update only while it lies in the visible area.
				if (form.screen.isActionHeld(BaseScreen.keyDigit0) && !(form.focus instanceof InputField))
				{
					if (form.focus != null)
					{
						form.previousFocus = form.focus;
						form.focus = (Element)v.firstElement();
						form.lastChange = BaseScreen.clockMillis;
					}
					form.scrollTop = form.baseY;
					form.screen.clearKeys();
				}
				if (form.focus != null && form.focus.posY >= form.baseY && form.focus.posY <= form.baseY + form.availHeight)
					form.focus.update();
			}
		}
	}

	@Override
	public final void onPointer(int rawX, int rawY)
	{
		Form form = this;
		// Works only while forms are active, and always on the topmost form. After climbing the
		// chain, the loop body runs once.
		while (active)
		{
			if (form.above != null)
			{
				form = form.above;
				continue;
			}
			Vector v = collectFocusable(form, null);
			if (form.focus == null)
			{
				if (v.size() > 0)
				{
					form.previousFocus = form.focus;
					form.focus = (Element)v.firstElement();
					if (form.focus instanceof LinkItem)
					{
						form.lastChange = BaseScreen.clockMillis;
					}
				}
				if (form.overrideLeft == null && (form.buttonAt(rawX, rawY) >= 0 || form.buttonAt(rawX, rawY) >= 0))
				{
					form.dismiss();
					return;
				}
			}
			if (form.labelCount > 0)
			{
				// The tab arrows move the selection one step and stop at either end; the star key
				// wraps instead.
				if (form.arrowAt(rawX, rawY) == 0)
				{
					form.selectedIndex--;
					if (form.selectedIndex < 0) form.selectedIndex = 0;
					if (form.selectedIndex < form.firstVisible)
						form.firstVisible--;
					form.selectIndex("" + form.selectedIndex);
					return;
				}
				if (form.arrowAt(rawX, rawY) == 1)
				{
					form.selectedIndex++;
					if (form.selectedIndex > form.labelCount - 1)
						form.selectedIndex = form.labelCount - 1;
					if (form.selectedIndex > form.lastVisible) form.firstVisible++;
					form.selectIndex("" + form.selectedIndex);
					return;
				}
				if (form.hitRects != null && form.hitRects.size() > 0)
					for (int i = 0; i < form.hitRects.size(); i++)
					{
						short[] r = (short[])form.hitRects.elementAt(i);
						if (rawX >= r[0] && rawX <= r[2] && rawY >= r[1] && rawY <= r[3])
						{
							// Example: with firstVisible 2, a tap on the first rectangle selects
							// tab 2.
							form.selectedIndex = form.firstVisible + i;
							form.selectIndex("" + form.selectedIndex);
							return;
						}
					}
			}
			// buttonAt 0 or 2 runs overrideLeft, or else passes the tap to the focus. Results 1
			// and 3 dismiss the form. Any other result is a content tap.
			if (form.buttonAt(rawX, rawY) != 0 && form.buttonAt(rawX, rawY) != 2)
			{
				if (form.buttonAt(rawX, rawY) != 1 && form.buttonAt(rawX, rawY) != 3)
				{
					Element hit = null;
					for (int i = 0; i < v.size(); i++)
					{
						// When several elements are hit, the last one wins. Tapping the element
						// that already has focus passes it the tap, so the first tap focuses and a
						// second tap activates.
						Element tmp = (Element)v.elementAt(i);
						if (tmp.isHit(rawX, rawY))
						{
							hit = tmp;
							if (hit instanceof LinkItem)
							{
								form.lastChange = BaseScreen.clockMillis;
							}
						}
					}
					if (hit == form.focus && form.focus != null) form.focus.onPointer(rawX, rawY);
					if (hit != null)
					{
						form.previousFocus = form.focus;
						form.focus = hit;
					}
					if (form.thumbTop != -1)
					{
						if (form.zoneAt(rawX, rawY) == 0)
						{
							form.dragStart = rawY;
							return;
						}
						if (form.zoneAt(rawX, rawY) == 1)
						{
							// Tapping the track pages by the distance to the thumb, clamped at the
							// top or bottom. Example: baseY 20, thumbTop 50 and a tap at y 40
							// raise scrollTop by 34.
							form.scrollTop += form.baseY + 4 + form.thumbTop - rawY;
							if (form.scrollTop >= form.baseY) form.scrollTop = form.baseY;
							return;
						}
						if (form.zoneAt(rawX, rawY) == 2)
						{
							form.scrollTop -= rawY - (form.baseY + 4 + form.thumbTop + form.thumbHeight);
							if (form.scrollTop <= form.baseY - (form.contentHeight - form.availHeight))
								form.scrollTop = form.baseY - (form.contentHeight - form.availHeight);
							return;
						}
						if (form.zoneAt(rawX, rawY) == 3)
						{
							form.dragEnd = rawY;
							return;
						}
					}
					return;
				}
				form.dismiss();
			}
			else if (form.overrideLeft != null) form.getScript().run(form.overrideLeft);
			else if (form.focus != null) form.focus.onPointer(rawX, rawY);
			break;
		}
	}

	/**
	 * Shares the children array of source and reparents its children to this form. Sub forms
	 * are appended, not replaced. A null title keeps the current one. Drag, thumb and tooltip
	 * timing start over.
	 */
	public final void copyFrom(Form source)
	{
		// The array is shared, not copied, so a change made through either form is seen by both.
		children = source.children;
		childCount = source.childCount;
		for (int i = 0; i < childCount; i++)
			if (children[i] != null) children[i].parent = this;
		session = source.session;
		template = source.template;
		int pCount = source.subForms.size();
		for (int idx = 0; idx < pCount; idx++)
		{
			subForms.addElement(source.subForms.elementAt(idx));
		}
		if (source.title != null) title = source.title;
		updateInterval = source.updateInterval;
		runOnShow = source.runOnShow;
		extraTag = source.extraTag;
		timeoutSeconds = source.timeoutSeconds;
		lastTick = source.lastTick;
		onExit = source.onExit;
		runScript = source.runScript;
		upType = source.upType;
		// These reset so no scrollbar hit or drag survives from the previous content before the
		// next render.
		thumbTop = -1;
		dragStart = -1;
		dragEnd = -1;
		opened = source.opened;
		openScript = source.openScript;
		closeScript = source.closeScript;
		lastChange = 0L;
		leftKeyText = source.leftKeyText;
		rightKeyText = source.rightKeyText;
		overrideLeft = source.overrideLeft;
		repeatRate = source.repeatRate;
		visited = source.visited;
		hotKeys = source.hotKeys;
	}

	/**
	 * Returns 0 for the left soft key (x below 63 in the bottom softkeyHeight + 15 px) and 1 for
	 * the right one (the last 63 px). It returns 2 or 3 for the 30 px zones below a windowed
	 * form's bottom-left and bottom-right corners, and -1 otherwise. Example: 240×320 screen with
	 * softkeyHeight 24: x 30, y 300 gives 0.
	 */
	public final byte buttonAt(int x, int y)
	{
		if (x > 0 && y > BaseScreen.screenHeight - softkeyHeight - 15
				&& x < 63
				&& y < BaseScreen.screenHeight)
			return 0;
		else if (x > BaseScreen.screenWidth - 13 - 50
				&& y > BaseScreen.screenHeight - softkeyHeight - 15
				&& x < BaseScreen.screenWidth
				&& y < BaseScreen.screenHeight)
			return 1;
		else if (!isFullSize() && x >= posX - 3 && x <= posX + 26 && y >= posY + height && y <= posY + height + 30)
			return (byte) 2;
		else if (!isFullSize() && x >= posX + width - 26 && x <= posX + width + 3 && y >= posY + height && y <= posY + height + 30)
			return (byte) 3;
		return (byte) -1;
	}

	/**
	 * Shifts the visible tab window so that the tab falls inside it. tabText must be a decimal
	 * index.
	 * A page not yet visited is requested through the script when functionName is set; otherwise
	 * the page's content is copied in and shown from the top.
	 */
	public final void selectIndex(String tabText)
	{
		int tab = Integer.parseInt(tabText);
		// While lastVisible is still 0 (no tab render yet), the window is not shifted right.
		if (tab > lastVisible && lastVisible > 0)
		{
			firstVisible += tab - lastVisible;
			lastVisible += tab - lastVisible;
		}
		else
			if (tab < firstVisible)
			{
				lastVisible -= firstVisible - tab;
				firstVisible -= firstVisible - tab;
			}
		selectedIndex = tab;
		Form tabForm = findHiddenChild("" + selectedIndex);
		if (tabForm != null)
		{
			if (!tabForm.visited && functionName != null)
			{
				// An unvisited page with a functionName is requested by a script call that carries
				// the page index. Nothing is copied in this case, and the current content stays.
				getScript().run("action(\"r:01000024:" + functionName + ":" + selectedIndex + "\")");
			}
			else
			{
				copyFrom(tabForm);
				focus = null;
				previousFocus = null;
				renderState.lineHeight = 0;
				scrollTop = baseY;
			}
		}
	}

	public final void setItemsVisible(boolean flag)
	{
		for (int i = 0; i < childCount; i++)
		{
			Element uiElement = getChild(i);
			if (uiElement != null)
				uiElement.visible = flag;
		}
	}

	/**
	 * Returns the element before the given one, or the second element when it is first. It returns
	 * null when the element is alone or absent. Example: for [a, b, c], b gives a and a gives b.
	 */
	public final Element neighborOf(Element uiElement)
	{
		Vector v = collectFocusable(this, null);
		if (v.size() > 0) for (int idx = 0; idx < v.size(); idx++)
			if ((Element)v.elementAt(idx) == uiElement)
				return idx == 0 ? v.size() > 1 ? (Element)v.elementAt(idx + 1) : null : (Element)v.elementAt(idx - 1);
		return null;
	}

	/**
	 * Walks only the forms stacked above this one, comparing names exactly. name must not be
	 * null.
	 */
	public final Form findAbove(String name)
	{
		Form current = this;
		do
		{
			current = current.above;
			if (current == null) return null;
		} while (!name.equals(current.name));
		return current;
	}

	/**
	 * Derives the content rectangle from the outer bounds: header, padding, soft key bar and
	 * chrome, then the caption area, then the side insets and tab row. Example: a full-size,
	 * non-compact form at y 0, 240×320 with a title: baseY = 0 + 27 + 5 + 3 = 35, availHeight =
	 * 320 - 27 - 34 - 10 - 6 = 243, baseX + 13 and availWidth 214.
	 */
	public final void setBounds(int x, int y)
	{
		posX = (short) x;
		posY = (short) y;

		baseX = posX;
		availWidth = width;

		baseY = posY;
		availHeight = height;

		if (!kind.equals("menu") && !kind.equals("list"))
		{
			if (title != null)
			{
				if (isFullSize() && !isCompact())
				{
					baseY += topPadding + headerHeight;
					availHeight -= topPadding + headerHeight;
				}
				else
				{
					baseY += borderWidth + headerHeight;
					availHeight -= borderWidth + headerHeight;
				}
			}
			else if (isFullSize() && !isCompact())
			{
				baseY += topPadding + innerPadding;
				availHeight -= topPadding + innerPadding;
			}
			else
			{
				baseY += borderWidth;
				availHeight -= borderWidth;
			}
			if (isFullSize() && !isCompact())
			{
				availHeight -= topPadding + innerPadding + softkeyHeight + 2;
			}
			if (isFullSize() && !isCompact())
			{
				if (!chromeMode.equals("n"))
				{
					baseY += innerPadding;
					availHeight -= innerPadding * 2;
				}
			}
			else
			{
				availHeight -= bottomMargin;
			}
			if (upType != 110)
			{
				// Caption layout by type code. 98 is a bottom band, 108 a left column, 114 a right
				// column and 116 a top band.
				switch (upType)
				{
				case 98:
					upWidth = (short)(width - 24);
					if (upCaption != null)
					{
						if (scrollMode == 1)
							lines = new String[]{upCaption};
						else
							lines = wrapTextLines(upCaption, upWidth - 4, BaseScreen.font);
						textOffsets = new short[lines.length];
						// With an explicit height, scroll mode 2 keeps that height and marquees
						// the overflow, while other modes grow to fit. With no height, render
						// sizes the band on its first pass.
						if (upHeight > 0)
						{
							firstPass = false;
							short needed = (short)(lines.length * BaseScreen.fontHeight);
							if (upHeight < needed)
							{
								if (scrollMode == 2) scrollLimit = needed;
								else upHeight = needed;
							}
							else
							{
								scrollLimit = 0;
								scrollY = 0;
							}
						}
					}
					upX = (short)(posX + 12);
					if (upHeight > 0)
					{
						availHeight -= upHeight;
						upY = (short)(baseY + availHeight);
					}
					break;
				case 108:
					upX = baseX;
					// A side column takes upWidth from the content width and fills the full
					// content height.
					baseX += upWidth;
					availWidth -= upWidth;
					upY = baseY;
					upHeight = availHeight;
					break;
				case 114:
					availWidth -= upWidth;
					upX = (short)(baseX + availWidth);
					upY = baseY;
					upHeight = availHeight;
					break;
				case 116:
					upWidth = (short)(width - 24);
					if (upCaption != null)
					{
						if (scrollMode == 1)
							lines = wrapTextLines(upCaption, 1000, BaseScreen.font);
						else
							lines = wrapTextLines(upCaption, upWidth - 4, BaseScreen.font);
						textOffsets = new short[lines.length];
						short needed = (short)(lines.length * BaseScreen.fontHeight);
						if (upHeight < needed)
						{
							if (scrollMode == 2) scrollLimit = needed;
							else upHeight = needed;
						}
						else
						{
							scrollLimit = 0;
							scrollY = 0;
						}
					}
					availHeight -= upHeight;
					upY = baseY;
					baseY += upHeight;
					upX = (short)(posX + 12);
					break;
				default:
					break;
				}
			}
			if (isFullSize() && !isCompact())
			{
				if (chromeMode.equals("n"))
				{
					baseX += 10;
					availWidth -= 20;
				}
				else
				{
					baseX += 13;
					availWidth -= 26;
				}
			}
			else
			{
				baseX += borderWidth + 3;
				availWidth -= (borderWidth + 3) * 2;
			}
			baseY += 3;
			availHeight -= 6;
			if (labelCount > 0)
			{
				baseY += tabHeight;
				availHeight -= tabHeight;
			}
		}
		else
		{
			baseY += borderWidth;
			availHeight -= borderWidth * 2;
		}
		// Every new layout starts scrolled to the top.
		scrollTop = baseY;
	}

	public final void setKeyGated(boolean gated)
	{
		keyGated = gated;
		keyCodes = null;
	}

	@Override
	public final void onDrag(int y)
	{
		Form form;
		for (form = this; form.above != null; form = form.above) {}
		int trackHeight = form.availHeight - 8;
		if (form.dragStart != -1)
		{
			// The drag is scaled by content over track, so the thumb follows the finger. Example:
			// content 400, availHeight 200 (track 192), finger 12 px down: scrollTop changes by
			// -12 * 400 / 192 = -25, which moves the content further down the page. The result is
			// clamped between the top and the bottom.
			form.scrollTop += (form.dragStart - y) * form.contentHeight / trackHeight;
			if (form.scrollTop >= form.baseY)
			{
				form.scrollTop = form.baseY;
			}
			else if (form.scrollTop <= form.baseY - (form.contentHeight - form.availHeight))
			{
				form.scrollTop = form.baseY - (form.contentHeight - form.availHeight);
			}
			form.dragStart = y;
		}
		if (form.dragEnd != -1)
		{
			// A content drag uses the opposite sign, so the content moves with the finger.
			form.scrollTop -= (form.dragEnd - y) * form.contentHeight / trackHeight;
			if (form.scrollTop >= form.baseY)
			{
				form.scrollTop = form.baseY;
			}
			else if (form.scrollTop <= form.baseY - (form.contentHeight - form.availHeight))
			{
				form.scrollTop = form.baseY - (form.contentHeight - form.availHeight);
			}
			form.dragEnd = y;
		}
	}

	public final void focusItem(Element element)
	{
		previousFocus = focus;
		lastChange = BaseScreen.clockMillis;
		focus = element;
		// Scrolls the element into view. Elements at y 0 or above the screen's top edge are not
		// scrolled down into view.
		if (element != null)
		{
			if (element.posY > 0 && element.posY < baseY)
				scrollTop += baseY - element.posY;
			if (element.posY > baseY + availHeight)
				scrollTop -= element.posY - (baseY + availHeight) + BaseScreen.fontHeight;
		}
	}

	public final boolean isUpDefined()
	{
		return upDefined;
	}

	/**
	 * True if this form or any form above it fills the whole screen.
	 */
	public final boolean hasFullSizeForm()
	{
		for (Form form = this; !form.isFullSize(); form = form.above)
		{
			if (form.above == null) return false;
		}
		return true;
	}

	public final Form getTopForm()
	{
		Form form;
		for (form = this; form.above != null; form = form.above) {}
		return form;
	}

	/**
	 * Searches from this form first, then from the screen's current form.
	 */
	public final Form findForm(String name)
	{
		Form found = findFormIgnoreCase(name);
		if (found == null)
		{
			if (screen.getCurrentScreen() != null) found = screen.getCurrentScreen().findFormIgnoreCase(name);
			else found = null;
		}
		return found;
	}

	public final void dismiss()
	{
		// reset runs the close script before the form leaves. With updateInterval at 0 or less,
		// the container drops this form and everything above it, and a container form's runScript
		// is re-armed.
		reset();
		if (updateInterval <= 0)
		{
			if (container != null)
			{
				container.accept(null);
				if (container instanceof Form && ((Form)container).runScript != null)
					((Form)container).runOnShow = true;
			}
			messageScroll = 0;
			messageStartTime = 0;
			textOffsets = null;
			scrollY = 0;
		}
		// After the form has left, so that a form the script shows stays.
		if (onExit != null && onExit.length() > 0) getScript().run(onExit);
	}

	public final void sendAction(String text)
	{
		if (session != null) session.write(text);
	}

	/**
	 * Recomputes only when the caption actually changes, with the comparison done safely for null.
	 * The band types then get new sizes, while the positions and the content area keep their
	 * setBounds values.
	 */
	public final void setCaption(String caption)
	{
		if (upCaption == null ? caption != null : !upCaption.equals(caption))
		{
			upCaption = caption;
			if (upCaption != null)
			{
				if (scrollMode == 1) lines = new String[]{upCaption};
				else lines = wrapTextLines(upCaption, upWidth - 4, BaseScreen.font);
				textOffsets = new short[lines.length];
				if (scrollLimit > 0) scrollY = (short)(upHeight - 4);
			}
			else
			{
				lines = null;
				textOffsets = null;
				scrollY = 0;
			}
			if (upType != 110)
			{
				switch (upType)
				{
				case 98:
					upWidth = (short)(width - 24);
					if (upCaption != null)
					{
						if (scrollMode == 1) lines = new String[]{upCaption};
						else lines = wrapTextLines(upCaption, upWidth - 4, BaseScreen.font);
						textOffsets = new short[lines.length];
						if (upHeight > 0)
						{
							firstPass = false;
							short needed = (short)(lines.length * BaseScreen.fontHeight);
							if (upHeight < needed)
							{
								if (scrollMode == 2) scrollLimit = needed;
								else upHeight = needed;
							}
							else
							{
								scrollLimit = 0;
								scrollY = 0;
							}
						}
					}
					break;
				case 116:
					upWidth = (short)(width - 24);
					if (upCaption != null)
					{
						if (scrollMode == 1) lines = wrapTextLines(upCaption, 1000, BaseScreen.font);
						else lines = wrapTextLines(upCaption, upWidth - 4, BaseScreen.font);
						textOffsets = new short[lines.length];
						short needed = (short)(lines.length * BaseScreen.fontHeight);
						if (upHeight < needed)
						{
							if (scrollMode == 2) scrollLimit = needed;
							else upHeight = needed;
						}
						else
						{
							scrollLimit = 0;
							scrollY = 0;
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Only an exact match of both screen dimensions counts. Any other size is drawn as a window.
	 */
	public final boolean isFullSize()
	{
		return width == BaseScreen.screenWidth && height == BaseScreen.screenHeight;
	}

	/**
	 * Only "true" and "false" change anything. "true" also gives the "tkList" form the bottom band
	 * type.
	 */
	public final void setUpFlag(String flag)
	{
		if (flag.equals("false"))
		{
			upDefined = false;
		}
		else if (flag.equals("true"))
		{
			upDefined = true;
			String formName = getForm().name;
			if (formName != null && formName.equals("tkList"))
				upType = 98;
		}
	}

	/**
	 * Cancels any drag on the topmost form.
	 */
	@Override
	public final void onLoad()
	{
		Form form;
		for (form = this; form.above != null; form = form.above) {}
		form.dragStart = -1;
		form.dragEnd = -1;
	}

	/**
	 * Hex colour, for example "FF0000". It sets both the running colour and the colour ']' returns
	 * to.
	 */
	public final void setColor(String string)
	{
		if (string != null) currentColor = defaultColor = Integer.parseInt(string, 16);
	}

	public final void setColors(String colorList)
	{
		if (colorList != null)
		{
			String[] colorsVal = GameUtil.split(colorList, ':');
			colors = new int[colorsVal.length];
			for (int idx = 0; idx < colors.length; idx++)
				colors[idx] = Integer.parseInt(colorsVal[idx], 16);
		}
	}

	/**
	 * Colon-separated byte values, for example "3:5" gives {3, 5}.
	 */
	public final void setKeyCodes(String codes)
	{
		if (codes != null)
		{
			String[] kcStrs = GameUtil.split(codes, ':');
			keyCodes = new byte[kcStrs.length];
			for (int idx = 0; idx < kcStrs.length; idx++)
			{
				keyCodes[idx] = Byte.parseByte(kcStrs[idx]);
			}
		}
	}

	public final Element getFocus()
	{
		return focus;
	}

	public final void relayout()
	{
		layout(-32768, -32768);
	}

	public final Form getAbove()
	{
		return above;
	}

	/**
	 * Created on demand with an empty script, so forms without an "s" element can still run script
	 * strings.
	 */
	public final FormScript getScript()
	{
		if (script == null)
		{
			script = new FormScript();
			script.setScript(" ");
			script.setDispatcher(new CommandDispatcher(this));
		}
		return script;
	}

	/**
	 * The container and the form above are read before reset, then the container takes that above
	 * form. This takes this form out of the middle of the stack. The container's runScript is
	 * re-armed only when nothing was above, and accept(null) finally clears this form's own above
	 * link.
	 */
	public final void detach()
	{
		Node owner = container;
		Form aboveForm = above;
		reset();
		if (owner != null)
		{
			owner.accept(aboveForm);
			if (owner instanceof Form && aboveForm == null && ((Form)owner).runScript != null)
				((Form)owner).runOnShow = true;
		}
		accept(null);
	}

	@Override
	public final void reset()
	{
		focus = null;
		previousFocus = null;
		runOnShow = false;
		if (closeScript != null) getScript().run(closeScript);
		lastTick = 0L;
	}
}
