/*
 * Shows a block of wrapped text split into pages, with an optional title, a page indicator between
 * two arrows, and inline colour markers. render works in two passes: while lines is null it only
 * sizes the box and wraps content into lines and pages, and the next call draws the current page;
 * setText clears lines to force a new layout. update turns held keys or a stored tap into page
 * changes, and at the last page it runs the script named by next. onPointer stores the tap and
 * calls update at once. isHit and hitZone share one layout: a bottom strip one font row high,
 * split into a left arrow zone, a 40-pixel centre and a right arrow zone.
 */
package ui;

import java.io.IOException;

import main.GameMain;

import javax.microedition.ui.Graphics;
import main.GameUtil;

public final class TextItem extends Element {
    String content;
    String nextAction;
    /**
     * Text rows per page, taken from "ln"; it also gives the row count used for the height when no
     * height is available.
     */
    byte linesPerPage = 3;
    /**
     * Wrapped content; null means layout is pending, and the next render only measures.
     */
    String[] lines;
    /**
     * Total pages, rounded up: 7 lines at 3 per page give 3 pages, and no lines give 0.
     */
    byte pageCount = 0;
    /**
     * 1-based page on screen; update stops a step back at 1 and a step forward at pageCount.
     */
    byte currentPage = 1;
    boolean framed = true;
    String title;
    String titlePosition;
    /**
     * Last tap position, read by update and reset to 0 after each update.
     */
    private int touchY = 0;
    private int touchX = 0;
    /**
     * Colours used in order for successive '[' markers on a page, parsed from the "colors"
     * attribute.
     */
    private int[] colors = new int[]{16777215};
    String style;
    /**
     * Kept between characters and lines, so a colour opened by '[' continues until ']'.
     */
    public int currentColor = 16777215;
    String widthAttr;
    String heightAttr;
    /**
     * Pixel height of the text area, not counting the title and pager rows.
     */
    int rowHeight;

    public TextItem(Element p) {
        this.parent = p;
    }

    // 0 = left page arrow area, 1 = right page arrow area, -1 = elsewhere
    private int hitZone(int x, int y) {
        // Example: a width of 200 puts the 40-pixel centre from posX + 80 to posX + 120. The left
        // zone is then strictly between posX and posX + 80 and the right zone strictly between
        // posX + 120 and posX + 200, both in the bottom font row.
        if (x > this.posX && y > this.posY + this.height - BaseScreen.fontHeight && x < this.posX + ((this.width - 40) >> 1) && y < this.posY + this.height) {
            return 0;
        }
        if (x <= this.posX + ((this.width - 40) >> 1) + 40 || y <= this.posY + this.height - BaseScreen.fontHeight || x >= this.posX + this.width || y >= this.posY + this.height) {
            return -1;
        }
        return 1;
    }

    /**
     * Width is either pixels or a percentage of the parent's available width, centred in the
     * parent; with no "w" the box fills the parent. A "#n" height means n text rows plus the pager
     * row, plus one more row when title is set, so "#4" with fontHeight 12 and a title gives 72.
     * With no "h" the height is left for render to compute.
     */
    private void resolveSize() {
        if (this.widthAttr != null) {
            if (this.widthAttr.indexOf('%') < 0) {
                this.width = Short.parseShort(this.widthAttr);
            } else {
                this.width = (short)(Integer.parseInt(this.widthAttr.substring(0, this.widthAttr.indexOf('%'))) * this.parent.availWidth / 100);
            }
            this.availWidth = this.width;
            this.baseX = this.posX = (short)(this.parent.baseX + ((this.parent.availWidth - this.availWidth) / 2));
        } else {
            this.width = this.parent.availWidth;
            this.availWidth = this.width;
            this.baseX = this.posX = this.parent.baseX;
        }
        if (this.heightAttr != null) {
            if (this.heightAttr.indexOf('%') >= 0) {
                this.height = (short)(this.parent.availHeight * Integer.parseInt(this.heightAttr.substring(0, this.heightAttr.indexOf('%'))) / 100);
                this.availHeight = this.height;
            } else if (this.heightAttr.indexOf('#') >= 0) {
                // The count is read from index 1, so the '#' must be the first character.
                this.rowHeight = (short)(Short.parseShort(this.heightAttr.substring(1)) * BaseScreen.fontHeight);
                if (this.title != null) {
                    this.height = (short)(this.rowHeight + (BaseScreen.fontHeight * 2));
                } else {
                    this.height = (short)(this.rowHeight + BaseScreen.fontHeight);
                }
                this.availHeight = this.height;
            } else {
                this.height = Short.parseShort(this.heightAttr);
                this.availHeight = this.height;
            }
        }
    }

    /**
     * Reads the attributes and then skips to the element's "p" end tag. The title must be read
     * before resolveSize, because a "#n" height adds a row for it. Sizing here uses the parent's
     * available size at parse time and is done again on the first render.
     */
    @Override
    public final void parseAttributes(XmlParser parser) throws IOException {
        int linesLoop = 0;
        readName(parser);
        this.title = parser.getAttributeValue(null, "tl");
        this.content = parser.getAttributeValue(null, "c");
        this.widthAttr = parser.getAttributeValue(null, "w");
        this.heightAttr = parser.getAttributeValue(null, "h");
        String ln = parser.getAttributeValue(null, "ln");
        // An empty ln keeps the default of 3 lines per page.
        if (ln != null && ln.length() > 0) {
            this.linesPerPage = Byte.parseByte(ln);
        }
        this.style = parser.getAttributeValue(null, "style");
        resolveSize();
        String bg = parser.getAttributeValue(null, "bc");
        if (bg != null) {
            this.bgColor = Integer.parseInt(bg, 16);
        }
        // Any value of nr, even an empty one, turns off the frame.
        if (parser.getAttributeValue(null, "nr") != null) {
            this.framed = false;
        }
        this.titlePosition = parser.getAttributeValue(null, "tlp");
        this.nextAction = parser.getAttributeValue(null, "next");
        String colorsString = parser.getAttributeValue(null, "colors");
        // colors is a ':'-separated list of hex values, matched in order to the '[' markers.
        if (colorsString != null) {
            String[] split = GameUtil.split(colorsString, ':');
            this.colors = new int[split.length];
            while (linesLoop < this.colors.length) {
                this.colors[linesLoop] = Integer.parseInt(split[linesLoop], 16);
                linesLoop++;
            }
        }
        skipToEndTag(parser, "p");
    }

    @Override
    public final boolean isFocusable() {
        return true;
    }

    /**
     * The first call after construction or setText lays out and draws nothing; each later call
     * draws the current page and moves state.posY down.
     */
    @Override
    public final RenderState render(Graphics graphics, RenderState state) {
        if (this.lines != null) {
            this.posX = state.posX;
            this.baseX = this.posX;
            this.posY = state.posY;
            this.baseY = this.posY;
            // With bgColor -1 a styled box is drawn; otherwise the box is a rounded fill in that
            // colour.
            if (this.bgColor == -1) {
                GameUi.drawStyledBox(graphics, this.posX, this.posY, this.width, this.height, (byte)-1, false);
            } else {
                graphics.setColor(this.bgColor);
                graphics.fillRoundRect(this.posX, this.posY, this.width, this.height, 5, 5);
            }
            byte colorCounter = 0;
            int topInset = 0;
            // A title takes one font row at the top and pushes the text down by topInset. With tlp
            // "l" it is drawn left-aligned with no band; otherwise it is centred on a coloured
            // band.
            if (this.title != null) {
                topInset = BaseScreen.fontHeight;
                if ("l".equals(this.titlePosition)) {
                    graphics.setColor(16777215);
                    graphics.drawString(this.title, this.posX + 2, this.posY + 2, 20);
                } else {
                    graphics.setColor(5733575);
                    graphics.fillRect(this.posX, this.posY, this.width, BaseScreen.fontHeight);
                    graphics.setColor(16777215);
                    graphics.drawString(this.title, this.posX + (this.width >> 1), this.posY + 2, 17);
                }
            }
            graphics.setColor(16777215);
            for (int ln = 0; ln < this.linesPerPage; ln++) {
                int lineIndex = ((this.currentPage - 1) * this.linesPerPage) + ln;
                if (lineIndex < this.lines.length) {
                    String line = this.lines[lineIndex];
                    int x = this.posX + 3;
                    int y = this.posY + topInset + (ln * BaseScreen.fontHeight);
                    // colorCounter runs across the whole page rather than per line, so the third
                    // '[' on a page takes the third colour. Once the list is used up, each further
                    // '[' reuses the last colour.
                    int[] lineColors = this.colors;
                    for (int charIndex = 0; charIndex < line.length(); charIndex++) {
                        char ch = line.charAt(charIndex);
                        // '[' switches to the next configured color, ']' back to white
                        if (ch == '[') {
                            if (lineColors != null) {
                                if (colorCounter < lineColors.length) {
                                    this.currentColor = lineColors[colorCounter];
                                    colorCounter = (byte) (colorCounter + 1);
                                } else {
                                    this.currentColor = lineColors[lineColors.length - 1];
                                }
                            } else {
                                this.currentColor = 16777215;
                            }
                            // Markers are replaced by spaces, which are drawn and take up a
                            // space's width.
                            ch = ' ';
                        } else if (ch == ']') {
                            this.currentColor = 16777215;
                            ch = ' ';
                        }
                        graphics.setColor(this.currentColor);
                        graphics.drawChar(ch, x, y);
                        // x moves by each character's own font width, so proportional fonts line
                        // up.
                        x += BaseScreen.font.charWidth(ch);
                    }
                }
            }
            // The pager row is left out only for a styled box with at most one page.
            if (this.style == null || this.pageCount > 1) {
                if (this.getForm().getFocus() == this) {
                    graphics.setColor(5733575);
                    // Focus is shown by filling the 40-pixel centre of the pager row.
                    graphics.fillRect(this.posX + ((this.width - 40) >> 1), this.posY + this.height - BaseScreen.fontHeight, 40, BaseScreen.fontHeight);
                }
                // While focused, the arrows are pushed outward by GameMain.tickCount % 3, which
                // is 0 to 2 pixels. The vertical offset centres a 15-pixel icon in the pager row.
                GameUi.rightIcon.drawFrame(graphics, (this.posX + ((this.width - 40) >> 1)) - 12 - ((this.getForm().getFocus() != this ? 0 : GameMain.tickCount % 3)), (this.posY + this.height - BaseScreen.fontHeight) + (((BaseScreen.fontHeight + 1) - 15) / 2), 0, GameUi.transformRotate90);
                GameUi.rightIcon.drawFrame(graphics, this.posX + ((this.width - 40) >> 1) + 40 + ((this.getForm().getFocus() != this ? 0 : GameMain.tickCount % 3)), (this.posY + this.height - BaseScreen.fontHeight) + (((BaseScreen.fontHeight + 1) - 15) / 2), 0, 0);
                graphics.setColor(16777215);
                // Page indicator such as "2/5", centred on the box.
                graphics.drawString(new StringBuilder(String.valueOf(this.currentPage)).append("/").append(this.pageCount).toString(), this.posX + (this.width >> 1), this.posY + this.height - BaseScreen.fontHeight, 17);
            }
            if (this.framed) {
                GameUi.drawFramedRect(graphics, this.posX, this.posY, this.width, this.height, 0);
            }
            // Moves the cursor down by the box height plus 3 pixels of spacing.
            state.posY += this.height + 3;
        } else {
            // Layout pass: sizes the box, wraps the text with a 3-pixel margin on each side (text
            // starts at posX + 3), and counts the pages.
            resolveSize();
            this.lines = wrapText(this.content, this.availWidth - 6, BaseScreen.font);
            if (this.lines.length % this.linesPerPage == 0) {
                this.pageCount = (byte) (this.lines.length / this.linesPerPage);
            } else {
                this.pageCount = (byte) ((this.lines.length / this.linesPerPage) + 1);
            }
            // rowHeight is what remains of availHeight after the title row and the pager row;
            // style "new" with a single page has no pager row. rowHeight is at least two font
            // rows. Without an available height it is linesPerPage rows.
            if (this.availHeight > 0) {
                if (this.title != null) {
                    if (!(this.pageCount == 1 && "new".equals(this.style))) {
                        this.rowHeight = this.availHeight - (BaseScreen.fontHeight * 2);
                    } else {
                        this.rowHeight = this.availHeight - BaseScreen.fontHeight;
                    }
                } else if (this.pageCount == 1 && "new".equals(this.style)) {
                    this.rowHeight = this.availHeight;
                } else {
                    this.rowHeight = this.availHeight - BaseScreen.fontHeight;
                }
                if (this.rowHeight < BaseScreen.fontHeight * 2) {
                    this.rowHeight = BaseScreen.fontHeight * 2;
                }
            } else {
                this.rowHeight = BaseScreen.fontHeight * this.linesPerPage;
            }
            // The condition reduces to availHeight > 0 and availHeight >= rowHeight; in that case
            // the given height already fits and height is left as it is. Otherwise height is
            // rebuilt from rowHeight: fontHeight 12, 3 lines, no title and style null give
            // rowHeight 36 and height 48.
            if ((this.availHeight <= 0 || this.availHeight >= this.rowHeight) && this.availHeight > 0) {
                return state;
            }
            if (this.title != null) {
                if (this.pageCount != 1 || !"new".equals(this.style)) {
                    this.height = (short)(this.rowHeight + (BaseScreen.fontHeight * 2));
                } else {
                    this.height = (short)(this.rowHeight + BaseScreen.fontHeight);
                }
            } else if (this.pageCount == 1 && "new".equals(this.style)) {
                this.height = (short)this.rowHeight;
            } else {
                this.height = (short)(this.rowHeight + BaseScreen.fontHeight);
            }
            this.availHeight = this.height;
        }
        return state;
    }

    /**
     * True inside the 40-pixel centre of the pager row, which the first test rules out point by
     * point, or inside either arrow zone found by hitZone.
     */
    @Override
    public final boolean isHit(int x, int y) {
        if (x <= this.posX + ((this.width - 40) >> 1) || y <= this.posY + this.height - BaseScreen.fontHeight || x >= this.posX + ((this.width - 40) >> 1) + 40 || y >= this.posY + this.height) {
            return (hitZone(x, y) == 0 || hitZone(x, y) == 1) ? true : false;
        }
        return true;
    }

    /**
     * Handles one input per call in priority order: previous page, then next page, then confirm.
     */
    @Override
    public final void update() {
        Form form = getForm();
        // Step back, stopping at page 1.
        if (form.screen.isActionHeld(BaseScreen.gameLeft) || hitZone(this.touchX, this.touchY) == 0) {
            this.currentPage = (byte) (this.currentPage - 1);
            if (this.currentPage <= 0) {
                this.currentPage = 1;
            }
            this.touchY = 0;
            this.touchX = 0;
        } else if (form.screen.isActionHeld(BaseScreen.gameRight) || hitZone(this.touchX, this.touchY) == 1) {
            // Step forward; a step past the last page stays on it and runs next when it is set.
            this.currentPage = (byte) (this.currentPage + 1);
            if (this.currentPage > this.pageCount) {
                this.currentPage = this.pageCount;
                if (this.nextAction != null) {
                    form.getScript().run(this.nextAction);
                }
            }
        } else if (form.screen.isActionHeld(BaseScreen.gameFire) || form.screen.isActionHeld(BaseScreen.keySoftLeft) || form.buttonAt(this.touchX, this.touchY) == 0) {
            // Confirm (fire, soft-left or a tap on form button 0) acts as a forward step when next
            // is set; otherwise it runs the form's overrideLeft script, if there is one.
            if (this.nextAction != null) {
                this.currentPage = (byte) (this.currentPage + 1);
                if (this.currentPage > this.pageCount) {
                    this.currentPage = this.pageCount;
                    form.getScript().run(this.nextAction);
                }
            } else {
                if (form.overrideLeft != null) {
                    form.getScript().run(form.overrideLeft);
                }
            }
        }
        // Keys and the stored tap are cleared so that one press moves one page.
        form.screen.clearKeys();
        this.touchY = 0;
        this.touchX = 0;
    }

    /**
     * Stores the tap where update's hitZone and buttonAt checks read it, then handles it at once;
     * update resets it to 0.
     */
    @Override
    public final void onPointer(int mx, int my) {
        this.touchX = mx;
        this.touchY = my;
        update();
    }

    /**
     * Clearing lines makes the next render rewrap the text and recount the pages; currentPage
     * keeps its value.
     */
    @Override
    public final void setText(String s) {
        this.content = s;
        this.lines = null;
    }
}
