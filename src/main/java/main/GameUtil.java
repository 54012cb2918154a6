/*
 * Holds the game's shared static helpers and state. Class initialisation reads the language
 * resource into texts first, and every label, item and description table after it indexes into
 * that array, which is why the text load must come first in source order. The drawing helpers keep
 * their own lazily built arrays (wanderers, the blob arrays, sparkles, images) across calls and
 * step them once per call, so each is meant to be called once per frame. Persistence goes through
 * storeRecord under prefixed record-store names. Binary tables are parsed either from a DataBuffer
 * (read*) or from a resource stream (load*) using matching layouts. The GameUi entry overrides
 * choose a size source or draw routine by aimId.
 */
package main;

import app.engine.PacketHandler;
import app.sprite.SpriteLoader;
import app.sprite.Wanderer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.ui.Graphics;
import javax.microedition.ui.Image;
import javax.microedition.recordstore.RecordStore;
import javax.microedition.recordstore.RecordStoreException;
import javax.microedition.recordstore.RecordStoreNotFoundException;
import ui.GameUi;

/**
 * All members used by other code are static, so every instance shares the same tables and
 * animation state; only the three entry overrides need an instance.
 */
public final class GameUtil extends GameUi {

	public GameUtil() {
	}
	
	 /**
	  * Created with WANDER_NUM null slots on the first updateAndDraw call and filled one Wanderer
	  * per slot in that same call.
	  */
	 static Wanderer[] wanderers;//粒子对象数组
	 /**
	  * Advanced once per updateAndDraw call. Its value picks the phase in 60-frame bands: below
	  * 60, below 120, then everything above.
	  */
	 static short frameCounter = 0;//绘制画面时的帧计数器
	 static final int WANDER_NUM = 30;//粒子的个数
	 /**
	  * Each row is {x, y, size, fall speed}, one row per 20-pixel column. drawDrops builds and
	  * moves these rows.
	  */
	 static int[][] whiteBlobs;
	 static int[][] greyBlobs;
	 /**
	  * Each row is {x, y, size index}, where the index selects a {width, height} pair in
	  * boundsFrame.
	  */
	 static int[][] sparkles;
	 /**
	  * Indexed by zero-based line number of the language resource, as split by splitLines.
	  */
	 static public String texts[];//游戏中用到的文本信息
	 static public String[] buttonLabels;//按钮上的文字
	 static public String[] menuLabels;//菜单上的文字
	 static public short[] typeCodes;
	 static public short[] keyCodes;
	//载入语言资源，必须先于下面用到文本的表格执行
	static {
		// The whole resource is copied byte by byte into memory before decoding, so a multi-byte
		// UTF-8 character is never split across reads. texts is assigned only when that read
		// succeeds.
		InputStream txtIns = openResource("/language.txt");
		DataInputStream txtDis = new DataInputStream(txtIns);
		int readTxtData = 0;
		ByteArrayOutputStream tempTxt = new ByteArrayOutputStream();
		try{
			while ((readTxtData = txtDis.read()) != -1){
				tempTxt.write(readTxtData);
			}
			byte data[] = tempTxt.toByteArray();
			texts = splitLines(new String(data, "UTF-8"));//"UTF-8"
	        tempTxt.flush();
			tempTxt.close();
			txtDis.close();
		}catch(IOException e){
			e.printStackTrace();
			System.out.println("Util.readTxt() error " + e);
		}
		// Entries are taken in pairs of consecutive text ids 208 to 219. menuLabels below uses the
		// four ids just before them.
		buttonLabels = new String[]{
			    texts[208],texts[209],
			    texts[210],texts[211],
			    texts[212],texts[213],
			    texts[214],texts[215],
			    texts[216],texts[217],
			    texts[218],texts[219]
			  };//12个按钮上的文本
		menuLabels = new String[]{
					texts[204], texts[205],
					texts[206], texts[207]
				};
		typeCodes = new short[]{1,3,0,54,2};
		keyCodes = new short[]{
					0, 51,
					56, 55, 54, 53, 1, 2, 3, 57
					};
		
	}
	 static public final short[] slotIds = {8, 9, 10, 11, 12, 13, 14};//文本ID
	 static public final short[] barIds = {34, 35, 36};//文本ID
	 /**
	  * Each row is {number, image id, name, description}. The first two columns are kept as
	  * strings, and a reader has to parse them to use them as numbers.
	  */
	 static public final String[][] items = {//物品表: 编号, 图片ID, 名称, 说明
	/*0*/	{"50","173",texts[254],texts[255]},
	/*1*/	{"51","171",texts[256],texts[257]},
	/*2*/	{"52","177",texts[249],texts[258]},
	/*3*/	{"53","179",texts[252],texts[259]},
	/*4*/	{"54","175",texts[241],texts[260]},
	/*5*/	{"55","172",texts[245],texts[261]},
	/*6*/	{"56","191",texts[243],texts[262]},
	/*7*/	{"57","176",texts[244],texts[123]},
	/*8*/	{"58","190",texts[263],texts[264]},
	/*9*/	{"59","186",texts[248],texts[265]},
	/*10*/	{"60","187",texts[253],texts[266]},
	/*11*/	{"61","188",texts[250],texts[267]},
	/*12*/	{"62","189",texts[251],texts[268]},
	/*13*/	{"63","194",texts[247],texts[269]},
	/*14*/	{"64","182",texts[270],texts[271]},
	/*15*/	{"65","174",texts[272],texts[273]},
	/*16*/	{"66","183",texts[367],texts[368]},
	/*17*/	{"67","192",texts[275],texts[276]},
	/*18*/	{"68","179",texts[277],texts[278]},
	/*19*/	{"69","184",texts[279],texts[280]},
	/*20*/	{"70","181",texts[361],texts[362]}
								};
	 /**
	  * In filled entries, the second and third colon-separated fields match the number and image
	  * columns of items, e.g. 50 and 173.
	  */
	 static public final String[][] defaultShortcuts = {//按行排列的物品条目, "-1:-1:-1:-1"表示空位
	/*0*/	{"-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1","-1:-1:-1:-1","2:50:173:"+texts[242]},
	/*1*/   {"2:63:194:"+texts[247],"2:51:171:"+texts[256],"2:52:177:"+texts[249],"2:58:190:"+texts[263],"2:56:191:"+texts[243],"2:66:183:"+texts[367],"2:53:179:"+texts[252],"2:65:174:"+texts[272]},
	/*2*/   {"3:po_hppotion1B:223:"+texts[239]+":po_hppotion1B:2","3:po_mppotion1B:224:"+texts[240]+":po_mppotion1B:2","2:54:175:"+texts[241],"2:64:182:"+texts[270],"2:67:192:"+texts[275],"2:55:172:"+texts[245],"2:57:176:"+texts[244],"-1:-1:-1:-1"}
								};
	 /**
	  * Holds nineteen texts from 220 to 238. Its length is independent of descriptionIds below,
	  * which holds thirteen ids.
	  */
	 static public final String[] descriptions = {
		texts[220], texts[221], texts[222], texts[223],
		texts[224], texts[225], texts[226],
		texts[227], texts[228], texts[229], texts[230],
		texts[231], texts[232], texts[233], texts[234],
		texts[235], texts[236], texts[237], texts[238]
		};
		
	 /**
	  * These are text ids, not texts, so a caller resolves each one through getText.
	  */
	 static public final short[] descriptionIds = {37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49};//提示文字的ID
	 //随机数生成器
	  public  static Random random = new Random();
	 //界面图片
	  public  static Image[] images = new Image[3];
	/**
	 * Decodes one character from a stream whose bytes are stored bit-inverted. Each byte is XORed
	 * with 0xff and then read as a one-, two- or three-byte UTF-8 sequence. Returns -1 both at end
	 * of stream and for any malformed or truncated sequence, so callers cannot tell the two apart.
	 */
	private static int readChar(InputStream ins){
		// Holds the decoded code point, or -1 once the catch has run.
		int c ;
	    try {
			c = ins.read();
			if(c != -1) {
				// A lead byte 0xxxxxxx passes straight through, 110xxxxx takes one continuation
				// byte and 1110xxxx takes two. Four-byte forms and stray continuation bytes are
				// rejected. Example: stored bytes 0x3C 0x57 invert to 0xC3 0xA8, giving U+00E8.
				c = (c ^ 0xff) & 0xff;
				switch (c >> 4){
				case 0:
			    case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					break;
				case 12:
				case 13:
					// At end of stream read() returns -1, which XORs to 0xFFFFFF00. That fails the
					// continuation-byte test and reaches the catch, so a truncated sequence also
					// yields -1.
					int byte2 = ins.read();
					byte2 ^= 0xff;
					if((byte2 & 0xC0) != 0x80){
						throw new UTFDataFormatException();
					}
					c = (c & 0x1F) << 6 | (byte2 & 0x3F);
					break;
				case 14:
					byte2 = ins.read();
					byte2 ^= 0xff;
					int byte3 = ins.read();
					byte3 ^= 0xff;
					if((byte2 & 0xC0) != 0x80 || (byte3 & 0xC0) != 0x80){
						throw new UTFDataFormatException();
					}
					c = (c & 0x0F) << 12 | (byte2 & 0x3F) << 6 | (byte3 & 0x3F) << 0;
					break;
				default:
					throw new UTFDataFormatException();
				}
			}
		} catch (Exception e) {
			// Covers both the UTFDataFormatException thrown above and any IOException from the
			// stream.
			c = -1;
		}
		return c;
	}
	 /**
	  * No bounds check is made, so an id outside texts throws ArrayIndexOutOfBoundsException.
	  */
	 public final static String getText(int textId){
		return texts[textId];
	}
	/**
	 * 用逗号将字符串数组拼接成一个字符串
	 * @param ss 字符串数组
	 * @return 拼接后的字符串，ss为null时返回null
	 * */
	public static String join(String[] ss){	
		// An empty array gives "", and no comma follows the last element.
		if(ss != null){
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<ss.length; i++){
				sb.append(ss[i]);
				if(i != ss.length-1) { sb.append(','); }
			}
			return sb.toString();
		}
		return null;
	}
	/**
	 * Returns null if creating the image throws IOException. Callers such as updateAndDraw test
	 * for that null.
	 */
	public static Image loadImage(String path) {
		Image img = null;
		try {
			img = Image.createImage(openResource(path));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return img;
	}
	public static void init(){
		
	}

	 /**
	  * Recomputed on every updateAndDraw call from frameCounter, so assigning it from outside
	  * lasts only until the next frame.
	  */
	 static byte phase = 0;
	/**
	 * The order of steps matters: the counter advances, then lazy images and particles are
	 * created, then the phase is chosen, and each particle is tested against that phase before it
	 * renders.
	 */
	public static void updateAndDraw(Graphics g) {
		// After the first overflow the counter restarts at 180, which is already past 120. From
		// then on every frame stays in phase 2, so the two opening phases play only once.
		if(++frameCounter >= Short.MAX_VALUE){//帧计数器到达short上限时重设值
			frameCounter = 60*3;
		}
		if(wanderers == null) wanderers = new Wanderer[WANDER_NUM];//如果粒子对象数组为空，就新建一个
		for(int i=0; i<images.length; i++){
			// Images load lazily on the first frame. A path that fails to load leaves null and is
			// retried every frame.
			if(images[i] == null){//如果image为空
				images[i] = loadImage("/ui/x" + i + ".png");//就载入图像资源文件
			}
		}
		//根据帧计数器的值判断生成什么样的粒子变种
		if(frameCounter < 60){
			phase = 0;
		}else if(frameCounter < 60*2){
			phase = 1;
		}else{
			phase = 2;
		}
		for(int i=0; i<WANDER_NUM; i++){//构建粒子，以及粒子的初始坐标x
			//每第5个粒子使用类型2，其余随机
			if(wanderers[i] == null){
				// The width is divided before multiplying, so the spacing is whole pixels. With
				// screenWidth 240, particle 3 starts at 240/30*3 + 30 = 54.
				wanderers[i] = new Wanderer((byte)(((i+1)%5)==0?2: randomInt(2)), GameMain.screenWidth/WANDER_NUM*i + 30);
			}
			// Phase 0 shows only variant 0 and 1 particles with index 10–19, and phase 1 widens
			// that to 5–24. Phase 2 shows every particle, including variant 2.
			if((phase == 0 && wanderers[i].variant <= 1 && (i >= 10 && i < 20))
				|| (phase == 1 && wanderers[i].variant <= 1 && (i >= 5 && i < 25))
				|| (phase == 2) ){
				wanderers[i].render(g);
			}
		}
	}
	/**
	 * The w-pixel row of rgb is built once and reused for each of the h rows, with y moving down
	 * one per row. If h <= 0, nothing is drawn.
	 */
	public static void fillRows(Graphics g, int x, int y, int w, int h, int rgb){
		// A negative w throws NegativeArraySizeException before anything is drawn.
		int[] rgbs = new int[w];
		for(int i=0; i<w; i++){
			rgbs[i] = rgb;
		}
		while((--h) >= 0){
			g.drawRGBRow(rgbs, w, x, y, w);
			y++;
		}
	}
	public static void saveBytes(byte[] bytes, String recordName){
		// The raw bytes are stored as they are. Null bytes store nothing, because storeRecord
		// ignores a write with null data.
		storeRecord(false, bytes, recordName);
	}
	/**
	 * Each element goes through writeUTF with its two-byte length prefix. Elements must therefore
	 * be non-null, and loadStrings must ask for the same count. If writing fails, data stays null
	 * and nothing is stored.
	 */
	static public void saveStrings(String[] strings, String recordName){
		if(strings != null){
			ByteArrayOutputStream bis = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bis);
			byte[] data = null;
			try{
				for(int i=0; i<strings.length; i++){
					dos.writeUTF(strings[i]);
				}
				data = bis.toByteArray();
				bis.close();
				dos.close();
			}catch(IOException e){ e.printStackTrace();}
			// Also runs when the try block failed, but data is then null, so the store is not
			// touched.
			storeRecord(false, data, recordName);
		}
	}
	/**
	 * Every record-store name gets the "cjsh" prefix, the same one deleteRecord uses. A write with
	 * null data does nothing. Any exception is swallowed, and a write always returns null.
	 */
	private static byte[] storeRecord(boolean isRead, byte[] data, String recordName){
		byte[] rdata = null;
		if(data != null || isRead == true){
			try{
				recordName = "cjsh" + recordName;
				//写入时先删除旧的记录集，然后打开记录集
				if(isRead == false){
					try{
						RecordStore.deleteRecordStore(recordName);	
					}catch(RecordStoreException e){ }	// the first write finds no store to delete
				}
				RecordStore rs = RecordStore.openRecordStore(recordName);	
				// When getVersion() is 0, a write adds the record and a read leaves rdata null.
				// Otherwise a read fetches the record and a write overwrites it.
				if(rs.getVersion() == 0){
					if(isRead == false){
						rs.addRecord(data, data.length);	//填充记录集
					}
				}else{
					if(isRead == true){//读取
						rdata = rs.getRecord();
					}else{//存储
						rs.setRecord(data, data.length);
					}
				}
				// Only reached when every step above succeeded; an exception skips the close.
				rs.closeRecordStore();
			}catch(Exception e){ }		
		}
		return rdata;
	}
	/**
	 * Pieces are trimmed, and adjacent separators give empty strings. A trailing separator adds a
	 * final empty string: "a, b," split on ',' gives {"a", "b", ""}. An empty text gives an empty
	 * array. The inner loop advances i itself.
	 */
	public static String[] split(String text, char c){
		int len = text.length();
		Vector vec = new Vector();
		// Tracing "a,b" with ',': the inner loop collects 'a' and advances i to the comma, then
		// adds "a". The outer i++ moves to 'b', which is last, so "b" is added, giving {"a", "b"}.
		// j only limits the number of inner passes.
		for(int i=0; i<len; i++){
			char ch;
			String tmp = "";
			for(int j=0; j<len; j++){
				ch = text.charAt(i);
				if(ch == c){
					vec.addElement(tmp);
					if(i == len-1){ vec.addElement(""); };//分隔符在末尾时补一个空串
					break;
				}else{
					tmp += ch;
					if(i == len-1){ vec.addElement(tmp); break; }
				}  
				i++;
			}
		}	
		String[] strs = new String[vec.size()];
		for(int i=0; i<strs.length; i++){
			// Pieces never contain the separator, so in practice only the trim changes them.
			strs[i] = (((String)vec.elementAt(i)).replace(c, ' ')).trim();
		}
		return strs;
	}
	/**
	 * Reads exactly num strings, in the order saveStrings wrote them. If the record holds fewer,
	 * reading stops at the IOException and the remaining slots stay null. Returns null when no
	 * record data comes back.
	 */
	static String[] loadStrings(String recordName, int num) {	
		String[] strings = new String[num];
		byte[] data = storeRecord(true, null, recordName);
		if(data != null){
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			try{
				for(int i=0; i<strings.length; i++){
					// readUTF expects the two-byte length prefix written by writeUTF, so only
					// records written by saveStrings read back correctly.
					strings[i] = dis.readUTF();
				}
			}catch(IOException e){ e.printStackTrace(); }	
			return strings;
		}
		return null;
	}
	/**
	 * The layout is an int row count, then for each row an int group count followed by that many
	 * groups of five shorts, stored flat. Row i therefore holds count*5 values. release() runs
	 * only when the whole read succeeds. On IOException the partly filled array is returned, with
	 * later rows null.
	 */
	public static short[][] readTiles(DataBuffer dsReader){
		short[][] tiles = null;
		try{
			int r = dsReader.readInt();
			tiles = new short[r][];
			int c = 0;
			for(int i=0; i<r; i++){
				c = dsReader.readInt();
				// A negative group count throws NegativeArraySizeException, which escapes because
				// only IOException is caught.
				tiles[i] = new short[c*5];//每组5个short
				for(int j=0; j<c; j++){
				   tiles[i][j*5] = dsReader.readShort(); 
				   tiles[i][j*5+1] = dsReader.readShort(); 
				   tiles[i][j*5+2] = dsReader.readShort(); 
				   tiles[i][j*5+3] = dsReader.readShort(); 
				   tiles[i][j*5+4] = dsReader.readShort(); 
				}
			}
			dsReader.release();
		}catch(IOException e){ e.printStackTrace(); }
		return tiles;
	}
	public static int randomInt(int bound){
		// Shifting left and then unsigned-right clears the sign bit, so the dividend is never
		// negative and a positive bound gives 0..bound-1. For example, nextInt() = -5
		// (0xFFFFFFFB) becomes 0x7FFFFFFB. A bound of 0 throws ArithmeticException.
		return ((random.nextInt()<<1)>>>1) % (bound);	
	}
	/**
	 * The resource bytes are stored inverted and decoded by readChar. Each code point is at most
	 * 0xFFFF, so casting it to char loses nothing. Any exception returns whatever text was decoded
	 * up to that point.
	 */
	public static String readText(String path){
		StringBuffer text = new StringBuffer();
		InputStream ins = openResource(path);
		int c = 0;
		try {
			// The first four bytes of the resource are skipped unread before decoding starts.
			for(int i=0; i<4; i++) { ins.read(); }
			while(true){
				c = readChar(ins);
				// Decoding stops at the first -1, so a bad sequence silently ends the text at that
				// point.
				if(c == -1){ ins.close(); break; }
				text.append((char)c);
			}
		} catch (Exception e) { }
		return text.toString();
	}
	/**
	 * Drops sit in columns 20 pixels apart, screenWidth/20 of each colour. Size starts at i*2+6,
	 * capped at 30. The fall speed per frame rises by quarter of the array: with screenHeight 320
	 * it is 26, 32, 40, then 53.
	 */
	public static void drawDrops(Graphics g){
		if(whiteBlobs == null){
			// One drop per 20-pixel column: a screenWidth of 240 gives 12 white and 12 grey drops.
			whiteBlobs = new int[GameMain.screenWidth/20][4];
			for(int i=0; i<whiteBlobs.length; i++){
				whiteBlobs[i][0] = i*20+ GameUtil.randomInt(10);
				whiteBlobs[i][1] = GameUtil.randomInt(20);
				whiteBlobs[i][2] = i*2 + 6;
				if(whiteBlobs[i][2] > 30) { whiteBlobs[i][2] = 30; }
				if(i < whiteBlobs.length/4){
					whiteBlobs[i][3] = GameMain.screenHeight/12;
				}else if(i < whiteBlobs.length/2){
					whiteBlobs[i][3] = GameMain.screenHeight/10;
				}else if(i < whiteBlobs.length*3/4){
					whiteBlobs[i][3] = GameMain.screenHeight/8;
				}else{
					whiteBlobs[i][3] = GameMain.screenHeight/6;
				}
			}
		}
		if(greyBlobs == null){
			greyBlobs = new int[GameMain.screenWidth/20][4];
			for(int i=0; i<greyBlobs.length; i++){
				greyBlobs[i][0] = i*20 + 10 + GameUtil.randomInt(10);
				// Grey drops start a third of the way down, so the two colours begin offset from
				// each other.
				greyBlobs[i][1] = GameMain.screenHeight/3 + GameUtil.randomInt(20);
				greyBlobs[i][2] = i*2 + 6;
				if(greyBlobs[i][2] > 30) { greyBlobs[i][2] = 30; }
				if(i < greyBlobs.length/4){
					greyBlobs[i][3] = GameMain.screenHeight/12;
				}else if(i < greyBlobs.length/2){
					greyBlobs[i][3] = GameMain.screenHeight/10;
				}else if(i < greyBlobs.length*3/4){
					greyBlobs[i][3] = GameMain.screenHeight/8;
				}else{
					greyBlobs[i][3] = GameMain.screenHeight/6;
				}
			}
		}
		for(int i=0; i<whiteBlobs.length; i++){
			g.setColor(0xffffff);
			// Each streak runs down and to the left from its head. A size-30 white drop ends 15
			// pixels left and 30*17/20 = 25 pixels lower.
			g.drawLine(whiteBlobs[i][0], whiteBlobs[i][1], 
					whiteBlobs[i][0]-whiteBlobs[i][2]/2, whiteBlobs[i][1]+(whiteBlobs[i][2]*17/20));
			// White drops drift left by 17/30 of their fall speed, and size shrinks by 2 per frame
			// down to 6. A drop that passes the left edge or the bottom respawns near the top of
			// its column.
			whiteBlobs[i][0] -= (whiteBlobs[i][3]*17/30);
			whiteBlobs[i][1] += (whiteBlobs[i][3]);
			whiteBlobs[i][2] -= 2;
			if(whiteBlobs[i][2]<6){ whiteBlobs[i][2] = 6; }
			if(whiteBlobs[i][0] <= 0 || whiteBlobs[i][1] >= GameMain.screenHeight){
				whiteBlobs[i][0] = i*20+ GameUtil.randomInt(10);
				whiteBlobs[i][1] = GameUtil.randomInt(40);
				whiteBlobs[i][2] = i*2 + 6;
				if(whiteBlobs[i][2] > 30) { whiteBlobs[i][2] = 30; }
			}
		}
		for(int i=0; i<greyBlobs.length; i++){
			g.setColor(0xDBDBDB);
			// A size-30 grey streak ends 30*42/100 = 12 pixels left and 27 pixels lower.
			g.drawLine(greyBlobs[i][0], greyBlobs[i][1], greyBlobs[i][0]-((greyBlobs[i][2]*42)/100),
					   greyBlobs[i][1]+((greyBlobs[i][2]*90)/100));
			// Grey drops drift left by 47/100 of their speed: a speed of 40 moves 18 pixels left
			// per frame, while a white drop at 40 moves 22.
			greyBlobs[i][0] -= ((greyBlobs[i][3]*47)/100);
			greyBlobs[i][1] += (greyBlobs[i][3]);
			greyBlobs[i][2] -= 2;
			if(greyBlobs[i][2]<6){ greyBlobs[i][2] = 6; }
			if(greyBlobs[i][0] <= 0 || greyBlobs[i][1] >= GameMain.screenHeight){
				greyBlobs[i][0] = i*20 + 10 + GameUtil.randomInt(10);
				greyBlobs[i][1] = GameUtil.randomInt(40) + 20;
				// A grey drop that respawns in the left third is moved right by two thirds of the
				// width half the time. It is always moved down by two thirds of the height.
				if(greyBlobs[i][0] < GameMain.screenWidth/3){
					greyBlobs[i][0] += (GameMain.screenWidth*2/3*GameUtil.randomInt(2));
					greyBlobs[i][1] += (GameMain.screenHeight*2/3);
				}
				greyBlobs[i][2] = i*2 + 6;
				if(greyBlobs[i][2] > 30) { greyBlobs[i][2] = 30; }
			}
		}
	}
	/**
	 * Same layout as readTiles, but with groups of three shorts.
	 */
	public static short[][] readFrames(DataBuffer dsReader){
		short[][] frames = null;
		try{
			int r = dsReader.readInt();
			frames = new short[r][];
			int c = 0;
			for(int i=0; i<r; i++){
				c = dsReader.readInt();
				frames[i] = new short[c*3];//每组3个short
				for(int j=0; j<c; j++){
				   frames[i][j*3] = dsReader.readShort(); 
				   frames[i][j*3+1] = dsReader.readShort(); 
				   frames[i][j*3+2] = dsReader.readShort(); 
				}
			}
			dsReader.release();
		}catch(IOException e){ e.printStackTrace(); }
		return frames;
	}
	/**
	 * 整数平方根，结果四舍五入
	 * */	
	public static int sqrt(int x){
		int i,t;
		int ret = 0;
		// Computes the floor square root bit by bit, testing one bit of the result per step from
		// 4^15 down, while x keeps the remainder. Example x = 8: the floor is 2 with remainder 4.
		// Since 4 > 2 the result rounds up to 3. For x = 6 the remainder 2 is not greater than 2,
		// so the result is 2. Negative input returns 0.
		for(i = 1<<30; i != 0; i >>= 2){
			t=ret + i;	
			ret >>= 1;
			if(t <= x) {
				x -= t;
				ret += i;
			}
		}
		return x>ret ? (ret+1) : ret;
	}
	public static void drawSparkles(Graphics g){
		int w, h;
		// Each sparkle steps its size index through boundsFrame up to 2, then jumps to a random
		// spot with a random starting index.
		if(sparkles == null){
			sparkles = new int[10][3];
			for(int i=0; i<sparkles.length; i++){
				sparkles[i][0] = randomInt(GameMain.screenWidth);
				sparkles[i][1] = randomInt(GameMain.screenHeight);
				sparkles[i][2] = randomInt(3);
			}
		}
		g.setColor(0xDBDBDB);
		for(int i=0; i<sparkles.length; i++){
			// The index stays in 0..2 because it is reset once it passes 2, so it never goes past
			// the three rows of boundsFrame.
			w = boundsFrame[sparkles[i][2]][0];
			h = boundsFrame[sparkles[i][2]][1];
			g.drawOval(sparkles[i][0], sparkles[i][1], w, h);
			++sparkles[i][2];
			if(sparkles[i][2] > 2) {
				sparkles[i][2] = 0;
				sparkles[i][0] = randomInt(GameMain.screenWidth);
				sparkles[i][1] = randomInt(GameMain.screenHeight);
				sparkles[i][2] = randomInt(3);
			}
		}
	}
	/**
	 * Unlike split, pieces are not trimmed and a trailing comma adds no empty piece. "a,,b" gives
	 * {"a", "", "b"}, "a," gives {"a"}, and "" gives an empty array.
	 */
	public static String[] splitCommas(String str){
		if(str != null){
			StringBuffer sb = new StringBuffer(str);
			StringBuffer sub = new StringBuffer();
			char c;
			Vector vec = new Vector();
			// Consumes the buffer one character from the front, closing a piece at each comma or
			// when the last character has been taken.
			while(sb.length() > 0){
				c = sb.charAt(0);
				sb.deleteCharAt(0);
				if(c != ','){
					sub.append(c);
					if(sb.length() == 0){
						vec.addElement(sub.toString());
					}
				}else{//表示读完了一个字串
					vec.addElement(sub.toString());
					sub = new StringBuffer();
				}
			}
			String[] ss = new String[vec.size()];
			for(int i=0; i<ss.length; i++){
				ss[i] = (String)vec.elementAt(i);
			}
			return ss;
		}
		return null;
	}
	/**
	 * Layout: an int row count, then for each row an int count followed by that many shorts.
	 */
	public static short[][] readMotions(DataBuffer dsReader){
		short[][] motions = null;
		try{
			int r = dsReader.readInt();
			motions = new short[r][];
			int c = 0;
			for(int i=0; i<r; i++){
				c = dsReader.readInt();
				motions[i] = new short[c];
				for(int j=0; j<c; j++){
				   motions[i][j] = dsReader.readShort(); 	
				}
			}
			dsReader.release();
		}catch(IOException e){ e.printStackTrace(); }
		return motions;
	}
	/**
	 * The product wraps silently when |x| is greater than 46340.
	 */
	public static int square(int x){
		return x*x;
	}
	public static void deleteRecord(String name){
		try{
			// Every failure, including a store that does not exist, is printed and not thrown, so
			// callers cannot tell whether a deletion happened.
			RecordStore.deleteRecordStore("cjsh" + name);
		}catch(RecordStoreNotFoundException e){ e.printStackTrace();
		}catch(RecordStoreException e){ e.printStackTrace();
		}catch(Exception e){ e.printStackTrace(); }
	}
	/**
	 * Each byte is widened as unsigned, so 0xFF reads as 255, not -1.
	 */
	public static short[][] readSorts(DataBuffer dsReader){
		short[][] sorts = null;
		try{
			int r = dsReader.readInt();
			sorts = new short[r][];
			int c = 0;
			for(int i=0; i<r; i++){
				c = dsReader.readInt();
				sorts[i] = new short[c];
				for(int j=0; j<c; j++){
					sorts[i][j] = (short)(dsReader.readByte() & 0xff); 	
				}
			}
			dsReader.release();
		}catch(IOException e){ e.printStackTrace(); }
		return sorts;
	}
	/**
	 * Returns the stored bytes, or null when the store is missing, empty or unreadable.
	 */
	static byte[] loadRecord(String recordName){
		return storeRecord(true, null, recordName);
	}
	/**
	 * Layout: an int row count, then for each row an int entry count, then for each entry an int
	 * length followed by that many bytes. Rows may have different lengths at every level.
	 */
	public static byte[][][] readEquips(DataBuffer dsReader){
		byte[][][] equips = null;
		try{
			int r = dsReader.readInt();
			equips = new byte[r][][];
			int c;
			for(int i=0; i<r; i++){
				c = dsReader.readInt();
				equips[i] = new byte[c][];
				for(int j=0; j<c; j++){
					int len = dsReader.readInt();
					equips[i][j] = new byte[len];
					for(int k=0; k<len; k++){
						equips[i][j][k] = dsReader.readByte();
					}
				}
			}
			dsReader.release();
		}catch(IOException e){ e.printStackTrace(); }
		return equips;
	}
	/**
	 * Example: "0512" gives {5, 12}. Null, empty or odd-length input gives null, and a pair that
	 * is not a valid number throws NumberFormatException.
	 */
	public static short[] parseHex(String s){//每两位十进制数字解析为一个short
		short[] ss = null;
		if(s!=null && s.length()!=0 && s.length()%2==0){
			ss = new short[s.length()/2];
			for(int i=0, le=ss.length; i<le; i++){
				// Radix 10 is used, so each pair is read as a decimal number, and a pair such as
				// "0a" throws.
				ss[i] = Short.parseShort(s.substring(i*2, i*2+2), 10);
			}
		}
		return ss;
	}
	/**
	 * Layout: an int row count followed by exactly two signed bytes per row, with no per-row
	 * count.
	 */
	public static byte[][] readEffects(DataBuffer dsReader){
		byte[][] effects = null;
		try{
			int r = dsReader.readInt();//先读取行数,然后,再生成一个二维数组
			effects = new byte[r][2];
			for(int i=0; i<r; i++){
				effects[i][0] = dsReader.readByte();
				effects[i][1] = dsReader.readByte();
				
			}
			dsReader.release();
		}catch(IOException e){ e.printStackTrace(); }
		return effects;
	}
	public static byte[][] readMotionHeights(DataBuffer dsReader){
		byte[][] heights = null;
		try{
			// The row count is a single signed byte, so at most 127 rows fit. A count byte of 0x80
			// or above is negative and throws NegativeArraySizeException, which is not caught
			// here.
			byte r = dsReader.readByte();//行数
			heights = new byte[r][3];
			for(int i=0; i<r; i++){
				heights[i][0] = dsReader.readByte();
				heights[i][1] = dsReader.readByte();
				heights[i][2] = dsReader.readByte();
			}
			dsReader.release();
		}catch(IOException e){ e.printStackTrace(); }
		return heights;
	}
	/**
	 * Reads the same layout as readTiles from a resource stream. DataInputStream reads every int
	 * and short big-endian.
	 */
	public static short[][] loadTiles(String path){
		InputStream ins = openResource(path);
		DataInputStream dis = new DataInputStream(ins);
		short[][] tiles = null;
		try{
			int r = dis.readInt();
			tiles = new short[r][];
			int c = 0;
			for(int i=0; i<r; i++){
				c = dis.readInt();
				tiles[i] = new short[c*5];//每组5个short
				for(int j=0; j<c; j++){
				   tiles[i][j*5] = dis.readShort(); 
				   tiles[i][j*5+1] = dis.readShort(); 
				   tiles[i][j*5+2] = dis.readShort(); 
				   tiles[i][j*5+3] = dis.readShort(); 
				   tiles[i][j*5+4] = dis.readShort(); 
				}
			}
			// The streams are closed only when every read succeeds.
			dis.close();
			ins.close();
		}catch(IOException e){ e.printStackTrace(); }
		return tiles;
	}
	/**
	 * Same layout and failure behaviour as readFrames, read from a resource stream.
	 */
	public static short[][] loadFrames(String path){
		InputStream ins = openResource(path);
		DataInputStream dis = new DataInputStream(ins);
		short[][] frames = null;
		try{
			int r = dis.readInt();
			frames = new short[r][];
			int c = 0;
			for(int i=0; i<r; i++){
				c = dis.readInt();
				frames[i] = new short[c*3];//每组3个short
				for(int j=0; j<c; j++){
				   frames[i][j*3] = dis.readShort(); 
				   frames[i][j*3+1] = dis.readShort(); 
				   frames[i][j*3+2] = dis.readShort(); 
				}
			}
			dis.close();
			ins.close();
		}catch(IOException e){ e.printStackTrace(); }
		return frames;
	}
	/**
	 * Mirrors readMotions on a resource stream, closing it only after a complete read.
	 */
	public static short[][] loadMotions(String path){
		InputStream ins = openResource(path);
		DataInputStream dis = new DataInputStream(ins);
		short[][] motions = null;
		try{
			int r = dis.readInt();
			motions = new short[r][];
			int c = 0;
			for(int i=0; i<r; i++){
				c = dis.readInt();
				motions[i] = new short[c];
				for(int j=0; j<c; j++){
				   motions[i][j] = dis.readShort(); 	
				}
			}
			dis.close();
			ins.close();
		}catch(IOException e){ e.printStackTrace(); }
		return motions;
	}
	/**
	 * Each byte is masked to 0..255 before widening, as in readSorts.
	 */
	public static short[][] loadSorts(String path){
		InputStream ins = openResource(path);
		DataInputStream dis = new DataInputStream(ins);
		short[][] sorts = null;
		try{
			int r = dis.readInt();
			sorts = new short[r][];
			int c = 0;
			for(int i=0; i<r; i++){
				c = dis.readInt();
				sorts[i] = new short[c];
				for(int j=0; j<c; j++){
					sorts[i][j] = (short)(dis.readByte() & 0xff); 	
				}
			}
			dis.close();
			ins.close();
		}catch(IOException e){ e.printStackTrace(); }
		return sorts;
	}
	/**
	 * Mirrors readEquips. On an IOException the outer array is returned with the unread rows left
	 * null.
	 */
	public static byte[][][] loadEquips(String path){
		InputStream ins = openResource(path);
		DataInputStream dis = new DataInputStream(ins);
		byte[][][] equips = null;
		try{
			int r = dis.readInt();
			equips = new byte[r][][];
			int c;
			for(int i=0; i<r; i++){
				c = dis.readInt();
				equips[i] = new byte[c][];
				for(int j=0; j<c; j++){
					int len = dis.readInt();
					equips[i][j] = new byte[len];
					for(int k=0; k<len; k++){
						equips[i][j][k] = dis.readByte();
					}
				}
			}
			dis.close();
			ins.close();
		}catch(IOException e){ e.printStackTrace(); }
		return equips;
	}
	/**
	 * Mirrors readEffects, with the same int row count and two bytes per row.
	 */
	public static byte[][] loadEffects(String path){
		InputStream ins = openResource(path);
		DataInputStream dis = new DataInputStream(ins);
		byte[][] effects = null;
		try{
			int r = dis.readInt();//先读取行数,然后,再生成一个二维数组
			effects = new byte[r][2];
			for(int i=0; i<r; i++){
				effects[i][0] = dis.readByte();
				effects[i][1] = dis.readByte();
			}
			dis.close();
			ins.close();
		}catch(IOException e){ e.printStackTrace(); }
		return effects;
	}
	public static byte[][] loadMotionHeights(String path){
		InputStream ins = openResource(path);
		DataInputStream dis = new DataInputStream(ins);
		byte[][] heights = null;
		try{
			// Same one-byte row count limit as readMotionHeights.
			byte r = dis.readByte();//行数
			heights = new byte[r][3];
			for(int i=0; i<r; i++){
				heights[i][0] = dis.readByte();
				heights[i][1] = dis.readByte();
				heights[i][2] = dis.readByte();
			}
			dis.close();
			ins.close();
		}catch(IOException e){ e.printStackTrace(); }
		return heights;
	}
	/**
	 * Removes only the space character U+0020; tabs and other whitespace stay. Null comes back as
	 * null.
	 */
	public static String removeSpaces(String str){
		if(str != null){
			char[] chars = str.toCharArray();
			StringBuffer ssb = new StringBuffer();
			for(int i=0; i<chars.length; i++){
				if(chars[i] != ' '){
					ssb.append(chars[i]);
				}
			}
			str = ssb.toString();
			return str;
		}
		return str;
	}
	/**
	 * 按换行符切分文本，每行去掉换行符前的一个字符
	 * */	
	private static String[] splitLines(String lines){
		if(lines != null){
			Vector vector = new Vector();
			int i;
			while((i = lines.indexOf((char)0x0a)) != -1){
				// The character just before each line feed is dropped, so every line must end in a
				// two-character break such as CR LF. Text after the last line feed is not
				// returned, so the file needs a break after its final line.
				vector.addElement(lines.substring(0, i-1));
				lines = lines.substring(i+1, lines.length());
			}
			String[] result = new String[vector.size()];
			for(int ii=0; ii<vector.size(); ii++){
				result[ii] = (String)vector.elementAt(ii);
			}
			return result;
		}
		return null;
	}
	/**
	 * 返回条目的宽度
	 * */
	@Override
	public final int entryWidth(short aimId, int action){
		if(aimId==-1){//玩家角色
			return PacketHandler.getMap().getFrameWidth(true, action);
		}else if(aimId==-3){
			return getSpriteWidth(action);
		}else if(SpriteLoader.isSpecialType(aimId)){
			return (int)SpriteLoader.getMotionHeights(aimId)[0][0];
		}else{
			return (int)SpriteLoader.getMotionHeights(aimId)[action][0];
		}
	}
	/**
	 * 绘制条目
	 * */
	@Override
	public final void drawEntry(Graphics g, short aimId, byte effectId, short[] attack, int x, int y, int offsetX, int offsetY){
		// effectId is passed on only for special types. drawSequence does not receive it.
		if(SpriteLoader.isSpecialType(aimId)){
			SpriteLoader.drawAnimatedAt(g, aimId, effectId, attack, x, y, offsetX, offsetY);
		}else{
			SpriteLoader.drawSequence(g, aimId, attack, x, y, offsetX, offsetY);
		}
	}
	/**
	 * 返回条目的高度
	 * */
	@Override
	public final int entryHeight(short aimId, int action){
		if(aimId==-1){//玩家角色
			return PacketHandler.getMap().getFrameHeight(true, action);
		}else if(aimId==-3){
			return getSpriteHeight(action);
		}else if(SpriteLoader.isSpecialType(aimId)){
			return (int)SpriteLoader.getMotionHeights(aimId)[0][1];
		}else{
			return (int)SpriteLoader.getMotionHeights(aimId)[action][1];
		}
	}
	/**
	 * Three {width, height} oval sizes in growing order, stepped through by drawSparkles.
	 * randomInt(3) picks a starting index in 0..2.
	 */
	static int[][] boundsFrame = {{4, 3}, {9, 5}, {12, 7}};
}
