/*
 * Renders a scene overview map and lets the player pick a node on it. loadScene turns a byte grid
 * into a pre-drawn isometric image, and setNodes supplies the units, NPCs and portals shown over
 * it. draw runs each frame to paint the image, markers, team pins and a bouncing cursor on the
 * selected node. The selection moves among pathNodes by held direction keys polled in draw, by
 * taps on the on-screen pad or on a node in onClick, or by index through selectNode; a repeat
 * selection or the fire key opens a route prompt form. toScreenX and toScreenY depend on
 * originOffset, which loadScene sets, so loadScene must run before nodes are projected.
 */
package app.scene;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.ui.Graphics;
import javax.microedition.ui.Image;

import app.engine.PacketHandler;
import app.sprite.HeadLabel;
import app.sprite.TargetManager;
import app.sprite.WorldObject;
import main.GameMain;
import main.GameUtil;
import ui.Form;
import ui.GameUi;

public final class SceneMap {
	public static SceneMap instance = null;
	/**
	 * Cell grid indexed [column][row], that is [cellX][cellY]; each byte, read unsigned, indexes
	 * tileColors. It is static, so every instance shares it, and it is cleared along with the
	 * scene image.
	 */
	public static byte[][] sceneCells = null;
	/**
	 * The order here decides which direction wins when several keys are held, because draw's loop
	 * takes the first match.
	 */
	private static final byte[] moveKeys = new byte[]{
		GameMain.gameUp, GameMain.gameDown, GameMain.gameLeft, GameMain.gameRight
	};
	public byte facing = 0;
	/**
	 * Top-left point where the scene image is drawn; loadScene centres the image, and draw
	 * re-centres it on the selection each frame.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Pixel width of the selected node's name, used to centre its label above the cursor.
	 */
	private int labelWidth = 0;
	/**
	 * Pixels of scrolling scene name already slid past the left margin; reset to 0 once it exceeds
	 * the name's width.
	 */
	private int nameShift = 0;
	/**
	 * Palette with duplicates removed, built by loadColors from elemColors; cell bytes index this
	 * array, not elemColors.
	 */
	public int [] tileColors = null;
	/**
	 * Tile size in pixels at scale 1; toScreenX halves tileWidth and toScreenY halves tileHeight
	 * for each cell step.
	 */
	private int tileWidth = 2;
	private int tileHeight = 1;
	public int scale = 1;
	private int[] elemColors = null;
	public Image doorImage = null;
	public Image sceneImage = null;
	
	private Image headImage = null;
	boolean blinkPhase = false;
	public Vector unitNodes = new Vector();
	public Vector npcNodes = new Vector();
	public Vector portalNodes = new Vector();
	public Vector pathNodes = new Vector();
	/**
	 * RGB hex codes for NPC list rows: index 0 serves kinds below 3, index 1 kinds 3 and 4, index
	 * 2 kinds 5 and 6.
	 */
	public String[] colorCodes = new String[]{"ff0000", "ffff00", "a9a9a9"};
	/**
	 * Placeholders are filled by buildNodeList; row receives cellY and col receives cellX, so the
	 * lookNpc command gets y before x.
	 */
	public String rowTemplate = "<tr><td><a c='{color}'>{type}</a><a>{name}</a></td><td><a cmd='g:lookNpc:{row},{col}' oc='cancelAll()'>{zuobiao}</a></td></tr>";
	public boolean showNpcs = true;
	public boolean showMonsters = true;
	public boolean showOthers = true;
	public int selectedIndex = 0;
	public int lastIndex = 0;
	/**
	 * When set, the next exit switches the game to state 6 instead of 4 and then clears this flag.
	 */
	public boolean pendingSceneChange = false;
	/**
	 * True when the camera has settled or the selection tracks the player; only then is the
	 * selected node's name drawn.
	 */
	private boolean centered = false;
	private String sceneName = GameUtil.texts[129];
	private boolean nameScrolls = false;
	/**
	 * Pixels kept free on each side of the bottom scene-name strip.
	 */
	private int margin = 62;
	/**
	 * The last four camera targets, oldest first; draw averages them to smooth scrolling.
	 */
	private int[][] trail = new int[4][2];
	/**
	 * Cursor bounce phase, stepping by 2 from -8 to 8 and then wrapping.
	 */
	private byte pulse = -8;
	private byte pulseStep = 0;
	/**
	 * Pad direction 0 to 3 chosen by a tap in onClick, or -1 for none.
	 */
	private byte pendingAction = -1;
	public int posX;
	public int posY;
	public boolean followPlayer;
	private int nameX;

	public SceneMap() {
		this.posX = 1;
		this.posY = 0;
		this.followPlayer = true;
		// If the name fits between the margins it is centred there; otherwise it starts at screen
		// middle and scrolls. Example: screen width 240 leaves 116 pixels, so a 60-pixel name sits
		// at 62 + 28 = 90.
		if (!(GameMain.font.stringWidth(this.sceneName) > GameMain.screenWidth - this.margin * 2)) {
			this.nameX = this.margin + (GameMain.screenWidth - this.margin * 2 - GameMain.font.stringWidth(this.sceneName) >> 1);
		} else {
			this.nameScrolls = true;
			this.nameX = GameMain.screenWidth >> 1;
		}
		
		// Colours must be loaded before loadScene draws tiles, since drawMap indexes tileColors.
		this.loadColors();
		this.doorImage = GameUtil.loadImage("/worldRes/door.png");
		this.headImage = GameUtil.loadImage("/worldRes/curSceneHead.png");
	}
	
	// Isometric projection of a cell onto the scene image
	private int toScreenX(final int cellX, final int cellY, final int scale) {
		// With tileWidth 2 and scale 1 this is cellX - cellY + sceneRows; cell (3,10) in a 40-row
		// grid gives -7 + 40 = 33. originOffset keeps every in-grid cell at x 1 or more.
		return (this.tileWidth * scale * (cellX - cellY) >> 1) + this.originOffset * scale;
	}

	/**
	 * Moves the selection to the nearest node in pathNodes on the given side, measured in scene
	 * pixels. It needs a non-empty pathNodes and a selectedNode, both of which setNodes provides.
	 */
	private void moveSelection(byte direction) {
		// Stays on the current node when no candidate lies in the requested direction.
		int nodeIndex = this.selectedIndex;
		// The origin is re-read from the node itself because draw may have moved the player entry
		// since selectedX was set.
		if (direction >= 0 && direction < 4) {
			this.selectedX = this.toScreenX(this.selectedNode.cellX, this.selectedNode.cellY, 1);
			this.selectedY = this.toScreenY(this.selectedNode.cellX, this.selectedNode.cellY, 1);
		}
		switch (direction) {
			case 0: // Up
				// The score weights the horizontal gap by 3 and adds the vertical gap, so nodes
				// nearly straight above win. Only nodes strictly above count, and a score of 1000
				// or more never wins. Example: from (33,6), a node at (35,2) scores 2*3 + 4 = 10.
				int upperDistance = 1000;
				for (int index = this.pathNodes.size(), i = 0; i < index; ++i) {
					if (i != this.selectedIndex) {
						final MapUnit pathNode = (MapUnit) this.pathNodes.elementAt(i);
						final int screenX = this.toScreenX(pathNode.cellX, pathNode.cellY, 1);
						final int screenY = this.toScreenY(pathNode.cellX, pathNode.cellY, 1);
						final int upperDist = Math.abs(this.selectedX - screenX) * 3 + Math.abs(this.selectedY - screenY);
						if (upperDistance > upperDist && this.selectedY > screenY) {
							upperDistance = upperDist;
							nodeIndex = i;
						}
					}
				}
				break;
			case 1: { // Down
				int lowerDistance = 1000;
				for (int index = this.pathNodes.size(), i = 0; i < index; ++i) {
					if (i != this.selectedIndex) {
						final MapUnit pathNode = (MapUnit)this.pathNodes.elementAt(i);
						final int screenX = this.toScreenX(pathNode.cellX, pathNode.cellY, 1);
						final int screenY = this.toScreenY(pathNode.cellX, pathNode.cellY, 1);
						final int lowerDist = Math.abs(this.selectedX - screenX) * 3 + Math.abs(screenY - this.selectedY);
						if (lowerDistance > lowerDist && this.selectedY < screenY) {
							lowerDistance = lowerDist;
							nodeIndex = i;
						}
					}
				}
				break;
			}
			case 2: { // Left
				// Left and right moves weight the vertical gap by 3 instead, which favours nodes
				// on the same row.
				int leftDistance = 1000;
				for (int index = this.pathNodes.size(), i = 0; i < index; ++i) {
					if (i != this.selectedIndex) {
						final MapUnit pathNode = (MapUnit)this.pathNodes.elementAt(i);
						final int screenX = this.toScreenX(pathNode.cellX, pathNode.cellY, 1);
						final int screenY = this.toScreenY(pathNode.cellX, pathNode.cellY, 1);
						final int leftDist = Math.abs(this.selectedX - screenX) + Math.abs(this.selectedY - screenY) * 3;
						if (leftDistance > leftDist && this.selectedX > screenX) {
							leftDistance = leftDist;
							nodeIndex = i;
						}
					}
				}
				break;
			}
			case 3: { // Right
				int rightDistance = 1000;
				for (int index = this.pathNodes.size(), i = 0; i < index; ++i) {
					if (i != this.selectedIndex) {
						final MapUnit pathNode = (MapUnit)this.pathNodes.elementAt(i);
						final int screenX = this.toScreenX(pathNode.cellX, pathNode.cellY, 1);
						final int screenY = this.toScreenY(pathNode.cellX, pathNode.cellY, 1);
						final int rightDist = Math.abs(this.selectedX - screenX) + Math.abs(this.selectedY - screenY) * 3;
						if (rightDistance > rightDist && this.selectedX < screenX) {
							rightDistance = rightDist;
							nodeIndex = i;
						}
					}
				}
				break;
			}
		}
		if (nodeIndex == -1) {
			nodeIndex = this.selectedIndex;
		}
		// A direction outside 0 to 3 matches no case and lands here, simply re-reading the current
		// node.
		this.selectedIndex = nodeIndex;
		this.selectedNode = (MapUnit)this.pathNodes.elementAt(this.selectedIndex);
		this.selectedX = this.toScreenX(this.selectedNode.cellX, this.selectedNode.cellY, 1);
		this.selectedY = this.toScreenY(this.selectedNode.cellX, this.selectedNode.cellY, 1);
		this.labelWidth = GameMain.font.stringWidth(this.selectedNode.name);
	}
	
	/**
	 * Appends in the vector's order, so selection indexes follow the concatenation order used in
	 * setNodes.
	 */
	private void addNodes(final Vector vector) {
		for (int size = vector.size(), i = 0; i < size; ++i) {
			final MapUnit mapNode = (MapUnit)vector.elementAt(i);
			this.pathNodes.addElement(mapNode);
		}
	}
	
	/**
	 * Clamps the requested size to the loaded grid, then fills one tileWidth by tileHeight
	 * rectangle, times scale, centred on each cell's projected point.
	 */
	private void drawMap(final Graphics g, int cols, int rows, final int scale) {
		if (cols > this.sceneCols) {
			cols = this.sceneCols;
		}
		if (rows > this.sceneRows) {
			rows = this.sceneRows;
		}
		for (int i = 0; i < cols; ++i) {
			for (int j = 0; j < rows; ++j) {
				// Masking to 0 to 255 keeps bytes above 127 from going negative; indexes past the
				// palette are skipped and keep the background fill.
				final int colorIndex = sceneCells[i][j] & 0xFF;
				if (colorIndex >= this.tileColors.length) {
					continue;
				}
				final int color = this.tileColors[colorIndex];
				final int screenX = this.toScreenX(i, j, scale);
				final int screenY = this.toScreenY(i, j, scale);
				g.setColor(color);
				g.fillRect(screenX - this.tileWidth * scale / 2, screenY - this.tileHeight * scale / 2, this.tileWidth * scale, this.tileHeight * scale);
			}
		}
	}
	
	/**
	 * Keeps the first occurrence of each value in input order and grows the result by one slot per
	 * new value. Example: {5, 3, 5, 7} gives {5, 3, 7}, and an empty array gives an empty array.
	 */
	private static int[] uniqueValues(final int[] values) {
		int[] result = new int[0];
		for (int i = 0; i < values.length; ++i) {
			boolean isNew = true;
			for (int j = 0; j < result.length; ++j) {
				if (values[i] == result[j]) {
					isNew = false;
				}
			}
			if (isNew) {
				final int value = values[i];
				final int[] grown = new int[result.length + 1];
				System.arraycopy(result, 0, grown, 0, result.length);
				grown[result.length] = value;
				result = grown;
			}
		}
		return result;
	}
	
	/**
	 * Depth grows with cellX + cellY. With tileHeight 1, cell (3,10) lands at 13 >> 1 = 6, and the
	 * half-height term is 0.
	 */
	private int toScreenY(final int cellX, final int cellY, final int scale) {
		return (this.tileHeight * (cellX + cellY) >> 1) * scale + (this.tileHeight >> 1) * scale;
	}
	
	/**
	 * Reads a short count, then that many UTF strings. Each string drops its first two characters
	 * and the rest is parsed as hex, so "0x336699" yields 0x336699. Any failure, such as a
	 * negative count or bad hex, is printed, and tileColors keeps its old value because it is
	 * assigned only after the whole loop.
	 */
	private void loadColors() {
		try {
			final DataInputStream dataInputStream = new DataInputStream(GameUtil.openResource("/elemColor.dat"));
			final short count = dataInputStream.readShort();
			this.elemColors = new int[count];
			for (int i = 0; i < count; ++i) {
				final String text = dataInputStream.readUTF();
				this.elemColors[i] = Integer.parseInt(text.substring(2, text.length()), 16);
			}
			dataInputStream.close();
			this.tileColors = uniqueValues(this.elemColors);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only loadScene rebuilds these, so the map must be loaded again after leaving.
	 */
	private void clearSceneImage() {
		this.sceneImage = null;
		sceneCells = null;
	}
	
	/**
	 * Builds one table row per NPC and then one per portal from rowTemplate. The rows are spliced
	 * into the findPathNpc form at {npc}, and the form is passed to the game. A parse error is
	 * printed, and the form is still passed to accept.
	 */
	public final void buildNodeList() {
		final StringBuffer sb = new StringBuffer();
		final String rowTemplate = this.rowTemplate;
		sb.append("<tr><td><a>" + GameUtil.texts[133] + "</a></td><td><a>" + GameUtil.texts[134] + "</a></td></tr>");
		for (int size = this.npcNodes.size(), i = 0; i < size; ++i) {
			final MapUnit mapNode = (MapUnit)this.npcNodes.elementAt(i);
			String s = GameUi.replaceAll(GameUi.replaceAll(GameUi.replaceAll(GameUi.replaceAll(this.rowTemplate, "{name}", mapNode.name), "{row}", "" + mapNode.cellY), "{col}", "" + mapNode.cellX), "{zuobiao}", mapNode.cellX + "," + mapNode.cellY);
			GameUtil.init();
			// Kind picks the colour band (below 3, 3 to 4, 5 to 6) and parity picks the mark: odd
			// kinds get the exclamation mark, even kinds the question mark. Kinds 7 and above
			// match no branch and keep their {color} and {type} placeholders.
			if (mapNode.kind < 3) {
				s = GameUi.replaceAll(s, "{color}", this.colorCodes[0]);
				if (mapNode.kind % 2 != 0) {
					s = GameUi.replaceAll(s, "{type}", "！");
				} else {
					s = GameUi.replaceAll(s, "{type}", "？");
				}
			} else if (mapNode.kind >= 3 && mapNode.kind < 5) {
				s = GameUi.replaceAll(s, "{color}", this.colorCodes[1]);
				if (mapNode.kind % 2 != 0) {
					s = GameUi.replaceAll(s, "{type}", "！");
				} else {
					s = GameUi.replaceAll(s, "{type}", "？");
				}
			} else if (mapNode.kind >= 5 && mapNode.kind < 7) {
				s = GameUi.replaceAll(s, "{color}", this.colorCodes[2]);
				if (mapNode.kind % 2 != 0) {
					s = GameUi.replaceAll(s, "{type}", "！");
				} else {
					s = GameUi.replaceAll(s, "{type}", "？");
				}
			}
			sb.append(s);
		}
		for (int portalCount = this.portalNodes.size(), j = 0; j < portalCount; ++j) {
			final MapUnit portalNode = (MapUnit)this.portalNodes.elementAt(j);
			String portalRow = GameUi.replaceAll(GameUi.replaceAll(GameUi.replaceAll(GameUi.replaceAll(this.rowTemplate, "{name}", portalNode.name), "{row}", "" + portalNode.cellY), "{col}", "" + portalNode.cellX), "{zuobiao}", portalNode.cellX + "," + portalNode.cellY);
			// Portal rows use the same colour bands but replace {type} with an empty string on
			// both parity branches.
			if (portalNode.kind < 3) {
				portalRow = GameUi.replaceAll(portalRow, "{color}", this.colorCodes[0]);
				portalRow = ((portalNode.kind % 2 != 0) ? GameUi.replaceAll(portalRow, "{type}", "") : GameUi.replaceAll(portalRow, "{type}", ""));
			} else if (portalNode.kind >= 3 && portalNode.kind < 5) {
				portalRow = GameUi.replaceAll(portalRow, "{color}", this.colorCodes[1]);
				portalRow = ((portalNode.kind % 2 != 0) ? GameUi.replaceAll(portalRow, "{type}", "") : GameUi.replaceAll(portalRow, "{type}", ""));
			} else if (portalNode.kind >= 5 && portalNode.kind < 7) {
				portalRow = GameUi.replaceAll(portalRow, "{color}", this.colorCodes[2]);
				portalRow = ((portalNode.kind % 2 != 0) ? GameUi.replaceAll(portalRow, "{type}", "") : GameUi.replaceAll(portalRow, "{type}", ""));
			}
			sb.append(portalRow);
		}
		final String text = GameUi.replaceAll(GameUtil.readText("/xml/findPathNpc.xml"), "{npc}", sb.toString());
		final Form form = new Form(PacketHandler.getGame(), PacketHandler.getGame());
		try {
			form.parseDocument(GameUi.utf8Stream(text), "form");
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		PacketHandler.getGame().accept(form);
	}

	/**
	 * Hit-tests a tap against, in order, the right softkey corner, the left softkey corner, the
	 * on-screen pad and finally the map's nodes. Taps in the strip just above the softkeys that
	 * miss both corners do nothing.
	 */
	public final void onClick(final int touchX, final int touchY) {
		// The right corner is the rightmost 62 pixels of the bottom 15 + softkeyHeight rows. With
		// no form open it leaves the map; otherwise it passes null to accept.
		if (touchX > GameMain.screenWidth - 12 - 50 && touchY > GameMain.screenHeight - 15 - Form.softkeyHeight && touchX < GameMain.screenWidth && touchY < GameMain.screenHeight) {
			if (PacketHandler.getGame().getCurrentScreen() == null) {
				if (this.followPlayer) {
					if (this.pendingSceneChange) {
						PacketHandler.getGame().setState((byte)6);
						this.pendingSceneChange = false;
					} else {
						PacketHandler.getGame().setState((byte)4);
					}
				} else {
					GameMain.screenState = 6;
				}
				// Releases the image and cell grid, then drops pending keys so the exit tap is not
				// acted on again.
				this.clearSceneImage();
				PacketHandler.getGame().clearKeys();
				PacketHandler.getGame().setInactive(true);
			} else {
				PacketHandler.getGame().accept(null);
			}
		} else if (touchX > 3 && touchY > GameMain.screenHeight - 12 - Form.softkeyHeight && touchX < 62 && touchY < GameMain.screenHeight) {
			PacketHandler.getGame().loadXml("/xml/scenePop.xml");
			PacketHandler.getGame().clearKeys();
		} else if (touchY < GameMain.screenHeight - 20 - Form.softkeyHeight) {
			// Pad regions are measured from base = screenWidth - 97, where draw paints the pad
			// sprite. Up and down take x in (base+26, base+54] at y 30 to 60 and 89 to 114. Left
			// takes (base, base+26] and right takes x past base+54, both at y 61 to 88. Example:
			// width 240 puts base at 143, so up covers x 170 to 197.
			if (touchX > GameMain.screenWidth - 17 - 80 + 40 - 14 && touchX <= GameMain.screenWidth - 17 - 80 + 40 + 14 && touchY >= 30 && touchY < 61) {
				this.pendingAction = 0;
			} else if (touchX > GameMain.screenWidth - 17 - 80 + 40 - 14 && touchX <= GameMain.screenWidth - 17 - 80 + 40 + 14 && touchY >= 89 && touchY < 115) {
				this.pendingAction = 1;
			} else if (touchX > GameMain.screenWidth - 17 - 80 && touchX <= GameMain.screenWidth - 17 - 80 + 40 - 14 && touchY >= 61 && touchY < 89) {
				this.pendingAction = 2;
			} else if (touchX > GameMain.screenWidth - 17 - 80 + 40 + 14 && touchX <= GameMain.screenWidth && touchY >= 61 && touchY < 89) {
				this.pendingAction = 3;
			} else {
				this.lastIndex = this.selectedIndex;
				int nodeIndex = this.selectedIndex;
				final int screenX = this.toScreenX(this.selectedNode.cellX, this.selectedNode.cellY, 1);
				final int screenY = this.toScreenY(this.selectedNode.cellX, this.selectedNode.cellY, 1);
				// Subtracting the offset maps the tap back into scene image pixels; screenX
				// cancels out, leaving touchX - offsetX.
				final int shownX = this.offsetX + screenX;
				final int shownY = this.offsetY + screenY;
				// Touch position translated into scene image coordinates
				final int mapX = touchX - shownX + screenX;
				final int mapY = screenY + (touchY - shownY);
				this.blinkPhase = !this.blinkPhase;
				// The first node in pathNodes order whose point lies within 6 pixels on both axes
				// wins; a miss keeps the current selection.
				for (int size = this.pathNodes.size(), i = 0; i < size; ++i) {
					final MapUnit mapNode = (MapUnit)this.pathNodes.elementAt(i);
					final int nodeX = this.toScreenX(mapNode.cellX, mapNode.cellY, 1);
					final int nodeY = this.toScreenY(mapNode.cellX, mapNode.cellY, 1);
					if (mapX >= nodeX - 6 && mapX <= nodeX + 6 && mapY >= nodeY - 6 && mapY <= nodeY + 6) {
						nodeIndex = i;
						break;
					}
				}
				this.selectedIndex = nodeIndex;
				this.selectedNode = (MapUnit)this.pathNodes.elementAt(this.selectedIndex);
				this.selectedX = this.toScreenX(this.selectedNode.cellX, this.selectedNode.cellY, 1);
				this.selectedY = this.toScreenY(this.selectedNode.cellX, this.selectedNode.cellY, 1);
				this.labelWidth = GameMain.font.stringWidth(this.selectedNode.name);
				// A second tap on the same node opens the route prompt, and so does a miss,
				// because a miss keeps the selection unchanged.
				if (this.lastIndex == this.selectedIndex) {
					final String text = GameUi.replaceAll(GameUtil.readText("/xml/sceneToPop.xml"), "{text}", "寻路到" + this.selectedNode.name);
					final Form form = new Form(PacketHandler.getGame(), PacketHandler.getGame());
					try {
						form.parseDocument(GameUi.utf8Stream(text), "form");
						PacketHandler.getGame().accept(form);
						PacketHandler.getGame().setInactive(true);
						PacketHandler.getGame().clearKeys();
					} catch (final Exception ex) {
						GameUtil.init();
						ex.printStackTrace();
					}
				}
				PacketHandler.getGame().clearKeys();
			}
			// Pad taps reuse the key-driven movement and then reset to no action.
			if (this.pendingAction != -1) {
				this.moveSelection(this.pendingAction);
				PacketHandler.getGame().clearKeys();
				this.pendingAction = -1;
			}
		}
	}
	
	/**
	 * Each group is shown only when its string is exactly "0"; any other value hides it, and a
	 * null argument throws.
	 */
	public final void setFilters(final String npcFlag, final String monsterFlag, final String otherFlag) {
		if (npcFlag.equals("0")) {
			this.showNpcs = true;
		} else {
			this.showNpcs = false;
		}
		if (monsterFlag.equals("0")) {
			this.showMonsters = true;
		} else {
			this.showMonsters = false;
		}
		if (otherFlag.equals("0")) {
			this.showOthers = true;
		} else {
			this.showOthers = false;
		}
	}

	/**
	 * Horizontal shift that keeps every column positive; loadScene sets it to tileWidth *
	 * sceneRows / 2.
	 */
	private int originOffset;
	/**
	 * The vectors are stored as given, not copied. pathNodes is rebuilt in the order player, map
	 * units, NPCs, portals, and that order fixes every selection index.
	 */
	public final void setNodes(final Vector unitNodes, final Vector npcNodes, final Vector portalNodes) {
		this.unitNodes = unitNodes;
		this.npcNodes = npcNodes;
		this.portalNodes = portalNodes;
		this.pathNodes.removeAllElements();
		// The player entry takes the hero's cellY as its x and cellX as its y, the same swap that
		// draw and syncPlayerNode apply.
		final MapUnit mapNode = new MapUnit(GameUtil.texts[130] + "(" + PacketHandler.getHero().speedValue + ")", PacketHandler.getHero().cellY, PacketHandler.getHero().cellX, (byte)(-1), (byte)(-1));
		this.pathNodes.addElement(mapNode);
		this.addNodes(this.unitNodes);
		this.addNodes(this.npcNodes);
		this.addNodes(this.portalNodes);
		// The selection snaps to the player entry, whose projected position uses originOffset from
		// the current loadScene.
		this.selectedNode = (MapUnit) this.pathNodes.elementAt(0);
		this.selectedX = this.toScreenX(this.selectedNode.cellX, this.selectedNode.cellY, 1);
		this.selectedY = this.toScreenY(this.selectedNode.cellX, this.selectedNode.cellY, 1);
		this.labelWidth = GameMain.font.stringWidth(this.selectedNode.name);
	}
	
	/**
	 * Grid size from the last loadScene; drawMap never reads beyond it.
	 */
	int sceneCols;
	int sceneRows;
	public MapUnit selectedNode;
	/**
	 * The selected node's point in scene image pixels at scale 1; draw centres the camera on it.
	 */
	int selectedX;
	int selectedY;
	public byte mode;
	public byte level;

	/**
	 * Runs once per frame. It eases the camera, paints the scene image and, when followPlayer is
	 * set, every marker inside the map clip along with the cursor and scene name. It then polls
	 * held keys for selection moves, the menu, exit and the route prompt, and finishes with the
	 * pad sprite and dialog frame.
	 */
	public final void draw(final Graphics g) {
        // pulse runs -8, -6, ..., 8 and then wraps, while pulseStep alternates between 0 and 1
        // each frame; both drive the cursor animation.
        this.pulse += 2;
        if (this.pulse > 8) {
            this.pulse = -8;
        }
        ++this.pulseStep;
        if (this.pulseStep > 1) {
            this.pulseStep = 0;
        }
        if (this.followPlayer) {
            final int currentIndex = this.selectedIndex;
            this.centered = false;
            // The camera target is the offset that would put the selection at screen centre,
            // stored negated.
            final int targetX = this.selectedX - (GameMain.screenWidth >> 1);
            final int targetY = this.selectedY - (GameMain.screenHeight >> 1);
            final int last = this.trail.length - 1;
            // Keep the latest camera targets and ease toward their average
            for (int i = 0; i < last; ++i) {
                this.trail[i][0] = this.trail[i + 1][0];
                this.trail[i][1] = this.trail[i + 1][1];
            }
            this.trail[last][0] = targetX;
            this.trail[last][1] = targetY;
            int sumX = 0;
            int sumY = 0;
            for (int j = 0; j <= last; ++j) {
                sumX += this.trail[j][0];
                sumY += this.trail[j][1];
            }
            final int avgX = sumX / (last + 1);
            final int avgY = sumY / (last + 1);
            // Moves the offset halfway toward the negated average. Example: offset 0 with trail x
            // targets 0, 0, 0, 40 gives average 10 and a new offset of (-10 + 0) >> 1 = -5.
            this.offsetX = -avgX + this.offsetX >> 1;
            this.offsetY = -avgY + this.offsetY >> 1;
            // Counts as settled when the four-frame average equals the newest x target, as it does
            // once that target has stayed still for four frames.
            if (avgX == targetX) {
                this.centered = true;
            }
        }
        // The map area excludes 13 pixels on each side and 30 at the top and bottom.
        g.setClip(13, 30, GameMain.screenWidth - 13 - 13, GameMain.screenHeight - 30 - 30);
        g.drawImage(this.sceneImage, this.offsetX, this.offsetY, 20);
        if (this.followPlayer) {
        	// Icons use these eased offsets. The fields are overwritten below to centre the
        	// selection exactly, and the cursor uses those.
        	final int offsetX = this.offsetX;
			final int offsetY = this.offsetY;
			this.blinkPhase = !this.blinkPhase;
            final int size = this.unitNodes.size();
            for (int k = 0; k < size; ++k) {
                final MapUnit mapNode = (MapUnit)this.unitNodes.elementAt(k);
				final int screenX = this.toScreenX(mapNode.cellX, mapNode.cellY, 1);
                final int screenY = this.toScreenY(mapNode.cellX, mapNode.cellY, 1);
                final int doorX = screenX - 10 + offsetX;
                final int doorY = screenY - 5 + offsetY;
                // Door marker: a 14x14 region drawn once with transform 2 at +11 and once plain at
                // the door position, then a 13x6 frame chosen by kind. Kind 0 takes (14,8), kind 2
                // takes (14,0), kinds 3 and 4 take (28,0), and any other kind takes (28,8).
                g.drawRegion(this.doorImage, 0, 0, 14, 14, 2, doorX + 11, doorY, 20);
                g.drawRegion(this.doorImage, 0, 0, 14, 14, 0, doorX, doorY, 20);
                int frameX;
                int frameY;
                if (mapNode.kind == 0) {
                    frameX = 14;
                    frameY = 8;
                } else if (mapNode.kind == 2) {
                    frameX = 14;
                    frameY = 0;
                } else if (mapNode.kind == 3 || mapNode.kind == 4) {
                    frameX = 28;
                    frameY = 0;
                } else {
                    frameX = 28;
                    frameY = 8;
				}
				g.drawRegion(this.doorImage, frameX, frameY, 13, 6, 0, doorX + 6, doorY + 4, 20);
            }
            int count;
            int index;
            if (this.showNpcs) {
                for (count = this.npcNodes.size(), index = 0; index < count; ++index) {
                    final MapUnit npcNode = (MapUnit)this.npcNodes.elementAt(index);
                    final int npcX;
					npcX = this.toScreenX(npcNode.cellX, npcNode.cellY, 1) - 4;
                    final int npcY = this.toScreenY(npcNode.cellX, npcNode.cellY, 1) - 16;
                    // Kinds below 7 map to system sprite kind + 337, others to kind - 4. Example:
                    // kind 2 draws sprite 339, and kind 9 draws sprite 5.
                    if (npcNode.kind < 7) {
                        GameMain.resources.drawSysSprite(g, npcNode.kind + 338 - 1, npcX + offsetX, npcY + offsetY);
                    } else {
                        GameMain.resources.drawSysSprite(g, npcNode.kind - 4, npcX + offsetX, npcY + offsetY);
                    }
                }
            }
            // showMonsters gates the portalNodes markers.
            if (this.showMonsters) {
                count = this.portalNodes.size();
                for (index = 0; index < count; ++index) {
                    final MapUnit portalNode = (MapUnit)this.portalNodes.elementAt(index);
                    final int portalX;
					portalX = this.toScreenX(portalNode.cellX, portalNode.cellY, 1);
                    final int portalY = this.toScreenY(portalNode.cellX, portalNode.cellY, 1);
                    g.drawRegion(PacketHandler.getMap().mapIcon, 8, 0, 8, 23, 0, portalX + offsetX, portalY + offsetY, 33);
                }
            }
            // Hero axes are swapped before projection, matching the player entry in pathNodes.
            int pinX = this.toScreenX(PacketHandler.getHero().cellY, PacketHandler.getHero().cellX, 1);
            int pinY = this.toScreenY(PacketHandler.getHero().cellY, PacketHandler.getHero().cellX, 1);
            // Keeps pathNodes[0], the player entry built by setNodes, on the hero every frame.
            if (this.pathNodes.size() > 0) {
                final MapUnit mapNode = (MapUnit)this.pathNodes.elementAt(0);
                mapNode.cellX = PacketHandler.getHero().cellY;
                mapNode.cellY = PacketHandler.getHero().cellX;
            }
            // A selected node with state -1 follows the hero's position, and its name shows
            // without waiting for the camera to settle.
            if (this.selectedNode != null && this.selectedNode.state == -1) {
                this.selectedX = this.toScreenX(this.selectedNode.cellX, this.selectedNode.cellY, 1);
                this.selectedY = this.toScreenY(this.selectedNode.cellX, this.selectedNode.cellY, 1);
                this.centered = true;
            }
            this.offsetX = (GameMain.screenWidth >> 1) - this.selectedX;
            this.offsetY = (GameMain.screenHeight >> 1) - this.selectedY;
            g.drawRegion(PacketHandler.getMap().mapIcon, 0, 0, 8, 23, 0, pinX + offsetX, pinY + offsetY, 33);
            if (PacketHandler.getHero().isLeader) {
                g.drawImage(this.headImage, pinX + offsetX, pinY + offsetY - 25, 33);
            }
            if (this.showOthers) {
                for (index = 0, count = PacketHandler.getHero().teamMembers.length; index < count; ++index) {
                    final HeadLabel member = PacketHandler.getHero().teamMembers[index];
                    // Only members whose title is non-null, differs from texts[131] and matches
                    // the current map grid's title get a pin; leaders also get the head image and
                    // a higher label.
                    if (member != null && member.title != null && !member.title.equals(GameUtil.texts[131]) && PacketHandler.getMap().grid.title.equals(member.title)) {
                        pinX = this.toScreenX(member.cellY, member.cellX, 1);
                        pinY = this.toScreenY(member.cellY, member.cellX, 1);
                        g.drawRegion(PacketHandler.getMap().mapIcon, 0, 0, 8, 23, 0, pinX + offsetX, pinY + offsetY, 33);
                        g.setColor(255);
                        if (member.isLeader) {
                            g.drawImage(this.headImage, pinX + offsetX, pinY + offsetY - 25, 33);
                            g.drawString(member.label, pinX + offsetX, pinY + offsetY - 25 - 5, 33);
                        } else {
                            g.drawString(member.label, pinX + offsetX, pinY + offsetY - 20, 33);
                        }
                    }
                }
            }
			// Draw fighters
            for (index = 0; index < TargetManager.fighters.size(); ++index) {
                final WorldObject worldObject = (WorldObject)TargetManager.fighters.elementAt(index);
                // Only mode 0 entries are cast to HeadLabel, and those on a team other than the
                // hero's get a small mark.
                if (worldObject.mode == 0) {
                    final HeadLabel fighter = (HeadLabel)worldObject;
					pinX = this.toScreenX(fighter.cellY, fighter.cellX, 1);
                    pinY = this.toScreenY(fighter.cellY, fighter.cellX, 1);
                    if (fighter.team != PacketHandler.getHero().team) {
                        g.setColor(16711680);
                        g.drawLine(pinX + offsetX + 1, pinY + offsetY + 1, pinX + offsetX + 2, pinY + offsetY + 2);
                        g.drawOval(pinX + offsetX, pinY + offsetY, 3, 3);
                    }
                }
            }
            if (this.selectedNode != null) {
                int cursorX;
                int cursorY;
                // The cursor offset depends on the selected node's state; an unknown state places
                // it at the screen origin.
                if (this.selectedNode.state == 0) {
                    cursorX = this.selectedX + this.offsetX + 2;
                    cursorY = this.selectedY + this.offsetY - 22;
                } else if (this.selectedNode.state == 1) {
                    cursorX = this.selectedX + this.offsetX - 1;
                    cursorY = this.selectedY + this.offsetY - 35;
                } else if (this.selectedNode.state == 2) {
                    cursorX = this.selectedX + this.offsetX;
                    cursorY = this.selectedY + this.offsetY;
                } else if (this.selectedNode.state == -1) {
                    cursorX = this.selectedX + this.offsetX;
                    cursorY = this.selectedY + this.offsetY - 43;
                } else {
                    cursorX = 0;
                    cursorY = 0;
                }
                int bounce;
                // bounce is -|pulse|, so the cursor rises up to 8 pixels and falls back in a
                // triangle wave.
                if (this.pulse > 0) {
                    bounce = this.pulse * -1;
                } else {
                    bounce = this.pulse;
                }
                // Frames with pulseStep 0 draw two cursor images; frames with pulseStep 1 draw
                // one.
                if (this.pulseStep == 0) {
                    GameUi.cursorSprite.drawImage(g, 0, 0, cursorX - 8, cursorY + bounce);
                    GameUi.cursorSprite.drawImage(g, 0, 1, cursorX, cursorY + bounce);
                } else if (this.pulseStep == 1) {
                    GameUi.cursorSprite.drawImage(g, 8, 0, cursorX - 5, cursorY + bounce);
                }
                // The name moves 4 pixels left per frame. Once it passes the left margin,
                // nameShift also grows by 4 per frame, and when nameShift exceeds the name's width
                // the text restarts at the right margin. Example: with width 240, margin 62 and a
                // 150-pixel name, the text starts at 120 and drops below 62 on the 15th frame.
                if (this.nameScrolls) {
                    this.nameX -= 4;
                    if (this.nameX < this.margin) {
                        this.nameShift += 4;
                    }
                    if (this.nameShift > GameMain.font.stringWidth(this.sceneName)) {
                        this.nameX = GameMain.screenWidth - this.margin;
                        this.nameShift = 0;
                    }
                }
                g.setClip(this.margin, GameMain.screenHeight - 22 - 14, GameMain.screenWidth - this.margin * 2, 22);
                GameUtil.drawText(g, this.sceneName, this.nameX, GameMain.screenHeight - 22 - 14, 0, 16776960, 20);
                g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                // The name is drawn only while centered is true, centred on the cursor using
                // labelWidth.
                if (this.centered) {
                    GameUtil.drawText(g, this.selectedNode.name, cursorX - (this.labelWidth >> 1), cursorY - 30, 0, 16776960, 20);
                }
            }
        }
        g.setClip(13, 30, GameMain.screenWidth - 26, GameMain.screenHeight - 65);
        // Keys are polled only while no form is open, and the trailing clearKeys makes each press
        // act once.
        if (PacketHandler.getGame().getCurrentScreen() == null) {
            byte direction = -1;
            for (int l = 0, length = SceneMap.moveKeys.length; l < length; ++l) {
                if (PacketHandler.getGame().isActionHeld(SceneMap.moveKeys[l])) {
                    // Direction is the key code minus 10. It matches moveSelection's 0 to 3 only
                    // when the up, down, left and right codes are 10 to 13 in that order.
                    direction = (byte)(SceneMap.moveKeys[l] - 10);
                    break;
                }
            }
			if (direction != -1 && this.selectedNode != null) {
				this.moveSelection(direction);
				PacketHandler.getGame().clearKeys();
			} else if (PacketHandler.getGame().isActionHeld(GameMain.keySoftLeft)) {
				PacketHandler.getGame().loadXml("/xml/scenePop.xml");
				PacketHandler.getGame().clearKeys();
			} else if (PacketHandler.getGame().isActionHeld(GameMain.keySoftRight)) {
				// Exits the way the right-corner tap in onClick does, choosing state 6 or 4 by
				// pendingSceneChange.
				if (this.followPlayer) {
					if (this.pendingSceneChange) {
						PacketHandler.getGame().setState((byte)6);
						this.pendingSceneChange = false;
					} else {
						PacketHandler.getGame().setState((byte)4);
					}
				} else {
					GameMain.screenState = 6;
				}
				PacketHandler.getGame().clearKeys();
				this.clearSceneImage();
			} else if (PacketHandler.getGame().isActionHeld(GameMain.gameFire)) {
				// Fire opens the route prompt for the selection; if parsing fails, the error is
				// printed and no form is shown.
				final String text = GameUi.replaceAll(GameUtil.readText("/xml/sceneToPop.xml"), "{text}", "寻路到" + this.selectedNode.name);
				final Form form = new Form(PacketHandler.getGame(), PacketHandler.getGame());
				try {
					form.parseDocument(GameUi.utf8Stream(text), "form");
					PacketHandler.getGame().accept(form);
					PacketHandler.getGame().setInactive(true);
					PacketHandler.getGame().clearKeys();
				} catch (final Exception ex) {
					GameUtil.init();
					ex.printStackTrace();
				}
			}
			PacketHandler.getGame().clearKeys();
		}
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		// Pad sprite at screenWidth - 97, the base from which onClick measures its pad regions.
		GameMain.resources.drawSysSprite(g, 863, GameMain.screenWidth - 17 - 80, 35);
		GameUi.drawDialog(g, GameMain.screenWidth, GameMain.screenHeight, PacketHandler.getMap().grid.title, "操作", "返回");
	}

	/**
	 * The buffer holds two shorts, columns then rows, followed by one byte per cell, with all rows
	 * of column 0 first. A negative size or too few bytes returns at once, keeping the old grid
	 * and image and leaving the game state unchanged.
	 */
	public final void loadScene(final byte[] buffer) {
		try {
			final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(buffer));
			final short cols = dataInputStream.readShort();
			final short rows = dataInputStream.readShort();
			if (cols < 0 || rows < 0 || cols * rows > dataInputStream.available()) {
				dataInputStream.close();
				return;
			}
			this.sceneCols = cols;
			this.sceneRows = rows;
			// With tileWidth 2 this equals sceneRows, so cell (0, rows-1) projects to x 1.
			this.originOffset = this.tileWidth * this.sceneRows >> 1;
			SceneMap.sceneCells = new byte[this.sceneCols][this.sceneRows];
			GameUtil.init();
			for (int i = 0; i < this.sceneCols; ++i) {
				for (int j = 0; j < this.sceneRows; ++j) {
					SceneMap.sceneCells[i][j] = dataInputStream.readByte();
				}
			}
			dataInputStream.close();
		} catch (final IOException ex) {
			ex.printStackTrace();
		}
		final int scale = this.scale;
		// Both sides span cols + rows tiles. With tileWidth 2, tileHeight 1 and scale 1, a 30 by
		// 40 grid gives a 70 by 70 image, which is filled with colour 0 before the tiles are
		// drawn.
		final int width = (this.tileWidth / 2 * this.sceneCols + this.tileWidth / 2 * this.sceneRows) * scale;
		final int height = scale * (this.tileHeight * this.sceneCols + this.tileHeight * this.sceneRows);
		final Image image = Image.createImage(width, height);
		final Graphics graphics = image.getGraphics();
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		this.drawMap(graphics, this.sceneCols, this.sceneRows, this.scale);
		this.sceneImage = image;
		// Centres the image; when followPlayer is set, draw replaces this with the eased camera.
		this.offsetX = GameMain.screenWidth - this.sceneImage.getWidth() >> 1;
		this.offsetY = GameMain.screenHeight - this.sceneImage.getHeight() >> 1;
		PacketHandler.getGame().setState((byte)7);
	}
	
	/**
	 * Repeats the constructor's name layout and also resets the scroll state, so a name that fits
	 * stops scrolling and a long one restarts from screen middle.
	 */
	public final void updateNameLayout() {
		if (!(GameMain.font.stringWidth(this.sceneName) > GameMain.screenWidth - this.margin * 2)) {
			this.nameX = this.margin + (GameMain.screenWidth - this.margin * 2 - GameMain.font.stringWidth(this.sceneName) >> 1);
			this.nameScrolls = false;
		} else {
			this.nameScrolls = true;
			this.nameX = GameMain.screenWidth >> 1;
			this.nameShift = 0;
		}
	}
	
	/**
	 * Moves the first entry with state -1 to the hero's position, with axes swapped as in
	 * setNodes; other entries are untouched.
	 */
	public final void syncPlayerNode() {
		for (int size = this.pathNodes.size(), i = 0; i < size; ++i) {
			final MapUnit mapNode = (MapUnit)this.pathNodes.elementAt(i);
			if (mapNode.state == -1) {
				mapNode.cellX = PacketHandler.getHero().cellY;
				mapNode.cellY = PacketHandler.getHero().cellX;
				break;
			}
		}
	}

	/**
	 * Selects pathNodes[index], as a pad move or a tap would (the NPC list's lookNpc command).
	 */
	public final void selectNode(final int index) {
		// There is no range check: an index outside pathNodes makes elementAt throw
		// ArrayIndexOutOfBoundsException, and lastIndex is left unchanged.
		this.selectedIndex = index;
		this.selectedNode = (MapUnit)this.pathNodes.elementAt(this.selectedIndex);
		this.selectedX = this.toScreenX(this.selectedNode.cellX, this.selectedNode.cellY, 1);
		this.selectedY = this.toScreenY(this.selectedNode.cellX, this.selectedNode.cellY, 1);
		this.labelWidth = GameMain.font.stringWidth(this.selectedNode.name);
	}
}
