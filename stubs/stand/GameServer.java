/*
 * Stand-in for the game server that a server list item (n:ip:port:id:name) points the client at.
 * Not the real service: it keeps a small world of its own (two maps made by GameMap, monsters,
 * NPCs, a wandering player) and answers each request the client sends with what the client's
 * readers expect, computed from the request. It speaks the client's framing both ways
 * (app.engine.ReaderThread/WriterThread): a short length, a checksum byte and a per-byte cipher
 * keyed by a sequence per direction; what it sends carries a packed flag, and a large payload is
 * packed with Deflater (main.PacketCodec unpacks it). Payloads are an int packet id and fields
 * in main.DataBuffer's order (big-endian, UTF with a short length).
 */
package stand;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Deflater;

public final class GameServer {
	/** The port the passport stand-in's server list names. */
	public static final int PORT = 9000;

	/** Both sequence counters start here on every connection (ConnectionManager). */
	static final int SEQUENCE = 6387475;

	/** Payloads longer than this go out packed. */
	static final int PACK_OVER = 1024;

	private final ServerSocket listener;
	private final Vector sessions = new Vector();
	final GameMap[] maps = { new GameMap(0), new GameMap(1) };
	/** Roles by "user/role index", kept while the server runs. */
	private final Hashtable roles = new Hashtable();
	private final Vector mobs = new Vector();
	private final Vector drops = new Vector();
	private final Walker[] walkers = new Walker[maps.length];
	/** Herb id -> the tick it grows back (Integer), while it is picked. */
	private final Hashtable picked = new Hashtable();
	private volatile boolean running = true;
	private int tick;
	private long nextDrop = 40000;

	public GameServer(int port) throws IOException {
		listener = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
		for (int m = 0; m < maps.length; m++) {
			for (int n = 0; n < maps[m].monsters.size(); n++) {
				Object[] def = (Object[]) maps[m].monsters.elementAt(n);
				mobs.addElement(new Mob(20000 + m * 100 + n, maps[m], (String) def[0], ((Integer) def[1]).intValue(),
						((Integer) def[2]).intValue(), ((Integer) def[3]).intValue()));
			}
			walkers[m] = new Walker(9000 + m, maps[m]);
		}
		new Thread(this::accept, "game-server").start();
		new Thread(this::ticks, "game-server-ticks").start();
	}

	public void stop() {
		running = false;
		try {
			listener.close();
		} catch (IOException e) {
		}
		synchronized (this) {
			for (int n = sessions.size() - 1; n >= 0; n--)
				((Session) sessions.elementAt(n)).close();
		}
	}

	/** Every connection breaks, as when the server goes away; the server still takes new ones. */
	public void dropClients() {
		synchronized (this) {
			for (int n = sessions.size() - 1; n >= 0; n--)
				((Session) sessions.elementAt(n)).close();
		}
	}

	/** Where the server has a hero in the world: {map, a, b}, or null. */
	public synchronized int[] where(long heroId) {
		Session s = sessionOf(heroId);
		return s == null || !s.inWorld ? null : new int[] { s.role.map, s.role.a, s.role.b };
	}

	private void accept() {
		while (running) {
			try {
				Socket socket = listener.accept();
				Session s = new Session(socket);
				synchronized (this) {
					sessions.addElement(s);
				}
				new Thread(s, "game-session").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Twice a second: monsters come back, the wandering players walk, appear and leave. */
	private void ticks() {
		while (running) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				tick++;
				try {
					for (int n = 0; n < mobs.size(); n++) {
						Mob mob = (Mob) mobs.elementAt(n);
						if (mob.hp <= 0 && tick >= mob.back) {
							mob.hp = mob.maxHp;
							for (int k = 0; k < sessions.size(); k++) {
								Session s = (Session) sessions.elementAt(k);
								if (s.sees(mob.map))
									s.spawnMob(mob);
							}
						}
					}
					for (int m = 0; m < maps.length; m++)
						for (int n = 0; n < maps[m].herbs.size(); n++) {
							Long id = Long.valueOf(35000 + m * 100 + n);
							Integer back = (Integer) picked.get(id);
							if (back != null && tick >= back.intValue()) {
								picked.remove(id);
								for (int k = 0; k < sessions.size(); k++) {
									Session s = (Session) sessions.elementAt(k);
									if (s.sees(maps[m]))
										s.spawnHerb(m, n);
								}
							}
						}
					for (int m = 0; m < walkers.length; m++)
						walkers[m].step();
					for (int k = 0; k < sessions.size(); k++) {
						Session s = (Session) sessions.elementAt(k);
						if (s.casting != null && tick >= s.castDue) {
							Object[] skill = s.casting;
							s.casting = null;
							s.effect(skill, s.castTarget);
						}
						if (s.remindAt > 0 && tick >= s.remindAt) {
							s.remindAt = 0;
							s.reminder((byte) 1, "Slime Race: ", "the prize waits", (byte) 1);
						}
					}
				} catch (IOException e) {
					// a session that failed closes itself
				}
			}
		}
	}

	static byte[] deflate(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
		byte[] chunk = new byte[1024];
		while (!deflater.finished())
			out.write(chunk, 0, deflater.deflate(chunk));
		deflater.end();
		return out.toByteArray();
	}

	/** ConnectionManager's byte cipher, both ways, and the key of a sequence value. */
	static byte encode(byte value, byte key) {
		return (byte) ((~((value & 0xFF) + key & 0xFF) & 0xFF) ^ key << 1 & 0xFF);
	}

	static byte decode(byte value, byte key) {
		return (byte) ((~((value ^ key << 1) & 0xFF) & 0xFF) + 256 - key & 0xFF);
	}

	static byte key(int sequence) {
		return (byte) (~(sequence % 256) & 0xFF);
	}

	/** A payload being written: the packet id, then its fields. */
	static final class Out extends DataOutputStream {
		Out(int id) throws IOException {
			super(new ByteArrayOutputStream());
			writeInt(id);
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	// ---- the world ----

	/** A player's character, kept per user and role across connections. */
	static final class Role {
		long id;
		String name;
		int career, level, exp, hp, mp;
		int map, a, b;
		boolean pk, auto, mounted, companion;
		/** A new hero (level 1) is offered the client's own scripted intro once. */
		boolean storyOffered;
		/** Slime hunt: 0 open, 1 taken, 2 done (to hand in), 3 finished; kills while taken. */
		int task, kills;
		String settings = "0:0:0:0:0:0";
		/** Auto-battle supply thresholds: hp high, mid, low and mp mid, low (percent). */
		int[] supply = { 70, 50, 20, 50, 20 };
		Item[] bag = new Item[24];
		Item[] worn = new Item[7];

		int maxHp() {
			return 80 + level * 20;
		}

		int maxMp() {
			return 40 + level * 10;
		}

		int expMax() {
			return level * 100;
		}

		String look() {
			return career + ":0:00:";
		}
	}

	/** A bag item: key, full name, colour, icon, menu, type (2 can be worn), function, count. */
	static final class Item {
		String key, full, color;
		int icon, menu, type, function, count;

		Item(String key, String full, String color, int icon, int type, int count) {
			this.key = key;
			this.full = full;
			this.color = color;
			this.icon = icon;
			this.menu = 1;
			this.type = type;
			this.function = type == 2 ? 2 : 1;
			this.count = count;
		}

		Item copy(int count) {
			return new Item(key, full, color, icon, type, count);
		}
	}

	static final Item HP_POTION = new Item("po_hppotion1B", "HP Potion", "e1e1e1", 223, 1, 1);
	static final Item MP_POTION = new Item("po_mppotion1B", "MP Potion", "e1e1e1", 224, 1, 1);
	static final Item SWORD = new Item("eq_sword1", "Wooden Sword", "37ff00", 200, 2, 1);
	static final Item HERB = new Item("it_herb", "Herb", "37ff00", 230, 3, 1);
	static final String[] SLOTS = { "weapon", "head", "body", "hand", "foot", "ring", "neck" };

	/**
	 * Skills {name, description, kind (1 needs a target), range, charge ms, mp cost, cooldown s, effect, row, cast s}. The row
	 * is the skill's line of the client's effect table (app.sprite.UnitStats.table): 3 a hit with sparks, 0 a flying trail
	 * that bursts on the target, 21 a glow on the caster, 10 a heavier trail. It goes out as the skill's type and in each cast
	 * (0x07001001). A skill with cast seconds takes effect when they have passed, unless the client interrupts it first.
	 */
	static final Object[][] SKILLS = { { "sk_attack", "Attack", 1, 60, 0, 0, 1, 99, 3, 0 },
			{ "sk_fire", "Fireball", 1, 200, 1000, 10, 3, 90, 0, 0 }, { "sk_heal", "Heal", 0, 0, 0, 15, 5, 91, 21, 2 },
			{ "sk_storm", "Storm", 1, 200, 0, 400, 10, 90, 10, 0 } };

	static final class Mob {
		final long id;
		final GameMap map;
		final String name;
		final int a, b, level, maxHp;
		int hp, back;

		Mob(long id, GameMap map, String name, int a, int b, int level) {
			this.id = id;
			this.map = map;
			this.name = name;
			this.a = a;
			this.b = b;
			this.level = level;
			this.maxHp = hp = 20 + level * 10;
		}
	}

	static final class Drop {
		long id;
		GameMap map;
		int a, b;
		Item item;
	}

	/** The player who walks a loop on a map, leaves, and comes back. */
	final class Walker {
		final long id;
		final GameMap map;
		int step, back;
		boolean shown = true;

		Walker(long id, GameMap map) {
			this.id = id;
			this.map = map;
		}

		String name() {
			return map.index == 0 ? "Wanderer" : "Watcher";
		}

		int a() {
			return map.walk[step % map.walk.length][0];
		}

		int b() {
			return map.walk[step % map.walk.length][1];
		}

		/** A cell a tick while shown; gone for five seconds after each round. */
		void step() throws IOException {
			if (shown) {
				if (++step >= map.walk.length) {
					shown = false;
					step = 0;
					back = tick + 10;
					for (int k = 0; k < sessions.size(); k++) {
						Session s = (Session) sessions.elementAt(k);
						if (s.sees(map))
							s.remove(id);
					}
					return;
				}
				for (int k = 0; k < sessions.size(); k++) {
					Session s = (Session) sessions.elementAt(k);
					if (s.sees(map))
						s.move(id, map.pixelX(a(), b()), map.pixelY(a(), b()));
				}
			} else if (tick >= back) {
				shown = true;
				for (int k = 0; k < sessions.size(); k++) {
					Session s = (Session) sessions.elementAt(k);
					if (s.sees(map)) {
						s.spawnWalker(this);
						s.chat((byte) 0, id, name(), "Hello again #2", 1);
					}
				}
			}
		}
	}

	private Session sessionOf(long heroId) {
		for (int n = 0; n < sessions.size(); n++) {
			Session s = (Session) sessions.elementAt(n);
			if (s.role != null && s.role.id == heroId)
				return s;
		}
		return null;
	}

	private Session sessionNamed(String name) {
		for (int n = 0; n < sessions.size(); n++) {
			Session s = (Session) sessions.elementAt(n);
			if (s.role != null && s.inWorld && s.role.name.equals(name))
				return s;
		}
		return null;
	}

	private Mob mob(long id) {
		for (int n = 0; n < mobs.size(); n++)
			if (((Mob) mobs.elementAt(n)).id == id)
				return (Mob) mobs.elementAt(n);
		return null;
	}

	// ---- one connection ----

	final class Session implements Runnable {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;
		int sendSeq = SEQUENCE, recvSeq = SEQUENCE;
		boolean framed;
		String user;
		Role role;
		boolean inWorld, imagesSent;
		/** The next map entry comes with the loading menu (a journey by the world map). */
		boolean newsDue;
		/** Units, NPCs, monsters and players of the map were sent since the hero entered it. */
		boolean around;
		/** The race's reminder is due at this tick (0: none); slimes defeated in the race (-1: no race). */
		int remindAt, race = -1;
		/** Team member ids, the leader first; shared by all members. */
		Vector team;
		/** A skill being cast (its SKILLS row), its target and the tick it takes effect. */
		Object[] casting;
		long castTarget;
		int castDue;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
		}

		public void run() {
			try {
				while (running) {
					byte[] payload = read();
					synchronized (GameServer.this) {
						try {
							handle(payload);
						} catch (IOException e) {
							// a request shorter than its fields: it is dropped
						} catch (RuntimeException e) {
							// a field that is no number: it is dropped
						}
					}
				}
			} catch (IOException e) {
				// the client went away, or sent a frame that does not add up
			} finally {
				close();
				synchronized (GameServer.this) {
					sessions.removeElement(this);
					try {
						leaveMap();
						leaveTeam();
					} catch (IOException e) {
					}
				}
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		/** One client frame, deciphered as WriterThread enciphered it; the gateway header is skipped. */
		byte[] read() throws IOException {
			int high = in.readUnsignedByte();
			if (!framed && high == 1) {
				// account type 6 sends 1, the server number and two zero ints first, in clear
				in.readFully(new byte[12]);
				high = in.readUnsignedByte();
			}
			framed = true;
			int length = high << 8 | in.readUnsignedByte();
			if (length < 1)
				throw new EOFException("empty frame");
			byte[] frame = new byte[length];
			in.readFully(frame);
			if (++recvSeq == Integer.MAX_VALUE)
				recvSeq = SEQUENCE;
			byte key = key(recvSeq);
			byte[] payload = new byte[length - 1];
			int sum = 0;
			for (int n = 0; n < payload.length; n++) {
				payload[n] = decode(frame[n + 1], key);
				sum += payload[n];
			}
			if (decode(frame[0], key) != (byte) sum)
				throw new IOException("checksum");
			return payload;
		}

		void send(Out o) throws IOException {
			send(o.bytes());
		}

		/** One server frame as ReaderThread reads it: length, checksum, packed flag, payload. */
		void send(byte[] payload) throws IOException {
			byte packed = 0;
			if (payload.length > PACK_OVER) {
				payload = deflate(payload);
				packed = 1;
			}
			byte[] body = new byte[payload.length + 1];
			body[0] = packed;
			System.arraycopy(payload, 0, body, 1, payload.length);
			synchronized (out) {
				if (socket.isClosed())
					return;
				if (++sendSeq == Integer.MAX_VALUE)
					sendSeq = SEQUENCE;
				byte key = key(sendSeq);
				byte[] frame = new byte[body.length + 1];
				int sum = 0;
				for (int n = 0; n < body.length; n++) {
					sum += body[n];
					frame[n + 1] = encode(body[n], key);
				}
				frame[0] = encode((byte) sum, key);
				try {
					out.writeShort(frame.length);
					out.write(frame);
					out.flush();
				} catch (IOException e) {
					// the client is gone: its reader ends the session
					close();
				}
			}
		}

		boolean sees(GameMap map) {
			return inWorld && around && role.map == map.index;
		}

		GameMap map() {
			return maps[role.map];
		}

		void handle(byte[] payload) throws IOException {
			DataInputStream p = new DataInputStream(new java.io.ByteArrayInputStream(payload));
			int id = p.readInt();
			if (role == null && id != 0x01000023 && id != 0x01000001)
				return;
			switch (id) {
			case 0x01000023: // login: "user key:session key" from the passport
				login(p.readUTF());
				break;
			case 0x01000001: // the role list's first command: r:01000001:roleId
				chooseRole(Integer.parseInt(p.readUTF().trim()));
				break;
			case 0x01000003: // enter with the chosen role (sent by account type 6 after the appearance)
				if (!inWorld)
					enterWorld();
				break;
			case 0x02000000: // a map block
				block(p.readUTF(), p.readShort());
				break;
			case 0x02000001: // a portal or door by name
				portal(payload.length > 4 ? p.readUTF() : "");
				break;
			case 0x02000004: // the world map: go to a place, by its map key
				teleport(p.readUTF());
				break;
			case 0x02000005: // the scene map of a map, by its key
				scene(p.readUTF());
				break;
			case 0x01000024: // a tab of a server page not seen yet: "page:tab"
				tab(p.readUTF());
				break;
			case 0x0600000F: // the settings page's lock: "password:minutes"
				lock(p.readUTF());
				break;
			case 0x03000000: // position report, world pixels
				moved(p.readInt(), p.readInt());
				break;
			case 0x03000009: // route: hero a, b, then target b, a
				route(p.readShort(), p.readShort(), p.readShort(), p.readShort());
				break;
			case 0x03000002: // attributes
				page("Attributes", new String[] { role.name, "Level " + role.level, "HP " + role.hp + "/" + role.maxHp(),
						"MP " + role.mp + "/" + role.maxMp(), "Exp " + role.exp + "/" + role.expMax() }, null, null);
				break;
			case 0x03000003: // revive where the hero fell
				revive();
				break;
			case 0x03000004: // revive at the start of the first map
				if (role.hp <= 0) {
					revive();
					enterMap(0, maps[0].startA, maps[0].startB);
				}
				break;
			case 0x05000000: // attack
				attack(p.readLong(), 0, (byte) -1);
				break;
			case 0x05000001: { // pk mode
				role.pk = p.readBoolean();
				Out o = new Out(0x05001007);
				o.writeLong(role.id);
				o.writeBoolean(role.pk);
				toMap(o, true);
				break;
			}
			case 0x07000001: // cast a skill
				cast(p.readUTF(), p.readLong());
				break;
			case 0x0700000A: // the cast in progress was broken off
				if (casting != null && casting[0].equals(p.readUTF())) {
					casting = null;
					log("Cast interrupted");
				}
				break;
			case 0x07000004: { // a charge starts: the others see its bar
				Object[] skill = skill(p.readUTF());
				if (skill != null) {
					Out o = new Out(0x07001010);
					o.writeLong(role.id);
					o.writeLong(p.readLong());
					o.writeByte(((Integer) skill[8]).intValue());
					o.writeByte(((Integer) skill[4]).intValue() / 1000);
					toMap(o, false);
				}
				break;
			}
			case 0x0C000007: // talk to an NPC, or start picking a herb
				talk(p.readLong());
				break;
			case 0x0C000008: // a herb picked
				gathered(p.readLong());
				break;
			case 0x17000013: // mounting starts: the client waits three seconds
				break;
			case 0x17000000: // mount (true) or get off (false)
				mount(p.readBoolean());
				break;
			case 0x20000000: // call the companion
				companion(true);
				break;
			case 0x20000001: // send it away
				companion(false);
				break;
			case 0x20000024: // the companion reached its target: nothing to answer (0x20010024 would send it there again)
				break;
			case 0x20000045: { // the companion follows ("1") or stops ("0")
				if (!role.companion)
					break;
				String follow = p.readUTF();
				long target = p.readLong();
				Mob mob = mob(target);
				if ("1".equals(follow) && (mob == null || mob.hp <= 0)) // a target gone is not taken up again
					break;
				Out o = new Out("1".equals(follow) ? 0x20010024 : 0x20010025);
				o.writeLong(role.id);
				if ("1".equals(follow)) {
					o.writeLong(target);
					o.writeShort(40);
				}
				toMap(o, true);
				break;
			}
			case 0x20000038: // where the companion stands: nothing to answer
				break;
			case 0x06000018: // pick up a drop
				pickUp(p.readLong());
				break;
			case 0x0600002E: // use an item: "key:target"
				use(p.readUTF());
				break;
			case 0x06000010: // take off what a slot wears
				takeOff(Integer.parseInt(p.readUTF().trim()));
				break;
			case 0x0600000D: // the settings page
				settingsPage();
				break;
			case 0x0600000E: // new settings, ':' separated numbers
				settings(p.readUTF());
				break;
			case 0x0B000010: { // open the bag
				bag();
				Out o = new Out(0x01001010);
				o.writeUTF("bag");
				send(o);
				break;
			}
			case 0x0D000000: // the task list (menu) and
			case 0x1D000002: // the task list (task key or icon)
				tasks(true);
				break;
			case 0x0B000001: // take a task
				if (role.task == 0 && "t1".equals(p.readUTF()))
					takeTask();
				break;
			case 0x0B000002: // give a task up
				if (role.task == 1 || role.task == 2) {
					role.task = 0;
					role.kills = 0;
					Out o = new Out(0x0B000009);
					o.writeUTF("t1");
					send(o);
					mark();
					tasks(false);
					log("Task abandoned: Slime Hunt");
				}
				break;
			case 0x0B000003: // walk to the task's NPC
				walkToNpc("Elder");
				break;
			case 0x12000000: // chat on a channel
				say(p.readByte(), p.readUTF());
				break;
			case 0x12000001: // private line "receiver:text"
				p.readLong();
				whisper(p.readUTF());
				break;
			case 0x0A000001: // invite a player into the team
				invite(p.readLong());
				break;
			case 0x0A000002: // leave the team
				leaveTeam();
				break;
			case 0x0A000003: // join the team of the player who invited
				join(p.readLong());
				break;
			case 0x29000000: // the team page
				teamPage();
				break;
			case 0x2C000000: // auto-battle on or off
				role.auto = p.readBoolean();
				auto();
				// the client waits for a page (it stopped the play when it asked)
				page("Auto battle", new String[] { role.auto ? "Auto battle is on." : "Auto battle is off." }, null, null);
				break;
			case 0x2C000001: // auto-battle supply thresholds "hp high:mid:low:mp mid:low"
				supply(p.readUTF());
				break;
			case 0x2C000002: // the auto-battle page
				autoPage();
				break;
			case 0x0B000015: // activities: the slime race
				race();
				break;
			case 0x09000004:
			case 0x0C000003:
			case 0x24000010:
				log("Not open on this server");
				break;
			}
		}

		// ---- login and roles ----

		void login(String keys) throws IOException {
			int colon = keys.indexOf(':');
			user = colon >= 0 ? keys.substring(0, colon) : keys;
			Out o = new Out(0x01001007);
			o.writeByte(2);
			for (int r = 0; r < 2; r++) {
				Role role = role(r);
				o.writeByte(r);
				o.writeShort(role.level);
				o.writeUTF("r:01000001:" + r);
				for (int n = 1; n < 6; n++)
					o.writeUTF("");
				o.writeUTF(role.name);
			}
			send(o);
		}

		Role role(int index) {
			String key = user + "/" + index;
			Role r = (Role) roles.get(key);
			if (r == null) {
				r = new Role();
				r.id = 100000 + (user.hashCode() & 0x7fffffff) % 40000 * 2 + index;
				// a user code that the passport did not give ("null") names no one
				String tail = user.length() > 4 ? user.substring(user.length() - 4) : user;
				r.name = (index == 0 ? "Ari" : "Bren") + ("null".equals(user) ? "" : tail);
				r.career = index;
				r.level = index == 0 ? 1 : 3;
				r.hp = r.maxHp();
				r.mp = r.maxMp();
				r.a = maps[0].startA;
				r.b = maps[0].startB;
				r.bag[0] = HP_POTION.copy(5);
				r.bag[1] = MP_POTION.copy(5);
				r.bag[2] = SWORD.copy(1);
				roles.put(key, r);
			}
			return r;
		}

		void chooseRole(int index) throws IOException {
			if (user == null || index < 0 || index > 1 || inWorld)
				return;
			role = role(index);
			Session other = sessionOf(role.id);
			if (other != null && other != this)
				other.close();
			Out o = new Out(0x01001030);
			o.writeUTF(role.look());
			send(o);
			enterWorld();
		}

		/**
		 * The sprite kinds' pictures: one image pack (0x0200100C) for each of kinds 0-10, whose
		 * tables the client has, then kind 11 whole: its tables (0x0200100D, parts 0-6 as
		 * SpriteLoader adds them) and its pack. The client keeps a pack only when it has fewer, so
		 * they go in kind order and a second time changes nothing.
		 */
		void packs() throws IOException {
			for (int kind = 0; kind <= 11; kind++) {
				if (kind == 11)
					for (int part = 0; part <= 6; part++) {
						Out o = new Out(0x0200100D);
						o.writeShort(kind);
						o.writeShort(kind);
						o.writeInt(1); // format
						o.writeShort(0);
						o.writeByte(part);
						kindTable(o, part);
						send(o);
					}
				byte[] png = GameMap.figure(kind);
				Out o = new Out(0x0200100C);
				o.writeShort(kind);
				o.writeShort(kind);
				o.writeInt(1); // format
				o.writeShort(0);
				o.writeInt(1); // parts
				o.writeShort(1); // pictures
				o.writeByte(1); // pictures in part 0
				// the pack keeps a PNG without its signature and its IEND chunk
				o.writeInt(png.length - 20);
				o.write(png, 8, png.length - 20);
				send(o);
			}
		}

		/**
		 * One table of kind 11 as GameUtil.readTiles/Frames/Motions/Equips/Effects/Sorts/
		 * MotionHeights read it: one tile (32 by 48 at (0, 0), standing on (16, 44), picture 0), one
		 * frame of that tile, one motion of four frames, every action and direction on it.
		 */
		void kindTable(Out o, int part) throws IOException {
			switch (part) {
			case 0:
				o.writeInt(1);
				o.writeInt(1);
				o.writeShort(0);
				o.writeShort(0);
				o.writeShort(32 << 8 | 48);
				o.writeShort(16 << 8 | 44);
				o.writeShort(0);
				break;
			case 1:
				o.writeInt(1);
				o.writeInt(1);
				o.writeShort(0);
				o.writeShort(0);
				o.writeShort(0);
				break;
			case 2:
				o.writeInt(1);
				o.writeInt(4);
				for (int n = 0; n < 4; n++)
					o.writeShort(0);
				break;
			case 3:
				o.writeInt(1);
				o.writeInt(100);
				for (int n = 0; n < 100; n++) {
					o.writeInt(1);
					o.writeByte(0);
				}
				break;
			case 4:
				o.writeInt(1);
				o.writeByte(0);
				o.writeByte(0);
				break;
			case 5:
				o.writeInt(127);
				for (int n = 0; n < 127; n++) {
					o.writeInt(3);
					o.write(new byte[3]);
				}
				break;
			default:
				o.writeByte(127);
				for (int n = 0; n < 127; n++) {
					o.writeByte(32);
					o.writeByte(48);
					o.writeByte(0);
				}
				break;
			}
		}

		/** The hero, its skills, bag, wear and settings, then its map. */
		void enterWorld() throws IOException {
			inWorld = true;
			packs();
			Out o = new Out(0x0200100E);
			o.writeByte(2);
			o.writeUTF("Tap a cell to walk there");
			o.writeUTF("Key 0 shows your tasks");
			send(o);
			heroState();
			o = new Out(0x07001004);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream list = new DataOutputStream(bytes);
			for (int n = 0; n < SKILLS.length; n++) {
				Object[] s = SKILLS[n];
				list.writeByte(((Integer) s[2]).intValue());
				list.writeUTF((String) s[0]);
				list.writeUTF((String) s[1]);
				list.writeByte(1); // group
				list.writeByte(1); // tier
				list.writeByte(((Integer) s[8]).intValue()); // type: the effect table row
				list.writeByte(1); // rank
				list.writeBoolean(false);
				list.writeShort(((Integer) s[3]).intValue()); // range in pixels
				list.writeByte(1); // level
				list.writeShort(((Integer) s[4]).intValue());
				list.writeByte(((Integer) s[7]).intValue());
				list.writeShort(((Integer) s[5]).intValue());
				list.writeShort(((Integer) s[6]).intValue());
				list.writeByte(((Integer) s[9]).intValue()); // cast seconds
				list.writeUTF((String) s[1]);
			}
			for (int n = 0; n < SKILLS.length; n++)
				list.writeLong(0);
			o.writeByte(SKILLS.length);
			o.writeShort(bytes.size());
			o.write(bytes.toByteArray());
			send(o);
			o = new Out(0x07001016);
			o.writeUTF("sk_attack");
			send(o);
			o = new Out(0x06001000);
			o.writeShort(role.bag.length);
			send(o);
			bag();
			o = new Out(0x0600100B);
			o.writeByte(SLOTS.length);
			for (int n = 0; n < SLOTS.length; n++)
				writeSlot(o, n);
			send(o);
			o = new Out(0x0600100E);
			o.writeUTF(role.settings);
			send(o);
			enterMap(role.map, role.a, role.b);
			chat((byte) 0x80, 0, "System", "Welcome to " + map().title + " #1", 0);
			if (role.level == 1 && !role.storyOffered) {
				role.storyOffered = true;
				story();
			}
		}

		void heroState() throws IOException {
			Out o = new Out(0x03001000);
			o.writeUTF(map().name);
			o.writeInt(role.exp);
			o.writeInt(role.expMax());
			o.writeLong(role.id);
			o.writeByte(0); // camp
			o.writeByte(0); // faction
			o.writeByte(role.career);
			o.writeByte(0); // rank
			o.writeShort(role.level);
			o.writeUTF(role.name);
			o.writeInt(role.hp);
			o.writeInt(role.mp);
			o.writeInt(role.maxHp());
			o.writeInt(role.maxMp());
			o.writeByte(role.hp > 0 ? 0 : 1);
			o.writeByte(8); // step size
			o.writeByte(48); // attack range in pixels
			o.writeShort(1000); // attack delay
			o.writeShort(0); // attack speed
			o.writeBoolean(role.pk);
			o.writeShort(0); // title
			send(o);
		}

		// ---- maps ----

		void enterMap(int index, int a, int b) throws IOException {
			leaveMap();
			role.map = index;
			role.a = a;
			role.b = b;
			GameMap m = map();
			Out o = new Out(0x0200100F);
			// kind 3: a journey by the world map comes with the loading menu, the news of the place
			o.writeByte(newsDue ? 3 : 0);
			o.writeUTF(role.name);
			o.writeUTF(m.title);
			if (newsDue) {
				newsDue = false;
				o.writeUTF(news());
			}
			send(o);
			o = new Out(0x02001001);
			o.writeUTF(m.name);
			o.writeUTF(m.title);
			o.writeUTF(m.description);
			o.writeInt(m.pixelX(a, b));
			o.writeInt(m.pixelY(a, b));
			o.writeByte(m.index);
			byte[] header = m.header();
			o.writeInt(header.length);
			o.write(header);
			o.writeByte(m.index); // fight rule: 0 forbids attacking players, 1 allows it
			o.writeByte(0);
			send(o);
			o = new Out(0x02001002);
			o.writeUTF(m.name);
			o.writeShort(1);
			byte[] raw = m.raw();
			o.writeInt(raw.length);
			o.write(raw);
			send(o);
			units();
			if (!imagesSent) {
				imagesSent = true;
				byte[][] images = GameMap.images();
				o = new Out(0x02001031);
				o.writeShort(images.length);
				for (int n = 0; n < images.length; n++) {
					o.writeShort(n);
					o.writeShort(images[n].length);
					o.write(images[n]);
				}
				send(o);
			}
		}

		/**
		 * The news of the loading menu: a paged text about the place, the hero and the race, whose last page
		 * (and the link under it) starts the race.
		 */
		String news() {
			int players = 0;
			for (int n = 0; n < sessions.size(); n++)
				if (((Session) sessions.elementAt(n)).inWorld)
					players++;
			String text = "Welcome to " + map().title + ", " + role.name + ". You are level " + role.level + " with " + role.exp + " of "
					+ role.expMax() + " experience. " + players + " player" + (players == 1 ? " is" : "s are") + " in the world today. The slime race starts"
					+ " whenever you join it: defeat three slimes within a minute and the prize is yours. Read on to join it.";
			return "<form nm='news' tl='News'><p nm='text' tl='Today' ln='3' c='" + escape(text) + "' next='action(\"r:0B000015\")'/>"
					+ "<a type='but' cmd='r:0B000015' oc='cancelAll()'>Join the slime race</a></form>";
		}

		/** The hero leaves its map: the others there see it go. */
		void leaveMap() throws IOException {
			if (role != null && around) {
				around = false;
				for (int n = 0; n < sessions.size(); n++) {
					Session s = (Session) sessions.elementAt(n);
					if (s != this && s.sees(map()))
						s.remove(role.id);
				}
			}
			around = false;
		}

		void block(String mapName, short id) throws IOException {
			GameMap m = map();
			if (!inWorld || !m.name.equals(mapName) || !m.hasBlock(id))
				return;
			byte[] data = m.block(id);
			Out o = new Out(0x02001030);
			o.writeShort(data.length);
			o.write(data);
			send(o);
			// the client has laid its grid out around the hero: what stands there can be placed
			if (!around)
				surroundings();
		}

		/**
		 * The map's units (portals, doors, NPC places), right after the map itself: the client
		 * keeps them and places each one as the block that holds it arrives.
		 */
		void units() throws IOException {
			GameMap m = map();
			Out o = new Out(0x02001008);
			o.writeUTF(m.name);
			o.writeInt(m.units.size());
			for (int n = 0; n < m.units.size(); n++) {
				Object[] u = (Object[]) m.units.elementAt(n);
				o.writeUTF((String) u[0]);
				o.writeShort(((Integer) u[1]).intValue());
				o.writeShort(((Integer) u[2]).intValue());
				o.writeByte(((Integer) u[3]).intValue());
				o.writeByte(((Integer) u[3]).intValue() == 1 ? taskMark() : ((Integer) u[4]).intValue());
			}
			send(o);
		}

		/** NPCs, monsters, drops and the players of the hero's map, and the hero to them. */
		void surroundings() throws IOException {
			around = true;
			GameMap m = map();
			Out o;
			for (int n = 0; n < m.npcs.size(); n++) {
				Object[] npc = (Object[]) m.npcs.elementAt(n);
				int a = ((Integer) npc[1]).intValue(), b = ((Integer) npc[2]).intValue();
				o = new Out(0x04001000);
				o.writeByte(1);
				o.writeLong(30000 + m.index * 100 + n);
				o.writeInt(m.pixelX(a, b));
				o.writeInt(m.pixelY(a, b));
				o.writeUTF((String) npc[0]);
				o.writeUTF((String) npc[3]);
				o.writeShort(10);
				o.writeByte(0);
				o.writeBoolean(false);
				send(o);
			}
			for (int n = 0; n < m.herbs.size(); n++)
				if (picked.get(Long.valueOf(35000 + m.index * 100 + n)) == null)
					spawnHerb(m.index, n);
			if (m.index == 0)
				mark();
			for (int n = 0; n < mobs.size(); n++) {
				Mob mob = (Mob) mobs.elementAt(n);
				if (mob.map == m && mob.hp > 0)
					spawnMob(mob);
			}
			for (int n = 0; n < drops.size(); n++) {
				Drop d = (Drop) drops.elementAt(n);
				if (d.map == m)
					spawnDrop(d);
			}
			if (walkers[m.index].shown)
				spawnWalker(walkers[m.index]);
			for (int n = 0; n < sessions.size(); n++) {
				Session s = (Session) sessions.elementAt(n);
				if (s != this && s.sees(m)) {
					spawnPlayer(s.role);
					s.spawnPlayer(role);
				}
			}
			// the hero's head text (0x04001014): its rank by level, and a colour
			o = new Out(0x04001014);
			o.writeLong(role.id);
			o.writeUTF(role.level < 3 ? "Novice" : "Adventurer");
			o.writeInt(0xffd040);
			send(o);
		}

		void spawnMob(Mob mob) throws IOException {
			Out o = new Out(0x04001000);
			o.writeByte(1);
			o.writeLong(mob.id);
			o.writeInt(mob.map.pixelX(mob.a, mob.b));
			o.writeInt(mob.map.pixelY(mob.a, mob.b));
			o.writeUTF(mob.name);
			o.writeUTF("11:0:00:");
			o.writeShort(mob.level);
			o.writeByte(4);
			o.writeBoolean(false);
			send(o);
			o = new Out(0x04001012);
			o.writeLong(mob.id);
			o.writeByte(1); // a monster
			o.writeInt(mob.hp);
			o.writeInt(0);
			o.writeInt(mob.maxHp);
			o.writeInt(0);
			o.writeByte(0);
			o.writeByte(0);
			send(o);
		}

		/** A herb: a monster-kind unit in stage 3, picked in two seconds. */
		void spawnHerb(int map, int n) throws IOException {
			GameMap m = maps[map];
			Object[] herb = (Object[]) m.herbs.elementAt(n);
			int a = ((Integer) herb[1]).intValue(), b = ((Integer) herb[2]).intValue();
			Out o = new Out(0x04001000);
			o.writeByte(1);
			o.writeLong(35000 + map * 100 + n);
			o.writeInt(m.pixelX(a, b));
			o.writeInt(m.pixelY(a, b));
			o.writeUTF((String) herb[0]);
			o.writeUTF("2:0::");
			o.writeShort(1);
			o.writeByte(0);
			o.writeBoolean(false);
			send(o);
			o = new Out(0x04001012);
			o.writeLong(35000 + map * 100 + n);
			o.writeByte(3);
			o.writeByte(2); // seconds to pick
			send(o);
		}

		void gathered(long id) throws IOException {
			GameMap m = map();
			int n = (int) (id - 35000 - m.index * 100);
			if (n < 0 || n >= m.herbs.size() || picked.get(Long.valueOf(id)) != null)
				return;
			if (!addItem(HERB.copy(1)))
				return;
			picked.put(Long.valueOf(id), Integer.valueOf(tick + 20));
			for (int k = 0; k < sessions.size(); k++) {
				Session s = (Session) sessions.elementAt(k);
				if (s.sees(m))
					s.remove(id);
			}
			log("You picked a Herb");
		}

		/** On a horse (kind 8) the hero steps twelve pixels, on foot eight. */
		void mount(boolean on) throws IOException {
			if (on == role.mounted || role.hp <= 0)
				return;
			role.mounted = on;
			Out o;
			if (on) {
				o = new Out(0x0C001006);
				o.writeLong(role.id);
				o.writeUTF("8:0:00:");
			} else {
				o = new Out(0x17001000);
				o.writeLong(role.id);
			}
			toMap(o, true);
			o = new Out(0x0400100E);
			o.writeLong(role.id);
			o.writeByte(on ? 12 : 8);
			toMap(o, true);
		}

		void companion(boolean call) throws IOException {
			if (call == role.companion)
				return;
			role.companion = call;
			Out o;
			if (call) {
				o = new Out(0x20010022);
				o.writeLong(role.id + 1000000);
				o.writeLong(role.id);
				o.writeShort(40); // speed
				o.writeUTF("Hound");
				o.writeUTF("ff00");
				o.writeUTF("3:0::");
			} else {
				o = new Out(0x20010023);
				o.writeLong(role.id);
			}
			toMap(o, true);
		}

		void spawnDrop(Drop d) throws IOException {
			Out o = new Out(0x04001000);
			o.writeByte(3);
			o.writeLong(d.id);
			o.writeInt(d.map.pixelX(d.a, d.b));
			o.writeInt(d.map.pixelY(d.a, d.b));
			o.writeUTF(d.item.full);
			o.writeUTF("-3:" + d.item.icon + "::");
			o.writeUTF(d.item.color);
			send(o);
		}

		void spawnPlayer(Role r) throws IOException {
			GameMap m = maps[r.map];
			writePlayer(r.id, m.pixelX(r.a, r.b), m.pixelY(r.a, r.b), r.name, r.look(), r.career, r.level, r.hp, r.mp,
					r.maxHp(), r.maxMp(), r.pk);
		}

		void spawnWalker(Walker w) throws IOException {
			writePlayer(w.id, w.map.pixelX(w.a(), w.b()), w.map.pixelY(w.a(), w.b()), w.name(), "1:0:00:", 1, 5, 180, 90, 180, 90, false);
			// two badges over its name (ui icons: the task marks) and a head text
			Out o = new Out(0x04001013);
			o.writeLong(w.id);
			o.writeByte(2);
			o.writeShort(556);
			o.writeShort(557);
			send(o);
			o = new Out(0x04001014);
			o.writeLong(w.id);
			o.writeUTF("Guild " + w.map.index);
			o.writeInt(0xffff00);
			send(o);
		}

		private void writePlayer(long id, int x, int y, String name, String look, int career, int level, int hp, int mp, int maxHp,
				int maxMp, boolean pk) throws IOException {
			Out o = new Out(0x04001000);
			o.writeByte(0);
			o.writeLong(id);
			o.writeInt(x);
			o.writeInt(y);
			o.writeUTF(name);
			o.writeUTF(look);
			o.writeByte(0); // camp
			o.writeByte(0); // faction
			o.writeByte(career);
			o.writeByte(0); // phase
			o.writeShort(level);
			o.writeByte(0); // stage
			o.writeInt(hp);
			o.writeInt(mp);
			o.writeInt(maxHp);
			o.writeInt(maxMp);
			o.writeByte(0);
			o.writeByte(8);
			o.writeBoolean(pk);
			o.writeUTF(name.startsWith("W") ? "Traveller" : "");
			o.writeShort(0);
			send(o);
		}

		void remove(long id) throws IOException {
			Out o = new Out(0x04001001);
			o.writeLong(id);
			send(o);
		}

		void move(long id, int x, int y) throws IOException {
			Out o = new Out(0x04001002);
			o.writeLong(id);
			o.writeInt(x);
			o.writeInt(y);
			send(o);
		}

		/** Sends o to every session that sees the hero's map, this one too when self. */
		void toMap(Out o, boolean self) throws IOException {
			byte[] bytes = o.bytes();
			for (int n = 0; n < sessions.size(); n++) {
				Session s = (Session) sessions.elementAt(n);
				if ((s != this || self) && (s == this || s.sees(map())))
					s.send(bytes);
			}
		}

		void moved(int x, int y) throws IOException {
			GameMap m = map();
			role.a = m.cellA(x, y);
			role.b = m.cellB(x, y);
			for (int n = 0; n < sessions.size(); n++) {
				Session s = (Session) sessions.elementAt(n);
				if (s != this && s.sees(m))
					s.move(role.id, x, y);
			}
			// a map whose blocks all came from the client's cache asks for none
			if (!around)
				surroundings();
		}

		void route(short a, short b, short toB, short toA) throws IOException {
			int[][] cells = map().route(a, b, toA, toB);
			Out o = new Out(0x0300100A);
			if (cells == null) {
				o.writeInt(0);
				send(o);
				log("There is no way there");
				return;
			}
			// a waypoint every eighth cell and the last one
			int count = (cells.length + 7) / 8;
			o.writeInt(count);
			for (int n = 0; n < count; n++) {
				int[] c = cells[Math.min(cells.length - 1, n * 8 + 7)];
				o.writeShort(c[0]);
				o.writeShort(c[1]);
			}
			send(o);
		}

		void portal(String name) throws IOException {
			Object[] u = map().findUnit(name);
			if (u == null || ((Integer) u[3]).intValue() != 0) {
				log("This leads nowhere");
				return;
			}
			enterMap(((Integer) u[5]).intValue(), ((Integer) u[6]).intValue(), ((Integer) u[7]).intValue());
		}

		/** The world map's place with this map key: the hero goes to its start. */
		void teleport(String key) throws IOException {
			for (int n = 0; n < maps.length; n++)
				if (maps[n].name.equals(key)) {
					if (n == role.map)
						log("You are in " + maps[n].title + " already");
					else if (role.hp > 0) {
						newsDue = true;
						enterMap(n, maps[n].startA, maps[n].startB);
					}
					return;
				}
			log("No road leads there yet");
		}

		/** The scene map of a map (0x02001005), from its cells. */
		void scene(String key) throws IOException {
			for (int n = 0; n < maps.length; n++)
				if (maps[n].name.equals(key)) {
					byte[] data = maps[n].scene();
					Out o = new Out(0x02001005);
					o.writeUTF(key);
					o.writeInt(data.length);
					o.write(data);
					send(o);
					return;
				}
		}

		// ---- fights ----

		void attack(long target, int bonus, byte effect) throws IOException {
			Mob mob = mob(target);
			if (role.hp <= 0)
				return;
			if (mob == null || mob.hp <= 0 || mob.map != map()) {
				log("You cannot attack that");
				return;
			}
			if (Math.abs(mob.a - role.a) > 8 || Math.abs(mob.b - role.b) > 8) {
				log("Too far away");
				return;
			}
			int damage = Math.max(1, 6 + 4 * role.level - 2 * mob.level + bonus);
			mob.hp = Math.max(0, mob.hp - damage);
			Out o;
			if (role.companion) {
				// the companion goes for the hero's target
				o = new Out(0x20010024);
				o.writeLong(role.id);
				o.writeLong(mob.id);
				o.writeShort(40);
				toMap(o, true);
			}
			o = new Out(0x05001002);
			o.writeLong(role.id);
			o.writeLong(mob.id);
			toMap(o, true);
			if (effect >= 0) {
				o = new Out(0x07001001);
				o.writeLong(role.id);
				o.writeLong(mob.id);
				o.writeByte(effect);
				toMap(o, true);
			}
			o = new Out(0x05001000);
			o.writeLong(mob.id);
			o.writeByte(0);
			o.writeInt(damage);
			o.writeByte(0);
			toMap(o, true);
			o = new Out(0x04001004);
			o.writeLong(mob.id);
			o.writeInt(mob.hp);
			o.writeInt(0);
			toMap(o, true);
			if (mob.hp > 0) {
				hitBack(mob);
				return;
			}
			o = new Out(0x04001005);
			o.writeLong(mob.id);
			o.writeByte(1);
			toMap(o, true);
			o = new Out(0x04001001);
			o.writeLong(mob.id);
			toMap(o, true);
			mob.back = tick + 20;
			Drop d = new Drop();
			d.id = nextDrop++;
			d.map = mob.map;
			d.a = mob.a;
			d.b = mob.b;
			d.item = (mob.level & 1) == 0 ? MP_POTION.copy(1) : HP_POTION.copy(1);
			drops.addElement(d);
			for (int n = 0; n < sessions.size(); n++) {
				Session s = (Session) sessions.elementAt(n);
				if (s.sees(d.map))
					s.spawnDrop(d);
			}
			gain(mob.level * 40);
			if (race >= 0 && race < 3) {
				race++;
				raceCount();
				if (race == 3) {
					send(new Out(0x1C001003));
					send(new Out(0x0500100D));
					send(new Out(0x1D001004));
					send(new Out(0x0500100B));
					log("You won the slime race");
				}
			}
			if (role.task == 1 && mob.name.equals("Slime")) {
				role.kills++;
				o = new Out(0x0B00000A);
				o.writeUTF("t1");
				o.writeByte(3);
				o.writeUTF("Slimes " + Math.min(role.kills, 3) + "/3");
				send(o);
				if (role.kills >= 3) {
					role.task = 2;
					mark();
					log("Slime Hunt done: see the Elder");
				}
			}
		}

		void hitBack(Mob mob) throws IOException {
			int damage = 2 + 3 * mob.level;
			role.hp = Math.max(0, role.hp - damage);
			Out o = new Out(0x05001002);
			o.writeLong(mob.id);
			o.writeLong(role.id);
			toMap(o, true);
			o = new Out(0x05001001);
			o.writeByte(0);
			o.writeInt(damage);
			o.writeByte(0);
			send(o);
			points();
			if (role.hp == 0) {
				o = new Out(0x04001005);
				o.writeLong(role.id);
				o.writeByte(1);
				toMap(o, true);
			}
		}

		/** The hero's hit and magic points, to itself and to the others on the map. */
		void points() throws IOException {
			Out o = new Out(0x03001003);
			o.writeInt(role.hp);
			o.writeInt(role.mp);
			send(o);
			o = new Out(0x04001004);
			o.writeLong(role.id);
			o.writeInt(role.hp);
			o.writeInt(role.mp);
			toMap(o, false);
		}

		void gain(int exp) throws IOException {
			role.exp += exp;
			if (role.exp < role.expMax()) {
				Out o = new Out(0x03001004);
				o.writeInt(role.exp);
				send(o);
				return;
			}
			role.exp -= role.expMax();
			role.level++;
			role.hp = role.maxHp();
			role.mp = role.maxMp();
			Out o = new Out(0x03001002);
			o.writeShort(role.level);
			o.writeInt(role.exp);
			o.writeInt(role.expMax());
			send(o);
			o = new Out(0x03001006);
			o.writeInt(role.maxHp());
			send(o);
			o = new Out(0x03001007);
			o.writeInt(role.maxMp());
			send(o);
			points();
			log("Level " + role.level + "!");
		}

		void revive() throws IOException {
			if (role.hp > 0)
				return;
			role.hp = role.maxHp();
			role.mp = role.maxMp();
			Out o = new Out(0x04001005);
			o.writeLong(role.id);
			o.writeByte(0);
			toMap(o, true);
			points();
		}

		Object[] skill(String name) {
			for (int n = 0; n < SKILLS.length; n++)
				if (SKILLS[n][0].equals(name))
					return SKILLS[n];
			return null;
		}

		void cast(String name, long target) throws IOException {
			Object[] skill = skill(name);
			if (skill == null || role.hp <= 0) {
				log("You do not know that skill");
				return;
			}
			int cost = ((Integer) skill[5]).intValue();
			if (role.mp < cost) {
				log("Not enough MP");
				return;
			}
			int seconds = ((Integer) skill[9]).intValue();
			if (seconds > 0) {
				casting = skill;
				castTarget = target;
				castDue = tick + seconds * 2;
				return;
			}
			effect(skill, target);
		}

		/** A skill takes effect: its cost is paid, a heal heals the hero, others hit the target. */
		void effect(Object[] skill, long target) throws IOException {
			int cost = ((Integer) skill[5]).intValue();
			if (role.hp <= 0 || role.mp < cost)
				return;
			role.mp -= cost;
			if (((Integer) skill[2]).intValue() == 0) {
				int heal = Math.min(role.maxHp() - role.hp, 30 + 10 * role.level);
				role.hp += heal;
				Out o = new Out(0x07001001);
				o.writeLong(role.id);
				o.writeLong(role.id);
				o.writeByte(((Integer) skill[8]).intValue());
				toMap(o, true);
				o = new Out(0x05001006);
				o.writeByte(0);
				o.writeInt(heal);
				o.writeByte(0);
				send(o);
				points();
				return;
			}
			points();
			// the stronger the skill's cost, the harder it hits
			attack(target, cost, (byte) ((Integer) skill[8]).intValue());
		}

		// ---- NPCs and tasks ----

		/** The Elder's mark: 1 a task to take, 2 taken, 3 done, 0 none. */
		int taskMark() {
			return role.task == 3 ? 0 : role.task + 1;
		}

		void mark() throws IOException {
			if (role.map != 0)
				return;
			Out o = new Out(0x02001009);
			o.writeUTF("Elder");
			o.writeShort(60);
			o.writeShort(50);
			o.writeByte(taskMark());
			send(o);
		}

		void talk(long id) throws IOException {
			GameMap m = map();
			if (id >= 35000 && id < 36000)
				return; // picking a herb: the client times it and says when it is done
			int n = (int) (id - 30000 - m.index * 100);
			if (n < 0 || n >= m.npcs.size()) {
				log("Nobody answers");
				return;
			}
			Object[] npc = (Object[]) m.npcs.elementAt(n);
			String lines = (String) npc[4];
			if (npc[0].equals("Elder")) {
				if (role.task == 0) {
					lines += "`Defeat three slimes for me.";
					takeTask();
				} else if (role.task == 1) {
					lines = "Slimes left: " + (3 - role.kills) + ".";
				} else if (role.task == 2) {
					lines = "You did it!`Take this for your trouble.";
					role.task = 3;
					Out o = new Out(0x0B000009);
					o.writeUTF("t1");
					send(o);
					mark();
					gain(60);
					addItem(HP_POTION.copy(3));
				} else {
					lines = "Thank you again, " + role.name + ".";
				}
			}
			Out o = new Out(0x0C00100B);
			o.writeLong(id);
			o.writeByte(0);
			o.writeUTF(lines.substring(0, lines.indexOf('`') > 0 ? lines.indexOf('`') : lines.length()));
			send(o);
			o = new Out(0x0C00100A);
			o.writeUTF(lines);
			send(o);
		}

		void takeTask() throws IOException {
			role.task = 1;
			role.kills = 0;
			tasks(false);
			mark();
			log("Task taken: Slime Hunt");
		}

		/** The task records; open shows the list. */
		void tasks(boolean open) throws IOException {
			if (role.task < 3) {
				Out o = new Out(0x0B000008);
				o.writeUTF("t1");
				o.writeUTF("Slime Hunt");
				o.writeUTF(role.task == 0 ? "The Elder asks for help with the slimes." : "Defeat three slimes west of the fence.");
				o.writeUTF(role.task == 0 ? "Reward: 60 exp" : "Slimes " + Math.min(role.kills, 3) + "/3");
				o.writeByte(role.task == 2 ? 1 : 0);
				if (role.task == 0) {
					o.writeByte(1);
					o.writeUTF("Accept");
					o.writeByte(0);
					o.writeByte(0);
					o.writeUTF("r;0B000001;t1");
				} else {
					o.writeByte(2);
					o.writeUTF("Find the Elder");
					o.writeByte(0);
					o.writeByte(1); // the list closes: the hero walks
					o.writeUTF("r;0B000003;t1");
					o.writeUTF("Abandon");
					o.writeByte(0);
					o.writeByte(1);
					o.writeUTF("r;0B000002;t1");
				}
				send(o);
			}
			if (open) {
				Out o = new Out(0x01001010);
				o.writeUTF("task");
				send(o);
			}
		}

		void walkToNpc(String name) throws IOException {
			GameMap m = map();
			for (int n = 0; n < m.npcs.size(); n++) {
				Object[] npc = (Object[]) m.npcs.elementAt(n);
				if (npc[0].equals(name)) {
					int[][] cells = m.route(role.a, role.b, ((Integer) npc[1]).intValue() + 1, ((Integer) npc[2]).intValue());
					if (cells == null)
						break;
					int count = Math.min(127, (cells.length + 7) / 8);
					Out o = new Out(0x02001007);
					o.writeByte(count);
					for (int k = 0; k < count; k++) {
						int[] c = cells[Math.min(cells.length - 1, k * 8 + 7)];
						o.writeUTF(c[0] + "," + c[1]);
					}
					send(o);
					return;
				}
			}
			log(name + " is not on this map");
		}

		// ---- the race: counters, countdown, bar, bonus, notice and reminders ----

		void race() throws IOException {
			if (race >= 0 && race < 3) {
				log("The race is on");
				return;
			}
			race = 0;
			Out o = new Out(0x1C001004);
			o.writeLong(60000); // a minute
			send(o);
			o = new Out(0x1C001000);
			o.writeShort(1); // racers
			o.writeShort(0); // against
			o.writeShort(4); // places
			send(o);
			send(new Out(0x0500100C));
			raceCount();
			o = new Out(0x0500100A);
			o.writeInt(2); // bonus
			o.writeInt(20); // for twenty seconds
			send(o);
			o = new Out(0x1D001002);
			o.writeUTF("Slime race");
			o.writeInt(60);
			send(o);
			reminder((byte) 6, "Slime Race", "defeat three slimes", (byte) 0);
			remindAt = tick + 10;
		}

		void raceCount() throws IOException {
			Out o = new Out(0x1C001002);
			o.writeShort(race);
			o.writeShort(3);
			send(o);
			o = new Out(0x0500100E);
			o.writeInt(race);
			o.writeInt(3);
			send(o);
		}

		/** A reminder record (0x1D001003); status 1 shows it now. */
		void reminder(byte kind, String label, String text, byte status) throws IOException {
			Out o = new Out(0x1D001003);
			o.writeByte(kind);
			o.writeShort(role.level);
			o.writeUTF(label);
			o.writeUTF(text);
			o.writeUTF("Talk to the Elder when it is done");
			if (kind == 6)
				o.writeLong(System.currentTimeMillis());
			o.writeByte(status);
			o.writeUTF("");
			send(o);
		}

		/** A reminder in the quick row whose key, run when it is tapped, plays the client's intro. */
		void story() throws IOException {
			Out o = new Out(0x1D001003);
			o.writeByte(3);
			o.writeShort(role.level);
			o.writeUTF("Story: ");
			o.writeUTF("how it began");
			o.writeUTF("Tap to watch");
			o.writeByte(1);
			o.writeUTF("g:intro");
			send(o);
		}

		// ---- bag and wear ----

		void writeItem(Out o, Item item) throws IOException {
			o.writeInt(item.count);
			o.writeUTF(item.key);
			o.writeUTF(item.full);
			o.writeUTF(item.color);
			o.writeShort(item.icon);
			o.writeByte(item.menu);
			o.writeByte(item.type);
			o.writeByte(item.function);
			o.writeUTF(item.key); // cooldown group
			o.writeShort(item.type == 1 ? 2 : 0); // cooldown seconds
			o.writeByte(0); // cast seconds
		}

		void bag() throws IOException {
			Out o = new Out(0x06001004);
			o.writeShort(role.bag.length);
			for (int n = 0; n < role.bag.length; n++)
				if (role.bag[n] == null)
					o.writeInt(0);
				else
					writeItem(o, role.bag[n]);
			send(o);
		}

		void cell(int index) throws IOException {
			Out o = new Out(role.bag[index] == null ? 0x06001002 : 0x06001001);
			o.writeShort(index);
			if (role.bag[index] != null)
				writeItem(o, role.bag[index]);
			send(o);
		}

		void writeSlot(Out o, int slot) throws IOException {
			Item item = role.worn[slot];
			o.writeUTF(SLOTS[slot]);
			o.writeBoolean(item != null);
			if (item != null) {
				o.writeUTF(item.key);
				o.writeUTF(item.full);
				o.writeUTF(item.color);
				o.writeUTF("Attack +2");
				o.writeShort(item.icon);
				o.writeByte(0);
			}
		}

		boolean addItem(Item item) throws IOException {
			int free = -1;
			for (int n = 0; n < role.bag.length; n++) {
				if (role.bag[n] != null && role.bag[n].key.equals(item.key) && item.type != 2) {
					role.bag[n].count += item.count;
					cell(n);
					return true;
				}
				if (role.bag[n] == null && free < 0)
					free = n;
			}
			if (free < 0) {
				log("The bag is full");
				return false;
			}
			role.bag[free] = item;
			cell(free);
			return true;
		}

		void pickUp(long id) throws IOException {
			for (int n = 0; n < drops.size(); n++) {
				Drop d = (Drop) drops.elementAt(n);
				if (d.id == id && d.map == map()) {
					if (!addItem(d.item))
						return;
					drops.removeElementAt(n);
					for (int k = 0; k < sessions.size(); k++) {
						Session s = (Session) sessions.elementAt(k);
						if (s.sees(d.map))
							s.remove(d.id);
					}
					log("You picked up " + d.item.full);
					return;
				}
			}
		}

		void use(String request) throws IOException {
			String key = request.indexOf(':') >= 0 ? request.substring(0, request.indexOf(':')) : request;
			for (int n = 0; n < role.bag.length; n++) {
				Item item = role.bag[n];
				if (item == null || !item.key.equals(key))
					continue;
				if (item.type == 2) {
					// worn in the first slot; what was worn there goes back to the bag
					Item old = role.worn[0];
					role.worn[0] = item;
					role.bag[n] = old;
					cell(n);
					Out o = new Out(0x06001009);
					o.writeByte(0);
					writeSlot(o, 0);
					send(o);
					log("You wear " + item.full);
					return;
				}
				if (item.type != 1) {
					log(item.full + " cannot be used");
					return;
				}
				if (role.hp <= 0)
					return;
				if (item.key.equals(HP_POTION.key))
					role.hp = Math.min(role.maxHp(), role.hp + 40);
				else
					role.mp = Math.min(role.maxMp(), role.mp + 30);
				if (--item.count == 0)
					role.bag[n] = null;
				cell(n);
				points();
				return;
			}
			log("You have no such item");
		}

		void takeOff(int slot) throws IOException {
			if (slot < 0 || slot >= role.worn.length || role.worn[slot] == null)
				return;
			if (addItem(role.worn[slot])) {
				role.worn[slot] = null;
				Out o = new Out(0x0600100A);
				o.writeByte(slot);
				send(o);
			}
		}

		// ---- settings ----

		/** The lock of the settings page's second tab: a password of four or more, and minutes. */
		void lock(String request) throws IOException {
			int colon = request.lastIndexOf(':');
			String password = colon >= 0 ? request.substring(0, colon) : request;
			if (password.length() < 4) {
				log("The password needs four characters or more");
				return;
			}
			int minutes = Integer.parseInt(request.substring(colon + 1).trim());
			log("The bag is locked for " + minutes + " minutes");
		}

		/** A tab of a server page that the client has not seen: "page:tab" (0x0100100E). */
		void tab(String request) throws IOException {
			int colon = request.indexOf(':');
			String page = request.substring(0, colon);
			int tab = Integer.parseInt(request.substring(colon + 1).trim());
			String xml = null;
			if (page.equals("set") && tab == 1)
				xml = "<form nm='1'><a>Password</a><i nm='pw' t='p' len='12' w='100'/><br/><a>Minutes</a><i nm='min' t='n' v='"
						+ (role.level * 5) + "' s='" + (role.level * 5) + "' len='60' w='60'/><br/><a type='but' cmd='m:' oc='action(\"r:0600000F:\" + getVal(\"pw\") + \":\" + getVal(\"min\"))'>Lock the bag</a></form>";
			if (xml == null)
				return;
			Out o = new Out(0x0100100E);
			o.writeByte(tab);
			o.writeUTF(xml);
			send(o);
		}

		/**
		 * The settings page: tab 0 a switch for each setting (0 on, 1 off; the client reads 2 as the
		 * others' figures in display mode 3 and 4 as the head texts) and a button that sends them
		 * all; tab 1 (the lock) comes when it is first shown (0x01000024 "set:1").
		 */
		void settingsPage() throws IOException {
			String[] parts = role.settings.split(":");
			StringBuffer xml = new StringBuffer("<form nm='server' tl='Settings' lab='2' fun='set'><form nm='0' labtxt='Show'>");
			StringBuffer send = new StringBuffer("action(\"r:0600000E\"");
			for (int n = 0; n < parts.length; n++) {
				String label = n == 0 ? "Music" : n == 2 ? "Others in mode 3" : n == 4 ? "Head texts" : "Setting " + n;
				xml.append("<a>").append(label).append("</a><i nm='s").append(n).append("' t='h' sws='on:off' swv='0:1' swid='")
						.append("0".equals(parts[n]) ? 0 : 1).append("' w='80'/><br/>");
				send.append(" + \":\" + getVal(\"s").append(n).append("\")");
			}
			xml.append("<a type='but' cmd='m:' oc='").append(send).append(")'>Save</a></form><form nm='1' labtxt='Lock'></form></form>");
			form(xml.toString());
		}

		void settings(String text) throws IOException {
			String[] parts = text.split(":");
			StringBuffer clean = new StringBuffer();
			for (int n = 0; n < parts.length; n++) {
				int value;
				try {
					value = Integer.parseInt(parts[n].trim());
				} catch (NumberFormatException e) {
					value = 0;
				}
				clean.append(n > 0 ? ":" : "").append(Math.max(0, Math.min(127, value)));
			}
			role.settings = clean.toString();
			Out o = new Out(0x0600100E);
			o.writeUTF(role.settings);
			send(o);
		}

		void auto() throws IOException {
			Out o = new Out(0x2C001000);
			o.writeBoolean(role.auto);
			if (role.auto) {
				o.writeUTF("sk_fire");
				o.writeUTF("sk_attack");
				o.writeUTF("sk_attack");
				String[] hp = { "" + role.supply[0], "", "sk_heal", "" + role.supply[1], "", HP_POTION.key, "5", "" + role.supply[2], "",
						HP_POTION.key, "3" };
				String[] mp = { "", "", "", "" + role.supply[3], "", MP_POTION.key, "5", "" + role.supply[4], "", MP_POTION.key, "3" };
				for (int n = 0; n < hp.length; n++)
					o.writeUTF(hp[n]);
				for (int n = 0; n < mp.length; n++)
					o.writeUTF(mp[n]);
			}
			send(o);
		}

		/**
		 * The auto-battle page: a number field for each threshold and a button that sends them, and
		 * a drop-down of two plans whose value is the thresholds.
		 */
		void autoPage() throws IOException {
			String[] names = { "hh", "hm", "hl", "mm", "ml" };
			String[] labels = { "HP high %", "HP mid %", "HP low %", "MP mid %", "MP low %" };
			StringBuffer xml = new StringBuffer("<form nm='server' tl='Auto battle'>");
			StringBuffer send = new StringBuffer("action(\"r:2C000001:\"");
			for (int n = 0; n < names.length; n++) {
				xml.append("<a>").append(labels[n]).append("</a><i nm='").append(names[n]).append("' t='n' v='").append(role.supply[n])
						.append("' s='").append(role.supply[n]).append("' len='100' w='50'/><br/>");
				send.append(n > 0 ? " + \":\"" : "").append(" + getVal(\"").append(names[n]).append("\")");
			}
			xml.append("<a type='but' cmd='m:' oc='").append(send).append(")'>Save</a><br/>");
			xml.append("<a>Plan</a><i nm='plan' t='t:plans:' s='Careful' v='90:60:30:60:30' w='100'/><br/>");
			xml.append("<a type='but' cmd='m:' oc='action(\"r:2C000001:\" + getVal(\"plan\"))'>Use the plan</a>");
			xml.append("<form nm='plans' type='list'><a val='90:60:30:60:30'>Careful</a><br/><a val='60:40:10:40:10'>Bold</a></form></form>");
			form(xml.toString());
		}

		void supply(String text) throws IOException {
			String[] parts = text.split(":");
			int[] values = new int[5];
			try {
				for (int n = 0; n < 5; n++) {
					values[n] = Integer.parseInt(parts[n].trim());
					if (values[n] < 0 || values[n] > 100)
						throw new NumberFormatException();
				}
			} catch (RuntimeException e) {
				log("Give five percentages: hp high:mid:low:mp mid:low");
				return;
			}
			role.supply = values;
			auto();
		}

		// ---- chat ----

		void chat(byte channel, long from, String name, String text, int vip) throws IOException {
			Out o = new Out(0x12001000);
			o.writeByte(channel);
			o.writeLong(from);
			o.writeUTF(name);
			o.writeUTF(text);
			o.writeShort(vip);
			send(o);
		}

		void say(byte channel, String text) throws IOException {
			if (text.trim().length() == 0)
				return;
			// the All tab names no channel of its own (-1): such a line goes to the world channel
			if (channel < 0 || channel > 5)
				channel = 0;
			for (int n = 0; n < sessions.size(); n++) {
				Session s = (Session) sessions.elementAt(n);
				if (s.inWorld)
					s.chat(channel, role.id, role.name, text, 0);
			}
		}

		void whisper(String text) throws IOException {
			int colon = text.indexOf(':');
			Session to = colon > 0 ? sessionNamed(text.substring(0, colon)) : null;
			if (to == null) {
				log((colon > 0 ? text.substring(0, colon) : "That player") + " is not online");
				return;
			}
			to.chat((byte) 1, role.id, role.name, text.substring(colon + 1), 0);
			if (to != this)
				chat((byte) 1, role.id, role.name, text.substring(colon + 1), 0);
		}

		// ---- team ----

		void invite(long id) throws IOException {
			GameMap m = map();
			if (team != null && ((Long) team.firstElement()).longValue() != role.id) {
				log("Only the leader invites");
				return;
			}
			if (team != null && team.contains(Long.valueOf(id)) || id == role.id)
				return;
			if (walkers[m.index].id == id && walkers[m.index].shown) {
				// the wandering player always says yes
				if (team == null) {
					team = new Vector();
					team.addElement(Long.valueOf(role.id));
				}
				team.addElement(Long.valueOf(id));
				member(walkers[m.index].id);
				leader();
				log(walkers[m.index].name() + " joins your team");
				return;
			}
			Session other = sessionOf(id);
			if (other == null || !other.inWorld) {
				log("Nobody to invite");
				return;
			}
			if (other.team != null) {
				log(other.role.name + " is in a team");
				return;
			}
			other.page("Team", new String[] { role.name + " asks you into a team." }, new String[] { "Join" },
					new String[] { "r1:0A000003:" + role.id });
			log("You invited " + other.role.name);
		}

		void join(long leaderId) throws IOException {
			Session leader = sessionOf(leaderId);
			if (leader == null || team != null)
				return;
			if (leader.team == null) {
				leader.team = new Vector();
				leader.team.addElement(Long.valueOf(leaderId));
			}
			team = leader.team;
			team.addElement(Long.valueOf(role.id));
			for (int n = 0; n < team.size(); n++) {
				Session s = sessionOf(((Long) team.elementAt(n)).longValue());
				if (s == null)
					continue;
				for (int k = 0; k < team.size(); k++)
					s.member(((Long) team.elementAt(k)).longValue());
				s.leader();
			}
		}

		/** One member (not the hero itself) to this client. */
		void member(long id) throws IOException {
			if (id == role.id)
				return;
			Out o = new Out(0x0A001001);
			o.writeLong(id);
			Session s = sessionOf(id);
			Walker w = null;
			for (int n = 0; n < walkers.length; n++)
				if (walkers[n].id == id)
					w = walkers[n];
			o.writeUTF(s != null ? s.role.name : w.name());
			o.writeBoolean(true);
			o.writeInt(s != null ? s.role.hp : 180);
			o.writeInt(s != null ? s.role.mp : 90);
			o.writeInt(s != null ? s.role.maxHp() : 180);
			o.writeInt(s != null ? s.role.maxMp() : 90);
			o.writeShort(s != null ? s.role.level : 5);
			o.writeUTF(s != null ? s.role.look() : "1:0:00:");
			o.writeByte(s != null ? s.role.career : 1);
			o.writeUTF(s != null ? maps[s.role.map].title : w.map.title);
			send(o);
		}

		void leader() throws IOException {
			Out o = new Out(0x0A001004);
			o.writeLong(((Long) team.firstElement()).longValue());
			send(o);
		}

		void leaveTeam() throws IOException {
			if (team == null)
				return;
			Vector old = team;
			team = null;
			old.removeElement(Long.valueOf(role.id));
			if (sessions.contains(this)) {
				send(new Out(0x0A001003));
				log("You left the team");
			}
			int real = 0;
			for (int n = 0; n < old.size(); n++) {
				Session s = sessionOf(((Long) old.elementAt(n)).longValue());
				if (s != null) {
					real++;
					Out o = new Out(0x0A001002);
					o.writeLong(role.id);
					s.send(o);
				}
			}
			if (real > 0 && old.size() > 0) {
				// the first one left leads; a team of one is no team
				for (int n = 0; n < old.size(); n++) {
					Session s = sessionOf(((Long) old.elementAt(n)).longValue());
					if (s == null)
						continue;
					if (old.size() == 1) {
						s.team = null;
						s.send(new Out(0x0A001003));
					} else {
						s.leader();
					}
				}
			}
		}

		void teamPage() throws IOException {
			Vector lines = new Vector();
			if (team == null)
				lines.addElement("You are not in a team.");
			else
				for (int n = 0; n < team.size(); n++) {
					long id = ((Long) team.elementAt(n)).longValue();
					Session s = sessionOf(id);
					String name = s != null ? s.role.name : walkers[id == walkers[0].id ? 0 : 1].name();
					lines.addElement((n == 0 ? "* " : "") + name);
				}
			String[] text = new String[lines.size()];
			lines.copyInto(text);
			Walker w = walkers[role.map];
			page("Team", text, team == null ? new String[] { "Invite " + w.name() } : new String[] { "Team list", "Leave the team" },
					team == null ? new String[] { "r1:0A000001:" + w.id } : new String[] { "g:team", "r:0A000002" });
		}

		// ---- messages ----

		void log(String text) throws IOException {
			Out o = new Out(0x01001003);
			o.writeByte(3);
			o.writeUTF(text);
			send(o);
		}

		/** A form of the server's own markup (0x01001004). */
		void form(String xml) throws IOException {
			Out o = new Out(0x01001004);
			o.write(xml.getBytes("UTF-8"));
			send(o);
		}

		/** A server page (0x01001004): lines of text, then one link a command. */
		void page(String title, String[] lines, String[] labels, String[] commands) throws IOException {
			StringBuffer xml = new StringBuffer("<form nm='server' tl='").append(escape(title)).append("'>");
			for (int n = 0; lines != null && n < lines.length; n++)
				xml.append("<a>").append(escape(lines[n])).append("</a><br/>");
			for (int n = 0; labels != null && n < labels.length; n++)
				xml.append("<a cmd='").append(escape(commands[n])).append("'>").append(escape(labels[n])).append("</a><br/>");
			xml.append("</form>");
			Out o = new Out(0x01001004);
			o.write(xml.toString().getBytes("UTF-8"));
			send(o);
		}
	}

	static String escape(String text) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '<')
				out.append("&lt;");
			else if (c == '>')
				out.append("&gt;");
			else if (c == '&')
				out.append("&amp;");
			else if (c == '\'')
				out.append("&apos;");
			else
				out.append(c);
		}
		return out.toString();
	}
}
