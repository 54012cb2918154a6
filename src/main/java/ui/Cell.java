/*
 * Cell holds one table cell (a td element), with the layout and painting that Row drives.
 * parseAttributes reads the width spec (w or w2), style, bglogo, flash, bc and hide, then parses
 * child elements until the matching closing td at the recorded depth. Before calling render, Row
 * sets the cell's position, width, availWidth and availHeight. render then paints a background
 * chosen by bgColor or style and overlays a green flash fill timed by main.GameMain.flashTick.
 * Last, it renders each child in order and threads the RenderState through them.
 */
package ui;

import java.io.IOException;

import javax.microedition.ui.Graphics;

import org.xmlpull.v1.XmlPullParser;

/**
 * <td>
 * @see Row
 * @see RowPanel
 */
public final class Cell extends HtmlContainer {
	public String style;	// 样式
	public String bgLogo;	// 背景logo
	/**
	 * -32768 marks an unset width; Row reads widthValue together with widthUnit to compute the
	 * cell's pixel width.
	 */
	short widthValue = -32768;
	// 宽度单位
	// 0:  未设置 / 非法设置
	// 1:  百分比
	// 2:  像素
	// 3:  字符
	byte widthUnit = 0;
	public String flash;	// 闪烁
	
	public Cell(Element parent) {
		this.parent = parent;
	}

	/**
	 * 显示表格单元
	 */
	@Override
	public final RenderState render(Graphics g, RenderState state) {

		// 未设置为不显示的情况下才绘制
		if (!visible) { return state; }

		// 填充颜色
		int left = state.posX - 1;
		// The fill starts one pixel left of state.posX and is two pixels wider than availWidth, so it
		// also covers the one-pixel border that Row leaves around the content area.
		int width = availWidth + 2;
		
		// 自定义背景色
		// 自定义背景色时忽略bg
		if (bgColor != -1)
		{
			g.setColor(bgColor);
			// A bgColor of -1 means no custom colour, so only then does the style attribute pick
			// the fill.
			g.fillRoundRect(left, state.posY, width, availHeight, 5, 5);		
		}
		// 背景
		else if (style != null) {
			
			if (style.equals("hb")) {
				g.setColor(0x717171);
				g.fillRoundRect(left, state.posY, width, availHeight,5,5);
			} 
			else if (style.equals("b")) {
				g.setColor(0x717171);
				g.fillRoundRect(left, state.posY, width, availHeight,5,5);
			} 
			else if (style.equals("nl")) {
				g.setColor(0x373737);
				g.fillRoundRect(left, state.posY, width, availHeight,5,5);
			} 
			else if (style.equals("d")) {
				g.setColor(0x171717);
				g.fillRoundRect(left, state.posY, width, availHeight,5,5);
			} 
			else if (style.equals("dd")) {
				g.setColor(0x171717);
				g.fillRoundRect(left, state.posY, width, availHeight,5,5);
			} 
			// 逐行渐变，首尾两行向内收缩成圆角
			else if (style.equals("g")) {
				for(int i = 0;i<availHeight;i++) {
					g.setColor(blendColor(0x717171,0x171717,i,availHeight));
					// Each row of the gradient is one pixel high, and the ends are inset to fake
					// rounded corners: with width 50, rows 0 and last span 46 px, rows 1 and
					// second-to-last span 48, the rest 50.
					if(i==0||i==availHeight-1) {
						g.fillRect(left+2, state.posY+i, width-4, 1);
					} else if(i==1||i==availHeight-2) {
						g.fillRect(left+1, state.posY+i, width-2, 1);
					} else {
						g.fillRect(left, state.posY+i, width, 1);
					}
				}
			}
			// 网格
			else if (style.equals("gr")) {
				g.setColor(0x373737);
				g.fillRoundRect(left, state.posY, width, availHeight, 5, 5);
				g.setColor(0x171717);
				// Horizontal grid lines run every 4 px, starting 2 px down; with availHeight 20,
				// (20-4)/4 = 4, so i runs 0..4 and lines fall at offsets 2, 6, 10, 14, 18.
				for (int i = 0; i <=  (availHeight - 4) / 4; i++) {
					g.drawLine(left ,state.posY + 2 + i * 4, left  + width  - 1, state.posY + 2 + i*4);
				}
				// Vertical lines run every 6 px from 2 px in; with width 30, (30-4)/6 = 4 gives
				// lines at offsets 2, 8, 14, 20, 26.
				for (int i = 0; i <=  (width - 4) / 6; i++) {
					g.drawLine(left + 2 + i * 6, state.posY, left + 2 + i*6, state.posY + availHeight - 1 );
				}
			}
			// 按钮
			else if (style.equals("btn")) {
				LinkItem btn = null;
				// The focus colours apply only when the cell holds exactly one child and that
				// child is a LinkItem.
				if (this.childCount == 1 && getChild(0) instanceof LinkItem) {
					btn = (LinkItem)(getChild(0));
				}
				// 高光
				if (btn != null && this.getForm().getFocus() == btn) {
					g.setColor(0x911818);
				} else {
					g.setColor(0x484848);
				}
				g.fillRoundRect(left, state.posY, width, availHeight/2,4,4);
				// 阴影
				if (btn != null && this.getForm().getFocus() == btn) {
					g.setColor(0x6D1212);
				} else {
					g.setColor(0x484848);
				}
				// The lower half gets one extra pixel so an odd height loses no row to integer
				// division: availHeight 11 gives halves of 5 and 6.
				g.fillRoundRect(left, state.posY+availHeight/2, width, availHeight/2 + 1,4,4);
			}
		}
		
		// 闪烁
		if (flash != null) {
			g.setColor(0x00FF00);
			if (flash.equals("ff")) {			// 快速闪烁
				// With "ff" the fill is drawn on two of every three ticks; with "fs" it is drawn
				// on four of every five.
				if (main.GameMain.flashTick % 3 > 0) {
					g.fillRoundRect(left, state.posY, width, availHeight,5,5);
				}
			} else if (flash.equals("fs")) {	// 慢速闪烁
				if (main.GameMain.flashTick % 5 > 0) {
					g.fillRoundRect(left, state.posY, width, availHeight,5,5);
				}				
			}
		}
		
		// 表格单元里包含表格的情况
		for (int i = 0 ; i < childCount ; i++) {
			Element child = getChild(i);
			// For a nested table, the base is shifted one pixel up and left and availWidth is
			// widened by 2, so its border lies on the cell's own border; baseX, baseY and
			// availWidth are restored once the child has rendered.
			if (child instanceof RowPanel) {
				baseX--;
				baseY--;
				state.posY--;
				availWidth += 2;
			}
			state = getChild(i).render(g, state);
			if (child instanceof RowPanel) {
				baseX++;
				baseY++;
				state.posY--;
				availWidth -= 2;
			}
		}
		return state;
	}

	/**
	 * 解析单元属性
	 */
	@Override
	public final void parseAttributes(XmlParser parser) throws IOException {
		// The depth is saved so the loop below stops only at the closing td at this level, not at
		// one inside a nested table.
		depth = parser.getDepth();	
		this.readName(parser);
		String w = parser.getAttributeValue(null, "w");
		String w2 = parser.getAttributeValue(null, "w2");
		// w2 takes precedence over w; a missing or empty w2 falls back to w.
		if (w2 == null || w2.equals("")) {
			w2 = w;
		}
		if (w2 != null) {
			w2 = w2.trim();
			if (w2.length() != 0) {
				try {
					// The '%' is taken to be the last character and "30%" gives 30 with unit 1.
					// '#' is taken to be the first and "#8" gives 8 with unit 3. Anything else is
					// read as pixels.
					if (w2.indexOf('%') >= 0) {
						w2 = w2.substring(0, w2.length() - 1);
						widthUnit = 1;
					} else if (w2.indexOf('#') >= 0) {
						w2 = w2.substring(1);
						widthUnit = 3;
					} else {
						widthUnit = 2;
					}
					int value = Integer.parseInt(w2);
					// Values of 100 or more are not stored, which leaves widthValue at -32768 while
					// the unit stays set.
					if (value < 100) {
						widthValue = (short) value;
					}
				} catch (Exception e) {
					// On a failed parse the unit goes back to 0, so Row treats the cell as unsized
					// and gives it a share of the leftover width.
					widthUnit = 0;
				}
			}
		}
		String style = parser.getAttributeValue(null, "style");
		if (style != null && !style.equals("")) {
			this.style = style;
		}
		this.bgLogo = parser.getAttributeValue(null, "bglogo");
		this.flash = parser.getAttributeValue(null, "flash");
		// 自定义背景色
		String bc = parser.getAttributeValue(null, "bc");
		if (bc != null && !bc.equals("")) {
			// bc is read as hexadecimal RGB, e.g. "444444" gives 0x444444, and it then overrides
			// any style fill in render.
			this.bgColor = Integer.parseInt(bc, 16);
		}
		String hide = parser.getAttributeValue(null, "hide");
		// Any hide value other than "n", including an empty string, hides the cell.
		if (hide != null && !hide.equals("n")) {
			visible = false;
		}
	
		do {
			parser.next();
			String tag = parser.getName();
			// 不管什么情况，跳出标签结束之前的内容是没有必要滴
			parseText(parser);
			// 2: 开始标签, 3: 结束标签
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				// parseChild consumes the child element, and require then checks that the parser
				// sits on that child's end tag.
				parseChild(parser);
				parser.require(XmlPullParser.END_TAG, null, tag);
			}
			// The loop keeps reading until it reaches an END_TAG named td at the depth recorded
			// above.
			if (parser.getEventType() != XmlPullParser.END_TAG) {
				continue;
			} else if (!parser.getName().equals("td")) {
				continue;
			} else if (depth != parser.getDepth()) {
				continue;
			} else {
				return;
			}
		} while(true);
	}
}
