/*
 * Loads the game's images and draws its shared UI chrome: frames, bars, dialogs, digits and
 * shadowed text. initImages with mode 0 reads a ".pak" archive into the parallel pakNames/pakData
 * arrays and then builds sysSprites from numbered PNG sheets with fixed frame sizes.
 * spriteIndexTable turns a flat sprite id into a (sheet, frame) pair, which drawSysSprite,
 * drawNumber, drawDigits and the size queries use. initImages with any other mode loads named
 * pieces from /ui/ into the static fields read by drawTopBar, drawButtonRow, drawFramedRect,
 * drawFrameCorners and drawDialog, so it must run before those are called. Small helpers edit
 * colon-separated fields and replace substrings.
 */
package ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.ui.Graphics;
import javax.microedition.ui.Image;

import com.device.graphics.ext.ImagePainter;
import com.device.graphics.ext.PainterFactory;

import main.GameMain;
import main.GameMidlet;
import main.GameUtil;

/**
 * Abstract only for the three entry methods at the end; every other member is static and shared by
 * all subclasses, so the loaded sheets and pak arrays exist once per application.
 */
public abstract class GameUi {
	
	
	
	/**
	 * rightIcon and menuIcon are set by the non-zero initImages mode, while loadingIcon stays null
	 * until drawProgressBar first needs it.
	 */
	public static  SpriteSheet rightIcon, menuIcon, loadingIcon;
	/**
	 * Number of sheets built by initImages mode 0: half the length of its imgSize array, 63 with
	 * the sizes given there.
	 */
	public static int spriteCount;
	/**
	 * Decoded file bodies, parallel to pakNames: entry i is the content of the file named
	 * pakNames[i]. Filled by loadPakFile and dropped by releaseImages.
	 */
	public static byte[][] pakData;
	/**
	 * Names read from the archive header; loadImageByName lower-cases the requested name before
	 * comparing, so only entries stored in lower case can match.
	 */
	public static String[] pakNames;
	
	// pairs of (index into sysSprites, frame index) per sprite id
	private static short[] spriteIndexTable =  {
			0, 0,
			0, 1,
			0, 2,
			15, 6,
			15, 7,
			49, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			6, 0,
			6, 1,
			6, 2,
			47, 0,
			48, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			2, 0,
			2, 1,
			2, 2,
			2, 3,
			2, 4,
			2, 5,
			2, 6,
			2, 7,
			2, 8,
			2, 9,
			2, 10,
			2, 11,
			2, 12,
			2, 13,
			2, 14,
			2, 15,
			2, 16,
			2, 17,
			2, 18,
			2, 19,
			2, 20,
			2, 21,
			2, 22,
			2, 23,
			2, 24,
			2, 25,
			2, 26,
			2, 27,
			2, 28,
			2, 29,
			2, 30,
			2, 31,
			2, 32,
			2, 33,
			2, 34,
			2, 35,
			2, 36,
			2, 37,
			2, 38,
			2, 39,
			2, 40,
			2, 41,
			2, 42,
			2, 43,
			2, 44,
			2, 45,
			2, 46,
			2, 47,
			2, 48,
			2, 49,
			2, 50,
			2, 51,
			2, 52,
			2, 53,
			2, 54,
			2, 55,
			2, 56,
			2, 57,
			2, 58,
			2, 59,
			2, 60,
			2, 61,
			2, 62,
			2, 63,
			2, 64,
			2, 65,
			2, 66,
			2, 67,
			2, 68,
			2, 69,
			2, 70,
			2, 71,
			2, 72,
			2, 73,
			2, 74,
			2, 75,
			2, 76,
			2, 77,
			2, 78,
			2, 79,
			2, 80,
			2, 81,
			2, 82,
			2, 83,
			2, 84,
			2, 85,
			2, 86,
			2, 87,
			2, 88,
			2, 89,
			2, 90,
			2, 91,
			2, 92,
			2, 93,
			2, 94,
			2, 95,
			2, 96,
			2, 97,
			2, 98,
			2, 99,
			2, 100,
			2, 101,
			2, 102,
			2, 103,
			2, 104,
			2, 105,
			2, 106,
			2, 107,
			2, 108,
			2, 109,
			2, 110,
			2, 111,
			2, 112,
			2, 113,
			2, 114,
			2, 115,
			2, 116,
			2, 117,
			2, 118,
			2, 119,
			2, 120,
			2, 121,
			2, 122,
			2, 123,
			2, 124,
			2, 125,
			2, 126,
			2, 127,
			2, 128,
			2, 129,
			2, 130,
			2, 131,
			2, 132,
			2, 133,
			2, 134,
			2, 135,
			2, 136,
			2, 137,
			2, 138,
			2, 139,
			2, 140,
			2, 141,
			2, 142,
			2, 143,
			2, 144,
			2, 145,
			2, 146,
			2, 147,
			2, 148,
			2, 149,
			1, 0,
			1, 1,
			1, 2,
			1, 3,
			1, 4,
			1, 5,
			1, 6,
			1, 7,
			1, 8,
			1, 9,
			1, 10,
			1, 11,
			1, 12,
			1, 13,
			1, 14,
			1, 15,
			1, 16,
			1, 17,
			1, 18,
			1, 19,
			1, 20,
			1, 21,
			1, 22,
			1, 23,
			1, 24,
			1, 25,
			1, 26,
			1, 26,
			1, 26,
			1, 26,
			1, 26,
			1, 26,
			3, 0,
			3, 1,
			3, 2,
			3, 3,
			3, 4,
			3, 5,
			3, 6,
			3, 7,
			3, 8,
			3, 9,
			3, 10,
			3, 11,
			3, 12,
			3, 13,
			3, 14,
			3, 15,
			3, 16,
			3, 17,
			3, 18,
			3, 19,
			3, 20,
			3, 21,
			3, 22,
			3, 23,
			3, 24,
			3, 25,
			3, 26,
			3, 27,
			3, 28,
			3, 29,
			3, 30,
			3, 31,
			3, 32,
			3, 33,
			3, 34,
			3, 35,
			3, 36,
			3, 37,
			3, 38,
			3, 39,
			3, 40,
			3, 41,
			3, 42,
			3, 43,
			5, 0,
			5, 1,
			5, 2,
			5, 3,
			5, 4,
			5, 5,
			5, 6,
			5, 7,
			5, 8,
			5, 9,
			5, 10,
			39, 0,
			39, 1,
			39, 2,
			39, 3,
			39, 4,
			39, 5,
			39, 6,
			39, 7,
			39, 8,
			39, 9,
			39, 9,
			39, 9,
			39, 9,
			39, 9,
			39, 9,
			39, 9,
			39, 9,
			39, 9,
			39, 9,
			39, 9,
			31, 0,
			31, 1,
			8, 0,
			8, 1,
			8, 2,
			8, 3,
			8, 4,
			8, 5,
			8, 6,
			8, 7,
			8, 8,
			8, 9,
			8, 10,
			8, 11,
			8, 12,
			8, 13,
			8, 14,
			8, 15,
			8, 16,
			8, 17,
			8, 18,
			8, 19,
			8, 20,
			8, 21,
			9, 0,
			9, 1,
			9, 2,
			9, 3,
			9, 4,
			9, 5,
			9, 6,
			9, 7,
			9, 8,
			9, 9,
			9, 10,
			10, 0,
			10, 1,
			10, 2,
			10, 3,
			10, 4,
			10, 5,
			10, 6,
			10, 7,
			10, 8,
			10, 9,
			10, 10,
			11, 0,
			12, 0,
			32, 0,
			32, 1,
			32, 0,
			32, 0,
			32, 0,
			32, 0,
			33, 0,
			33, 1,
			33, 2,
			13, 0,
			14, 0,
			14, 1,
			15, 0,
			15, 1,
			15, 2,
			15, 3,
			15, 4,
			15, 5,
			16, 0,
			18, 0,
			17, 0,
			0, 0,
			8, 22,
			8, 23,
			8, 24,
			8, 25,
			8, 26,
			8, 27,
			8, 28,
			8, 29,
			8, 30,
			8, 31,
			8, 32,
			30, 0,
			30, 1,
			30, 2,
			30, 3,
			30, 4,
			30, 5,
			30, 6,
			30, 7,
			30, 8,
			30, 9,
			30, 10,
			30, 11,
			30, 12,
			30, 13,
			30, 14,
			30, 15,
			30, 16,
			30, 17,
			30, 18,
			30, 19,
			30, 20,
			30, 21,
			30, 22,
			30, 23,
			30, 24,
			30, 25,
			30, 26,
			30, 27,
			30, 28,
			30, 29,
			30, 30,
			30, 46,
			30, 47,
			30, 48,
			30, 49,
			30, 50,
			30, 51,
			30, 52,
			30, 53,
			30, 54,
			30, 55,
			30, 56,
			30, 57,
			30, 58,
			30, 59,
			31, 0,
			31, 0,
			31, 0,
			31, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			30, 31,
			30, 32,
			30, 33,
			30, 34,
			30, 35,
			30, 36,
			30, 37,
			30, 38,
			30, 39,
			30, 40,
			30, 41,
			30, 42,
			30, 43,
			30, 44,
			30, 45,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			19, 0,
			19, 1,
			19, 2,
			4, 0,
			4, 1,
			4, 2,
			4, 2,
			4, 3,
			4, 4,
			4, 5,
			4, 6,
			4, 7,
			4, 8,
			20, 0,
			20, 1,
			20, 2,
			20, 2,
			20, 3,
			20, 4,
			20, 5,
			20, 6,
			20, 7,
			20, 8,
			21, 0,
			21, 1,
			21, 2,
			21, 2,
			21, 3,
			21, 4,
			21, 5,
			21, 6,
			21, 7,
			21, 8,
			22, 0,
			22, 1,
			22, 2,
			22, 3,
			22, 4,
			22, 5,
			22, 6,
			22, 7,
			22, 8,
			22, 9,
			22, 10,
			23, 0,
			23, 1,
			23, 2,
			23, 3,
			23, 4,
			23, 5,
			23, 6,
			23, 7,
			23, 8,
			23, 9,
			23, 10,
			23, 11,
			23, 12,
			23, 13,
			23, 14,
			23, 15,
			23, 16,
			23, 17,
			23, 18,
			23, 19,
			23, 20,
			23, 21,
			23, 22,
			23, 23,
			23, 24,
			23, 25,
			23, 26,
			23, 27,
			23, 28,
			23, 29,
			23, 30,
			23, 31,
			23, 32,
			23, 33,
			23, 34,
			23, 35,
			23, 36,
			23, 37,
			23, 38,
			23, 39,
			23, 40,
			23, 41,
			23, 42,
			23, 43,
			23, 44,
			23, 45,
			23, 46,
			23, 47,
			23, 48,
			23, 49,
			23, 50,
			23, 51,
			23, 52,
			23, 53,
			23, 54,
			23, 55,
			23, 56,
			23, 56,
			23, 56,
			23, 56,
			23, 56,
			23, 56,
			23, 56,
			24, 0,
			24, 1,
			24, 2,
			24, 3,
			24, 4,
			24, 5,
			24, 6,
			24, 7,
			24, 8,
			24, 9,
			24, 10,
			24, 11,
			24, 12,
			24, 13,
			24, 14,
			24, 15,
			29, 0,
			25, 0,
			25, 1,
			26, 0,
			7, 0,
			7, 1,
			7, 2,
			7, 3,
			7, 4,
			7, 5,
			27, 0,
			28, 0,
			7, 6,
			4, 9,
			4, 10,
			4, 11,
			4, 11,
			4, 12,
			4, 13,
			4, 14,
			4, 15,
			4, 16,
			4, 17,
			20, 9,
			20, 10,
			20, 11,
			20, 11,
			20, 12,
			20, 13,
			20, 14,
			20, 15,
			20, 16,
			20, 17,
			21, 9,
			21, 10,
			21, 11,
			21, 11,
			21, 12,
			21, 13,
			21, 14,
			21, 15,
			21, 16,
			21, 17,
			2, 0,
			2, 1,
			2, 2,
			2, 3,
			2, 4,
			2, 5,
			2, 6,
			2, 7,
			2, 8,
			2, 9,
			2, 10,
			2, 11,
			2, 12,
			2, 13,
			2, 14,
			2, 15,
			2, 16,
			2, 17,
			2, 18,
			2, 19,
			2, 20,
			2, 21,
			2, 22,
			2, 23,
			2, 24,
			2, 25,
			2, 26,
			2, 27,
			2, 28,
			2, 29,
			2, 30,
			2, 31,
			2, 32,
			2, 33,
			2, 34,
			2, 35,
			2, 36,
			2, 37,
			2, 38,
			2, 39,
			2, 40,
			2, 41,
			2, 42,
			2, 43,
			2, 44,
			2, 45,
			2, 46,
			2, 47,
			2, 48,
			2, 49,
			2, 50,
			2, 51,
			2, 52,
			2, 53,
			2, 54,
			2, 55,
			2, 56,
			2, 57,
			2, 58,
			2, 59,
			2, 60,
			2, 61,
			2, 62,
			2, 63,
			2, 64,
			2, 65,
			2, 66,
			2, 67,
			2, 68,
			2, 69,
			2, 70,
			2, 71,
			2, 72,
			2, 73,
			2, 74,
			2, 75,
			2, 76,
			2, 77,
			2, 78,
			2, 79,
			2, 80,
			2, 81,
			2, 82,
			2, 83,
			2, 84,
			2, 85,
			2, 86,
			2, 87,
			2, 88,
			2, 89,
			2, 90,
			2, 91,
			2, 92,
			2, 93,
			2, 94,
			2, 95,
			2, 96,
			2, 97,
			2, 98,
			2, 99,
			2, 100,
			2, 101,
			2, 102,
			2, 103,
			2, 104,
			2, 105,
			2, 106,
			2, 107,
			2, 108,
			2, 109,
			2, 110,
			2, 111,
			2, 112,
			2, 113,
			2, 114,
			2, 115,
			2, 116,
			2, 117,
			2, 118,
			2, 119,
			2, 120,
			2, 121,
			2, 122,
			2, 123,
			2, 124,
			2, 125,
			2, 126,
			2, 127,
			2, 128,
			2, 129,
			2, 130,
			2, 131,
			2, 132,
			2, 133,
			2, 134,
			2, 135,
			2, 136,
			2, 137,
			2, 138,
			2, 139,
			2, 140,
			2, 141,
			2, 142,
			2, 143,
			2, 144,
			2, 145,
			2, 146,
			2, 147,
			2, 148,
			2, 149,
			1, 0,
			1, 1,
			1, 2,
			1, 3,
			1, 4,
			1, 5,
			1, 6,
			1, 7,
			1, 8,
			1, 9,
			1, 10,
			1, 11,
			1, 12,
			1, 13,
			1, 14,
			1, 15,
			1, 16,
			1, 17,
			1, 18,
			1, 19,
			1, 20,
			1, 21,
			1, 22,
			1, 23,
			1, 24,
			1, 25,
			1, 26,
			1, 26,
			1, 26,
			1, 26,
			1, 26,
			1, 26,
			3, 0,
			3, 1,
			3, 2,
			3, 3,
			3, 4,
			3, 5,
			3, 6,
			3, 7,
			3, 8,
			3, 9,
			3, 10,
			3, 11,
			3, 12,
			3, 13,
			3, 14,
			3, 15,
			3, 16,
			3, 17,
			3, 18,
			3, 19,
			3, 20,
			3, 21,
			3, 22,
			3, 23,
			3, 24,
			3, 25,
			3, 26,
			3, 27,
			3, 28,
			3, 29,
			3, 30,
			3, 31,
			3, 32,
			3, 33,
			3, 34,
			3, 35,
			3, 36,
			3, 37,
			3, 38,
			3, 39,
			3, 40,
			3, 41,
			3, 42,
			3, 43,
			34, 0,
			34, 1,
			34, 2,
			34, 3,
			34, 4,
			35, 0,
			35, 1,
			35, 2,
			35, 3,
			35, 4,
			35, 5,
			36, 0,
			37, 0,
			38, 0,
			38, 1,
			38, 2,
			40, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			3, 11,
			3, 11,
			3, 11,
			3, 5,
			3, 37,
			3, 37,
			3, 37,
			3, 9,
			3, 24,
			3, 30,
			3, 36,
			3, 36,
			3, 36,
			3, 36,
			3, 9,
			3, 37,
			3, 42,
			3, 37,
			3, 5,
			3, 24,
			3, 5,
			3, 3,
			3, 3,
			3, 37,
			3, 28,
			3, 28,
			3, 28,
			3, 28,
			3, 28,
			3, 30,
			3, 30,
			3, 29,
			3, 29,
			3, 29,
			3, 9,
			3, 37,
			3, 29,
			3, 29,
			3, 29,
			3, 37,
			3, 37,
			3, 37,
			3, 24,
			3, 24,
			3, 24,
			3, 30,
			3, 30,
			3, 34,
			3, 39,
			3, 40,
			3, 39,
			3, 41,
			3, 38,
			3, 38,
			3, 40,
			3, 40,
			3, 13,
			3, 16,
			3, 12,
			3, 17,
			3, 14,
			3, 14,
			3, 15,
			3, 13,
			3, 12,
			3, 14,
			3, 15,
			3, 13,
			3, 12,
			3, 14,
			3, 15,
			3, 20,
			3, 22,
			3, 1,
			3, 0,
			3, 1,
			3, 4,
			3, 2,
			3, 3,
			3, 32,
			3, 32,
			3, 37,
			3, 36,
			3, 36,
			3, 11,
			3, 11,
			3, 11,
			3, 11,
			41, 0,
			42, 0,
			43, 0,
			44, 0,
			45, 0,
			46, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			0, 0,
			61, 0,
			62, 0,
			60, 0,
			50, 0,
			51, 0,
			52, 0,
			53, 0,
			54, 0,
			55, 0,
			56, 0,
			57, 0,
			58, 0,
			59, 0,
	};
	
	/**
	 * Ids from 0 to spriteTotal - 1 are mapped; for example id 3 reads entries 6 and 7, giving
	 * sheet 15 frame 6. drawSysSprite draws nothing for ids between spriteTotal and 9999, and the
	 * size queries return 0 for them.
	 */
	public static int spriteTotal = spriteIndexTable.length / 2;
	
	/**
	 * Indexed by the first element of each spriteIndexTable pair, and null until initImages mode 0
	 * has run, so every id lookup needs that call first.
	 */
	static SpriteSheet[] sysSprites = null;
	
	/**
	 * Two pieces loaded from ok.png and back.png by the non-zero initImages mode.
	 */
	public static SpriteSheet[] buttonIcons = null;
	/**
	 * Three pieces m0 to m2; drawFramedRect uses piece 0 for style 1 corners and piece 1 for style
	 * 2 corners.
	 */
	public static SpriteSheet[] cornerIcons = null;
	public static SpriteSheet[] inputModeIcons = null;
	/**
	 * Loaded from down.png by the non-zero initImages mode.
	 */
	public static SpriteSheet cursorSprite = null;
	public static SpriteSheet[] topBarIcons = null;
	public static SpriteSheet lineIcon  = null;
	public static SpriteSheet commandIcon = null;
	public static SpriteSheet sarIcon = null;
	/**
	 * selectIcons holds four pieces sel0 to sel3 and flagIcons three pieces flag0 to flag2, both
	 * filled by the non-zero initImages mode.
	 */
	public static SpriteSheet[] selectIcons = null, flagIcons;
	public static SpriteSheet figureIcon = null;
	
	/**
	 * drawButtonRow uses piece 0 as both end caps, mirrored on the right, and tiles piece 1
	 * between them; four pieces are loaded.
	 */
	public static SpriteSheet[] buttonSegments = null;
	
	public static SpriteSheet ironIcon,directionIcon,headIcon;
	public static SpriteSheet bgIcon;
	
	/**
	 * Five pieces lu0 to lu4; drawLevelIcon only reaches pieces 2, 3 and 4 through its rank
	 * mapping.
	 */
	public static SpriteSheet[] levelIcons = null;
	public static SpriteSheet reservedIcon = null;
	/**
	 * Built on the first drawLoadingBar call rather than in initImages; pieces 0, 1 and 3 are
	 * drawn.
	 */
	public static SpriteSheet [] loadingFrames;
	public static Image spareImage;
	
	public static SpriteSheet[] remainIcons, extraIcons;
	
	public static SpriteSheet extraIcon,expIcon;
	/**
	 * Seven pieces c0 to c6 loaded by the non-zero initImages mode.
	 */
	public static SpriteSheet[] cellIcons;
	public static SpriteSheet skillBackIcon,skillLeftIcon,skillRightIcon,skillChangeIcon;
	
	public static SpriteSheet[] expFrames;
	public static SpriteSheet warnIcon;
	
	/**
	 * Rebuilt from the current Graphics through PainterFactory each time a transformed draw needs
	 * it, so no painter is reused across Graphics objects.
	 */
	private static ImagePainter graphicsHelper = null;

	/**
	 * Codes that drawTransformedImage compares against by field rather than by literal. It tests
	 * them in a fixed order and takes the first branch that matches, so the values must stay
	 * distinct for every branch to be reachable.
	 */
	public static int transformNone = 0; //no transform
	public static int transformRotate90 = 1;
	public static int transformRotate270 = 16;
	public static int transformFlipX = 2; 
	public static int transformRotate180 = 4;
	public static int transformFlipY = 8;
	public static int transformFlipXY = 3;
	public static int transformIdentity = 18;
	

	/**
	 * Ids from 10000 upward report 16. A mapped id reports the frame width of its sheet, and the
	 * frame number in the pair plays no part. For example id 21 reads entry 42, sheet 2. Callers
	 * must pass a non-negative id, because a negative one indexes before the table.
	 */
	public static int getSpriteWidth(int index) {
		if (index >= 10000) return 16;
		if (index >= 10010) return sysSprites[6].frameWidth;
		if (index < spriteTotal) {
			return sysSprites[spriteIndexTable[index*2]].frameWidth;
		}
		return 0;
	}

	/**
	 * Mirrors getSpriteWidth but reads frameHeight: 16 for ids from 10000, the sheet's frame
	 * height for mapped ids, and 0 otherwise.
	 */
	public static int getSpriteHeight(int index) {
		if (index >= 10000) return 16;
		if (index >= 10010) return sysSprites[6].frameHeight;
		if (index < spriteTotal) {
			return sysSprites[spriteIndexTable[index*2]].frameHeight;
		}
		return 0;
	}

	/**
	 * Folds level 0 to 4 onto rank 4, 3, 2, 3, 4. The rank picks both the levelIcons piece and how
	 * far up and left it is pulled; for example level 2 gives rank 2 and draws at (x - 15, y - 9).
	 * Any other level throws ArrayIndexOutOfBoundsException before the null check, and nothing is
	 * drawn while levelIcons is unloaded.
	 */
	public static void drawLevelIcon(Graphics g, int x, int y, int level) {
		int rank = new int[] {4, 3, 2, 3, 4}[level];
		int dx = 0;
		int dy = 0;
		if (rank == 2) {
			dx = 15;
			dy = 9;
		} else if (rank == 3) {
			dx = 12;
			dy = 6;
		} else if (rank == 4) {
			dx = 7;
			dy = 4;
		}
		if (levelIcons != null) {
			levelIcons[rank].drawFrame(g, x - dx, y - dy, 0, 0);
		}
	}
	
	/**
	 * Walks pakNames linearly and takes the first match, so a duplicate name resolves to its
	 * earliest entry. If nothing matches, or the archive was never loaded or was released,
	 * buffer.length throws, and the catch prints the trace and returns null.
	 */
	public static Image loadImageByName(String name) {
		Image result = null;
		try {
			String target = name.toLowerCase();
			byte[] buffer = null;
			for (int i = 0; i < pakNames.length; i++) {
				if (target.equals(pakNames[i])) {
					buffer = pakData[i];
					break;
				}
			}
			result = Image.createImage(buffer, buffer.length);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	
	/**
	 * writeUTF puts a two-byte length before the modified UTF-8 bytes; copying from offset 2
	 * strips it, so "ab" produces four bytes and the stream yields two. The text's encoded form
	 * must fit in 65535 bytes for writeUTF to accept it.
	 */
	public static InputStream utf8Stream(String text) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		try {
			dos.writeUTF(text);
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] buffer = bytes.toByteArray();
		byte[] utf8 = new byte[buffer.length - 2];
		System.arraycopy(buffer, 2, utf8, 0, utf8.length);
		return new ByteArrayInputStream(utf8);
	}
	
	/**
	 * Reads a short entry count, then that many UTF names, then for each entry three 4-byte sizes
	 * followed by three chunks of those sizes, which mergeChannels joins into one file body. It
	 * returns the entry count, or 0 after any exception; in that case pakData and pakNames may
	 * already hold a partly filled archive.
	 */
	public static int loadPakFile(String name) {
		int status = 0;
		InputStream is = null;
		try {
			is = openResource("/" + name + ".pak");
			DataInputStream dis = new DataInputStream(is);
			byte[] b;
			int[] channelSizes = new int[3];
			// The count read here is both the array length for the two pak arrays and the return
			// value on success.
			status = dis.readShort();
			pakData = new byte[status][];
			pakNames = new String[status];
			for (int i = 0; i < status; i++) {
				pakNames[i] = dis.readUTF();
			}	
			name.equals("png");
			// Reused for every entry; each slot is replaced by a freshly read array before
			// mergeChannels runs, so no bytes carry over between entries.
			byte[][] channels = new byte[3][];
			for (int i = 0; i < status; i++) {
				for (int k = 0; k < 3; k++) {
					b = new byte[4];
					dis.readFully(b);
					// Builds the size little-endian from four bytes, and the masks drop the sign
					// extension of Java bytes. For example bytes 0x10, 0x02, 0, 0 give 0x0210,
					// which is 528.
					channelSizes[k] = b[0] & 0x000000FF |
							(b[1] << 8) & 0x0000FF00 |
							(b[2] << 16) & 0x00FF0000 |
							(b[3] << 24) & 0xFF000000;
				}
				for (int k = 0; k < 3; k++) {
					b = new byte[channelSizes[k]];
					dis.readFully(b);
					channels[k] = b;
				}
				b = mergeChannels(channels, channelSizes);
				pakData[i] = b;
			}
			dis.close();
			is.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			// Reports failure as zero entries even if some entries were read, so callers cannot
			// use a partial count.
			status = 0;
			try {
				if (is != null) is.close();
			} catch (IOException ex) {
			}
		}
		return status;
	}
	
	/**
	 * Output order is chunk 0, then chunk 2, then chunk 1, not the order in which they were read.
	 * Each byte becomes 127 - b cast back to a byte: 0 becomes 127, 100 becomes 27, and -1 becomes
	 * 128, which wraps to -128. Applying the step twice gives back the original byte. total equals
	 * s[0] + s[1] + s[2] because loadPakFile sizes each chunk from s.
	 */
	private static byte[] mergeChannels(byte[][] c, int[] s) {
		int total = 0;
		for (int i = 0; i < 3; i++) {
			total += c[i].length;
		}
		int pos = 0;
		byte[] data = new byte[total];
		for (int i = 0; i < s[0]; i++) {
			data[i+pos] = (byte) (127 - c[0][i]);
		}
		pos += s[0];
		for (int i = 0; i < s[2]; i++) {
			data[i+pos] = (byte) (127 - c[2][i]);
		}
		pos += s[2];
		for (int i = 0; i < s[1]; i++) {
			data[i+pos] = (byte) (127 - c[1][i]);
		}
		return data;
	}

	/**
	 * Returns null when opening or decoding throws IOException, and closes the stream in finally
	 * on both paths.
	 */
	public static Image loadImageResource(String fn) {
		InputStream is = null;
		Image image = null;
		try {
			is = openResource(fn);
			image = Image.createImage(is);
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
			try {
				if (is != null) is.close();
			} catch (IOException e) {
			}
		}
		return image;
	}
	
	/**
	 * Prepends "res" to the name, so callers pass a leading slash: "/x.pak" becomes "res/x.pak".
	 * Any exception is printed and null is returned.
	 */
	public static final InputStream openResource(String fileName) {
		InputStream is = null;
		try {
			is = GameMidlet.instance.openStream("res" + fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * Mode 0 loads the archive named by path and then the numbered sheets; any other mode ignores
	 * path and loads the /ui/ pieces into their fields.
	 */
	public static void initImages(String path, byte mode) {
		int i;
		if (mode == 0) {
			loadPakFile(path);
			// Width and height pairs, one per sheet: sheet i is built from "i.png" with
			// imgSize[2i] by imgSize[2i+1], for example "2.png" at 30 by 30. There are 63 pairs,
			// matching the highest sheet index 62 used in spriteIndexTable.
			short[] imgSize = {6, 9, 30, 30, 32, 32, 30, 30, 40, 40, 7, 10, 34, 34, 30, 30, 12, 14, 14, 16, 18, 21, 37, 22, 36, 21, 12, 13, 8, 10, 8, 16, 36, 19, 50, 23, 38, 21, 17, 17, 1, 1, 27, 27, 7, 10, 10, 10, 16, 25, 11, 12, 30, 30, 32, 32, 20, 20, 40, 40, 22, 22, 27, 27, 13, 14, 9, 8, 16, 16, 40, 34, 42, 47, 34, 30, 9, 13, 20, 20, 153, 196, 83, 83, 41, 41, 94, 94, 1, 1, 1, 1, 80, 80, 124, 81, 90, 73, 66, 21, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 37, 17, 160, 25, 288, 192};
			spriteCount = imgSize.length / 2;
			sysSprites = new SpriteSheet[spriteCount];
			for (i = 0; i < spriteCount; i++) {
				try {
					// A sheet that fails to build leaves its slot null while the loop goes on with
					// the rest, so a later draw through that slot fails instead.
					sysSprites[i] = new SpriteSheet(i + ".png", imgSize[i * 2], imgSize[i * 2 + 1]);
				} catch(Exception e) {
					String message = "\u521d\u59cb\u5316sysImg\u51fa\u9519\uff01\uff01" + i;
					GameUtil.init();
					e.printStackTrace();
				}
			}
		} else {
			cellIcons = new SpriteSheet[7];
			for (i = 0; i < 7; i++) {
				cellIcons[i] = new SpriteSheet("/ui/c" + i + ".png");
			}
			buttonIcons = new SpriteSheet[2];
			buttonIcons[0] = new SpriteSheet("/ui/ok.png");
			buttonIcons[1] = new SpriteSheet("/ui/back.png");
			cornerIcons = new SpriteSheet[2 + 1];
			for (i = 0; i < 3; i++) {
				cornerIcons[i] = new SpriteSheet("/ui/m" + i + ".png");
			}
			rightIcon = new SpriteSheet("/ui/right.png");
			inputModeIcons = new SpriteSheet[2];
			inputModeIcons[0] = new SpriteSheet("/ui/abc.png");
			inputModeIcons[1] = new SpriteSheet("/ui/n123.png");
			menuIcon = new SpriteSheet("/ui/menu.png");
			cursorSprite = new SpriteSheet("/ui/down.png");  
			topBarIcons = new SpriteSheet[5];
			for (i = 0; i < 5; i++) {
				topBarIcons[i] = new SpriteSheet("/ui/t" + i + ".png");
			}
			lineIcon = new SpriteSheet("/ui/line.png"); 
			commandIcon = new SpriteSheet("/ui/cmd.png");
			sarIcon = new SpriteSheet("/ui/sar.png");
			selectIcons = new SpriteSheet[4];
			for (i = 0; i < 4; i++) {
				selectIcons[i] = new SpriteSheet("/ui/sel" + i + ".png");
			}
			figureIcon = new SpriteSheet("/ui/figure.png");
			flagIcons = new SpriteSheet[3];
			for (i = 0; i < 3; i++) {
				flagIcons[i] = new SpriteSheet("/ui/flag" + i + ".png");
			}

			buttonSegments = new SpriteSheet[4];
			// The loop bound comes from the array length, so resizing the array on the line above
			// is enough to load more but pieces.
			for (i = 0; i < buttonSegments.length; i++) {
				buttonSegments[i] = new SpriteSheet("/ui/but" + i + ".png");
			}

			ironIcon = new SpriteSheet("/ui/iron.png");
			directionIcon = new SpriteSheet("/ui/direction.png");
			headIcon = new SpriteSheet("/ui/headIcon.png");
			bgIcon = new SpriteSheet("/ui/bg.png");
			
			levelIcons = new SpriteSheet[5];
			for (i = 0; i < levelIcons.length; i++) {
				levelIcons[i] = new SpriteSheet("/ui/lu" + i + ".png");
			}
			skillBackIcon = new SpriteSheet("/ui/skbk.png");
			skillLeftIcon = new SpriteSheet("/ui/skleft.png");
			skillRightIcon = new SpriteSheet("/ui/skright.png");
			skillChangeIcon = new SpriteSheet("/ui/skch.png");
			expFrames = new SpriteSheet[3];
			for (i = 0; i < 3; i++) {
				expFrames[i] = new SpriteSheet("/ui/exp" + i + ".png");
			}
			
			remainIcons = new SpriteSheet[4];
			for (i = 0; i < 4; i++) {
				remainIcons[i] = new SpriteSheet("/ui/rem" + i + ".png");
			}

			warnIcon = new SpriteSheet("/ui/warn.png");
			expIcon = new SpriteSheet("/ui/exp.png");
		}
	}

	// vertical gradient strip, 54 rows high, with the first and last rows inset to round the ends
	public static void drawGradientStrip(Graphics g, int y, int width) {
		// Row i takes a colour from Element.blendColor with position i out of 54. The existing
		// inset rule starts rows 0 and 53 at x 16 with width - 4 and rows 1 and 52 at x 15 with
		// width - 2; all other rows start at x 14 at full width. The start x is fixed and does not
		// come from any argument.
		for (int i = 0; i < 54; i++) {
			g.setColor(Element.blendColor(16739584, 1639424, i, 54));
			if (i != 0 && i != 53) {
				if (i != 1 && i != 52) {
					g.fillRect(14, y + i, width, 1);
				} else {
					g.fillRect(15, y + i, width - 2, 1);
				}
			} else {
				g.fillRect(16, y + i, width - 4, 1);
			}
		}
	}

	/**
	 * A null image draws nothing and calls GameUtil.init. flip 0 uses the plain Graphics call; any
	 * other value goes through a painter built for this Graphics.
	 */
	public static void drawImage(Graphics g, Image img, int px, int py, int flip) {
		if (img == null) {
			GameUtil.init();
		} else if (flip == 0) {
			g.drawImage(img, px, py, 20);
		} else {
			graphicsHelper = PainterFactory.create(g);
			graphicsHelper.drawImage(img, px, py, flip);
		}
	}

	/**
	 * Clips to the destination box and remaps the source region origin for the requested code,
	 * then draws the whole image offset by (regionY, regionX) so that the chosen region falls
	 * under the clip. The clip is regionW by regionH for none, 90, 270 and 180, and swapped for
	 * flipX, flipY, flipXY and identity. A code matching none of the fields gets no clip and a
	 * region reset to 0.
	 */
	public static void drawTransformedImage(Graphics g, Image image,
			int regionX, int regionY, int regionW, int regionH,
			int transform, int x, int y) {
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		if (transform == transformNone || transform == transformRotate90 ||
			transform == transformRotate270 || transform == transformRotate180) {
			g.clipRect(x, y, regionW, regionH);
		} else if (transform == transformFlipX || transform == transformFlipY ||
			transform == transformFlipXY || transform == transformIdentity) {
			g.clipRect(x, y, regionH, regionW);
		}
		if (transform == transformNone) {
			g.drawImage(image, x - regionX, y - regionY, 20);
		} else {
			graphicsHelper = PainterFactory.create(g);
			if (transform == transformRotate90) {
				// For example, with image width 100 and region (10, 5, 20, 8), regionX becomes 5
				// and regionY becomes 100 - 10 - 20 = 70, so the image is drawn at (x - 70, y -
				// 5).
				int mirrored = image.getWidth() - regionX - regionW;
				regionX = regionY;
				regionY = mirrored;
			} else if (transform == transformRotate270) {
				int mirrored = image.getHeight() - regionY - regionH;
				regionY = regionX;
				regionX = mirrored;
			} else if (transform == transformFlipX) {
				// Mirrors the region along the image's width. For example, width 100, regionX 10
				// and regionW 20 give regionX 70.
				regionX = image.getWidth() - regionX - regionW;
			} else if (transform == transformRotate180) {
				// Both axes are mirrored and swapped: the new regionX comes from the height and
				// the old Y extent, and the new regionY from the width and the old X extent.
				int mirrored = image.getWidth() - regionX - regionW;
				regionX = image.getHeight() - regionY - regionH;
				regionY = mirrored;
			} else if (transform == transformFlipY) {
				regionY = image.getHeight() - regionY - regionH;
			} else if (transform == transformFlipXY) {
				regionY = image.getHeight() - regionY - regionH;
				regionX = image.getWidth() - regionX - regionW;
			} else if (transform != transformIdentity) {
				regionX = 0;
				regionY = 0;
			}
			// The X offset subtracts regionY and the Y offset subtracts regionX, so each branch
			// above stores its values in that crossed order.
			graphicsHelper.drawImage(image, x - regionY, y - regionX, transform);
		}
		// The four values saved at the top go back through setClip on every path, so this call
		// must stay last.
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}
	
	/**
	 * Accepts only the ten ASCII digits; other Unicode digits return false.
	 */
	public static boolean isDigitChar(char c) {
		return "0123456789".indexOf(c) >= 0;
	}

	/**
	 * Returns the 0-based field index of a colon-separated line. Characters are collected while
	 * the colon count equals index, and the scan stops at the first non-colon character after the
	 * field. For example "a:bc:d" with index 1 gives "bc". A null line, a negative index or an
	 * index past the last field gives "".
	 */
	public static String getField(String line, int index) {
		int count = 0;
		StringBuffer buffer = new StringBuffer();
		if (line != null) {
			try {
				int len = line.length();
				for (int i = 0; i < len; i++) {
					char ch = line.charAt(i);
					if (ch == ':') {
						count++;
					}
					else if (index == count - 1) {
						break;
					} else if (index == count) {
						buffer.append(ch);
					}
				}
			}
			catch (Exception e) {
			}
		}
 		return buffer.toString();
	}

	/**
	 * Copies the line but swaps field index for data. The first character of that field, which for
	 * index > 0 is its leading colon, emits ":" and data once, and the field's own characters are
	 * dropped. For example "a:bc:d" with index 1 and "X" gives "a:X:d". An index past the last
	 * field returns the line unchanged.
	 */
	public static String replaceField(String line, int index, String data) {
		boolean hit = false;
		StringBuffer buffer = new StringBuffer();
		if (line != null) {
			try {
				int count = 0;
				int len = line.length();
				for (int i = 0; i < len; i++) {
					char ch = line.charAt(i);
					if (ch == ':') {
						count++;
					}
					if (index == count) {
						if (!hit) {
							hit = true;
							if (index != 0) {
								buffer.append(":");
							}
							buffer.append(data);
						}
					} else {
						buffer.append(ch);
					}
				}
			}
			catch (Exception e) {
			}
		}
		return buffer.toString();
	}

	/**
	 * Each pass replaces the first match and searches again from the start, so a match formed
	 * across a replacement is replaced too: "aaa" with "aa" replaced by "b" gives "ba". tgstr must
	 * not contain spstr, or the search keeps finding it.
	 */
	public static final String replaceAll(String str, String spstr, String tgstr) {
		if (str == null || spstr == null || tgstr == null || spstr.length() == 0) {
			return str;
		}
		try {
			while(str.indexOf(spstr) != -1)
			{
			str =str.substring(0,str.indexOf(spstr))+tgstr+str.substring(str.indexOf(spstr)+spstr.length());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Clears every entry before dropping both arrays, then asks for collection. pakData is walked
	 * with pakNames' length because loadPakFile creates both with the same count. Loaded sheets
	 * are not touched; afterwards loadImageByName returns null.
	 */
	public static void releaseImages() {
		if (pakNames != null) {
			for(int i=0;i<pakNames.length;i++){
				pakNames[i] = null;
				pakData[i] = null;
			}
			pakData = null;
			pakNames = null;
			System.gc();
		}
	}
		
 	/**
 	 * Draws piece 0 caps at both ends and tiles piece 3 every 10 px from x + 20. The tile count
 	 * rounds up, so the tiles reach the right cap: w 95 gives 55 / 10 with remainder 5, so 6
 	 * tiles. A 24-px indicator then moves 8 px per call, and its state lives in
 	 * GameMain.loadingOffsetX and loadingOffsetY, so each call both draws and advances it.
 	 */
 	public static void drawLoadingBar(Graphics g, int x, int y, int w) {
 		if (loadingFrames == null) {
 			loadingFrames = new SpriteSheet[4];
 			for (int i = 0; i < loadingFrames.length; i++) {
 				loadingFrames[i] = new SpriteSheet("/ui/load" + i + ".png");
 			}
 		}
		loadingFrames[0].drawFrame(g, x, y, 0, 0);
		loadingFrames[0].drawFrame(g, x + w - 20, y, 0, GameUtil.transformRotate90);
		int count = (w - 40) / 10;
		if ((w - 40) % 10 != 0) {
			count++;
		}
		for (int i = 0; i < count; i++) {
			loadingFrames[3].drawFrame(g, i * 10 + x + 20, y, 0, 0);
		}
		int x0;
		if (GameMain.loadingOffsetY == 0) {
			x0 = x + 1 + GameMain.loadingOffsetX * 8;
			// Moving right with x 0 and w 100: step 9 draws at 73, and at step 10 the start 81 +
			// 24 reaches 99, so the indicator is clamped to 75, the direction flips and the step
			// count resets.
			if (x0 + 24 >= x + w - 1) {
				x0 = x + w - 1 - 24;
				GameMain.loadingOffsetY = 1;
				GameMain.loadingOffsetX = 0;
			} else {
				GameMain.loadingOffsetX++;
			}
		} else {
			x0 = x + w - 1 - 24 - GameMain.loadingOffsetX * 8;
			if (x0 <= x + 1) {
				x0 = x + 1;
				GameMain.loadingOffsetY = 0;
				GameMain.loadingOffsetX = 0;
			} else {
				GameMain.loadingOffsetX++;
			}
		}
		loadingFrames[1].drawFrame(g, x0, y + 1, 0, 0);
		loadingFrames[1].drawFrame(g, x0 + 12, y + 1, 0, GameUtil.transformRotate90);
	}

	/**
	 * The filled width is (w - 26) * value / max, multiplied before dividing to keep precision: w
	 * 126, value 30 and max 60 give 50 px. max must be non-zero, since integer division by zero
	 * throws, and value above max fills past the track.
	 */
	public static void drawProgressBar(Graphics g, int x, int y, int w, int value, int max) {
		g.setColor(1385984);
		g.drawLine(x + 13, y + 4, x + w - 13, y + 4);
		g.setColor(14873519);
		g.drawLine(x + 13, y + 5, x + w - 13, y + 5);
		g.setColor(7692804);
		g.drawLine(x + 13, y + 6, x + w - 13, y + 6);
		g.setColor(6700076);
		g.drawLine(x + 13, y + 15, x + w - 13, y + 15);
		g.setColor(9801029);
		g.drawLine(x + 13, y + 16, x + w - 13, y + 16);
		g.setColor(2234880);
		g.drawLine(x + 13, y + 17, x + w - 13, y + 17);
		g.setColor(0);
		g.fillRect(x + 15, y + 7, w - 26, 8);
		drawGradientRect(g, x + 15, y + 7, (w - 26) * value / max, 8, 15974912, 8145920);
		if (loadingIcon == null) {
			loadingIcon = new SpriteSheet("/ui/loading.png");
		}
		loadingIcon.drawFrame(g, x, y, 0, GameUtil.transformRotate90);
		loadingIcon.drawFrame(g, x + w - 13, y, 0, 0);
		loadingIcon.drawFrame(g, x, y + 11, 0, GameUtil.transformRotate180);
		loadingIcon.drawFrame(g, x + w - 13, y + 11, 0, GameUtil.transformRotate270);
	}

	/**
	 * Draws end pieces 0 and 1 mirrored at both sides, then middle piece 2 clipped to the centre
	 * when w > 176. When w > 240 it tiles piece 3 every 16 px over w - 240, rounding up: w 250
	 * gives one tile and w 272 gives two. The caller's clip is restored before the piece 4 bottom
	 * edges are drawn.
	 */
	public static void drawTopBar(Graphics g, int x, int y, int w) {
		topBarIcons[0].drawFrame(g, x, y, 0, 0);
		topBarIcons[0].drawFrame(g, x + w - 58, y, 0, transformRotate90);
        topBarIcons[1].drawFrame(g, x + 58, y + 2, 0, 0);
        topBarIcons[1].drawFrame(g, x + w - 58 - 30, y + 2, 0, transformRotate90);
        int tempOldClipX = g.getClipX();
		int tempOldClipY = g.getClipY();
		int tempOldClipW = g.getClipWidth();
		int tempOldClipH = g.getClipHeight();
        if (w > 176) {
			g.setClip(x + 88, y + 2, w - 176, 22);
			topBarIcons[2].drawFrame(g, x + 88, y + 2, 0, 0);
			topBarIcons[2].drawFrame(g, x + w - 88 - 32, y + 2, 0, transformRotate90);
        }
		if (w > 240) {
			byte count;
			if ((w - 240) % 16 == 0) {
				count = (byte) ((w - 240) / 16);
			} else {
				count = (byte) ((w - 240) / 16 + 1);
			}
			g.setClip(x + 120, y + 2, w - 240, 22);
			for (int i = 0; i < count; i++) {
				topBarIcons[3].drawFrame(g, i * 16 + x + 120, y + 2, 0, 0);
			}
		}
		g.setClip(tempOldClipX, tempOldClipY, tempOldClipW, tempOldClipH);
		topBarIcons[4].drawFrame(g, x, y + 24, 0, 0);
		topBarIcons[4].drawFrame(g, x + w - topBarIcons[4].image.getWidth(), y + 24, 0, transformRotate90);
	}

	/**
	 * count holds the number of middle pieces plus 2 caps. When space remains, one extra middle
	 * piece covers the remainder. For example, with 10-px caps, 8-px middles and w 50, length 30
	 * gives count 6: four middles from px + 10 to px + 42, with the right cap at px + 40. With no
	 * space left only the two caps are drawn.
	 */
	public static void drawButtonRow(Graphics g, int px, int py, int w) {
		int count = 2;
		int length = w - buttonSegments[0].frameWidth * 2;
        if (length > 0) {
			count = length / buttonSegments[1].frameWidth + 2 + 1;
        }
		int xoffset = 0;
		for (int i = 0; i < count; i++) {
			if (i == 0) {
				buttonSegments[0].drawFrame(g, px, py, 0, transformNone);
				xoffset += buttonSegments[0].frameWidth;
			} else if (i == count - 1) {
				buttonSegments[0].drawFrame(g, px + w - buttonSegments[0].frameWidth, py, 0, transformRotate90);
			} else {
				buttonSegments[1].drawFrame(g, px + xoffset, py, 0, transformNone);
				xoffset += buttonSegments[1].frameWidth;
			}
		}
	}

	/**
	 * Draws three rounded outlines, each inset 1 px more and 2 px narrower, plus a bottom
	 * highlight line. Style 1 places cornerIcons[0] inside the corners, and style 2 places
	 * cornerIcons[1] 4 px outside the box. Any other style draws nothing, and styles 1 and 2 need
	 * the non-zero initImages mode to have run.
	 */
	public static void drawFramedRect(Graphics g, int x1, int y1, int width, int height, int style) {
		switch (style) {
		case 0:
			g.setColor(2563366);
			g.drawRoundRect(x1 + 0, y1 + 0, width - 1, height - 1, 8, 8);
			g.setColor(12104095);
			g.drawRoundRect(x1 + 1, y1 + 1, width - 3, height - 3, 6, 6);
			g.setColor(1516062);
			g.drawRoundRect(x1 + 2, y1 + 2, width - 5, height - 5, 4, 4);
			g.setColor(7501164);
			g.drawLine(x1 + 4, y1 + height - 2, x1 + width - 4, y1 + height - 2);
			break;
		case 1:
			g.setColor(2563366);
			g.drawRoundRect(x1 + 0, y1 + 0, width - 1, height - 1, 12, 12);
			g.setColor(12104095);
			g.drawRoundRect(x1 + 1, y1 + 1, width - 3, height - 3, 10, 10);
			g.setColor(1516062);
			g.drawRoundRect(x1 + 2, y1 + 2, width - 5, height - 5, 4, 4);
			g.setColor(7501164);
			g.drawLine(x1 + 16, y1 + height - 2, x1 + width - 16, y1 + height - 2);
			cornerIcons[0].drawFrame(g, x1, y1, 0, 0);
			cornerIcons[0].drawFrame(g, x1 + width - 16, y1, 0, transformRotate90);
			cornerIcons[0].drawFrame(g, x1, y1 + height - 16, 0, transformRotate270);
			cornerIcons[0].drawFrame(g, x1 + width - 16, y1 + height - 16, 0, transformRotate180);
			break;
		case 2:
			g.setColor(1972759);
        	g.drawRoundRect(x1 + 0, y1 + 0, width - 1, height - 1, 12, 12);
			g.setColor(12104095);
			g.drawRoundRect(x1 + 1, y1 + 1, width - 3, height - 3, 10, 10);
			g.setColor(328450);
			g.drawRoundRect(x1 + 2, y1 + 2, width - 5, height - 5, 4, 4);
			g.setColor(7501164);
			g.drawLine(x1 + 16, y1 + height - 2, x1 + width - 16, y1 + height - 2);
            cornerIcons[1].drawFrame(g, x1 - 4, y1 - 4, 0, 0);
            cornerIcons[1].drawFrame(g, x1 + width + 4 - 21, y1 - 4, 0, transformRotate90);
            cornerIcons[1].drawFrame(g, x1 - 4, y1 + height + 4 - 18, 0, transformRotate270);
            cornerIcons[1].drawFrame(g, x1 + width + 4 - 21, y1 + height + 4 - 18, 0 , transformRotate180);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the eight consecutive ids 248 to 255 left to right, spaced by spacing and shifted
	 * right by 1.
	 */
	public static void drawIndexedDigits(Graphics g, int x, int y, int spacing) {
		for (int i = 0; i < 8; i++) {
			drawSysSprite(g, i + 248, x + spacing * i + 1, y);
		}
	}

	/**
	 * Splits num into its hundreds, tens and ones digits, and each digit d becomes id 0xF7 + d.
	 * Leading zero digits are skipped by moving px left 6 each time. For example 42 skips the
	 * hundreds, draws the tens at px and the ones at px + 6. The ones digit is drawn in every
	 * case, and num is expected in 0 to 999.
	 */
	public static void drawNumber(Graphics g, int num, int px, int py)
	{
		int bai = num / 100;
		int shi = num % 100 / 10;
		int ge = num % 10;
		int offset = 6;
		short[] data = {(byte) bai, (byte)shi, (byte)ge};
		for (int i = 0; i < 3; i++) {
			if (data[i] == 0) {
				data[i] = 0xF7;
			} else {
				data[i] += 0xF7;
			}
		}
		if (data[0] > 0xF7) {
			drawSysSprite(g, data[0], px, py);
		} else {
			px -= offset;
		}
		if (data[0] > 0xF7 || data[1] > 0xF7) {
			drawSysSprite(g, data[1], px + offset, py);
		} else {
			px -= offset;
		}
		drawSysSprite(g, data[2], px + offset * 2, py);
	}

	/**
	 * Ids 10000 to 10009 draw nothing. Id 10020 outlines a 16 by 16 rectangle from the size
	 * queries, other ids from 10010 draw sheet 6 frame 0, and mapped ids draw their table frame
	 * untransformed. Ids between spriteTotal and 9999 draw nothing, and negative ids index before
	 * the table.
	 */
	public static void drawSysSprite(Graphics g, int index, int px, int py)
	{
		if (index < 10000 || index >= 10010) {
			if (index == 10020) {
				g.setColor(65535);
				g.drawRect(px, py, getSpriteWidth(index), getSpriteHeight(index));
			} else if (index >= 10010) {
				sysSprites[6].drawFrame(g, px, py, 0, 0);
			} else if (index < spriteTotal) {
				sysSprites[spriteIndexTable[index * 2]].drawFrame(g, px, py, spriteIndexTable[index * 2 + 1],
						0);
			}
		}
	}

	/**
	 * Puts menuIcon in all four corners, rotated per corner, with the right pieces at x + w - 16
	 * and the bottom pieces at y + h - 10.
	 */
	public static void drawFrameCorners(Graphics g, int x, int y, int w, int h) {
		menuIcon.drawFrame(g, x, y, 0, 0);
		menuIcon.drawFrame(g, x + w - 16, y, 0, transformRotate90);
		menuIcon.drawFrame(g, x, y + h - 10, 0, transformRotate270);
		menuIcon.drawFrame(g, x + w - 16, y + h - 10, 0, transformRotate180);
	}

	/**
	 * One 1-px row per unit of height, each coloured by Element.blendColor from its position; a
	 * height of 0 or less draws nothing.
	 */
	public static void drawGradientRect(Graphics g, int x, int y, int width, int height, int color1, int color2) {
		for (int i = 0; i < height; i++) {
			g.setColor(Element.blendColor(color1, color2, i, height));
			g.fillRect(x, y + i, width, 1);
		}
	}
	
	/**
	 * Every style fills the rounded interior, in a shared colour when selected. Style 0 adds a
	 * darker lower band starting at height * 2 / 3 - 2 and height / 3 tall; height 30 gives rows y
	 * + 18 to y + 27. Styles 2 and 3 draw frame style 1 or 2, and when selected only when animTick
	 * % 3 > 0, so the frame blinks. Other styles draw nothing.
	 */
	public static void drawStyledBox(Graphics g, int x, int y, int width, int height, byte style, boolean isSelected) {
		switch (style) {
		case 0:
			if (isSelected) {
				g.setColor(9508888);
			} else {
				g.setColor(4737096);
			}
			g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 2, 2);
			if (isSelected) {
				g.setColor(7148050);
			} else {
				g.setColor(2105376);
			}
			g.fillRoundRect(x + 2, y + height * 2 / 3 - 2, width - 4, height / 3, 10, 6);
			g.setColor(16777215);
			g.drawRoundRect(x + 0, y + 0, width - 1, height - 1, 5, 5);
			g.setColor(0);
			g.drawRoundRect(x + 1, y + 1, width - 3, height - 3, 5, 5);
			g.setColor(11711154);
			g.drawLine(x + 4, y + height - 1, x + width - 4, y + height - 1);
			break;
		case 1:
			if (isSelected) {
				g.setColor(9508888);
			} else {
				g.setColor(3289650);
			}
			g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 2, 2);
			g.setColor(11710897);
			g.drawRoundRect(x + 0, y + 0, width - 1, height - 1, 5, 5);
			g.setColor(1315860);
			g.drawRoundRect(x + 1, y + 1, width - 3, height - 3, 5, 5);
			g.setColor(7105644);
			g.drawLine(x + 4, y + height - 1, x + width - 4, y + height - 1);
			break;
		case 2:
			if (isSelected) {
				g.setColor(9508888);
			} else {
				g.setColor(3289650);
			}
			g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 2, 2);
			if (isSelected) {
				if (GameMain.animTick % 3 > 0) {
					drawFramedRect(g, x + 0, y + 0, width - 1, height - 1, 1);
				}
			} else {
				drawFramedRect(g, x + 0, y + 0, width - 1, height - 1, 1);
			}
			break;
		case 3:
			if (isSelected) {
				g.setColor(9508888);
			} else {
				g.setColor(3289650);
			}
			g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 2, 2);
			if (!isSelected || GameMain.animTick % 3 > 0) {
				drawFramedRect(g, x + 0, y + 0, width - 1, height - 1, 2);
			}
			break;
		case -1:
			if (isSelected) {
				g.setColor(9508888);
			} else {
				g.setColor(3289650);
			}
			g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 2, 2);
			break;
		}
	}

	/**
	 * Maps each character to id (c - '0') + 313 without checking it, so a space gives 297 and is
	 * drawn if mapped. text must not be null.
	 */
	public static void drawDigits(Graphics g, int x, int y, String text, int spacing) {
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char ch = text.charAt(i);
			int index = ch - '0';
			drawSysSprite(g, index + 313, x + i * spacing, y);
		}
	}

	/**
	 * Draws the top bar, then either a centred title or top corner pieces with a line at y 8, then
	 * bottom corners and side and bottom lines. With a title the side lines start at 67 and are dh
	 * - 97 tall; without one they start at 30 and are dh - 60 tall. Both end at dh - 30: dh 200
	 * gives 170 either way. The line strip offset (280 - rh) / 2 centres a 280-px span on each
	 * clipped window.
	 */
	public static void drawDialog(Graphics g, int dw, int dh, String title, String leftLabel,String rightLabel) {
		g.setColor(0);
		int ew = dw - 6;
		int mode = Layout.mode;
		drawTopBar(g, 3, 3, ew);
		if (title != null) {
			int titleMode = Layout.mode;
			drawTopBar(g, 3, 3, ew);
			drawText(g, title, (dw >> 1) + 0, 6, 0, 16777215, 17);
		} else {
			GameUtil.cornerIcons[2].drawFrame(g, 3, 3, 0, 0);
			GameUtil.cornerIcons[2].drawFrame(g, ew + 3 - 27, 3, 0, GameUtil.transformRotate90);
		}
		GameUtil.cornerIcons[2].drawFrame(g, 3, dh + 0 - 3 - 27, 0, GameUtil.transformRotate270);
		GameUtil.cornerIcons[2].drawFrame(g, ew + 3 - 27, dh + 0 - 3 - 27, 0, GameUtil.transformRotate180);
		int innerWidth = ew - 10;
		g.setColor(5592661);
		int rh;
		int top;
		if (title != null) {
			rh = dh - 6 - 24 - 40 - 27;
			top = 67;
		} else {
			g.setColor(5592661);
			g.drawLine(30, 8, dw + 0 - 3 - 27, 8);
			rh = dh - 6 - 54;
			top = 30;
		}
		g.drawLine(8, top, 8, top + rh);
		g.drawLine(innerWidth + 8 - 1, top, innerWidth + 8 - 1, top + rh);
		g.drawLine(30, dh + 0 - 3 - 5 - 1, dw + 0 - 3 - 27, dh + 0 - 3 - 5 - 1);
		g.setClip(8, top, dw, rh);
		GameUtil.lineIcon.drawFrame(g, 8, top - (280 - rh) / 2, 0, 0);
		GameUtil.lineIcon.drawFrame(g, innerWidth + 8 - 1, top - (280 - rh) / 2, 0, 0);
		g.setClip(30, dh + 0 - 3 - 5 - 1, dw - 6 - 54, 1);
		GameUtil.lineIcon.drawFrame(g, 30 - (280 - (dw - 6 - 54)) / 2, dh + 0 - 3 - 5 - 1, 0, GameUtil.transformFlipY);
		if (title == null) {
			g.setClip(30, 8, dw - 6 - 54, 2);
			GameUtil.lineIcon.drawFrame(g, 30 - (280 - (dw - 6 - 54)) / 2, 8, 0, GameUtil.transformFlipY);
		}
		// The clip is reset to the full screen before the inner frame and the commands, so those
		// draw unclipped by the line windows set above.
		g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);

		int rw = dw - 20;
		int rt = title != null ? 28 : 10;
		// rb is used only when there is no title; with a title the frame starts at 28 and its
		// height is computed inline.
		int rb = dh - 10 - (Form.softkeyHeight + 10 + 2);
		drawFramedRect(g, 10, rt, rw, title != null ? dh - 28 - (Form.softkeyHeight + 10 + 2) : rb, 1);
		int bottom = BaseScreen.screenHeight - (Form.softkeyHeight + 10);
		// Both command labels sit 25 pixels right of their icon: icon at 12 and text at 37, or
		// icon at screenWidth - 62 and text at screenWidth - 37. Text is centred vertically by
		// (softkeyHeight - fontHeight) / 2.
		if (leftLabel != null) {
			commandIcon.drawFrame(g, 12, bottom, 0, 0);
			GameUtil.drawText(g, leftLabel, 37, bottom + (Form.softkeyHeight - BaseScreen.fontHeight) / 2,
					0, 16777215, 17);
		}
		if (rightLabel != null) {
			commandIcon.drawFrame(g, BaseScreen.screenWidth - 12 - 50, bottom, 0, 0);
			GameUtil.drawText(g, rightLabel, BaseScreen.screenWidth - 12 - 25, bottom + (Form.softkeyHeight - BaseScreen.fontHeight) / 2,
					0, 16777215, 17);
		}
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
	}

	/**
	 * The shadow is drawn one pixel right and one pixel down, and then the foreground over both,
	 * so the order keeps the text on top. A null or empty text draws nothing and leaves the
	 * Graphics colour unchanged.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int shadowColor, int foreColor, int anchor) {
		if (text != null && !"".equals(text)) {
			g.setColor(shadowColor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x, y + 1, anchor);
			g.setColor(foreColor);
			g.drawString(text, x, y, anchor);
		}
	}

	/**
	 * These three abstract methods are the only instance members; a subclass supplies sizing and
	 * drawing for entries identified by id and index or by id with flags and data.
	 */
	public abstract int entryWidth(short id, int index);

	public abstract void drawEntry(Graphics g, short id, byte flags, short[] data, int x, int y, int width, int height);

	public abstract int entryHeight(short id, int index);

}
