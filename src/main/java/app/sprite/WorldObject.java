/*
 * Holds the shared state of a map entity and turns world coordinates into cell and screen
 * positions. load() reads kind, frame, parts and subtype from a colon-separated string. placeAt()
 * finds the entity's cell, maps it into the loaded sector block and sets its screen position,
 * which screenLeft() and screenTop() then shift by the map view. Subclasses override update(),
 * paint() and paintLabel().
 */
package app.sprite;

import app.engine.PacketHandler;
import ui.LinkItem;

import main.GameUtil;

import javax.microedition.ui.Graphics;

/**
 * A placed map entity with its kind, cell position, screen position and
 * label offset.
 */
public class WorldObject {
  public long id;
  public byte mode;
  public short frameIndex;
  public String label;
  public int originX;
  public int originY;
  public int screenX;
  public int screenY;
  public int drawX;
  public int drawY;
  public short[] parts;
  public byte rank;
  public byte subtype;
  public byte stage;
  public short kindId;
  public short cellCol;
  public short cellRow;
  public short cellY;
  public short cellX;
  public short sprX;
  public short sprY;
  public short tileY;
  public short tileX;
  public byte colorCode;
  public short animKey;
  public short animFrame;
  public short labelOffset;
  public boolean visible;
  public MapObject attached;
  public WorldObject() {
    // -1 marks frame, animation and cell as not yet set; placeAt() and load() fill them in.
    this.frameIndex = -1;
    this.animKey = -1;
    this.animFrame = -1;
    this.cellRow = -1;
    this.cellCol = -1;
    this.labelOffset = 40;
    this.visible = true;
  }
  public final int screenXFor(final int worldX) {
    // Mode 100 keeps a fixed screen position; every other mode is placed relative to the hero.
    if (this.mode == 100) {
      return this.screenX;
    }
    // Example: with the hero at originX 500 drawn at screenX 120, worldX 530 maps to 150.
    return worldX - PacketHandler.getHero().originX
      + PacketHandler.getHero().screenX;
  }
  public void update() {
  }
  public void load(final String s) {
    // The input is kindId, frame, parts and subtype separated by ':'; an empty frame or subtype
    // keeps the earlier value, and a field that is not a number throws NumberFormatException.
    final StringBuffer buf = new StringBuffer(s);
    this.kindId = Short
      .parseShort(LinkItem.readUntil(buf, ':'));
    final String frameText = LinkItem.readUntil(buf, ':');
    if (frameText.length() > 0) {
      this.frameIndex = Short.parseShort(frameText);
    }
    final short[][] sorts = SpriteLoader
      .getSorts(this.kindId);
    // For kind 2, a frame past the end of the sort table is forced to 1.
    if (sorts != null && this.kindId == 2
        && this.frameIndex >= sorts.length) {
      this.frameIndex = 1;
    }
    // The third field is hex text that parseHex turns into the parts array.
    this.parts = GameUtil.parseHex(LinkItem.readUntil(buf, ':'));
    final String subtypeText = LinkItem.readUntil(buf, ':');
    if (subtypeText.length() > 0) {
      this.subtype = Byte.parseByte(subtypeText);
    }
  }
  public void paint(final Graphics graphics) {}
  public final boolean placeAt(final int worldX, final int worldY) {
    // cellY and cellX are positions in the full map grid; cellCol and cellRow below are positions
    // inside the loaded sector block.
    this.cellY = (short) PacketHandler.getMap().grid
      .toCellRow(worldX, worldY);
    this.cellX = (short) PacketHandler.getMap().grid
      .toCellCol(worldX, worldY);
    // Sector key = (cellY / sectorWidth) * colCount + cellX / sectorHeight; indexOf gives -1 when
    // that sector is not loaded.
    final byte block = PacketHandler.getMap().sectors
      .indexOf((short) (this.cellY
            / PacketHandler.getMap().grid.sectorWidth
            * PacketHandler.getMap().grid.colCount
            + this.cellX
              / PacketHandler.getMap().grid.sectorHeight));
    if (block != -1) {
      // block / 3 and block % 3 choose the sector's place in a three-wide block. Example:
      // sectorWidth 10, block 4, cellY 25 gives 1*10 + 5 = 15.
      this.cellCol = (short) (block
          / 3 * PacketHandler.getMap().grid.sectorWidth
          + this.cellY % PacketHandler.getMap().grid.sectorWidth);
      this.cellRow = (short) (block
          % 3 * PacketHandler.getMap().grid.sectorHeight
          + this.cellX % PacketHandler.getMap().grid.sectorHeight);
      this.tileY = (this.sprY = this.cellCol);
      this.tileX = (this.sprX = this.cellRow);
      final int baseX
        = PacketHandler.getMap().grid.originXOf(
          this.cellY, this.cellX
        );
      final int baseY
        = PacketHandler.getMap().grid.originYOf(
          this.cellY, this.cellX
        );
      this.screenX = PacketHandler.getMap().pixelX(
        this.cellCol, this.cellRow
      );
      // Adds the object's offset inside its grid cell to that cell's pixel position.
      this.screenX += worldX - baseX;
      this.screenY = PacketHandler.getMap().pixelY(
        this.cellCol, this.cellRow
      );
      this.screenY += worldY - baseY;
      return true;
    }
    // When the sector is not loaded, no field is changed except cellY and cellX.
    return false;
  }
  public final int screenLeft() {
    return this.screenX - PacketHandler.getMap().viewX;
  }
  public void paintLabel(final Graphics graphics) {}
  public final int screenYFor(final int worldY) {
    if (this.mode == 100) {
      return this.screenY;
    }
    return worldY - PacketHandler.getHero().originY
      + PacketHandler.getHero().screenY;
  }
  public final void setCell(final short cellRow,
                            final short cellCol) {
    this.cellRow = cellRow;
    this.cellCol = cellCol;
  }
  public final void setCellPos(final short cellX,
                               final short cellY) {
    this.cellX = cellX;
    this.cellY = cellY;
  }
  /**
   * Subtracts the map view and the tile height times tileScale, so an object on a raised tile is
   * drawn higher.
   */
  public final int screenTop() {
    return this.screenY - PacketHandler.getMap().viewY
      - PacketHandler.getMap().tileHeightAt(
        this.cellCol, this.cellRow
      ) * PacketHandler.getMap().tileScale;
  }
}
