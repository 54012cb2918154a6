/*
 * Draws a scrolling world map from two tile layers and lets the player pick a spot on it, either
 * with direction keys or by tapping; a repeat tap, the left softkey or fire then opens a popup.
 * The constructor must load the tile table (loadTiles) before the map (loadMap), and loadMap needs
 * the view sizes and the current map name from PacketHandler so it can preselect the spot the
 * player is in. Each paint() call eases the camera toward the selected spot through the averaged
 * scrollHistory, draws the layers, team members, the hand marker, the scrolling hint and the
 * pulsing label, and then reads navigation keys. Every place that changes the selection applies
 * the same styling: labelWidth, the gradient colours and kindTitle are picked by spotKinds, and
 * pulseTick and highlightOn are reset.
 */
package app.scene;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.ui.Graphics;
import javax.microedition.ui.Image;

import app.engine.PacketHandler;
import app.sprite.HeadLabel;
import main.GameMain;
import main.GameUtil;
import ui.Form;
import ui.GameUi;

/**
 * Shows the world map: the tile layers, the spots, team members and a selection marker that
 * follows keys or taps.
 */
public final class WorldMapScreen {
  /**
   * Order matters: a key's position here (up, down, left, right) is the direction case in paint().
   */
  private static final byte[] navKeys;
  /**
   * 变形类型
   */
  public static final int[] transformModes;
  /**
   * 选中时颜色1/2
   */
  int textColor, shadowColor;
  /**
   * Screen position of the selected spot, recomputed every paint(); the hand and the label texts
   * are anchored to it.
   */
  private int markerX; // 坐标X
  private int markerY; // 坐标Y
  /**
   * Pixels the hint has scrolled past the left margin; once it exceeds the hint width, the hint
   * restarts at the right.
   */
  private int textScroll;
  /**
   * Pixel width of the selected label, kept so the label can be centred on the marker; it is
   * refreshed whenever the selection changes.
   */
  private int labelWidth; // 名称长度
  /**
   * Read as a signed byte in loadMap, so a map holds at most 127 columns; mapRows has the same
   * limit.
   */
  public int mapCols; // 列数
  public int mapRows; // 行数
  /**
   * 某一格Title的宽
   */
  public int tileWidth;
  /**
   * 某一格Title的高
   */
  public int tileHeight;
  /**
   * 动画帧计数
   */
  int frameCount; // 帧计数
  /**
   * 闪烁计数
   */
  int blinkPhase; // 闪烁
  /**
   * Screen position of the map's origin; every map coordinate is drawn with these offsets added.
   */
  public int offsetX; // 地图X
  public int offsetY; // 地图Y
  /**
   * 地图总长度
   */
  public int mapPixelWidth;
  /**
   * 地图总高度
   */
  public int mapPixelHeight;
  /**
   * Gradient end points for the label text and its shadow, copied from the type arrays of the
   * selected spot's kind and blended by pulseTick.
   */
  int textStartColor, textEndColor, shadowStartColor, shadowEndColor;
  /**
   * MapTile entries in file order; a layer value n draws element n - 1.
   */
  Vector tiles = new Vector();
  /**
   * Source image for all tiles; each MapTile names a rectangle on it.
   */
  private Image tileSheet = null;
  /**
   * 地图两层，每层按列、行存放
   */
  public byte[][][] layers = new byte[2][][];
  /**
   * 变形格式
   */
  public byte[][] tileNibbles = null;
  /**
   * 城市标记拐点列表
   */
  public short[][] spotPositions = null;
  /**
   * 城市名
   */
  public String[] spotLabels = null;
  /**
   * 城市KEY
   */
  public String[] spotKeys = null;
  /**
   * 城市风格列表
   */
  public byte[] spotKinds = null;
  /**
   * 当前指示选中在列表的位置
   */
  public int selected = 4;
  /**
   * Holds the selection from before a tap, so onPointer can tell a repeat tap on the same spot.
   */
  public int lastSelected = 0;
  /**
   * The last four camera targets, X in [0] and Y in [1]; the camera aims at their average, which
   * smooths jumps.
   */
  private int[][] scrollHistory;
  /**
   * Hint line drawn in the bottom band between the two margins.
   */
  private String hintText;
  /**
   * True when the hint is wider than the band between the margins; paint() then moves it 4 px per
   * frame.
   */
  private boolean scrolling;
  /**
   * Left and right inset of the hint band in pixels; it is also the x where textScroll starts
   * counting.
   */
  private int margin;
  /**
   * True once the averaged camera target equals the newest target; the kind title and spot label
   * are drawn only while this holds.
   */
  private boolean cameraSettled;
  private boolean highlightOn;
  /**
   * Gradient step, 0..20, advanced once per settled frame.
   */
  private int pulseTick;
  /**
   * Each pair holds a start colour at [0] and an end colour at [1]; the Colors arrays feed the
   * text and the Shades arrays feed the shadow.
   */
  int[] typeTwoColors;
  int[] typeTwoShades;
  int[] typeZeroColors;
  int[] typeZeroShades;
  int[] typeOneColors;
  int[] typeOneShades;
  String kindTitle;
  /**
   * Map viewport size: 26 px narrower and 65 px shorter than the screen, matching the clip paint()
   * sets at (13, 30).
   */
  public int viewWidth;
  public int viewHeight;
  /**
   * Marker image; handSize is its width and also serves as the marker clip height.
   */
  private Image handImage;
  private int handSize;
  /**
   * Current x of the hint text; it only changes while scrolling is true.
   */
  private int textX;

  public WorldMapScreen() {
    // Starts at all zeros, so on the first frames the averaged camera target eases in from 0
    // toward the real target.
    scrollHistory = new int[4][2];
    hintText = "点击字体进行选择，游标不动时进行选择，可以传送到你要去的地图。";
    scrolling = false;
    margin = 62;
    cameraSettled = true;
    highlightOn = true;
    pulseTick = 0;
    typeTwoColors = new int[]{16115083, 12559210};
    typeTwoShades = new int[]{1455316, 8022899};
    typeZeroColors = new int[]{10413035, 8483165};
    typeZeroShades = new int[]{8991674, 8606036};
    typeOneColors = new int[]{16643575, 8223598};
    typeOneShades = new int[]{15866395, 8015940};
    // Default title until a spot of a known kind is selected.
    kindTitle = GameUtil.texts[126];
    // These view sizes must be set before loadMap, which centres small maps with them.
    viewWidth = GameMain.screenWidth - 26;
    viewHeight = GameMain.screenHeight - 65;
    // Both images are loaded before the tile and map files; handSize depends on the hand image.
    handImage = GameUtil.loadImage("/worldRes/hand.png");
    tileSheet = GameUtil.loadImage("/worldRes/worldMap.png");
    handSize = handImage.getWidth();
    // Must run before any drawLayers call, because layer values index into tiles.
    loadTiles("/worldRes/worldMapPic.dat");
    // With a non-null path the map is read from the resource and the byte array is ignored.
    loadMap(null, "/worldRes/worldMap.dat");
    // Example: on a 240 px screen the hint gets 240 - 124 = 116 px; if it is wider, it starts
    // mid-screen and scrolls.
    if (GameMain.font.stringWidth(hintText) > GameMain.screenWidth - margin * 2) {
      scrolling = true;
      textX = GameMain.screenWidth >> 1;
    } else {
      textX = margin + ((GameMain.screenWidth - (margin * 2) - GameMain.font.stringWidth(hintText)) >> 1);
    }
    // Restyles the label for the selected spot; if no spot key matches the current map, the
    // selection stays at what loadMap left, which starts at 4.
    findCurrentSpot();
  }

  /**
   * 计算颜色渐变过渡
   */
  private static int blendColor(int colorA, int colorB, int step) {
    // Each colour is split into 8-bit red, green and blue channels, which are interpolated
    // separately with integer division.
    int r1, g1, b1, r2, g2, b2;
    // Step runs 0..20. Example: red 0x00 to 0xFF at step 10 gives 255 * 10 / 20 = 127.
    if (step == 0) {
      return colorA;
    } else if (step != 20) {
      r1 = colorA >> 16 & 0xFF;
      g1 = colorA >> 8 & 0xFF;
      b1 = colorA & 0xFF;
      r2 = colorB >> 16 & 0xFF;
      g2 = colorB >> 8 & 0xFF;
      b2 = colorB & 0xFF;
      int currentRed = r1 + (r2 - r1) * step / 20;
      if (currentRed > 255) {
        currentRed = 255;
      } else if (currentRed < 0) {
        currentRed = 0;
      }
      int currentGreen = g1 + (g2 - g1) * step / 20;
      if (currentGreen > 255) {
        currentGreen = 255;
      } else if (currentGreen < 0) {
        currentGreen = 0;
      }
      int currentBlue = b1 + (b2 - b1) * step / 20;
      int blended = currentRed << 16 | currentGreen << 8;
      blended |= currentBlue > 255 ? 255 : currentRed < 0 ? 0 : currentBlue;
      return blended;
    }
    return colorB;
  }

  /**
   * File layout: an int count, then per tile a byte width, byte height, short x and short y in the
   * sheet.
   */
  private void loadTiles(String tilesPath) {
    // Any read error is printed and swallowed, so tiles added before the failure stay in the list.
    try {
      DataInputStream dis = null;
      if (tilesPath == null)
        dis = new DataInputStream(new ByteArrayInputStream(null));
      else
        dis = new DataInputStream(GameUtil.openResource(tilesPath));
      // 取盒子标记对象的个数
      int tilesCount = dis.readInt();
      // 初始化盒子标记对象
      for (int i = 0; i < tilesCount; i++) {
        byte tw = dis.readByte();
        byte th = dis.readByte();
        short tsx = dis.readShort();
        short tsy = dis.readShort();
        // The tile's position and size on the sheet are later read by drawLayers as srcX, srcY,
        // width and height.
        MapTile tile = new MapTile(this, tsx, tsy, tw, th);
        tiles.addElement(tile);
      }
      dis.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The low nibble of a cell's byte belongs to the base layer and the high nibble to the top
   * layer; drawLayers uses the result as an index into transformModes. Example: byte 0x21 gives 1
   * for layer 0 and 2 for layer 1.
   */
  private int tileNibble(int layerIndex, int col, int row) {
    int nibble = 0;
    if (col >= 0 && col < mapCols && row >= 0 && row < mapRows) {
      if (layerIndex == 0) {
        // Out-of-range cells give nibble 0, the first transform.
        nibble = (tileNibbles[col][row] & 0xF) >> 0;
      } else if (layerIndex == 1) {
        nibble = (tileNibbles[col][row] & 0xF0) >> 4;
      }
    }
    return nibble;
  }

  /**
   * Recomputes the viewport and the hint placement for the current screen size; the map offsets
   * and scrollHistory are left as they are.
   */
  public final void updateLayout() {
    viewWidth = GameMain.screenWidth - 26;
    viewHeight = GameMain.screenHeight - 65;
    if (GameMain.font.stringWidth(hintText) > GameMain.screenWidth - (this.margin * 2)) {
      scrolling = true;
      textX = GameMain.screenWidth >> 1;
      // Restarting from mid-screen requires clearing the scroll count, or the hint could wrap
      // early.
      textScroll = 0;
    } else {
      scrolling = false;
      textX = margin + (((GameMain.screenWidth - (this.margin * 2)) - GameMain.font.stringWidth(hintText)) >> 1);
    }
  }

  /**
   * The bottom-right box, 50 by 24 px inset 12 px, acts as the back button; a tap there leaves the
   * map when no screen is open, and otherwise the open screen gets accept(null). Any other tap
   * handled here selects a spot.
   */
  public final void onPointer(int sx, int sy) {
    // 定义触屏分支
    if (sx > GameMain.screenWidth - 12 - 50 && sy > GameMain.screenHeight - 12 - 24
            && sx < GameMain.screenWidth && sy < GameMain.screenHeight) {
      if (PacketHandler.getGame().getCurrentScreen() == null) {
        PacketHandler.getGame().setState((byte) 4);
        PacketHandler.getGame().clearKeys();
        PacketHandler.getGame().setInactive(true);
      } else {
        PacketHandler.getGame().accept(null);
      }
    } else if (sx > 3 && sy > GameMain.screenHeight - 12 - Form.softkeyHeight && sx < 62
            && sy < GameMain.screenHeight || sy < GameMain.screenHeight - 20 - 24) {
      // 左软键区域或地图区域
      // 按触点选择
      this.lastSelected = this.selected;
      // Defaults to the current selection, so a miss keeps it.
      int i = this.selected;
      int spotScreenX = (this.spotPositions[this.selected][0] + this.offsetX);
      int spotScreenY = (this.spotPositions[this.selected][1] + this.offsetY);
      // These two lines reduce to tap minus offset. Example: offsetX -100 and a tap at x 50 give
      // map x 150.
      sx = this.spotPositions[this.selected][0] + (sx - spotScreenX);
      sy = (sy - spotScreenY) + this.spotPositions[this.selected][1];
      // The first matching spot in list order wins, so with overlapping hit boxes the earlier spot
      // is selected.
      int spotCount = this.spotPositions.length;
      for (int j = 0; j < spotCount; j++) {
        // Each spot's hit box is 40x40 around its position; the first match in list order wins.
        if (sx >= this.spotPositions[j][0] - 20 && sx <= this.spotPositions[j][0] + 20) {
          if (sy >= this.spotPositions[j][1] - 20 && sy <= this.spotPositions[j][1] + 20) {
            i = j;
            break;
          }
        }
      }
      // A tap that hits no spot keeps the old selection, so it opens the popup as a repeat tap
      // does.
      this.selected = i;
      this.labelWidth = GameMain.font.stringWidth(this.spotLabels[this.selected]);
      // Kinds 1, 0 and 2 each set colours and a title; any other kind keeps the previous style.
      if (spotKinds[selected] == 1) {
        this.textStartColor = this.typeOneColors[0];
        this.textEndColor = this.typeOneColors[1];
        this.shadowStartColor = this.typeOneShades[0];
        this.shadowEndColor = this.typeOneShades[1];
        this.kindTitle = GameUtil.texts[128];
      } else if (spotKinds[selected] == 0) {
        this.textStartColor = this.typeZeroColors[0];
        this.textEndColor = this.typeZeroColors[1];
        this.shadowStartColor = this.typeZeroShades[0];
        this.shadowEndColor = this.typeZeroShades[1];
        this.kindTitle = GameUtil.texts[127];
      } else if (spotKinds[selected] == 2) {
        this.textStartColor = this.typeTwoColors[0];
        this.textEndColor = this.typeTwoColors[1];
        this.shadowStartColor = this.typeTwoShades[0];
        this.shadowEndColor = this.typeTwoShades[1];
        this.kindTitle = GameUtil.texts[126];
      }
      // Restarting the pulse shows the label again for another 21 frames.
      this.pulseTick = 0;
      this.highlightOn = true;
      // 重复点击
      if (lastSelected == this.selected) {
        // 打开弹窗
        PacketHandler.getGame().loadXml("/xml/worldPop.xml");
      }
      // Clears key state so paint() does not act on the same input again.
      PacketHandler.getGame().clearKeys();
    }
  }

  /**
   * 画地图
   */
  public final void paint(Graphics g) {
    // 画窗口
    GameUi.drawDialog(g, GameMain.screenWidth, GameMain.screenHeight, "世界地图", "操作", "返回");
    // Index of the spot the camera aims at this frame.
    int tIndex = this.selected;
    byte result = -1;
    // The camera moves on the X axis only when the map is wider than the view. Example with screen
    // 240, view 214 and map 800: spot x 50 gives tarX -13, spot x 400 gives 400 - 107 = 293, and
    // spot x 750 gives 800 - 214 - 13 = 573.
    if (this.mapPixelWidth > viewWidth) {
      cameraSettled = false;
      int tarX;
      int arrlen;
      // Target is the spot centred in the view, clamped to the map's edges and shifted by the side
      // margin.
      if (this.spotPositions[tIndex][0] > this.viewWidth >> 1) {
        if (this.spotPositions[tIndex][0] > this.mapPixelWidth - (this.viewWidth >> 1)) {
          tarX = this.mapPixelWidth - this.viewWidth - (GameMain.screenWidth - this.viewWidth >> 1);
        } else {
          tarX = this.spotPositions[tIndex][0] - (this.viewWidth >> 1);
        }
      } else {
        tarX = -(GameMain.screenWidth - this.viewWidth >> 1);
      }
      // The oldest X target is dropped, the others shift down one slot and the new target goes
      // into the last slot.
      arrlen = this.scrollHistory.length - 1;
      int j;
      for (j = 0; j < arrlen; j++) {
        this.scrollHistory[j][0] = this.scrollHistory[j + 1][0];
      }
      this.scrollHistory[arrlen][0] = tarX;
      arrlen = 0;
      for (j = 0; j <= this.scrollHistory.length - 1; j++) {
        arrlen += this.scrollHistory[j][0];
      }
      // Example: targets 0, 0, 0 and 100 average to 25.
      j = arrlen / (this.scrollHistory.length - 1 + 1);
      // Equality means the last four targets were all the same, so the camera has stopped chasing
      // a new spot.
      if (j == tarX) {
        cameraSettled = true;
      }
      // Parsed as (offsetX - j) >> 1, so the offset moves halfway toward -j every frame.
      offsetX = -j + offsetX >> 1;
    }
    // cameraSettled is cleared only when the X branch runs; a narrow map keeps its last value.
    if (this.mapPixelHeight >= viewHeight) {
      int tarY;
      int arrlen;
      if (this.spotPositions[tIndex][1] > this.viewHeight >> 1) {
        if (this.spotPositions[tIndex][1] > this.mapPixelHeight - (this.viewHeight >> 1)) {
          tarY = this.mapPixelHeight - this.viewHeight - (GameMain.screenHeight - this.viewHeight >> 1);
        } else {
          tarY = this.spotPositions[tIndex][1] - (this.viewHeight >> 1);
        }
      } else {
        tarY = -(GameMain.screenHeight - this.viewHeight >> 1);
      }
      // Same four-slot shift and average as for X, on column 1.
      arrlen = this.scrollHistory.length - 1;
      int j;
      for (j = 0; j < arrlen; j++) {
        this.scrollHistory[j][1] = this.scrollHistory[j + 1][1];
      }
      this.scrollHistory[arrlen][1] = tarY;
      arrlen = 0;
      for (j = 0; j <= this.scrollHistory.length - 1; j++) {
        arrlen += this.scrollHistory[j][1];
      }
      j = arrlen / (this.scrollHistory.length - 1 + 1);
      // After the X branch, the camera is settled only once both axes are.
      if (this.mapPixelWidth > viewWidth) {
        cameraSettled = cameraSettled && j == tarY;
      } else if (j == tarY) {
        cameraSettled = true;
      }
      offsetY = -j + offsetY >> 1;
    }
    // The map, team members and marker are clipped to the viewport.
    g.setClip(13, 30, viewWidth, viewHeight);
    this.drawLayers(g, this.offsetX, this.offsetY);
    // Members are placed at a spot whose label text before "(" equals their title. Labels without
    // "(" never match, and an unmatched member is drawn at map (10, 0).
    tIndex = PacketHandler.getHero().teamMembers.length;
    for (int j = 0; j < tIndex; j++) {
      HeadLabel member = PacketHandler.getHero().teamMembers[j];
      if (member == null) continue;
      // The player is not drawn here, only other team members.
      if (!PacketHandler.getMap().grid.title.equals(member.title)) {
        // 画地图组队成员信息
        int spotsLen = this.spotKeys.length;
        int targetX = 0;
        short targetY = 0;
        for (int i = 0; i < spotsLen; i++) {
          String spotName = "";
          if (this.spotLabels[i].indexOf("(") != -1) {
            spotName = this.spotLabels[i].substring(0, this.spotLabels[i].indexOf("("));
          }
          if (spotName.equals(member.title)) {
            targetX = this.spotPositions[i][0] + 10;
            targetY = this.spotPositions[i][1];
            break;
          }
        }
        // The member icon is cut from mapIcon at x 8, 8 by 23 px, and placed 10 px right of the
        // spot; the name below sits 20 px higher at the same x.
        g.drawRegion(PacketHandler.getMap().mapIcon, 8, 0, 8, 23, 0, targetX + this.offsetX, targetY + this.offsetY, 33);
        g.setColor(65280);
        g.drawString(member.label, this.offsetX + targetX, (this.offsetY + targetY) - 20, 33);
      }
    }
    // frameCount returns to 0 after two phase flips, so it counts 1..6 over a full marker cycle.
    frameCount++;
    // blinkPhase flips every 3 frames, so the marker alternates between two poses every 3 frames.
    if (frameCount % 3 == 0) {
      blinkPhase++;
      if (blinkPhase > 1) {
        blinkPhase = 0;
        frameCount = 0;
      }
    }
    // 画指示
    markerX = this.spotPositions[this.selected][0] + this.offsetX;
    markerY = this.spotPositions[this.selected][1] + this.offsetY;
    if (blinkPhase == 0) {
      // The hand is drawn in two pieces: from image column 5 onward at a fixed place, then its
      // top-left 5 by 5 corner on its own at an offset that differs between the two phases.
      g.setClip(markerX, markerY, handSize - 5, handSize);
      g.drawImage(handImage, markerX - 5, markerY, 20);
      // The two phases differ by one pixel here, which makes the hand twitch.
      g.setClip(markerX - 4, markerY + 1, 5, 5);
      g.drawImage(handImage, markerX - 4, markerY + 1, 20);
    } else if (blinkPhase == 1) {
      g.setClip(markerX, markerY, handSize - 5, handSize);
      g.drawImage(handImage, markerX - 5, markerY, 20);
      g.setClip(markerX - 3, markerY + 2, 5, 5);
      g.drawImage(handImage, markerX - 3, markerY + 2, 20);
    }
    // Example with a 240 px screen and margin 62: the hint starts at 120, and once its width has
    // passed the left margin it restarts at x 178.
    if (scrolling) {
      // Moves 4 px per frame; textScroll counts only the part past the left margin.
      textX -= 4;
      if (textX < margin) {
        textScroll += 4;
      }
      if (textScroll > GameMain.font.stringWidth(hintText)) {
        textX = GameMain.screenWidth - margin;
        textScroll = 0;
      }
    }
    // 画文字
    g.setClip(margin, GameMain.screenHeight - 36, GameMain.screenWidth - (margin * 2), 22);
    GameUtil.drawText(g, hintText, textX, GameMain.screenHeight - 36, 0, 0xffff00, 20);

    // The clip is reset to the full screen so the label can extend past the viewport.
    g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
    if (cameraSettled) { // 名称颜色渐变
      // Both blends use the same step, so the text and its shadow fade together.
      textColor = blendColor(textStartColor, textEndColor, pulseTick);
      shadowColor = blendColor(shadowStartColor, shadowEndColor, pulseTick);
      pulseTick++;
      // Ticks 0..20 cover the full gradient; after that the label hides until the selection
      // changes.
      if (pulseTick > 20) {
        highlightOn = false;
        pulseTick = 0;
      }
      // 画城市字
      if (highlightOn) {
        // The kind title is drawn 10 px left of and 50 px above the marker; the spot label is
        // centred on the marker 30 px above it.
        GameUtil.drawText(g, kindTitle, markerX - 10, markerY - 50, shadowColor, textColor, 20);
        GameUtil.drawText(g, spotLabels[selected], markerX - (labelWidth >> 1), markerY - 30, shadowColor, textColor, 20);
      }
    }
    // 检测输入
    if (PacketHandler.getGame().getCurrentScreen() == null) {
      // 输入定义
      result = -1;
      // The first held key in up, down, left, right order wins.
      for (int i = 0, ib = navKeys.length; i < ib; i++) {
        if (PacketHandler.getGame().isActionHeld(navKeys[i])) {
          // Direction index is the key code minus 10; only results 0..3 move the selection.
          result = (byte) (navKeys[i] - 10);
          break;
        }
      }

      if (result != -1) {
        // Spots with a weighted distance of 1000 or more are never picked.
        int bestDist = 1000;
        int tBestIndex = this.selected;
        int compIndex = -1;
        if (result >= 0 && result < 4) {
          // Pixel position of the current spot, used as the origin for all candidate distances.
          short mapCol = this.spotPositions[this.selected][0];
          short mapRow = this.spotPositions[this.selected][1];
          switch (result) {
            case 0:
              for (int b = 0; b < this.spotPositions.length; b++) {
                if (b == this.selected) continue;
                // Moving up only considers spots strictly above. Horizontal distance counts three
                // times, which favours spots in line. Example: 30 px across and 40 px up scores
                // 130.
                int comDist = Math.abs(mapCol - this.spotPositions[b][0]) * 3 + Math.abs(mapRow - this.spotPositions[b][1]);
                if (bestDist > comDist) {
                  if (mapRow > this.spotPositions[b][1]) {
                    compIndex = b;
                    bestDist = comDist;
                  }
                }
              }
              break;
            // Moving down uses the same weighting as moving up but only considers spots strictly
            // below.
            case 1:
              for (int b = 0; b < this.spotPositions.length; b++) {
                if (b == this.selected) continue;
                int comDist = Math.abs(mapCol - this.spotPositions[b][0]) * 3 + Math.abs(this.spotPositions[b][1] - mapRow);
                if (bestDist > comDist) {
                  if (mapRow < this.spotPositions[b][1]) {
                    compIndex = b;
                    bestDist = comDist;
                  }
                }
              }
              break;
            // Example for moving left: a spot 40 px to the left and 10 px off-line scores 40 + 10
            // * 3 = 70, and it must lie strictly to the left.
            case 2:
              for (int b = 0; b < this.spotPositions.length; b++) {
                if (b == this.selected) continue;
                // Left and right moves weight vertical distance three times instead.
                int comDist = Math.abs(mapCol - this.spotPositions[b][0]) + Math.abs(mapRow - this.spotPositions[b][1]) * 3;
                if (bestDist > comDist) {
                  if (mapCol > this.spotPositions[b][0]) {
                    compIndex = b;
                    bestDist = comDist;
                  }
                }
              }
              break;
            case 3:
              for (int b = 0; b < this.spotPositions.length; b++) {
                if (b == this.selected) continue;
                int comDist = Math.abs(mapCol - this.spotPositions[b][0]) + Math.abs(mapRow - this.spotPositions[b][1]) * 3;
                if (bestDist > comDist) {
                  if (mapCol < this.spotPositions[b][0]) {
                    compIndex = b;
                    bestDist = comDist;
                  }
                }
              }
              break;
          }
          // With no candidate in that direction, the selection stays.
          if (compIndex != -1) {
            tBestIndex = compIndex;
          }
        }
        // The selection is restyled even when it did not change, which restarts the label pulse.
        this.selected = tBestIndex;
        this.labelWidth = GameMain.font.stringWidth(this.spotLabels[this.selected]);
        if (spotKinds[selected] == 1) {
          this.textStartColor = this.typeOneColors[0];
          this.textEndColor = this.typeOneColors[1];
          this.shadowStartColor = this.typeOneShades[0];
          this.shadowEndColor = this.typeOneShades[1];
          this.kindTitle = GameUtil.texts[128];
        } else if (spotKinds[selected] == 0) {
          this.textStartColor = this.typeZeroColors[0];
          this.textEndColor = this.typeZeroColors[1];
          this.shadowStartColor = this.typeZeroShades[0];
          this.shadowEndColor = this.typeZeroShades[1];
          this.kindTitle = GameUtil.texts[127];
        } else if (spotKinds[selected] == 2) {
          this.textStartColor = this.typeTwoColors[0];
          this.textEndColor = this.typeTwoColors[1];
          this.shadowStartColor = this.typeTwoShades[0];
          this.shadowEndColor = this.typeTwoShades[1];
          this.kindTitle = GameUtil.texts[126];
        }
        this.pulseTick = 0;
        this.highlightOn = true;
        // Clearing keys makes a held direction move the selection once per press.
        PacketHandler.getGame().clearKeys();
      } else if (PacketHandler.getGame().isActionHeld(GameMain.keySoftRight)) {
        PacketHandler.getGame().setState((byte) 4);
        PacketHandler.getGame().goBack();
        PacketHandler.getGame().clearKeys();
        return;
      } else {
        if (PacketHandler.getGame().isActionHeld(GameMain.keySoftLeft) || PacketHandler.getGame().isActionHeld(GameMain.gameFire)) {
          // 打开弹窗
          PacketHandler.getGame().loadXml("/xml/worldPop.xml");
          PacketHandler.getGame().clearKeys();
          return;
        }
      }
    }
  }

  /**
   * The base layer is drawn fully before the top layer, so top tiles always cover base tiles.
   */
  public final void drawLayers(Graphics g, int offX, int offY) {
    // 画底层
    for (int i = 0; i < this.mapCols; ++i) {
      for (int j = 0; j < this.mapRows; ++j) {
        if (this.layers[0][i][j] > 0) {
          MapTile tile = ((MapTile) this.tiles.elementAt(this.layers[0][i][j] - 1));
          g.drawRegion(this.tileSheet, tile.srcX, tile.srcY, tile.width, tile.height, WorldMapScreen.transformModes[
                  this.tileNibble(0, i, j)], this.tileWidth * i + offX, this.tileHeight * j + offY, 20);
        }
      }
    }
    // 画顶层
    for (int i = 0; i < this.mapCols; ++i) {
      for (int j = 0; j < this.mapRows; ++j) {
        if (this.layers[1][i][j] > 0) {
          MapTile tile = ((MapTile) this.tiles.elementAt(this.layers[1][i][j] - 1));
          g.drawRegion(this.tileSheet, tile.srcX, tile.srcY, tile.width, tile.height, WorldMapScreen.transformModes[
                  this.tileNibble(1, i, j)], this.tileWidth * i + offX, this.tileHeight * j + offY, 20);
        }
      }
    }
  }

  /**
   * 取地图及拐点数据
   */
  public final void loadMap(byte[] mapData, String mapPath) {
    try {
      DataInputStream dis = null;
      if (mapPath == null)
        dis = new DataInputStream(new ByteArrayInputStream(mapData));
      else
        dis = new DataInputStream(GameUtil.openResource(mapPath));
      // 取地图的列数
      this.mapCols = dis.readByte();
      // 取地图的行数
      this.mapRows = dis.readByte();
      // 取盒子宽度
      this.tileWidth = dis.readByte();
      // 取盒子高度
      this.tileHeight = dis.readByte();
      // 初始化地图数组
      this.layers[0] = new byte[this.mapCols][this.mapRows];
      this.layers[1] = new byte[this.mapCols][this.mapRows];
      this.tileNibbles = new byte[this.mapCols][this.mapRows];
      // 读取地图数据
      for (int i = 0; i < this.mapCols; i++) {
        for (int j = 0; j < this.mapRows; j++) {
          // Cells are read column by column with three bytes per cell; this order must match the
          // file.
          this.layers[0][i][j] = dis.readByte();
          this.layers[1][i][j] = dis.readByte();
          this.tileNibbles[i][j] = dis.readByte();
        }
      }
      // 取拐点数
      byte totalSpots = dis.readByte();
      this.spotPositions = new short[totalSpots][2];
      this.spotLabels = new String[totalSpots];
      this.spotKeys = new String[totalSpots];
      this.spotKinds = new byte[totalSpots];
      // 初始化拐点数组
      for (int i = 0; i < totalSpots; i++) {
        String spotLabel = dis.readUTF();
        String spotKey = dis.readUTF();
        short posX = dis.readShort();
        short posY = dis.readShort();
        byte spotKind = dis.readByte();
        this.spotPositions[i][0] = posX;
        this.spotPositions[i][1] = posY;
        this.spotLabels[i] = spotLabel;
        this.spotKeys[i] = spotKey;
        this.spotKinds[i] = spotKind;
        // KEY相同
        if (spotKeys[i].equals(PacketHandler.getMap().grid.mapName)) {
          // 当前选中
          this.selected = i;
          this.labelWidth = GameMain.font.stringWidth(this.spotLabels[this.selected]);
          if (spotKinds[selected] == 1) {
            this.textStartColor = this.typeOneColors[0];
            this.textEndColor = this.typeOneColors[1];
            this.shadowStartColor = this.typeOneShades[0];
            this.shadowEndColor = this.typeOneShades[1];
            this.kindTitle = GameUtil.texts[128];
          } else if (spotKinds[selected] == 0) {
            this.textStartColor = this.typeZeroColors[0];
            this.textEndColor = this.typeZeroColors[1];
            this.shadowStartColor = this.typeZeroShades[0];
            this.shadowEndColor = this.typeZeroShades[1];
            this.kindTitle = GameUtil.texts[127];
          } else if (spotKinds[selected] == 2) {
            this.textStartColor = this.typeTwoColors[0];
            this.textEndColor = this.typeTwoColors[1];
            this.shadowStartColor = this.typeTwoShades[0];
            this.shadowEndColor = this.typeTwoShades[1];
            this.kindTitle = GameUtil.texts[126];
          }
        }
      }
      dis.close();
      // Pixel size of the map, used for the camera limits and for centring small maps.
      this.mapPixelWidth = this.mapCols * this.tileWidth;
      this.mapPixelHeight = this.mapRows * this.tileHeight;
      // Maps smaller than the view are centred once here; paint() leaves the offset for that axis
      // alone. Example: view 214 and map 100 give ((188 - 100) >> 1) + 26 = 70.
      if (mapPixelWidth < this.viewWidth - 26) {
        this.offsetX = (((viewWidth - 26) - mapPixelWidth) >> 1) + 26;
      }
      if (mapPixelHeight < this.viewHeight) {
        this.offsetY = ((viewHeight - mapPixelHeight) >> 1) + 28;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 取当前所在地点
   *
   * @return 地点在列表中的索引
   */
  public final int findCurrentSpot() {
    // 获取默认已经选中的
    this.pulseTick = 0;
    this.highlightOn = true;
    this.labelWidth = GameMain.font.stringWidth(this.spotLabels[this.selected]);
    if (spotKinds[selected] == 1) {
      this.textStartColor = this.typeOneColors[0];
      this.textEndColor = this.typeOneColors[1];
      this.shadowStartColor = this.typeOneShades[0];
      this.shadowEndColor = this.typeOneShades[1];
      this.kindTitle = GameUtil.texts[128];
    } else if (spotKinds[selected] == 0) {
      this.textStartColor = this.typeZeroColors[0];
      this.textEndColor = this.typeZeroColors[1];
      this.shadowStartColor = this.typeZeroShades[0];
      this.shadowEndColor = this.typeZeroShades[1];
      this.kindTitle = GameUtil.texts[127];
    } else if (spotKinds[selected] == 2) {
      this.textStartColor = this.typeTwoColors[0];
      this.textEndColor = this.typeTwoColors[1];
      this.shadowStartColor = this.typeTwoShades[0];
      this.shadowEndColor = this.typeTwoShades[1];
      this.kindTitle = GameUtil.texts[126];
    }
    int spotCount = this.spotKeys.length;
    for (int i = 0; i < spotCount; i++) {
      if (this.spotKeys[i].equals(PacketHandler.getMap().grid.mapName)) {
        this.selected = i;
        this.labelWidth = GameMain.font.stringWidth(this.spotLabels[this.selected]);
        if (spotKinds[selected] == 1) {
          this.textStartColor = this.typeOneColors[0];
          this.textEndColor = this.typeOneColors[1];
          this.shadowStartColor = this.typeOneShades[0];
          this.shadowEndColor = this.typeOneShades[1];
          this.kindTitle = GameUtil.texts[128];
        } else if (spotKinds[selected] == 0) {
          this.textStartColor = this.typeZeroColors[0];
          this.textEndColor = this.typeZeroColors[1];
          this.shadowStartColor = this.typeZeroShades[0];
          this.shadowEndColor = this.typeZeroShades[1];
          this.kindTitle = GameUtil.texts[127];
        } else if (spotKinds[selected] == 2) {
          this.textStartColor = this.typeTwoColors[0];
          this.textEndColor = this.typeTwoColors[1];
          this.shadowStartColor = this.typeTwoShades[0];
          this.shadowEndColor = this.typeTwoShades[1];
          this.kindTitle = GameUtil.texts[126];
        }
        break;
      }
    }
    return this.selected;
  }

  static {
    // Indexed by a cell's transform nibble; the values go to the tile draw call.
    transformModes = new int[]{0, 2, 1, 3};
    // paint() derives a direction as key code minus 10, so up, down, left and right must map to
    // 0..3 in this order for a move to go the right way.
    navKeys = new byte[]{GameMain.gameUp, GameMain.gameDown, GameMain.gameLeft, GameMain.gameRight};
  }

}
