/*
 * Keeps one shared list of PathNode effects that are advanced, drawn and dropped each frame once
 * they report arrival. add and addSprite build fixed nodes and refuse new ones once 20 are queued.
 * addNode takes any node and only trims the oldest past 30. updateAll must be called once per
 * frame with the Graphics to draw into.
 */
package game;

import app.sprite.WorldObject;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.ui.Graphics;

public final class EffectManager {
    public EffectManager() {
    }

    public static void init() {
    }

    public static void add(int x, int y, int type) {
        if (type >= 0 && effects.size() < 20) {
            effects.addElement(new PathNode(x, y, type, true));
            if (effects.size() > 30) {
                effects.removeElementAt(0);
            }

        }
    }

    public static void addNode(PathNode node) {
        effects.addElement(node);
        if (effects.size() > 30) {
            effects.removeElementAt(0);
        }

    }

    public static void addSprite(WorldObject sprite, int type) {
        if (sprite != null && (type >= 0 && sprite.visible && effects.size() < 20)) {
            effects.addElement(new PathNode(sprite, type, true));
            if (effects.size() > 30) {
                effects.removeElementAt(0);
            }

        }
    }

    /**
     * A node that has arrived is removed in the same pass without being drawn, so a fixed node
     * with three frames is drawn at frames 0, 1 and 2 and dropped on the fourth call.
     */
    public static void updateAll(Graphics g) {
        // A copy is walked, so removing a finished node does not skip the one after it.
        Enumeration elements = ((Vector) effects.clone()).elements();

        while(elements.hasMoreElements()) {
            PathNode node = (PathNode)elements.nextElement();
            if (!node.isArrived()) {
                node.nextFrame();
                node.draw(g);
            } else {
                remove(node);
            }
        }

    }

    public static void clear() {
        if (effects.size() > 0) {
            effects.removeAllElements();
        }

    }

    public static void remove(PathNode node) {
        effects.removeElement(node);
    }

    public static Vector effects = new Vector();
}
