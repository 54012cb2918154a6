/*
 * Base type for the markup-driven UI tree. Each node carries layout fields, visibility, a name,
 * text and a parent link, and subclasses override render and the event hooks. Static helpers build
 * a tree from an XML stream by choosing a root class from the first tag and letting it parse
 * itself. Other helpers wrap text into lines, blend colours and draw a speech bubble. findNode and
 * getForm climb the parent chain, so getForm needs a Form at the root.
 */
package ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.ui.Font;
import javax.microedition.ui.Graphics;

import main.GameUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class Element {
    public final static int PALETTE[] = {11883809, 13752103, 2611157, 5560103};
    boolean visible;
    public short width, posX, height, posY;
    /**
     * availWidth/availHeight are the space a node gives its children and baseX/baseY their origin;
     * DivElement reads these from its parent to place itself.
     */
    short availWidth, baseX, availHeight, baseY;
    short hitAreas[][];
    public byte id;
    String name, text;
    Element parent;
    public String label;
    public boolean focused;
    public int bgColor;

    /**
     * Coordinates start at Short.MIN_VALUE until a render assigns them; bgColor -1 means no
     * background fill.
     */
    public Element() {
        this.posX = Short.MIN_VALUE;
        this.posY = Short.MIN_VALUE;
        this.width = Short.MIN_VALUE;
        this.height = Short.MIN_VALUE;
        this.baseX = Short.MIN_VALUE;
        this.baseY = Short.MIN_VALUE;
        this.availWidth = Short.MIN_VALUE;
        this.availHeight = Short.MIN_VALUE;
        this.visible = true;
        this.name = null;
        this.parent = null;
        this.id = -1;
        this.text = null;
        this.label = null;
        this.focused = false;
        this.bgColor = -1;
    }
    /**
     * Interpolates each RGB channel linearly by step/steps with integer division. Example:
     * 0x000000 to 0x0000FF at step 1 of 4 gives blue 255*1/4 = 63. Step 0 and step == steps return
     * the endpoints exactly; otherwise steps must be non-zero.
     */
    public static int blendColor(int startColor, int endColor, int step, int steps) {
        if (step == 0) return startColor;
        if (step == steps) return endColor;

        int startRed   = (startColor >> 16) & 0xFF;
        int startGreen = (startColor >> 8)  & 0xFF;
        int startBlue  = startColor & 0xFF;

        int endRed   = (endColor >> 16) & 0xFF;
        int endGreen = (endColor >> 8)  & 0xFF;
        int endBlue  = endColor & 0xFF;

        int blendRed   = startRed   + (endRed - startRed) * step / steps;
        int blendGreen = startGreen + (endGreen - startGreen) * step / steps;
        int blendBlue  = startBlue  + (endBlue - startBlue) * step / steps;

        if (blendRed > 255) blendRed = 255; else if (blendRed < 0) blendRed = 0;
        if (blendGreen > 255) blendGreen = 255; else if (blendGreen < 0) blendGreen = 0;
        if (blendBlue > 255) blendBlue = 255;

        return (blendRed << 16) | (blendGreen << 8) | blendBlue;
    }

    /**
     * Picks the root class from the document's first tag, lets it parse itself, then requires the
     * end of the document. Any exception is printed and swallowed, so the caller gets null or a
     * partly parsed root. An unrecognised first tag leaves result null, and the exception that
     * follows returns null.
     */
    public static Element parseNode(InputStream source, BaseScreen screen, StringSink sink) {
        Element result = null;

        try {
            XmlParser parser = new XmlParser();
            parser.setInput(source, "UTF-8");
            parser.next();

            String tagName = parser.getName();
            if ("form".equals(tagName)) {
                result = new Form(screen, sink);
            } else if ("tb".equals(tagName)) {
                result = new RowPanel(null);
            } else if ("tr".equals(tagName)) {
                result = new Row(null);
            } else if ("td".equals(tagName)) {
                result = new Cell(null);
            } else if ("a".equals(tagName)) {
                result = new LinkItem(null);
            } else if ("i".equals(tagName)) {
                result = new InputField(null);
            } else if ("div".equals(tagName)) {
                result = new DivElement(null);
            } else if ("p".equals(tagName)) {
                result = new TextItem(null);
            }

            result.parseAttributes(parser);
            parser.next();
            parser.require(XmlPullParser.END_DOCUMENT, null, null);
            source.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return result;
    }
    /**
     * Advances until an END_TAG with the given name, stopping at the first match regardless of
     * nesting depth.
     */
    public static void skipToEndTag(XmlParser parser, String name) throws IOException {
        while (!name.equals(parser.getName()) || parser.getEventType() != XmlPullParser.END_TAG) {
            parser.next();
        }
    }

    /**
     * Draws a filled rounded box with a pointer on its right edge at mid-height. A dark triangle
     * is drawn first, then a smaller fill-coloured triangle one pixel inside it, leaving an
     * outline. Body lines are drawn from y+2, one fontHeight apart.
     */
    public static void drawBubble(Graphics graphics, String[] body, int width, int height, int x, int y) {

        graphics.setColor(0xffd067);
        graphics.fillRoundRect(x, y + 0, width, height, 8, 8);
        graphics.setColor(0x0);
        graphics.drawRoundRect(x, y + 0, width, height, 10, 10);
        graphics.fillTriangle(x + width, y + (height >> 1) - 1, x + width, y + (height >> 1) + 6, x + width + 7, y + (height >> 1) - 1);
        graphics.setColor(0xffd067);
        graphics.fillTriangle(x + width - 1, y + (height >> 1), x + width - 1, y + (height >> 1) + 5, x + width + 5, y + (height >> 1));
        graphics.setColor(0x055664);
        for (int i = 0, len = body.length; i < len; i++) {
            graphics.drawString(body[i], x + 2, y + 2 + BaseScreen.fontHeight * i, 20);
        }
    }

    public final void setVisible(boolean show) {
        this.visible = show;
    }

    public boolean isFocusable() {
        return false;
    }

    public static String[] wrapText(String str, int width, Font font) {
        String result[];
        int idx;
        if (str == null || "".equals(str)) {
            result = new String[]{""};
        } else {
            char src[] = str.toCharArray();
            StringBuffer buffer = new StringBuffer();
            int cur_width = 0;
            int w = 0;
            Vector elements = new Vector();

            for (int i = 0, len = src.length; i < len; i++) {
                if ((src[i] == '`') || (src[i] == '\n')) {
                    elements.addElement(buffer.toString());
                    buffer.delete(0, buffer.length());
                    cur_width = w = 0;
                } else {
                    if (src[i] < '\u00FF') {
                        w = font.charWidth(src[i]);
                    } else {
                        w = BaseScreen.charWidthUnit;
                    }
                    if (cur_width + w <= width) {
                        buffer.append(src[i]);
                        cur_width += w;
                    } else {
                        elements.addElement(buffer.toString());
                        buffer.delete(0, buffer.length());
                        buffer.append(src[i]);
                        cur_width = w;
                    }
                }
            }
            // The remaining buffer is always added, so text ending in a break yields a final empty
            // line.
            elements.addElement(buffer.toString());
            result = new String[elements.size()];
            Enumeration enu = elements.elements();
            idx = 0;
            while (enu.hasMoreElements()) {
                result[idx++] = (String) enu.nextElement();
            }
        }
        return result;
    }

    /**
     * Splits on '^' through GameUtil.split, wraps each piece, and joins all the lines in order.
     */
    public static String[] wrapTextLines(String str, int width, Font font) {
        String items[] = GameUtil.split(str, '^');
        Vector vector = new Vector();

        for (int i = 0, len = items.length; i < len; i++) {
            String content[] = wrapText(items[i], width, font);
            for (int j = 0, jlen = content.length; j < jlen; j++) {
                vector.addElement(content[j]);
            }
        }
        items = new String[vector.size()];
        vector.copyInto(items);
        return items;
    }

    /**
     * Default behaviour: a node asks its parent to choose the next node in the given direction; at
     * the root, with no parent, the result is null.
     */
    public Element findNode(Element from, byte direction) {
        if (parent == null) {
            return null;
        }
        return parent.findNode(from, direction);
    }

    public void update() {
    }

    public void parseAttributes(XmlParser parser) throws IOException {
    }

    public void onPointer(int x, int y) {
    }

    /**
     * Fires the element as a tap on it would.
     */
    public final void activate() {
        onPointer(posX, posY);
    }

    public final void readName(XmlParser parser) {
        this.name = parser.getAttributeValue(null, "nm");
    }

    public abstract RenderState render(Graphics canvas, RenderState status);

    public void setPicture(int picture) {
    }

    public void onDrag(int y) {
    }

    public boolean isHit(int x, int y) {
        return false;
    }

    /**
     * Parses a whole document, whose root tag must be named mode, into this existing element.
     * parseAttributes must leave the parser on the matching END_TAG, or require throws.
     */
    public final void parseDocument(InputStream source, String mode) throws IOException, XmlPullParserException {
        XmlParser parser = new XmlParser();
        parser.setInput(source, "UTF-8");
        parser.next();

        parser.require(XmlPullParser.START_TAG, null, mode);
        parseAttributes(parser);
        parser.require(XmlPullParser.END_TAG, null, mode);
        parser.next();
        parser.require(XmlPullParser.END_DOCUMENT, null, null);

        source.close();
    }

    public final String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Matches only this node's own name; containers override this to search their descendants.
     */
    public Element findByName(String name) {
        if (this.name == null || !this.name.equals(name)) {
            return null;
        }
        return this;
    }

    public final String getName() {
        return name;
    }

    public int getIndex() {
        return -1;
    }

    public void onLoad() {
    }

    /**
     * Walks to the topmost ancestor and casts it, throwing ClassCastException if the root is not a
     * Form.
     */
    public final Form getForm() {
        Element form;
        for (form = this; form.parent != null; form = form.parent);

        return (Form) form;
    }
}
