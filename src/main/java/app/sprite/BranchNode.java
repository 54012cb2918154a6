/*
 * Groups an owner actor with the other actors sharing its slot array: readChildren fills the array
 * from a DataBuffer with the owner at its own index, while setSingleChild builds a one-slot array
 * without reading anything. Both load this node's appearance, fall back to kind 2 when a kind of
 * 500 or more has no tiles, and set the owner's label offset from the part offsets of both kinds.
 */
package app.sprite;

import main.DataBuffer;

public final class BranchNode extends Actor {

    public Actor[] children;

    Actor owner;

    byte childCount;

    byte filledCount;

    public BranchNode(Actor owner) {
        this.childCount = 1;
        this.filledCount = 1;
        this.owner = owner;
    }

    public final void readChildren(DataBuffer buf) {
        try {
            this.childCount = buf.readByte();
            this.owner.spawnState = buf.readByte();
            if (this.childCount > 0) {
                this.children = new Actor[this.childCount];
                // A slot byte not below childCount throws here, and the outer catch then skips
                // every remaining read.
                this.children[this.owner.spawnState] = this.owner;
                this.filledCount = 1;
            }
            load(buf.readUTF());
            // The unusable kind and frame are kept in animFrame and animKey before the switch to
            // kind 2, frame 0.
            if (this.kindId >= 500 && SpriteLoader.getTiles(this.kindId) == null) {
                this.animFrame = this.kindId;
                this.animKey = this.frameIndex;
                this.kindId = 2;
                this.frameIndex = 0;
            }
            this.owner.selected = (this.owner.spawnState == 0);
            this.owner.mounted = true;
            byte count = buf.readByte();
            // Runs count + 1 times. The pass equal to the owner's slot reads nothing, and every
            // other pass reads one name into the first empty slot.
            for (int i = 0; i < count + 1; i++) {
                try {
                    if (i != this.owner.spawnState && this.children != null)
                        for (int j = 0; j < (this.children.length); j++) {
                            if (this.children[j] == null) {
                                this.children[j] = new Actor();
                                this.children[j].load(buf.readUTF());
                                // Starts at 1 for the owner, so it ends as the owner plus each
                                // name loaded.
                                this.filledCount++;
                                break;
                            }
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Part offsets of 10 and 20 give a label offset of 35.
            this.owner.labelOffset = (short) (SpriteLoader.getPartOffset(this.kindId) + SpriteLoader.getPartOffset(this.owner.kindId) + 5);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setSingleChild(String appearance) {
        this.children = new Actor[1];
        this.children[0] = this.owner;
        load(appearance);
        if (this.kindId >= 500 && SpriteLoader.getTiles(this.kindId) == null) {
            this.animFrame = this.kindId;
            this.animKey = this.frameIndex;
            this.kindId = 2;
            this.frameIndex = 0;
        }
        this.owner.selected = true;
        this.owner.mounted = true;
        this.owner.labelOffset = (short) (SpriteLoader.getPartOffset(this.kindId) + SpriteLoader.getPartOffset(this.owner.kindId) + 5);
        this.owner.setAction((byte) 0);
    }

    public final void setFilledCount(byte count) {
        // Overrides the count without touching the array.
        this.filledCount = count;
    }
}
