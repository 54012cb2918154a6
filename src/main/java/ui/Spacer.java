/*
 * Line-break element: render moves the layout cursor to the parent's left edge, below the current
 * line plus a spacing read from the h2 or h attribute.
 */
package ui;

import java.io.IOException;

import javax.microedition.ui.Graphics;

public final class Spacer extends Element {
    public short spacing;

    public Spacer(Element parent) {
        this.spacing = 0;
        this.parent = parent;
    }

    @Override
    public final RenderState render(Graphics g, RenderState state) {
        state.posX = this.parent.baseX;
        // With a line height of 12 and spacing 4, y moves down 16.
        state.posY += state.lineHeight + this.spacing;
        state.lineHeight = 0;
        return state;
    }

    @Override
    public final void parseAttributes(XmlParser p) throws IOException {
        String h1 = p.getAttributeValue(null, "h");
        String h2 = p.getAttributeValue(null, "h2");
        if (h2 == null || h2.equals(""))
            h2 = h1;
        if (h2 != null)
            if (h2.indexOf('%') < 0) {
                // Plain values must fit a byte, -128 to 127.
                this.spacing = Byte.parseByte(h2);
            } else if (this.parent.availHeight > 0) {
                int spacingPct = Byte.parseByte(h2.substring(0, h2.indexOf('%')));
                // "50%" of an available height of 200 gives 100; skipped when that height is not
                // positive.
                this.spacing = (short) (this.parent.availHeight * spacingPct / 100);
            }
        skipToEndTag(p, "br");
    }
}
