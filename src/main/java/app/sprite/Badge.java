/*
 * Map actor that reads its placement, label, appearance and hex label color from a DataBuffer,
 * keeps its tile marked occupied every update, draws two jittered system sprites over itself, and
 * runs a tick counter that isActive checks.
 */
package app.sprite;

import app.engine.PacketHandler;
import main.DataBuffer;

import javax.microedition.ui.Graphics;
import main.GameMain;
import main.GameUtil;

public final class Badge extends Actor {
    int color;

    private byte ticks;

    public Badge() {
        // Label text color; readState replaces it by parsing a hex string, so "FF0000" becomes
        // 16711680.
        this.color = 16777215;
        this.ticks = -108;
        this.mode = (byte) 3;
    }

    @Override
    public final void update() {
        // Counts up to 127 and wraps to -108, and that wrap value reads as inactive until the next
        // update.
        this.ticks++;
        if (this.ticks == 127)
            this.ticks = -108;
        PacketHandler.getMap().setOccupied(this.tileY, this.tileX, true);
    }

    @Override
    public final void paint(Graphics g) {
        super.paint(g);
        GameMain.resources.drawSysSprite(g, 336, screenLeft() + GameUtil.randomInt(10), screenTop() - 10 + GameUtil.randomInt(5));
        GameMain.resources.drawSysSprite(g, 337, screenLeft() + GameUtil.randomInt(10), screenTop() - 12 + GameUtil.randomInt(5));
    }

    public final void readState(DataBuffer p) {
        try {
            this.id = p.readLong();
            this.originX = p.readInt();
            this.originY = p.readInt();
            this.label = p.readUTF();
            String uuid = p.readUTF();
            load(uuid);
            String title = p.readUTF();
            // Text that is not hex throws here, and the catch below leaves the badge unplaced and
            // unregistered.
            this.color = Integer.parseInt(title, 16);
            if (placeAt(this.originX, this.originY)) {
                PacketHandler.getMap().setOccupied(this.tileY, this.tileX, true);
                TargetManager.add(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void paintLabel(Graphics g) {
        GameUtil.drawText(g, this.label, screenLeft(), screenTop() - 40, 0, this.color, 17);
    }

    public final void startCooldown() {
        // From -128, twenty updates reach -108 and the twenty-first makes isActive true again.
        this.ticks = -128;
    }

    public final boolean isActive() {
        return this.ticks > -108;
    }
}
