/*
 * Builds a named enemy from server data and draws it with an animated badge, a damage effect and a
 * coloured label. readState() reads the fields in a fixed order, loads the sprite, falls back to a
 * default kind when its tiles are missing, then places it on the map. Only a successful placement
 * marks the cell as occupied and registers the monster with TargetManager. paintLabel() picks the
 * label text and colour from stage, teamId and colorCode.
 */
package app.sprite;

import java.io.IOException;

import app.engine.PacketHandler;

import javax.microedition.ui.Graphics;
import main.DataBuffer;
import main.GameMain;
import main.GameUtil;
import ui.BaseScreen;

/** Actor with a name label, team colour and badge icon, loaded from server data. */
public final class Monster extends Actor {
  public boolean flagged;
  public int labelColor;
  public byte teamId;
  public byte badgeIndex;
  public byte badgeCount;
  public Monster() {
    this.labelColor = 16777215;
    this.mode = 1;
  }
  @Override
  public final void sendMessage(final int code, final String text) {
    // The message is the int code, then the text only when text is not null; the bytes are sent
    // through PacketHandler and the buffer is then released.
    final DataBuffer dataBuffer = new DataBuffer();
    dataBuffer.writeInt(code);
    if (text != null) {
      dataBuffer.writeUTF(text);
    }
    PacketHandler.sendBytes(dataBuffer.toByteArray());
    dataBuffer.release();
  }
  @Override
  public final void paint(final Graphics graphics) {
    super.paint(graphics);
    if (this.badgeIndex > 0) {
      // Every two ticks the badge switches to the sprite 8 entries further on, drawn 2 px higher.
      // Example: badgeIndex 1 shows sprite 556 on ticks 0–1 and 564 on ticks 2–3 of each cycle of
      // four.
      if (GameMain.tickCount % 4 < 2) {
        GameMain.resources.drawSysSprite(
          graphics, 556 + this.badgeIndex - 1,
          this.screenLeft() - 8,
          this.screenTop() - this.labelOffset
          - BaseScreen.fontHeight - 25
        );
      } else {
        GameMain.resources.drawSysSprite(
          graphics, 556 + this.badgeIndex - 1 + 8,
          this.screenLeft() - 8,
          this.screenTop() - this.labelOffset
          - BaseScreen.fontHeight - 25 - 2
        );
      }
    }
    // In stage 4, two effect sprites are drawn at new random offsets each frame, which makes them
    // jitter around the monster.
    if (this.stage == 4) {
      GameMain.resources.drawSysSprite(
        graphics, 336,
        this.screenLeft() - 8 + GameUtil.randomInt(10),
        this.screenTop() - 10 + GameUtil.randomInt(5)
      );
      GameMain.resources.drawSysSprite(
        graphics, 337,
        this.screenLeft() - 8 + GameUtil.randomInt(10),
        this.screenTop() - 12 + GameUtil.randomInt(5)
      );
    }
  }
  public final void readState(final DataBuffer dataBuffer) {
    try {
      this.id = dataBuffer.readLong();
      this.originX = dataBuffer.readInt();
      this.originY = dataBuffer.readInt();
      // The second string is passed to load(), which sets kindId, frameIndex, parts and subtype.
      this.label = dataBuffer.readUTF();
      this.load(dataBuffer.readUTF());
      this.speedValue = dataBuffer.readShort();
      this.stepSizes[0] = dataBuffer.readByte();
      // Step values of 10 or more are cut to 8, and the second step is half the first. Example: 12
      // becomes 8, then 4.
      if (this.stepSizes[0] >= 10) {
        this.stepSizes[0] = 8;
      }
      this.stepSizes[1] = (byte) (this.stepSizes[0] >> 1);
      this.flagged = dataBuffer.readBoolean();
      // A kind of 50 or above with no tiles is kept in animFrame and animKey, and the monster
      // falls back to kind 2, frame 0.
      if (this.kindId >= 50
          && SpriteLoader.getTiles(this.kindId) == null) {
        this.animFrame = this.kindId;
        this.animKey = this.frameIndex;
        this.kindId = 2;
        this.frameIndex = 0;
      }
      // When the position is outside the loaded sectors, the monster is not registered and its
      // cell is not marked.
      if (this.placeAt(this.originX, this.originY)) {
        PacketHandler.getMap()
          .setOccupied(this.cellCol, this.cellRow, true);
        TargetManager.add(this);
        this.setDirection((byte) 1);
        this.setAction((byte) 0);
        // Monsters with parts take the label height from entry -1, and maxItems is half that
        // entry's width.
        if (this.parts != null && this.parts.length > 0) {
          this.labelOffset = (short) (GameMain.resources
              .entryHeight(this.kindId, -1) - 5);
          this.maxItems
            = (byte) (GameMain.resources
                .entryWidth(this.kindId, -1) >> 1);
        } else if (this.kindId != -1 && this.kindId != -3) {
          this.labelOffset = (short) (GameMain.resources
              .entryHeight(this.kindId, this.frameIndex)
              - 5);
        } else {
          this.labelOffset = (short) (GameMain.resources
              .entryHeight(this.kindId, this.frameIndex)
              - 5);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  @Override
  public final void paintLabel(final Graphics graphics) {
    String text = this.label;
    int color;
    // Stage 1 puts speedValue and a text entry before the name and colours it by team; stage 2
    // draws no label.
    if (this.stage == 1) {
      text = speedValue + GameUtil.texts[66]
        + this.label;
      color = (this.teamId == 0) ? 15590671 : 16711680;
    } else {
      if (this.stage == 2) {
        return;
      }
      color = 16777215;
    }
    // colorCode 3 overrides the colour chosen by stage and team.
    if (this.colorCode == 3) {
      color = 16758456;
    }
    // Stage 100 draws with a fixed pair of values in place of the computed colour.
    if (this.stage == 100) {
      GameUtil.drawText(
        graphics, text, this.screenLeft(),
        this.screenTop() - this.labelOffset
        - BaseScreen.fontHeight,
        16777215, 255, 17
      );
    } else {
      GameUtil.drawText(
        graphics, text, this.screenLeft(),
        this.screenTop() - this.labelOffset
        - BaseScreen.fontHeight,
        0, color, 17
      );
    }
  }
}
