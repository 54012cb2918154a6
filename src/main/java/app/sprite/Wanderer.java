/*
 * Animates one falling sprite in a loop: each render() call moves it left by a random amount and
 * down by a step that depends on variant, then draws its image. When it goes past a random depth
 * in the lower half of the screen or off either side, it restarts near its origin. Variants 0 and
 * 1 are picked again at random on each restart; variant 2 and higher keep theirs.
 */
package app.sprite;

import javax.microedition.ui.Graphics;

import main.GameMain;
import main.GameUtil;

/** Small sprite that drifts down and to the left and respawns near its origin once it leaves the area. */
public final class Wanderer {
  public byte variant;
  int originX;
  int originY;
  boolean active;
  byte phase;
  int paletteIndex;
  int posX;
  int posY;
  public Wanderer(final byte variant, final int originX) {
    this.active = true;
    this.phase = 0;
    this.variant = variant;
    this.originX = originX;
    this.originY = 0;
    if (variant == 0) {
      this.paletteIndex = 0;
    } else if (variant == 1) {
      this.paletteIndex = 1;
    } else if (variant >= 2) {
      this.paletteIndex = 2;
    }
    // Starts a few pixels right of the origin; on the left half of the screen the start is 20 px
    // lower.
    this.posX = GameUtil.randomInt(5) + originX;
    if (this.posX > GameMain.screenWidth / 2) {
      this.posY = GameUtil.randomInt(20) + 0;
    } else {
      this.posY = GameUtil.randomInt(20) + 0 + 20;
    }
  }
  public final void render(final Graphics graphics) {
    switch (this.phase) {
      case 0: {
        // Only phase 0 moves and draws the sprite; other phases do nothing.
        final int stepScale = GameUtil.randomInt(2) + 1;
        final int dx = stepScale * GameUtil.randomInt(5);
        int dy = 0;
        if (this.variant == 0) {
          // A higher variant falls faster: variant 0 moves 3–5 px per call, variant 1 moves 5–8
          // px, and variant 2 and higher move 8–10 px.
          dy = GameUtil.randomInt(3) + 3;
        } else if (this.variant == 1) {
          dy = GameUtil.randomInt(4) + 5;
        } else if (this.variant >= 2) {
          dy = GameUtil.randomInt(3) + 8;
        }
        this.posX -= dx;
        this.posY += dy;
        // The image is skipped until its slot in GameUtil.images has been loaded, but the sprite
        // still moves.
        if (GameUtil.images[this.paletteIndex] != null) {
          graphics.drawImage(
            GameUtil.images[this.paletteIndex], this.posX,
            this.posY, 20
          );
        }
        // The reset depth is chosen again on every call, so each sprite falls a random distance
        // below mid-screen.
        if (this.posY > GameMain.screenHeight / 2
            + GameUtil.randomInt(GameMain.screenHeight / 2)
            || this.posX < 0 || this.posX > GameMain.screenWidth) {
          // Only variants below 2 are picked again, and only as 0 or 1, so a variant-2 sprite
          // never changes type.
          if (this.variant < 2) {
            this.variant = (byte) GameUtil.randomInt(2);
            if (this.variant == 0) {
              this.paletteIndex = 0;
            } else if (this.variant == 1) {
              this.paletteIndex = 1;
            }
          }
          this.posX = this.originX + GameUtil.randomInt(5);
          if (this.posX > GameMain.screenWidth / 2) {
            this.posY = this.originY + GameUtil.randomInt(20);
            break;
          }
          this.posY = this.originY + GameUtil.randomInt(20) + 20;
          break;
        }
        break;
      }
      default:
        break;
    }
  }
}
