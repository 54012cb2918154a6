/*
 * Lays out and paints a block of child rows, and builds that block from markup. parseAttributes
 * reads the attributes and the child elements up to the matching "tb" end tag. render sizes the
 * block against its parent and insets it for a rim. It then splits the free height among its Row
 * children and paints a background using the contentHeight from the previous pass. Next it renders
 * each child while moving the shared RenderState cursor down, and at the end records contentHeight
 * and draws the rim frame. findNode moves focus to an earlier or later child group at the same row
 * index and hands the search to the parent when nothing focusable is found.
 */
package ui;

import java.io.IOException;

import javax.microedition.ui.Graphics;

import org.xmlpull.v1.XmlPullParser;

public final class RowPanel extends HtmlContainer {
    String lineStyle;
    /**
     * Raw "h" attribute: either a pixel count or a number followed by '%' taken of the parent's
     * available height; null leaves availHeight as it was.
     */
    String heightAttr;
    /**
     * Raw "w" attribute: either a pixel count or a number followed by '%' taken of the parent's
     * available width; null makes the block as wide as the parent.
     */
    String widthAttr;
    /**
     * "r0" insets the contents by 4 pixels on each side and "r1" or "r2" by 6, and also picks the
     * frame drawn around the block; any other value means no inset and no frame.
     */
    public String rim;
    public String style;
    public String bgLogo;
    public String rowStyle;
    public String columnStyle;
    /**
     * -1 until parsed; after that it holds the "lnum" attribute, or the number of parsed children
     * when that attribute is absent.
     */
    public int lineNumber = -1;
    /**
     * Full height including both rim insets, measured at the end of each render; the background
     * fill near the start of render reads the value left by the previous call, because the
     * children have not been laid out yet.
     */
    short contentHeight = 0;
    /**
     * Extra pixels added between consecutive children; any non-zero value also turns off the
     * background fill.
     */
    public int gap = 0;

    public RowPanel(Element p) {
        this.parent = p;
    }

    @Override
    public final RenderState render(Graphics g, RenderState state) {
        if (this.visible) {
            int i;
            if (this.parent != null) {
                // A fixed width is centred in the parent: with a parent availWidth of 240 and
                // w="200", baseX is the parent's baseX plus 20. A percentage is taken of the
                // parent's availWidth, so "50%" of 240 gives 120, placed 60 pixels in.
                if (this.widthAttr != null) {
                    if (this.widthAttr.indexOf('%') < 0) {
                        this.width = Short.parseShort(this.widthAttr);
                        this.availWidth = this.width;
                        this.baseX = this.posX = (short)(this.parent.baseX + ((this.parent.availWidth - this.availWidth) / 2));
                    } else {
                        this.width = (short)(this.parent.availWidth * Integer.parseInt(this.widthAttr.substring(0, this.widthAttr.indexOf('%'))) / 100);
                        this.availWidth = this.width;
                        this.baseX = this.posX = (short)(this.parent.baseX + ((this.parent.availWidth - this.availWidth) / 2));
                    }
                } else {
                    this.width = this.parent.availWidth;
                    this.availWidth = this.width;
                    this.baseX = this.posX = this.parent.baseX;
                }
                // The height attribute only sets availHeight, the budget shared by the rows below;
                // the drawn height is measured after the children render.
                if (this.heightAttr != null && !(this.parent instanceof Cell)) {
                    if (this.heightAttr.indexOf('%') < 0) {
                        this.availHeight = Short.parseShort(this.heightAttr);
                        this.baseY = this.posY = this.parent.baseY;
                    } else {
                        this.availHeight = (short)(this.parent.availHeight * Integer.parseInt(this.heightAttr.substring(0, this.heightAttr.indexOf('%'))) / 100);
                        this.baseY = this.posY = this.parent.baseY;
                    }
                } else if (this.heightAttr != null && (this.parent instanceof Cell)) {
                    if (this.heightAttr.indexOf('%') < 0) {
                        this.availHeight = Short.parseShort(this.heightAttr);
                        this.baseY = this.posY = this.parent.baseY;
                    } else if (this.parent.availHeight > 0) {
                        // Inside a Cell, a percentage is applied only once the cell has a positive
                        // availHeight, and it is taken of that height plus 2; otherwise
                        // availHeight keeps its previous value.
                        this.availHeight = (short)((this.parent.availHeight + 2) * Integer.parseInt(this.heightAttr.substring(0, this.heightAttr.indexOf('%'))) / 100);
                        this.baseY = this.posY = this.parent.baseY;
                    }
                }
            }
            // The rim inset moves the left edge and the cursor in and takes the inset off both
            // sides of width and height; availHeight is reduced only when it is positive, so an
            // unset height stays 0.
            if (this.rim != null && this.rim.equals("r0")) {
                this.baseX += 4;
                state.posY += 4;
                this.width -= 8;
                this.availWidth = this.width;
                if (this.availHeight > 0) {
                    this.availHeight -= 8;
                }
            } else if (this.rim != null && (this.rim.equals("r1") || this.rim.equals("r2"))) {
                this.baseX += 6;
                state.posY += 6;
                this.width -= 12;
                this.availWidth = this.width;
                if (this.availHeight > 0) {
                    this.availHeight -= 12;
                }
            }
            state.posX = this.baseX;
            // Spacing above the block: outside a Cell, each child after the first in its parent
            // moves down by the previous line height plus 3; inside a Cell only the previous line
            // height is added.
            if (this.parent == null || !(this.parent instanceof Cell)) {
                if (this.parent != null && ((HtmlContainer) this.parent).indexOf(this) > 0) {
                    state.posY += state.lineHeight + 3;
                }
            } else {
                state.posY += state.lineHeight;
            }
            // pY is the outer top of the block including the rim, so the fills and the frame start
            // above the inset cursor.
            int pY = state.posY;
            int pX = state.posX;
            if (this.rim != null && this.rim.equals("r0")) {
                pY -= 4;
            } else if (this.rim != null && (this.rim.equals("r1") || this.rim.equals("r2"))) {
                pY -= 6;
            }
            // Cleared after it has been used for the spacing above, so the value carried into the
            // first child is 0.
            state.lineHeight = 0;
            int compShares = 0;
            short totalRows = this.childCount;
            int[] num = new int[totalRows];
            // First pass: rows with heightUnit 1 get that percentage of this block's availHeight
            // (only when it is positive), and rows with heightUnit 2 get heightValue pixels; empty
            // rows are marked -1 whatever their unit.
            if (totalRows > 0) {
                compShares = 0;
                for (i = 0; i < totalRows; i++) {
                    if (getChild(i) instanceof Row) {
                        Row curRow = (Row) getChild(i);
                        if (curRow.heightUnit == 1 && this.availHeight > 0) {
                            num[i] = (this.availHeight * curRow.heightValue) / 100;
                        } else if (curRow.heightUnit == 2) {
                            num[i] = curRow.heightValue;
                        }
                        if (curRow.childCount == 0) {
                            num[i] = -1;
                            compShares++;
                        }
                    }
                }
                i = 0;
                // empty rows share the height left over by the filled ones
                if (compShares > 0) {
                    // usedTh sums the current availHeight of the non-empty rows, not the values
                    // just put in num. With availHeight 100, filled rows holding 60 and two empty
                    // rows, each empty row gets 20. If the share would be under 4 pixels, or
                    // nothing is left over, each empty row gets 4.
                    int usedTh = 0;
                    for (int j = 0; j < totalRows; j++) {
                        if (getChild(j) instanceof Row) {
                            Row tmp = (Row) getChild(j);
                            if (tmp.childCount > 0 && tmp.availHeight > 0) {
                                usedTh += tmp.availHeight;
                            }
                        }
                    }
                    if (this.availHeight > usedTh && ((this.availHeight - usedTh) / compShares) >= 4) {
                        i = (this.availHeight - usedTh) / compShares;
                    } else {
                        i = 4;
                    }
                }
                // When compShares is 0 no entry is -1, so the i = 0 set above is never written
                // into num.
                for (int k = 0; k < totalRows; k++) {
                    if (num[k] == -1) {
                        num[k] = i;
                    }
                }
            }
            // Only positive heights are applied; a row with no unit or a zero result keeps the
            // availHeight it already had.
            for (i = 0; i < totalRows; i++) {
                if (num[i] > 0) {
                    getChild(i).availHeight = (short)num[i];
                }
            }
            // The background is inset by the rim at the top (rimY) and over its total height
            // (rimH), so it covers only the area inside the frame.
            int rimY = 0;
            int rimH = 0;
            if (this.rim != null && this.rim.equals("r0")) {
                rimY = 4;
                rimH = 8;
            } else if (this.rim != null && (this.rim.equals("r1") || this.rim.equals("r2"))) {
                rimY = 6;
                rimH = 12;
            }
            // An explicit bc colour takes precedence over style, and neither is painted when gap
            // is non-zero.
            if (this.bgColor != -1) {
                if (this.gap == 0) {
                    g.setColor(this.bgColor);
                    g.fillRoundRect(pX, pY + rimY, this.width, this.contentHeight - rimH, 5, 5);
                }
            } else if (this.style != null && this.gap == 0) {
                if (this.style.equals("hb")) {
                    g.setColor(7434609);
                    g.fillRoundRect(pX, pY + rimY, this.width, this.contentHeight - rimH, 5, 5);
                } else if (this.style.equals("b")) {
                    g.setColor(7434609);
                    g.fillRoundRect(pX, pY + rimY, this.width, this.contentHeight - rimH, 5, 5);
                } else if (this.style.equals("nl")) {
                    g.setColor(3618615);
                    g.fillRoundRect(pX, pY + rimY, this.width, this.contentHeight - rimH, 5, 5);
                } else if (this.style.equals("d")) {
                    g.setColor(1513239);
                    g.fillRoundRect(pX, pY + rimY, this.width, this.contentHeight - rimH, 5, 5);
                } else if (this.style.equals("dd")) {
                    g.setColor(1513239);
                    g.fillRoundRect(pX, pY + rimY, this.width, this.contentHeight - rimH, 5, 5);
                } else if (this.style.equals("g")) {
                    // Gradient painted one pixel row at a time with blendColor, from step 0 to h.
                    // The first and last rows are narrowed by 2 pixels on each side and the second
                    // and second-last rows by 1, which rounds the corners.
                    int border = 7434609;
                    int dark = 1513239;
                    int h = this.contentHeight - rimH;
                    i = 0;
                    while (i < h) {
                        g.setColor(blendColor(border, dark, i, h));
                        if (i == 0 || i == h - 1) {
                            g.fillRect(pX + 2, pY + rimY + i, this.width - 4, 1);
                        } else if (i == 1 || i == h - 2) {
                            g.fillRect(pX + 1, pY + rimY + i, this.width - 2, 1);
                        } else {
                            g.fillRect(pX, pY + rimY + i, this.width, 1);
                        }
                        i++;
                    }
                } else if (this.style.equals("gr")) {
                    g.setColor(3618615);
                    g.fillRoundRect(pX, pY + rimY, this.width, this.contentHeight - rimH, 5, 5);
                    g.setColor(1513239);
                    // Grid over a filled rectangle: horizontal lines every 4 pixels starting 2
                    // below the top, and vertical lines every 6 pixels starting 2 right of the
                    // left edge. With an inner height of 20, horizLines is (20 - 4) / 4 = 4, and
                    // lines are drawn at offsets 2, 6, 10, 14 and 18.
                    for (int line = 0, horizLines = (this.contentHeight - rimH - 4) / 4; line <= horizLines; line++) {
                        g.drawLine(pX, (pY + rimY) + 2 + (line * 4), (this.width + pX) - 1, (pY + rimY) + 2 + (line * 4));
                    }
                    for (int line = 0, vertLines = (this.width - 4) / 6; line <= vertLines; line++) {
                        g.drawLine(pX + 2 + (line * 6), pY + rimY, pX + 2 + (line * 6), (pY + rimY) + (this.contentHeight - rimH) - 1);
                    }
                }
            }
            int usedHeight = 0;
            short index = 0;
            while (index < this.childCount) {
                // the last row takes whatever height is still free
                if (index == this.childCount - 1) {
                    if (index == 0) {
                        // A single row is stretched to the full availHeight but never shrunk.
                        if (this.availHeight > 0 && getChild(index).availHeight < this.availHeight) {
                            getChild(index).availHeight = this.availHeight;
                        }
                    } else if (this.availHeight > 0 && usedHeight < this.availHeight) {
                        // With more than one row, the last row gets what is left less one pixel.
                        // For example, availHeight 100 with one earlier row of 40 and a gap of 2
                        // gives usedHeight 42, so the last row gets 57.
                        getChild(index).availHeight = (short)((this.availHeight - usedHeight) - 1);
                    }
                }
                // The child moves the shared cursor, and state is reassigned because render
                // returns the state to continue with.
                state = getChild(index).render(g, state);
                if (index < this.childCount - 1) {
                    state.posY += this.gap;
                }
                // usedHeight counts each child's availHeight after its render, plus one gap
                // between each pair, in the same order that the gaps are added to posY.
                usedHeight += getChild(index).availHeight;
                if (index < this.childCount - 1) {
                    usedHeight += this.gap;
                }
                index++;
            }
            // Bottom rim inset, so the cursor ends below the frame.
            if (this.rim != null && this.rim.equals("r0")) {
                state.posY += 4;
            } else if (this.rim != null && (this.rim.equals("r1") || this.rim.equals("r2"))) {
                state.posY += 6;
            }
            // Measured from the outer top, so it includes both insets; an r0 block whose children
            // move the cursor down by 30 ends with a contentHeight of 38.
            this.contentHeight = (short)(state.posY - pY);
            // Inside a Cell, the block is made at least as tall as the cell's availHeight plus 2.
            if (this.parent != null && (this.parent instanceof Cell) && this.contentHeight < this.parent.availHeight) {
                this.contentHeight = (short)(this.parent.availHeight + 2);
            }
            // Nothing is framed or spaced when the block measures 1 pixel or less.
            if (state.posY - pY > 1) {
                if (this.rim != null && this.rim.equals("r0")) {
                    // pX is the inset left edge, so the frame moves back out by the inset and
                    // widens by twice that amount.
                    GameUi.drawFramedRect(g, pX - 4, pY, this.width + 8, this.contentHeight, 0);
                } else if (this.rim != null && this.rim.equals("r1")) {
                    GameUi.drawFramedRect(g, pX - 6, pY, this.width + 12, this.contentHeight, 1);
                } else if (this.rim != null && this.rim.equals("r2")) {
                    GameUi.drawFramedRect(g, pX - 6, pY, this.width + 12, this.contentHeight, 2);
                }
                // Adds 3 pixels below each block that is not its parent's last child, except
                // inside a Cell.
                if (this.parent != null && ((HtmlContainer) this.parent).indexOf(this) != ((HtmlContainer) this.parent).childCount - 1 && !(this.parent instanceof Cell)) {
                    state.posY += 3;
                }
            }
        }
        return state;
    }

    /**
     * Expects from to sit in a row whose parent group is a direct child of this panel. Direction 0
     * searches the groups before that group, nearest first, and direction 1 searches the groups
     * after it. In each group it takes the row at the same index and returns that row's first
     * focusable child. Any other direction, or no match, passes the search up with this panel as
     * the origin.
     */
    @Override
    public final Element findNode(Element from, byte direction) {
        HtmlContainer fromRow = (HtmlContainer) from.parent;
        HtmlContainer fromGroup = (HtmlContainer) fromRow.parent;
        int rowIndex = fromGroup.indexOf(fromRow);
        int groupIndex = indexOf(fromGroup);
        if (direction == 0) {
            for (int p = groupIndex - 1; p >= 0; p--) {
                if (this.childCount > 0) {
                    int i = 0;
                    HtmlContainer g = (HtmlContainer) getChild(p);
                    // Groups whose getChild returns null for rowIndex are skipped, and so are
                    // empty rows.
                    if (!(g == null || g.getChild(rowIndex) == null)) {
                        HtmlContainer r = (HtmlContainer) g.getChild(rowIndex);
                        if (r != null && r.childCount > 0) {
                            while (i < r.childCount) {
                                if (!r.getChild(i).isFocusable()) {
                                    i++;
                                } else {
                                    return r.getChild(i);
                                }
                            }
                        }
                    }
                }
            }
        } else if (direction == 1) {
            for (int p = groupIndex + 1; p < this.childCount; p++) {
                if (this.childCount > 0) {
                    int i = 0;
                    HtmlContainer g = (HtmlContainer) getChild(p);
                    if (!(g == null || g.getChild(rowIndex) == null)) {
                        HtmlContainer r = (HtmlContainer) g.getChild(rowIndex);
                        if (r != null && r.childCount > 0) {
                            while (i < r.childCount) {
                                if (!r.getChild(i).isFocusable()) {
                                    i++;
                                } else {
                                    return r.getChild(i);
                                }
                            }
                        }
                    }
                }
            }
        }
        return this.parent.findNode(this, direction);
    }

    /**
     * Must be called with the parser on this element's start tag. Its depth is recorded so the
     * closing loop can tell this element's end tag from a nested one with the same name.
     */
    @Override
    public final void parseAttributes(XmlParser parser) throws IOException {
        this.depth = parser.getDepth();
        this.lineStyle = parser.getAttributeValue(null, "ln");
        if (this.lineStyle == null) {
            this.lineStyle = "h1";
        }
        this.rim = parser.getAttributeValue(null, "rim");
        this.widthAttr = parser.getAttributeValue(null, "w");
        this.heightAttr = parser.getAttributeValue(null, "h");
        String ln = parser.getAttributeValue(null, "lnum");
        if (ln != null) {
            this.lineNumber = Integer.parseInt(ln);
        }
        // An empty style, bc, gap or gap2 is ignored rather than parsed, so that field keeps its
        // default.
        String temp = parser.getAttributeValue(null, "style");
        if (temp != null && !temp.equals("")) {
            this.style = temp;
        }
        this.bgLogo = parser.getAttributeValue(null, "bglogo");
        temp = parser.getAttributeValue(null, "rs");
        // rs is kept only when it starts with "r", and cols only when it starts with "cs1".
        if (temp != null && temp.startsWith("r")) {
            this.rowStyle = temp;
        }
        temp = parser.getAttributeValue(null, "cols");
        if (temp != null && temp.startsWith("cs1")) {
            this.columnStyle = temp;
        }
        temp = parser.getAttributeValue(null, "bc");
        if (temp != null && !temp.equals("")) {
            // The bc value is parsed as hexadecimal.
            this.bgColor = Integer.parseInt(temp, 16);
        }
        temp = parser.getAttributeValue(null, "gap");
        if (temp != null && !temp.equals("")) {
            this.gap = Integer.parseInt(temp);
        }
        // gap2 is read after gap, so it wins when both are given.
        temp = parser.getAttributeValue(null, "gap2");
        if (temp != null && !temp.equals("")) {
            this.gap = Integer.parseInt(temp);
        }
        temp = parser.getAttributeValue(null, "hide");
        // Any hide value other than "n" hides the block, and render then draws nothing and returns
        // the state unchanged.
        if (temp != null && !temp.equals("n")) {
            this.visible = false;
        }
        readName(parser);
        // read child elements until the closing tag at this element's depth
        do {
            parser.next();
            // The name is taken before parseChild moves the parser, so require checks the end tag
            // of the same element that started.
            String name = parser.getName();
            // Each child parses its own subtree and must leave the parser on its end tag.
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                parseChild(parser);
                parser.require(XmlPullParser.END_TAG, null, name);
            }
        } while (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equals("tb") || this.depth != parser.getDepth());
        // Without lnum, the line number is the count of children read, for example 3 for a block
        // with three rows.
        if (ln == null) {
            this.lineNumber = this.childCount;
        }
    }
}
