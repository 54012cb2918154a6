/*
 * Builds a map entity that is drawn by advancing and painting a PathNode. readState() uses kind to
 * choose between following another object and standing at a fixed point. In both cases the object
 * is registered in TargetManager.summons, and an entry already there is replaced rather than added
 * twice.
 */
package app.sprite;

import java.io.IOException;

import app.engine.PacketHandler;

import javax.microedition.ui.Graphics;
import game.PathNode;
import main.DataBuffer;

/**
 * WorldObject drawn through a {@link PathNode}.
 * <p>
 * Kind 1 attaches it to a target object, kind 0 places it at a given position.
 */
public final class MapObject extends WorldObject {
  public PathNode path;
  public byte kind;
  long targetId;
  WorldObject target;
  public byte level;
  public MapObject(final long id, final byte kind) {
    this.kind = kind;
    // Mode 6 marks this object type; the same field is set to 1 for monsters and checked for 100
    // in WorldObject.
    this.mode = 6;
    this.id = id;
  }
  public MapObject(final long targetId, final long id, final byte kind,
                   final byte level) {
    this.kind = kind;
    this.mode = 6;
    this.id = id;
    this.targetId = targetId;
    // The target is looked up once when the object is built; readState() uses this stored
    // reference.
    this.target = TargetManager.findById(targetId);
    this.level = level;
  }
  @Override
  public final void paint(final Graphics graphics) {
    if (this.path != null) {
      // Each paint call steps the animation by one frame, so the animation speed follows the paint
      // rate.
      this.path.nextFrame();
      this.path.draw(graphics);
    }
  }
  public final void readState(final DataBuffer dataBuffer) {
    try {
      if (this.kind == 1) {
        // If the target is missing or hidden, nothing is read from the buffer, so the int meant
        // for this object stays unread.
        if (this.target != null && this.target.visible) {
          final int value = dataBuffer.readInt();
          this.path = new PathNode(this.target, value, false);
          final int index
            = TargetManager.indexOfSummon(this);
          // Replaces the object's entry in place when it is already registered, otherwise appends
          // it.
          if (index >= 0) {
            TargetManager.summons
              .setElementAt(this, index);
          } else {
            TargetManager.summons.addElement(this);
          }
          // Links the target back to this object so the target can reach it.
          this.target.attached = this;
        }
      } else if (this.kind == 0) {
        final int firstValue = dataBuffer.readInt();
        final int secondValue = dataBuffer.readInt();
        final int thirdValue = dataBuffer.readInt();
        this.path
          = new PathNode(firstValue, secondValue, thirdValue, false);
        // The cell is taken from the path's starting point, not from the three values that were
        // read.
        this.cellCol = (short) PacketHandler.getMap().toCellCol(
          this.path.x, this.path.y
        );
        this.cellRow = (short) PacketHandler.getMap().toCellRow(
          this.path.x, this.path.y
        );
        final int index
          = TargetManager.indexOfSummon(this);
        if (index >= 0) {
          TargetManager.summons
            .setElementAt(this, index);
        } else {
          TargetManager.summons.addElement(this);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
