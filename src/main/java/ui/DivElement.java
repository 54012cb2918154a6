/*
 * Lays out and paints a positioned block inside its parent container, then renders its children
 * inside it. The x, y and w attributes are kept as strings, either pixels or a percentage, and are
 * resolved against the parent's available width and height on every render. render works out
 * position and width and applies the rim insets. It then fills a background from bgColor or style,
 * passes the shared RenderState through each child in order, records the new height and draws the
 * frame. parseAttributes must run first so that the specs and the children exist.
 */
package ui;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;

import javax.microedition.ui.Graphics;

public final class DivElement extends HtmlContainer {

    /**
     * Raw w attribute, a pixel count or a percentage such as "50%" of the parent's availWidth;
     * null makes the block as wide as the parent.
     */
    String widthSpec;
    String ySpec;
    String xSpec;
    /**
     * Height measured at the end of the last render, from the top of the frame to the final posY;
     * the next render uses it to size the background.
     */
    short drawnHeight;
    public String bgLogo;
    public String style;
    public String rim;
    byte layoutFlag;

    public DivElement(Element parent) {
        this.layoutFlag = 0;
        this.drawnHeight = 0;
        this.parent = parent;
    }

    /**
     * Returns the RenderState advanced past this block. Each child receives and returns the same
     * object in turn, so their posY and lineHeight changes add up.
     */
    @Override
    public final RenderState render(Graphics canvas, RenderState status) {
        if (!visible) {
            return status;
        }

        // Offsets resolve like widthSpec: "20%" with a parent availWidth of 200 gives 200*20/100 =
        // 40. Text before '%' that is not a number makes Short.parseShort throw
        // NumberFormatException.
        short offsetX = 0, offsetY = 0;
        if (xSpec != null && xSpec.length() > 0) {
            if (xSpec.indexOf('%') < 0) {
                offsetX = Short.parseShort(xSpec);
            } else {
                offsetX = (short) (parent.availWidth * Short.parseShort(xSpec.substring(0, xSpec.indexOf('%'))) / 100);
            }
        }

        if (ySpec != null && ySpec.length() > 0) {
            if (ySpec.indexOf('%') < 0) {
                offsetY = Short.parseShort(ySpec);
            } else {
                offsetY = (short) (parent.availHeight * Short.parseShort(ySpec.substring(0, ySpec.indexOf('%'))) / 100);
            }
        }

        // With an explicit width, a positive x offset places the block at that offset; otherwise
        // the block is centred. Example: parent availWidth 200, w 120, no x gives posX =
        // parent.baseX + (200-120)/2 = parent.baseX + 40.
        if (widthSpec != null) {
            if (widthSpec.indexOf('%') < 0) {
                availWidth = width = Short.parseShort(widthSpec);
            } else {
                availWidth = width = (short) (parent.availWidth * Integer.parseInt(widthSpec.substring(0, widthSpec.indexOf('%'))) / 100);
            }

            if (offsetX > 0) {
                posX = (short) (parent.baseX + offsetX);
                baseX = posX;

                // Keeps the block inside the parent. Example: parent 200, w 150, x 80: 150+80 >
                // 200, so width becomes 200-80 = 120.
                if ((availWidth + offsetX) > parent.availWidth) {
                    availWidth = width = (short) (parent.availWidth - offsetX);
                }
            } else {
                posX = (short) (parent.baseX + ((parent.availWidth - availWidth) / 2));
                baseX = posX;
            }
        } else {
            // Without w the block fills the parent, narrowed by any positive x offset.
            availWidth = width = parent.availWidth;

            if (offsetX > 0) {
                posX = (short) (parent.baseX + offsetX);
                baseX = posX;
                availWidth = width = (short) (parent.availWidth - offsetX);
            } else {
                posX = parent.baseX;
                baseX = posX;
            }
        }

        if (offsetY > 0) {
            status.posY = (short) (parent.baseY + offsetY);
        } else {
            status.posY = parent.baseY;
        }

        // Rim r0 insets the content by 4 px per side and r1/r2 by 6 px, so width shrinks by 8 or
        // 12. The same insets are used below for the frame top, the fill padding and the closing
        // posY.
        if (rim != null && rim.equals("r0")) {
            availWidth = width = (short) (width - 8);
            baseX += 4;
            status.posY += 4;
            if (availHeight > 0) {
                availHeight -= 8;
            }
        } else if (rim != null && (rim.equals("r1") || rim.equals("r2"))) {
            availWidth = width = (short) (width - 12);
            baseX += 6;
            status.posY += 6;
            if (availHeight > 0) {
                availHeight -= 12;
            }
        }

        status.posX = baseX;
        // A block nested in a Cell or another DivElement always drops below the current line.
        // Elsewhere only blocks after the parent's first child do, with an extra 3 px gap.
        if (parent != null && (parent instanceof Cell || parent instanceof DivElement)) {
            status.posY += status.lineHeight;
        } else if (((HtmlContainer) parent).indexOf(this) > 0) {
            status.posY += status.lineHeight + 3;
        }
        int startX, startY;
        startX = status.posX;
        // startY is the top of the outer frame: the content top moved back up by the rim inset.
        startY = status.posY;
        if (rim != null && rim.equals("r0")) {
            startY -= 4;
        } else if (rim != null && (rim.equals("r1") || rim.equals("r2"))) {
            startY -= 6;
        }
        int pad_tb = 0, pad_y = 0;
        // lineHeight is reset so the first child starts its own line measurement inside the block.
        status.lineHeight = 0;
        if (rim != null && rim.equals("r0")) {
            pad_tb = 8;
            pad_y = 4;
        } else if (rim != null && (rim.equals("r1") || rim.equals("r2"))) {
            pad_tb = 12;
            pad_y = 6;
        }
        // Painted before the children, so it uses drawnHeight from the previous render. On the
        // first render drawnHeight is 0, so nothing sensible is filled.
        if (bgColor != -1) {
            canvas.setColor(bgColor);
            canvas.fillRoundRect(startX, startY + pad_y, width, drawnHeight - pad_tb, 5, 5);
        } else if (style != null) {
            // Each style code picks a fixed fill colour; a bgColor from the bc attribute takes
            // precedence over style.
            if (style.equals("hb")) {
                canvas.setColor(0x717171);
                canvas.fillRoundRect(startX, startY + pad_y, width, drawnHeight - pad_tb, 5, 5);
            } else if (style.equals("b")) {
                canvas.setColor(0x717171);
                canvas.fillRoundRect(startX, startY + pad_y, width, drawnHeight - pad_tb, 5, 5);
            } else if (style.equals("nl")) {
                canvas.setColor(0x373737);
                canvas.fillRoundRect(startX, startY + pad_y, width, drawnHeight - pad_tb, 5, 5);
            } else if (style.equals("d")) {
                canvas.setColor(0x171717);
                canvas.fillRoundRect(startX, startY + pad_y, width, drawnHeight - pad_tb, 5, 5);
            } else if (style.equals("dd")) {
                canvas.setColor(0x171717);
                canvas.fillRoundRect(startX, startY + pad_y, width, drawnHeight - pad_tb, 5, 5);
            } else if (style.equals("g")) {
                // Gradient made of 1 px rows blended from the first colour to the second. The top
                // and bottom two rows are inset by 2 and 1 px to round the corners. Example: a
                // fill height of 10 gives rows 0..9, row i using blend step i of 10.
                for (int i = 0; i < drawnHeight - pad_tb; i++) {
                    canvas.setColor(blendColor(0x717171, 0x171717, i, drawnHeight - pad_tb));
                    if (i == 0 || (i == drawnHeight - pad_tb - 1)) {
                        canvas.fillRect(startX + 2, startY + pad_y + i, width - 4, 1);
                    } else if (i == 1 || (i == drawnHeight - pad_tb - 2)) {
                        canvas.fillRect(startX + 1, startY + pad_y + i, width - 2, 1);
                    } else {
                        canvas.fillRect(startX, startY + pad_y + i, width, 1);
                    }
                }
            } else if (style.equals("gr")) {
                // Grid: a filled rounded rect crossed by horizontal lines every 4 px and vertical
                // lines every 6 px, each set starting 2 px in.
                canvas.setColor(0x373737);
                canvas.fillRoundRect(startX, startY + pad_y, width, drawnHeight - pad_tb, 5, 5);
                canvas.setColor(0x171717);
                int h_count = ((drawnHeight - pad_tb - 4) / 4);
                for (int i = 0; i <= h_count; i++) {
                    canvas.drawLine(startX, startY + pad_y + 2 + i * 4, startX + width - 1, startY + pad_y + 2 + i * 4);
                }
                int w_count = ((width - 4) / 6);
                for (int i = 0; i <= w_count; i++) {
                    canvas.drawLine(startX + 2 + i * 6, startY + pad_y, startX + 2 + i * 6, startY + pad_y + drawnHeight - pad_tb - 1);
                }
            }
        }

        // Children render in order with the shared status, each moving posY as it lays out.
        for (int i = 0; i < childCount; i++) {
            status = getChild(i).render(canvas, status);
        }

        // Closes the last child's line and adds the bottom rim inset, so drawnHeight spans the
        // frame from top to bottom.
        status.posY += status.lineHeight;
        if (rim != null && rim.equals("r0")) {
            status.posY += 4;
        } else if (rim != null && (rim.equals("r1") || rim.equals("r2"))) {
            status.posY += 6;
        }
        drawnHeight = (short) (status.posY - startY);

        // Inside a Cell the height is stretched to the cell's availHeight plus 2, less the y
        // offset, whenever it is shorter.
        if (parent != null && parent instanceof Cell && drawnHeight < parent.availHeight) {
            drawnHeight = (short) (parent.availHeight + 2 - offsetY);
        }

        // The frame and the trailing gap apply only when the block took more than 1 px. The frame
        // is drawn after the children, widened back out by the rim inset.
        if (status.posY - startY > 1) {
            if (rim != null && rim.equals("r0")) {
                GameUi.drawFramedRect(canvas, startX - 4, startY, width + 8, drawnHeight, 0);
            } else if (rim != null) {
                if (rim.equals("r1")) {
                    GameUi.drawFramedRect(canvas, startX - 6, startY, width + 12, drawnHeight, 1);
                } else if (rim.equals("r2")) {
                    GameUi.drawFramedRect(canvas, startX - 6, startY, width + 12, drawnHeight, 2);
                }
            }
            // Every child except the parent's last gets a 3 px gap below it.
            if (((HtmlContainer) parent).indexOf(this) != ((HtmlContainer) parent).childCount - 1) {
                status.posY += 3;
                return status;
            }
        }

        return status;
    }

    /**
     * Expects the parser on this div's START_TAG. Reads the block's attributes: a non-empty bc is
     * parsed as hex, and any hide value other than "n" hides the block. It then consumes events up
     * to this div's own END_TAG at the same depth. Text runs become LinkItem children through
     * parseText and start tags become child elements through parseChild.
     */
    @Override
    public final void parseAttributes(XmlParser parser) throws IOException {
        depth = parser.getDepth();
        readName(parser);

        xSpec = parser.getAttributeValue(null, "x");
        ySpec = parser.getAttributeValue(null, "y");
        widthSpec = parser.getAttributeValue(null, "w");
        rim = parser.getAttributeValue(null, "rim");

        String style = parser.getAttributeValue(null, "style");
        if (style != null) {
            if (!style.equals("")) {
                this.style = style;
            }
        }

        bgLogo = parser.getAttributeValue(null, "bglogo");

        String background = parser.getAttributeValue(null, "bc");
        if (background != null) {
            if (!background.equals("")) {
                bgColor = Integer.parseInt(background, 16);
            }
        }

        String hide = parser.getAttributeValue(null, "hide");
        if (hide != null) {
            if (!hide.equals("n")) {
                visible = false;
            }
        }
        String endTag;
        do {
            parser.next();
            endTag = parser.getName();
            parseText(parser);
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                parseChild(parser);
                // Checks that the child's parsing stopped on an END_TAG whose name matches its
                // start tag; require throws on a mismatch.
                parser.require(XmlPullParser.END_TAG, null, endTag);
            }
        } while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("div") && depth == parser.getDepth()));

    }
}
