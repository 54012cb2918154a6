/*
 * One animated effect, holding a motion type, a frame counter and one of three anchors: a world
 * position, a sprite to follow, or a moving position that chases a target. Fixed nodes play their
 * motion once and then count as arrived. Unfixed nodes loop their frames until Walker has moved
 * them within 10 units of the target. Each frame, callers check isArrived, then call nextFrame and
 * draw.
 */
package game;

import app.engine.PacketHandler;

import app.sprite.Actor;
import app.sprite.SpriteLoader;
import app.sprite.WorldObject;

import ui.BaseScreen;

import javax.microedition.ui.Graphics;

public final class PathNode {
    /**
     * The chasing node's prevX and prevY start at the start point, so a follower that copies them
     * on the first frame stays where it is.
     */
    public PathNode(int type, int x, int y, WorldObject target) {
        this.frame = -1;
        this.x = this.prevX = x;
        this.y = this.prevY = y;
        this.target = target;
        this.type = type;
        this.fixed = false;
    }
    
    public PathNode(int x, int y, int type, boolean fixed) {
        this.frame = -1;
        this.x = x;
        this.y = y;
        this.type = type;
        this.fixed = fixed;
    }
    
    public PathNode(WorldObject sprite, int type, boolean fixed) {
        this.frame = -1;
        this.sprite = sprite;
        this.type = type;
        this.fixed = fixed;
    }
    
    public final void draw(Graphics g) {
        // frame starts at -1 so that the first nextFrame gives 0; this guard covers a draw that
        // comes before any nextFrame.
        if (this.frame < 0) {
            this.frame = 0;
        }
        
        if (this.target == null) {
            if (this.sprite == null) {
                // World position is turned into screen space by subtracting the camera's viewX
                // and viewY.
                SpriteLoader.drawPart(g, this.x - PacketHandler.getMap().viewX, this.y - PacketHandler.getMap().viewY, this.type, this.frame);
            } else {
                int drawX = this.sprite.screenLeft();
                // The motion type picks a vertical anchor on the sprite. With screenTop 100 and
                // labelOffset 60, type 0 gives 110 and type 1 gives 120; types 0 and 1 need the
                // sprite to be an Actor. Any value other than 0 to 2 centres the effect on the
                // screen.
                byte motionType = SpriteLoader.getMotionPamByte(this.type);
                int drawY;
                if (motionType == 0) {
                    drawY = this.sprite.screenTop() + 70 - ((Actor)this.sprite).labelOffset;
                } else if (motionType == 1) {
                    drawY = this.sprite.screenTop() + 50 - (((Actor)this.sprite).labelOffset >> 1);
                } else if (motionType == 2) {
                    drawY = this.sprite.screenTop();
                } else {
                    drawX = BaseScreen.screenWidth >> 1;
                    drawY = BaseScreen.screenHeight >> 1;
                }
                
                // These effect types are moved 7 down, and most are also raised by the hero's
                // labelOffset (not the followed sprite's) plus a fixed amount per type.
                if (this.type != 76 && this.type != 102) {
                    if (this.type != 44 && this.type != 64 && this.type != 87) {
                        if (this.type == 42) {
                            drawY += 7;
                            SpriteLoader.drawPart(g, drawX, drawY - PacketHandler.getHero().labelOffset + 26, this.type, this.frame);
                        } else if (this.type == 43) {
                            drawY += 7;
                            SpriteLoader.drawPart(g, drawX, drawY - PacketHandler.getHero().labelOffset - 35, this.type, this.frame);
                        } else if (this.type == 106) {
                            drawY += 7;
                            SpriteLoader.drawPart(g, drawX, drawY - PacketHandler.getHero().labelOffset - 17, this.type, this.frame);
                        } else if (this.type == 60) {
                            drawY += 7;
                            SpriteLoader.drawPart(g, drawX, drawY - PacketHandler.getHero().labelOffset / 2 - 5, this.type, this.frame);
                        } else {
                            SpriteLoader.drawPart(g, drawX, drawY, this.type, this.frame);
                        }
                    } else {
                        drawY += 7;
                        SpriteLoader.drawPart(g, drawX, drawY - PacketHandler.getHero().labelOffset - 15, this.type, this.frame);
                    }
                } else {
                    drawY += 7;
                    SpriteLoader.drawPart(g, drawX, drawY, this.type, this.frame);
                }
            }
        } else {
            // x and y are drawn as given, with no camera offset, unlike the world-positioned case
            // above.
            SpriteLoader.drawPart(g, this.x, this.y, this.type, this.frame);
        }
    }
    
    public final boolean isArrived() {
        boolean arrived = true;
        if (!this.fixed) {
            // An unfixed node has arrived only when it is within 10 units on both axes of the
            // target's drawX and its drawY less half its labelOffset; with no target it never
            // arrives.
            if (this.target == null || Math.abs(this.x - this.target.drawX) > 10 || Math.abs(this.y - (this.target.drawY - (this.target.labelOffset >> 1))) > 10) {
                arrived = false;
            }
        } else if (this.frame < SpriteLoader.getMotions((short)4)[this.type].length - 1) {
            arrived = false;
        }
        
        return arrived;
    }
    
    public final void nextFrame() {
        ++this.frame;
        // Unfixed nodes wrap at the last index, so a five-frame motion cycles through 0 to 3 and
        // frame 4 is never shown.
        if (!this.fixed && this.frame >= SpriteLoader.getMotions((short)4)[this.type].length - 1) {
            this.frame = 0;
        }
    }
    
    /**
     * Set on the leading node of a Walker trail.
     */
    public boolean first;
    public int type;
    public byte frame;
    public int x;
    public int y;
    public int prevX;
    public int prevY;
    public WorldObject target;
    public WorldObject sprite;
    public boolean fixed;
}
