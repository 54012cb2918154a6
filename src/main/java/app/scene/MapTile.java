/*
 * Stores a source rectangle and its owning screen, copied unchecked from the constructor.
 */
package app.scene;

/**
 * 地图盒子在图块图片中的区域
 */
public final class MapTile {

  final WorldMapScreen owner;

  /**
   * Not final, so code in this package may change the region after construction.
   */
  int srcX;
  int srcY;
  int width;
  int height;

  public MapTile(WorldMapScreen owner, int srcX, int srcY, int width, int height) {
    this.owner = owner;
    this.srcX = srcX;
    this.srcY = srcY;
    this.width = width;
    this.height = height;
  }

}
