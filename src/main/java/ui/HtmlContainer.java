/*
 * Holds an element's children in a growable array and supplies tree operations over it: add,
 * insert, replace, remove, index lookup, name search and collecting focusable elements. Replace,
 * remove and name search recurse into nested containers, so they reach the whole subtree.
 * parseChild and parseText turn tags and text runs into child elements during parsing; each new
 * child parses its own attributes before it is attached.
 */
package ui;

import java.io.IOException;
import java.util.Vector;

public abstract class HtmlContainer extends Element {
    /**
     * Capacity starts at 4 and doubles when full; only indices below childCount are live.
     */
    public Element children[] = new Element[4];
    public short childCount = 0;
    int depth = -1;

    private void growChildren() {
        Element grown[] = new Element[children.length << 1];
        System.arraycopy(children, 0, grown, 0, childCount);
        children = grown;
    }

    public final void removeChildAt(int index) {
        if (index < childCount) {
            removeChild(children[index]);
        }
    }

    public final void addChild(Element child) {
        if (children.length <= childCount) {
            growChildren();
        }
        children[childCount++] = child;
        child.parent = this;
    }

    /**
     * Shifts the children at idx and after up one slot; an idx beyond childCount leaves the
     * container unchanged.
     */
    public final void insertChild(Element child, int idx) {
        if (children.length <= childCount) {
            growChildren();
        }
        if (idx <= childCount) {
            for (int i = childCount - 1; i >= idx; i--) {
                children[i + 1] = children[i];
            }
            children[idx] = child;
            child.parent = this;
            childCount++;
            return;
        }
    }

    /**
     * Depth-first search by name across the subtree. The first match is swapped in place, and the
     * new child takes the old one's position and the matching container as parent.
     */
    public final boolean replaceChild(String newName, Element newChild) {
        if (newName != null) {
            for (int i = 0; i < childCount; i++) {
                if (newName.equals(children[i].name)) {
                    newChild.posX = children[i].posX;
                    newChild.posY = children[i].posY;
                    children[i] = newChild;
                    newChild.parent = this;
                    return true;
                } else if (children[i] instanceof HtmlContainer) {
                    if (((HtmlContainer) children[i]).replaceChild(newName, newChild)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final Element getChild(int index) {
        return ((childCount > index) && (index >= 0)) ? children[index] : null;
    }

    /**
     * Once element is found, each later slot takes its successor, closing the gap. Nested
     * containers are searched only for children before the match, and childCount drops only when
     * the match is a direct child.
     */
    public final void removeChild(Element element) {
        boolean found = false;

        for (int i = 0; i < childCount; i++) {
            if (children[i] == element || found) {
                found = true;
                if (i + 1 < children.length) {
                    children[i] = children[i + 1];
                }
                continue;
            }

            if (children[i] instanceof HtmlContainer) {
                ((HtmlContainer) children[i]).removeChild(element);
            }
        }

        if (found) {
            childCount--;
        }
    }

    public final int indexOf(Element element) {
        for (int i = 0; i < childCount; i++) {
            if (children[i] == element) {
                return i;
            }
        }

        return -1;
    }

    public final void clear() {
        childCount = 0;
        children = new Element[4];
    }

    /**
     * Depth-first in child order; a focusable container is added itself and its children are not
     * searched.
     */
    public static Vector collectFocusable(HtmlContainer container, Vector vector) {
        if (vector == null) vector = new Vector();

        for (short i = 0; i < container.childCount; i++) {
            Element child = container.getChild(i);
            if (child.isFocusable()) {
                vector.addElement(child);
            } else if (child instanceof HtmlContainer) {
                collectFocusable((HtmlContainer) child, vector);
            }
        }

        return vector;
    }

    @Override
    public final Element findByName(String name) {
        if (this.name == null || !this.name.equals(name)) {
            for (int i = 0; i < childCount; i++) {
                Element result;
                if ((result = getChild(i).findByName(name)) != null) {
                    return result;
                }
            }

            return null;
        }

        return this;
    }

    public final int getChildCount() {
        return childCount;
    }

    /**
     * Non-blank text, with line breaks turned into spaces and trimmed, becomes a LinkItem child.
     */
    public final void parseText(XmlParser parser) {
        String txt;
        if ((txt = parser.getText()) != null) {
            if ((txt = txt.replace('\n', ' ').replace('\r', ' ').trim()).length() > 0) {
                LinkItem item = new LinkItem(this);
                item.setText(txt);
                addChild(item);
            }
        }
    }

    public final void parseChild(XmlParser parser) throws IOException {
        Element child = null;
        String tag = parser.getName();
        if (tag.equals("br")) {
            child = new Spacer(this);
        } else if (tag.equals("a")) {
            child = new LinkItem(this);
        } else if (tag.equals("i")) {
            child = new InputField(this);
        } else if (tag.equals("tb")) {
            child = new RowPanel(this);
        } else if (tag.equals("tr")) {
            child = new Row(this);
        } else if (tag.equals("td")) {
            child = new Cell(this);
        } else if (tag.equals("div")) {
            child = new DivElement(this);
        } else if (tag.equals("p")) {
            child = new TextItem(this);
        } else {
            // Other tags are skipped unless the name ends in 'b', which maps to BarItem; a skipped
            // tag is neither parsed nor added.
            if (!tag.endsWith("b")) return;
            child = new BarItem(this);
        }
        child.parseAttributes(parser);
        addChild(child);
    }
}
