/*
 * Moves a trail of chasing PathNodes toward one target and draws them. The leading node steps
 * toward the target, and each later node takes the position the node ahead held before this
 * frame's step, so the trail lags one frame behind. Nodes that arrive are nulled, and the first
 * arrival spawns hitEffect once through EffectManager. When count reaches 0 the array is dropped
 * and update does nothing more.
 */
package game;

import app.sprite.WorldObject;

import main.GameUtil;

import javax.microedition.ui.Graphics;

public final class Walker {
    public final void update(Graphics g) {
        if (this.nodes == null) {
            return;
        }

        for(int i = 0; i < this.nodes.length; ++i) {
            if (this.nodes[i] != null) {
                if (!this.nodes[i].isArrived()) {
                    this.nodes[i].nextFrame();
                    this.nodes[i].prevX = this.nodes[i].x;
                    this.nodes[i].prevY = this.nodes[i].y;
                    // A node leads if it was built first, or if the node ahead has already arrived
                    // and been nulled.
                    if (this.nodes[i].first || i > 0 && this.nodes[i - 1] == null) {
                        // the leading node steps up to 40 units toward its target without overshooting
                        int stepX = 0;
                        int stepY = 0;
                        // The target point is the target's drawX across, and its drawY minus
                        // half its labelOffset down, the same point isArrived tests.
                        int dx = this.nodes[i].target.drawX - this.nodes[i].x;
                        int dy = this.nodes[i].target.drawY - (this.nodes[i].target.labelOffset >> 1) - this.nodes[i].y;
                        int distance = GameUtil.sqrt(dx * dx + dy * dy);
                        // For dx 30 and dy 40 the distance is 50 and the steps are 24 and 32. For
                        // dx 10 and dy 0 the step of 40 is clipped to 10 below.
                        stepX = dx * 40 / distance;
                        stepY = dy * 40 / distance;
                        if (dx > 0 && stepX > dx || dx < 0 && stepX < dx) {
                            stepX = dx;
                        }

                        if (dy > 0 && stepY > dy || dy < 0 && stepY < dy) {
                            stepY = dy;
                        }

                        this.nodes[i].x += stepX;
                        this.nodes[i].y += stepY;
                    } else if (this.nodes[i - 1] != null) {
                        // following nodes take the previous position of the node ahead
                        this.nodes[i].x = this.nodes[i - 1].prevX;
                        this.nodes[i].y = this.nodes[i - 1].prevY;
                    }

                    this.nodes[i].draw(g);
                } else {
                    if (this.hitEffect >= 0) {
                        EffectManager.addSprite(this.nodes[i].target, this.hitEffect);
                        this.hitEffect = -1;
                    }

                    this.nodes[i] = null;
                    --this.count;
                }
            }
        }

        if (this.count <= 0) {
            this.nodes = null;
        }

    }

    /**
     * These kinds index the rows of frameTable, 0 to 4.
     */
    public static byte KIND_0 = 0;
    public static byte KIND_1 = 1;
    public static byte KIND_2 = 2;
    public static byte KIND_3 = 3;
    public static byte KIND_4 = 4;
    PathNode[] nodes;
    public byte count;
    short[][] frameTable;
    public short hitEffect;
    public boolean drawnBehind;

    public Walker(byte kind, int startX, int startY, WorldObject target, boolean drawnBehind, short hitEffect) {
        this.frameTable = new short[][]{{29, 30, 31, 32, 33, 34}, {36, 37, 38, 39, 40, 41}, {43, 44, 45, 46}, {62, 63, 64}, {85, 86, 87}};
        this.hitEffect = -1;
        this.drawnBehind = drawnBehind;
        // A negative hitEffect means no effect is spawned on arrival.
        if (hitEffect >= 0) {
            this.hitEffect = hitEffect;
        }

        // kind picks a row whose entries become the nodes' motion types, so kind 2 builds four
        // nodes of types 43 to 46, all starting at startX and startY.
        short[] framesToUse = this.frameTable[kind];
        this.count = (byte)framesToUse.length;
        this.nodes = new PathNode[this.count];

        for(int i = 0; i < this.count; ++i) {
            this.nodes[i] = new PathNode(framesToUse[i], startX, startY, target);
            if (i == 0) {
                this.nodes[i].first = true;
            }
        }
    }
}
