/*
 * Row lays out and paints one table row (a tr element) inside a RowPanel parent whose children are
 * all Cells. parseAttributes reads hide, the h or h2 height spec and roll, then parses the cells.
 * render takes its width from the parent and splits it across the cells: sized cells (percent,
 * pixel or character units) are served first, and the rest share what remains. Before painting, it
 * copies panel colours or styles into the cells and applies focus highlights. It then positions
 * and renders each cell while tracking the tallest one, draws the borders, and returns a state
 * placed just below the row.
 */
package ui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.ui.Graphics;

import org.xmlpull.v1.XmlPullParser;

/**
 * <tr>
 * @see RowPanel
 * @see Cell
 */
public final class Row extends HtmlContainer {
	// 高度高度值
	short heightValue = -32768;
	// 高度单位
	// 0:  未设置 / 非法设置
	// 1:  百分比
	// 2:  像素
	byte heightUnit = 0;
	/**
	 * A value of "y" caps the row height at the availHeight it already has.
	 */
	public String roll;
	String heightSpec;
	public Row(Element parent) {
		this.parent = parent;
	}
	
	/**
	 * 显示表格横行
	 */
	@Override
	public final RenderState render(Graphics g, RenderState state) {
		// 未设置为不显示的情况下才绘制
		if (!visible) { return state; }
		
		width = parent.availWidth;
		availWidth = width;
		baseX = posX = parent.baseX;
		short top = state.posY;
		int height = 0;

		// 表格单元总数量
		short count = this.childCount;
		// 表格单元间的距离
		int gap = ((RowPanel) parent).gap;
		// 表格横行总可用宽度
		int availWidth = this.availWidth - (count - 1) * gap;

		if (count > 0) {
			// 非空白的表格横行，指定每个表格单元宽度

			// 记录表格单元具体宽度
			int[] w = new int[count];
			int aw = 0;
			// 为已设置宽度的表格单元指定宽度
			int countx = 0;
			for (int i = 0; i < count; i++) {
				Cell cell = (Cell) this.getChild(i);	
				if (cell.widthUnit == 1) {
					// A percentage applies to the width left after gaps, so 50% of 196 gives 98.
					w[i] = cell.widthValue * availWidth / 100;
					aw += w[i];
					countx ++;
				} else if (cell.widthUnit == 2) {
					w[i] = cell.widthValue;
					aw += w[i];
					countx ++;
				} else if ((cell.widthUnit == 3)) {
					// Character widths are the count times BaseScreen.charWidthUnit, plus 4 px of
					// padding.
					w[i] = cell.widthValue * BaseScreen.charWidthUnit + 4;
					aw += w[i];
					countx ++;					
				}
			}
			// 为剩余的表格单元指定宽度
			if (count - countx > 0) {
				
				// 每个单元平均宽度
				int mw = (availWidth - aw) / (count - countx);

				// 将剩余空间分配给尚有未设置为宽度的单元
				for (int i = 0; i < count; i++) {
					// A zero entry marks an unsized cell, but a sized cell whose computed width
					// came out 0 also receives mw here.
					if (w[i] == 0) {
						w[i] = mw;
						aw += w[i];
					}
				}
				// 平均之后是否有余，如果有余则平均分配给每一单元
				int extra = (availWidth - aw) % (count - countx) >= (count - countx) * 2 / 3 ? 1 : 0;
				for (int i = 0; i < w.length; i++) {
					w[i] += extra;
				}
			} else {
				// 没有剩余空间分配给其余单元
				// 但是若设置的单元总宽度小于行可用宽度
				// 将剩余空间分配给最后一个单元
				if (aw < availWidth) {
					// When every cell has a set width and they fall short, the last cell absorbs
					// the slack.
					w[count - 1] += availWidth - aw;
				}
 			}
			
			// 设置表格单元宽度
			
			// 在xml源文件里，每一个<td>标签都对应一个Cell对象，
			// 在显示时，使用Row的width和availWidth来动态指定Cell的实际显示宽度
			// 表格边框宽度为1个像素，如果对于相邻的两个表格单元，gap为0，
			// 则两个表格单元间将共用一条边
			int x = posX;
			
			// 表格有边框，表格单元间的间隙至少有两个像素，
			// 因此间隙不为零时需要将其附近的表格单元的背景色设置为和表格单元的背景一致
			if (gap > 0) {
				// Only cells still at -1 take the panel colour; the assignment persists into later
				// renders.
				if (((RowPanel) parent).bgColor != -1) {
					for (int i = 0; i < count; i++) {
						Element cell = this.getChild(i);
						if (cell.bgColor == -1) {
							cell.bgColor = ((RowPanel) parent).bgColor;
						}
					}
				} else if (((RowPanel) parent).style != null) {
					String pcellstyle = ((RowPanel) parent).style;
					for (int i = 0; i < count; i++) {
						Element cell = this.getChild(i);
						if (cell instanceof Cell) {
							if (((Cell) cell).style == null) {
								((Cell) cell).style = pcellstyle;
							}
						}
					}
				}
			}
			
			// 焦点在本行内时整行高亮
			if(((RowPanel) parent).rowStyle != null) {
				// If the focused item is any focusable in this row, every cell gets 0x444444.
				// Otherwise each non-matching entry resets the cells to the panel colour.
				Vector focusList = collectFocusable(this,null);
				for(int j=0;j< focusList.size();j++){
					if(this.getForm().getFocus() == focusList.elementAt(j)){
						for(int i=0;i<count;i++){
							this.getChild(i).bgColor = 0x444444;
						}
						break;
					} else {
						for(int i=0;i<count;i++){
							this.getChild(i).bgColor = ((RowPanel) parent).bgColor;
						}
					}
				}
			}
			// 焦点在本行内时高亮对应的单元
			if(((RowPanel) parent).columnStyle != null) {
				Vector focusList = collectFocusable(this,null);
				for(int j=0;j< focusList.size();j++){
					if(this.getForm().getFocus() == focusList.elementAt(j)){
						// The cell one index after the focused item's position in the focus list
						// is painted red. When the first focusable has focus, cell 2 is also set
						// to black.
						this.getChild(j+1).bgColor = 0x911818;
						if(++j == 1){
							this.getChild(2).bgColor = 0x000000;
						}
						break;
					} else {
						for(int i=0;i<count;i++){
							this.getChild(i).bgColor = 0x000000;
						}
					}
				}
			}
	
			// 设置表格单元起始点
			for (int i = 0; i < count; i++) {
				Element cell = this.getChild(i);
				cell.posX = (short)x;
				cell.posY = top;
				// Content is inset 1 px inside each cell's border, so availWidth is the width
				// minus 2.
				cell.baseX = (short)(cell.posX + 1);
				cell.baseY = (short)(cell.posY + 1);
				cell.width = (short)w[i];
				cell.availWidth = (short)(cell.width - 2);
				x += cell.width;
				if (i < count - 1) {
					x += gap;
				}				
				state.posX = cell.baseX;
				state.posY = cell.baseY;
				state.lineHeight = 0;
				state = cell.render(g, state);
				state.posY ++;
				
				// The height is measured from the row top and clamped to at least 1 px. Each
				// cell's availHeight uses the running maximum, so earlier cells may get a smaller
				// value than later ones.
				int h = state.posY + state.lineHeight - top;
				if ( h <= 0) {h = 1;}
				if (height < h) {
					height = h;
				}
				//表格的高度必须大于 h
				if (height < this.availHeight) {
					height = this.availHeight;
				} else if (this.availHeight > 0){
					if (roll != null && roll.equals("y")) {
						height = this.availHeight;
					}
				}
				cell.availHeight = (short)(height - 2 - 1);
			}
			this.availHeight = (short)height;
			
			//行不能为空，必须有高度
			if (this.availHeight == 1) {
				// An empty row would come out 1 px high, so it is forced to 12.
				this.availHeight = 12;
			}

			// 绘制边框，通常表格单元的范围将比其显示出的差一个像素
			// 实际上实际显示出的表格单元四个边的坐标与其真实范围重合，
			// 是为了保证发光条刚好能盖住表格单元的边框
			int rowX = posX;
			// Borders are drawn only when the state reports itself visible.
			if (state.isVisible()) {
				g.setColor(0x6A6A6A);
				for (int i = 0; i < count; i++) {
					// lineStyle "n" draws no borders; "h2" adds a second border one pixel inside
					// the first.
					if (((RowPanel) parent).lineStyle == null || !((RowPanel) parent).lineStyle.equals("n")) {
						g.drawRoundRect(rowX, top, w[i], height, 5, 5);
						if (((RowPanel) parent).lineStyle != null && ((RowPanel) parent).lineStyle.equals("h2")) {
							g.drawRoundRect(rowX + 1, top + 1, w[i] - 2, height - 2, 4, 4);
						}
						rowX += w[i];
						if (i < count - 1) {
							rowX += gap;
						}
					}
				}
			}
		} else if (this.availHeight > 0) {
			// A row with no cells keeps whatever height it already had.
			height = this.availHeight;
		}

		// The caller continues from the panel's left edge, directly below this row.
		state.posX = parent.baseX;
		state.posY = (short)(top + height);
		state.lineHeight = 0;
		
		return state;
	}

	@Override
	public final void parseAttributes(XmlParser parser) throws IOException {
		// The depth is saved so parsing ends at this row's own closing tr.
		depth = parser.getDepth();
		this.readName(parser);
		String hide = parser.getAttributeValue(null, "hide");
		if (hide != null && !hide.equals("n")) {
			visible = false;
		}
		// 取得xml文件里指定的行高度,并解析行高度的值和单位，
		// 目前只支持像素或百分比两种高度单位
		// 可以使用%来表示百分比,百分比不能大于100
		heightSpec = parser.getAttributeValue(null, "h");
		String h2 = parser.getAttributeValue(null, "h2");
		if (h2 != null && !h2.equals("")) {
			// h2, when present and not empty, overrides h.
			heightSpec = h2;
		}
		roll = parser.getAttributeValue(null, "roll");
		// 取得标签中h字段的值
		if (heightSpec != null) {
			heightSpec = heightSpec.trim();
			// 若h字段为空，采用默认行高度
			if (heightSpec.length() != 0) {
				try {
					// 按照%计算的表格单元高度，比如<tr h="50%">...</tr>行高度指定
					if (heightSpec.indexOf('%') >= 0) {
						// 读取百分比，若百分比数字不合法将采用默认的行高度
						heightSpec = heightSpec.substring(0, heightSpec.length() - 1);
						heightUnit = 1;
					}
					// 否则以像素为单位设置
					else {
						heightUnit = 2;
					}
					// 保存表格单元高度
					int value = Integer.parseInt(heightSpec);
					heightValue = (short) value;
					// A percentage is clamped to 100, so "150%" gives 100; pixel values are not
					// clamped.
					if (heightUnit == 1 && value > 100) {
						heightValue = 100;
					}

				} catch (Exception e) {
					// 行高度不合法时视为未设置
					heightUnit = 0;
				}
			}
		}
		
		do {
			parser.next();
			String tag = parser.getName();
			// 2: 开始标签, 3: 结束标签
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				parseChild(parser);
				parser.require(XmlPullParser.END_TAG, null, tag);
			}
			// The loop ends only at an END_TAG named tr at the recorded depth.
			if (parser.getEventType() != XmlPullParser.END_TAG) {
				continue;
			} else if (!parser.getName().equals("tr")) {
				continue;
			} else if (depth != parser.getDepth()) {
				continue;
			} else {
				return;
			}
		} while(true);
	}
}
