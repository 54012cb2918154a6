/*
 * Reads a "b" element's attributes into fields and draws it in the form's flowing layout.
 * parseAttributes must run first, because it sets type, and type decides whether "c" becomes a
 * done/total pair, three clock parts or plain text. render then draws that state each frame, may
 * rewrite a zero total, and advances the shared RenderState. isFocusable and isHit work from the
 * position and size that render last stored.
 */
package ui;

import java.io.IOException;
import main.GameMain;

import javax.microedition.ui.Graphics;
import main.GameUtil;

/**
 * An element whose tag ends in "b": a boxed text (type 0), a progress bar (types 1 and 2) or a
 * clock of hours, minutes and seconds (type 3).
 */
public final class BarItem extends Element {
    /**
     * The text drawn in the box. For the progress types it holds the raw "done/total" string, and
     * it becomes "--/--" once a zero total is reset.
     */
    public String content;

    String widthSpec;

    /**
     * 0 is boxed text, 1 and 2 are progress bars and 3 is a clock. Any other value draws only the
     * framing box and the content.
     */
    public byte type;

    /**
     * Both come from "c" as done over total. render fills done * cw / total pixels of the bar and
     * divides by progressTotal.
     */
    public int progressTotal;

    public int progressDone;

    /**
     * The four colours get their defaults in the constructor and are replaced by the hex
     * attributes lc, cc, pcb and pcd.
     */
    public int captionColor;

    public int contentColor;

    public int progressBackColor;

    public int progressFillColor;

    /**
     * From "lab". When set, render draws it at the left edge and moves the content right and
     * narrower.
     */
    public String caption;

    /**
     * The clock parts are kept as strings and drawn exactly as they are, so a part such as "07"
     * keeps its leading zero.
     */
    public String hour;

    public String minute;

    public String second;

    /**
     * From "nt". Zero draws the whole content with the font; any other value draws digits as
     * sprite icons.
     */
    public byte numberStyle;

    public String command;

    public String deleteKey;

    public BarItem(Element parent) {
        // progressTotal starts at 1 so the progress division in render has a divisor. numberStyle
        // starts at 1, so digits are drawn as icons.
        this.captionColor = 16777215;
        this.contentColor = 16777215;
        this.progressBackColor = 16752439;
        this.progressFillColor = 6949632;
        this.hour = "0";
        this.minute = "0";
        this.second = "0";
        this.progressTotal = 1;
        this.numberStyle = (byte) 1;
        this.command = null;
        // The parent must be set before render runs, because render reads the parent's availWidth.
        this.parent = parent;
    }

    // Draws text centred in the box; with a non-zero numberStyle digits are drawn as icons.
    private static void drawText(Graphics g, String text, int x, int y, int width, int height, byte numberStyle) {
        // Digits take 7 px and other characters take their font width. Width 80 with 30 px of text
        // starts 25 px in. Width 0 starts at x.
        if (numberStyle != 0) {
            // The first pass only measures the text, so the second pass can start already centred.
            int textWidth = 0;
            int len = text.length();
            for (int i = 0; i < len; i++) {
                char cc = text.charAt(i);
                if (GameUtil.isDigitChar(cc)) {
                    textWidth += 7;
                } else {
                    textWidth += BaseScreen.font.charWidth(cc);
                }
            }
            int dx = (((width > 0) ? width : textWidth) - textWidth) / 2;
            dx += x;
            int end = text.length();
            for (int i = 0; i < end; i++) {
                char c = text.charAt(i);
                // isDigitChar must accept only '0'..'9'; any other character would make the
                // Byte.parseByte below throw.
                if (GameUtil.isDigitChar(c)) {
                    // Digit d uses icon 482 + d, centred as if 10 px tall.
                    GameMain.resources.drawSysSprite(g,
                            482 + Byte.parseByte(String.valueOf(c)), dx, (height - 10) / 2 + y);
                    dx += 7;
                } else {
                    g.drawChar(c, dx, (height - BaseScreen.fontHeight) / 2 + y);
                    dx += BaseScreen.font.charWidth(c);
                }
            }
        } else {
            // The shift binds looser than the minus, so this is (width - textWidth) / 2.
            g.drawString(text, x + (width - BaseScreen.font.stringWidth(text) >> 1), (height - BaseScreen.fontHeight) / 2 + y, 20);
        }
    }

    /**
     * Returns the same state object it was given. That object is advanced past this item only when
     * the item is drawn.
     */
    @Override
    public final RenderState render(Graphics g, RenderState state) {
        // Items with a del key, and hidden items, draw nothing and leave the layout position
        // unchanged.
        if (this.deleteKey == null && this.visible) {
            // Short.MIN_VALUE means no width was given. The parent's available width, when set,
            // overrides both.
            if (this.width == Short.MIN_VALUE)
                this.width = 80;
            if (this.parent.availWidth != Short.MIN_VALUE)
                this.width = this.parent.availWidth;
            // The height is the font height plus 4 px of padding. Type 2 uses a fixed 26 px for
            // its bar graphic.
            this.height = (short) (BaseScreen.fontHeight + 4);
            if (this.type == 2)
                this.height = 26;
            this.posX = state.posX;
            this.posY = state.posY;
            // Content starts 4 px in and is 8 px narrower than the box, which leaves a 4 px margin
            // on each side.
            int x = this.posX + 4;
            int cw = this.width - 8;
            // Type 3 is drawn without the framing box.
            if (this.type != 3)
                GameUi.drawStyledBox(g, this.posX, this.posY, this.width, this.height + 1, (byte) 2, (getForm().getFocus() == this));
            if (this.caption != null) {
                g.setColor(this.captionColor);
                g.drawString(this.caption, x, this.posY + (this.height - BaseScreen.fontHeight >> 1), 20);
                // A label pushes the content right and narrows it. With posX 10, width 100 and a
                // 20 px label, x is 36 and cw is 72.
                x = this.posX + 4 + BaseScreen.font.stringWidth(this.caption) + 2;
                cw = this.width - 8 - BaseScreen.font.stringWidth(this.caption) - 4;
            }
            int p;
            switch (this.type) {
                case 0:
                    g.setColor(0);
                    g.fillRect(x, this.posY + 4, cw, this.height - 8);
                    g.setColor(2236962);
                    // drawRect covers one pixel more than its size, so a height of height - 9
                    // outlines exactly the filled rows.
                    g.drawRect(x, this.posY + 4, cw, this.height - 8 - 1);
                    break;
                case 1:
                    g.setColor(0);
                    g.fillRect(x, this.posY + 4, cw, this.height - 8);
                    // A zero total is reset to 0 of 1 and shown as "--/--". The change stays in
                    // the item.
                    if (this.progressTotal == 0) {
                        this.progressTotal = 1;
                        this.progressDone = 0;
                        this.content = "--/--";
                    }
                    // Multiplying before dividing keeps the fraction: done 3, total 10 and cw 60
                    // give 3 * 60 / 10 = 18 px.
                    p = this.progressDone * cw / this.progressTotal;
                    // With done 1, total 100 and cw 60, p is 0, so a 3 px stub still shows that
                    // some progress exists.
                    if (this.progressDone > 0 && p == 0) {
                        GameUi.drawGradientRect(g, x, this.posY + 4, 3, this.height - 8, this.progressBackColor, this.progressFillColor);
                    } else {
                        GameUi.drawGradientRect(g, x, this.posY + 4, this.progressDone * cw / this.progressTotal, this.height - 8, this.progressBackColor, this.progressFillColor);
                    }
                    g.setColor(2236962);
                    g.drawRect(x, this.posY + 4, cw, this.height - 8 - 1);
                    break;
                case 2:
                    if (this.progressTotal == 0) {
                        this.progressTotal = 1;
                        this.progressDone = 0;
                        this.content = "--/--";
                    }
                    // Type 2 draws its own bar from done and total. cw is the only width it gets,
                    // and the content text is drawn over the bar afterwards.
                    GameUi.drawProgressBar(g, x, this.posY + 2, cw, this.progressDone, this.progressTotal);
                    break;
            }
            if (this.content != null) {
                g.setColor(this.contentColor);
                // Laid out right to left: seconds, minutes, then hours. Each value sits left of
                // its icon, and icons are 21 px apart.
                if (this.type == 3) {
                    // With posX 0, width 100 and no caption, x starts at 4, cw is 92, and the
                    // seconds icon goes at 4 + 92 - 19 = 77.
                    x += cw - 19;
                    GameUi.drawSysSprite(g, 451, x, this.posY + (this.height - 17) / 2);
                    // Each value is measured with the font even when numberStyle draws it as 7 px
                    // digit icons, so the gap before an icon follows the font width.
                    x -= BaseScreen.font.stringWidth(this.second) + 2;
                    drawText(g, this.second, x, this.posY, 0, this.height, this.numberStyle);
                    x -= 21;
                    GameUi.drawSysSprite(g, 450, x, this.posY + (this.height - 17) / 2);
                    x -= BaseScreen.font.stringWidth(this.minute) + 2;
                    drawText(g, this.minute, x, this.posY, 0, this.height, this.numberStyle);
                    x -= 21;
                    GameUi.drawSysSprite(g, 449, x, this.posY + (this.height - 17) / 2);
                    x -= BaseScreen.font.stringWidth(this.hour) + 2;
                    drawText(g, this.hour, x, this.posY, 0, this.height, this.numberStyle);
                } else {
                    drawText(g, this.content, x, this.posY, cw, this.height, this.numberStyle);
                }
            }
            // Items flow along the row with a 3 px gap; the row height is kept for the next line
            // break.
            state.lineHeight = this.height;
            state.posX += this.width + 3;
        }
        return state;
    }

    @Override
    public final void parseAttributes(XmlParser p) throws IOException {
        readName(p);
        this.widthSpec = p.getAttributeValue(null, "w");
        String str = p.getAttributeValue(null, "del");
        if (str != null)
            this.deleteKey = str;
        str = p.getAttributeValue(null, "cmd");
        // Assigned even when the attribute is absent, so a reparse without "cmd" clears an earlier
        // command.
        this.command = str;
        str = p.getAttributeValue(null, "alt");
        if (str != null && str.length() > 0)
            this.label = str;
        str = p.getAttributeValue(null, "t");
        // The type must be read before "c", because it decides how the content is parsed.
        if (str != null && str.length() > 0)
            this.type = Byte.parseByte(str);
        str = p.getAttributeValue(null, "nt");
        if (str != null && str.length() > 0)
            this.numberStyle = Byte.parseByte(str);
        str = p.getAttributeValue(null, "lab");
        // Also assigned even when absent, so no "lab" means no caption.
        this.caption = str;
        str = p.getAttributeValue(null, "c");
        this.content = str;
        if (this.content != null) {
            // Types 1 and 2 expect "done/total", so "3/10" gives 3 and 10. Without a '/' the
            // substring call throws.
            if (this.type == 1 || this.type == 2) {
                int i = this.content.indexOf("/");
                // trim lets "3 / 10" parse. Text that is not a number throws
                // NumberFormatException.
                this.progressDone = Integer.parseInt(this.content.substring(0, i).trim());
                this.progressTotal = Integer.parseInt(this.content.substring(i + 1).trim());
            } else if (this.type == 3 && this.content.indexOf(':') > 0) {
                this.hour = GameUtil.getField(this.content, 0);
                this.minute = GameUtil.getField(this.content, 1);
                this.second = GameUtil.getField(this.content, 2);
            }
        }
        str = p.getAttributeValue(null, "lc");
        // Colours are hex digits without a prefix.
        if (str != null && str.length() > 0)
            this.captionColor = Integer.parseInt(str, 16);
        str = p.getAttributeValue(null, "cc");
        if (str != null && str.length() > 0)
            this.contentColor = Integer.parseInt(str, 16);
        str = p.getAttributeValue(null, "pcb");
        if (str != null && str.length() > 0)
            this.progressBackColor = Integer.parseInt(str, 16);
        str = p.getAttributeValue(null, "pcd");
        if (str != null && str.length() > 0)
            this.progressFillColor = Integer.parseInt(str, 16);
        // Consumes input up to the closing "b" tag, so the caller's parser resumes after this
        // element.
        skipToEndTag(p, "b");
    }

    @Override
    public final boolean isFocusable() {
        // Only items that carry a command can take focus.
        return (this.command != null && this.visible);
    }

    /**
     * Uses the position and size stored by the last render, so it only gives a meaningful answer
     * after the item has been drawn.
     */
    @Override
    public final boolean isHit(int x, int y) {
        // The bounds are strict, so the edge pixels of the box do not count as hits.
        return (x > this.posX && y > this.posY && x < this.posX + this.width && y < this.posY + this.height);
    }
}
