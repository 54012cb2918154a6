package app.sprite;

import main.DataBuffer;

public final class BranchNode extends Actor {

    public Actor[] children;

    Actor owner;

    byte childCount;

    byte filledCount;

    public BranchNode(Actor p) {
        this.childCount = 1;
        this.filledCount = 1;
        this.owner = p;
    }

    public final void readChildren(DataBuffer p) {
        try {
            // The owner is stored at index spawnState, so spawnState must be below childCount.
            // Otherwise the outer catch ends the whole read.
            this.childCount = p.readByte();
            this.owner.spawnState = p.readByte();
            if (this.childCount > 0) {
                this.children = new Actor[this.childCount];
                this.children[this.owner.spawnState] = this.owner;
                this.filledCount = 1;
            }
            String nameA = p.readUTF();
            load(nameA);
            // Kinds of 500 and above with no tiles move their kind and frame into
            // animFrame/animKey and are drawn as kind 2, frame 0.
            if (this.kindId >= 500 && SpriteLoader.getTiles(this.kindId) == null) {
                this.animFrame = this.kindId;
                this.animKey = this.frameIndex;
                this.kindId = 2;
                this.frameIndex = 0;
            }
            // The owner counts as selected only when it sits in the first slot.
            this.owner.selected = (this.owner.spawnState == 0);
            this.owner.mounted = true;
            byte b = p.readByte();
            // Runs b + 1 times. The pass equal to the owner's slot reads nothing, and every other
            // pass reads one name into the first empty slot.
            for (int i = 0; i < b + 1; i++) {
                byte b2 = this.owner.spawnState;
                try {
                    if (i != b2 && this.children != null)
                        for (int j = 0; j < (this.children.length); j++) {
                            if (this.children[j] == null) {
                                this.children[j] = new Actor();
                                this.children[j].load(p.readUTF());
                                this.filledCount++;
                                break;
                            }
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // For example, part offsets 20 and 30 give a label offset of 55.
            this.owner.labelOffset = (short) (SpriteLoader.getPartOffset(this.kindId) + SpriteLoader.getPartOffset(this.owner.kindId) + 5);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any children with a single slot that holds the owner, which is then always
     * selected.
     */
    public final void setSingleChild(String p) {
        this.children = new Actor[1];
        this.children[0] = this.owner;
        load(p);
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

    public final void setFlag(byte p) {
        this.filledCount = p;
    }
}
