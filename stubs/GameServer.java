/*
 * A plain stand-in for the game's server, not the real one: it keeps accounts and players in
 * memory, serves two small maps of its own making and plays the other side of a network battle.
 * Run it with `java stubs/GameServer.java PORT`; it listens on 127.0.0.1.
 *
 * Request (the HTTP POST body NetClient sends): sequence short, appId short, userId int, command
 * byte, CRC-32 int of the body, body length short, body. A frame whose CRC does not match gets an
 * empty answer, which the client never queues.
 *
 * Reply: the request's sequence short, then by command:
 *   100 server list     byte n; n x (UTF name, UTF address)
 *   1   register        body UTF account, UTF password, UTF email
 *                       -> byte result (0 made, 1 refused), UTF text
 *   2   login           body UTF account, UTF password, long session
 *                       -> byte result; 1: UTF text; 0: long session, int userId, byte gender,
 *                          and when gender >= 0 the world
 *   3   gender          body byte gender -> the world
 *   97  map             body UTF map name -> the map
 *   98  last town       -> byte x, byte y, byte direction (its entrance), the map
 *   10  request         body byte sub-command, and every reply ends with the messages
 *                       (byte n; n x Player.writeTo records of kind 2):
 *                         65 script call, int code          -> UTF text (empty: go on)
 *                         66 script text, int target, UTF   -> UTF text (empty: go on)
 *                         64 battle end, byte result         -> UTF summary
 *                         67 message, Player.writeTo record  -> nothing but the messages
 *                         68 a player's record, int userId   -> Player.writeTo record (kind 1)
 *                         69 the tribe of a player, int id   -> Player.writeTo record
 *   8   battle wait     -> the other side's action (below), or nothing until the client has
 *                          sent as many actions as the other side has taken turns
 *   9   battle action   body short n, n bytes: byte action (-50 skill, -11 flee, else pet index)
 *                       -> the other side's action
 *
 * The world: UTF name, byte level, int money, int points, byte element, byte elementBoost,
 *   int flags, 8 bytes marks, 4 longs story flags, byte x, byte y, byte direction,
 *   byte active pet; 3 x (boolean, Pet.save with equipment, image);
 *   32 x (boolean, SpiritBeast.writeState); then the map.
 * A message (kind 2): stats channel << 16 (Player.CHANNELS), sender id, 0; texts sender, text.
 * A player (kind 1): stats id, gender << 31 | level << 16, tribe id (-1 none), wins, losses,
 *   dropped lines, 0, 0; texts name, tribe name, partner.
 * A tribe: texts name, aim, honour; stats id, chief id, level, score, members, founded.
 * The map: tile images, MapScene.loadMap's stream, tile images again (the first table is
 *   dropped by loadMap), MapScene.loadScript's stream, byte n and n x (8 data bytes, UTF name)
 *   for the other players, byte n and n images of theirs, the shadow image, 12 walk images
 *   (4 directions x 3 frames).
 * Tile images: ubyte n; n x (ushort id, ushort size, PNG). An image: ushort size, PNG.
 * The other side's action: byte -50, SpiritBeast.writeState, boolean swapped, byte rows, rows x
 *   (byte n, n shorts of rolls); or a pet change: byte index, Pet.save with equipment, image;
 *   or byte -18 / -11 for the end.
 */

import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

public class GameServer {
	final int port;
	final Map<String, Account> accounts = new HashMap<>();
	final Map<Integer, Account> players = new HashMap<>();
	final Random random = new Random();
	int nextUserId = 1000;

	static class Account {
		String name, password;
		int userId;
		byte gender = -1;
		long session;
		String map = "青石村";
		byte x = 3, y = 6, direction = 2;
		// the other side's turns taken, and the actions the client sent, in this battle
		int battleTurn, battleActions;
		String town = "青石村";
		// the messages the next request's reply carries, a system greeting first
		List<byte[]> mail = new ArrayList<>();
	}

	GameServer(int port) {
		this.port = port;
	}

	public static void main(String[] args) throws Exception {
		new GameServer(Integer.parseInt(args[0])).start();
	}

	HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
		server.createContext("/", exchange -> {
			byte[] reply;
			try {
				reply = answer(exchange.getRequestBody().readAllBytes());
			} catch (Exception e) {
				e.printStackTrace();
				reply = new byte[0];
			}
			exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		server.start();
		System.out.println("game server stand-in on 127.0.0.1:" + port);
		return server;
	}

	synchronized byte[] answer(byte[] frame) throws IOException {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(frame));
		short sequence = in.readShort();
		in.readShort();
		int userId = in.readInt();
		byte command = in.readByte();
		int crc = in.readInt();
		byte[] body = new byte[in.readUnsignedShort()];
		in.readFully(body);
		CRC32 check = new CRC32();
		check.update(body);
		if ((int) check.getValue() != crc) {
			return new byte[0];
		}
		in = new DataInputStream(new java.io.ByteArrayInputStream(body));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(sequence);
		Account account = players.get(userId);
		switch (command) {
		case 100:
			out.writeByte(1);
			out.writeUTF("一区");
			out.writeUTF("127.0.0.1:" + port + "/");
			break;
		case 1:
			register(in.readUTF(), in.readUTF(), out);
			break;
		case 2:
			login(in.readUTF(), in.readUTF(), in.readLong(), out);
			break;
		case 3:
			account.gender = in.readByte();
			world(account, out);
			break;
		case 97:
			account.map = in.readUTF();
			if (account.map.equals("青石村")) {
				account.town = account.map;
			}
			map(account.map, out);
			break;
		case 98:
			account.map = account.town;
			out.write(new byte[] { 11, 6, 1 });
			map(account.map, out);
			break;
		case 10:
			request(account, in, out);
			out.writeByte(account.mail.size());
			for (byte[] message : account.mail) {
				out.write(message);
			}
			account.mail.clear();
			break;
		case 9:
			// our action: the other side answers when we wait for it
			account.battleActions++;
			break;
		case 8:
			// the other side acts first, then each of its turns waits for one more of ours
			if (account.battleActions >= account.battleTurn) {
				otherSide(account, out);
			}
			break;
		default:
			return new byte[0];
		}
		out.close();
		return bytes.toByteArray();
	}

	void register(String name, String password, DataOutputStream out) throws IOException {
		if (accounts.containsKey(name)) {
			out.writeByte(1);
			out.writeUTF("账号" + name + "已被注册");
			return;
		}
		Account account = new Account();
		account.name = name;
		account.password = password;
		account.userId = nextUserId++;
		account.mail.add(record(new int[] { 0, 0, 0 }, "系统", "欢迎" + name + "来到四方世界。"));
		accounts.put(name, account);
		players.put(account.userId, account);
		out.writeByte(0);
		out.writeUTF("注册成功,请开始游戏");
	}

	void login(String name, String password, long session, DataOutputStream out) throws IOException {
		Account account = accounts.get(name);
		if (account == null || !account.password.equals(password)) {
			out.writeByte(1);
			out.writeUTF("账号或密码错误");
			return;
		}
		account.session = random.nextLong();
		out.writeByte(0);
		out.writeLong(account.session);
		out.writeInt(account.userId);
		out.writeByte(account.gender);
		if (account.gender >= 0) {
			world(account, out);
		}
	}

	void request(Account account, DataInputStream in, DataOutputStream out) throws IOException {
		switch (in.readByte()) {
		case 64:
			byte result = in.readByte();
			account.battleTurn = account.battleActions = 0;
			out.writeUTF(result == 10 ? "你赢得了切磋,声望+5" : result == 11 || result == 18 ? "对手离开了切磋" : "你输掉了切磋");
			break;
		case 65:
			int code = in.readInt();
			out.writeUTF(code == 0x101 ? "村长的钟敲了" + (1 + random.nextInt(12)) + "下。" : "");
			break;
		case 66:
			in.readInt();
			out.writeUTF("村长记下了:" + in.readUTF());
			break;
		case 67:
			// the message goes to everyone on its channel, its sender too; 衙役 answer
			in.readByte();
			int[] stats = new int[in.readByte()];
			for (int i = 0; i < stats.length; i++) {
				stats[i] = in.readInt();
			}
			String[] texts = new String[in.readByte()];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = in.readUTF();
			}
			account.mail.add(record(stats, texts));
			if (stats[0] >>> 16 == 1) {
				account.mail.add(record(new int[] { 2 << 16, 1, 0 }, "衙役", "已收到:" + texts[1]));
			}
			break;
		case 68:
			int id = in.readInt();
			Account other = players.get(id);
			String name = other != null ? other.name : id == 2001 ? "路人甲" : "小红";
			out.write(record(new int[] { id, (other != null ? other.gender : id % 2) << 31 | (other != null ? 5 : id % 7 + 3) << 16, other != null ? 7 : -1, 12,
					3, 1, 0, 0 }, name, "青龙部", id == 2002 ? "路人甲" : "无"));
			break;
		case 69:
			in.readInt();
			out.write(record(new int[] { 7, 2001, 3, 1250, 18, 20061 }, "青龙部", "同心协力", "三星部落"));
			break;
		default:
			out.writeUTF("");
		}
	}

	// The other side of a network battle: a skill, then its second pet, then it flees.
	void otherSide(Account account, DataOutputStream out) throws IOException {
		int turn = account.battleTurn++;
		if (turn == 1) {
			out.writeByte(1);
			writePet(out, "阿豹", 5, 1, 3, 1, new Item[] { skill(0x3101, "火球术", 20, 8) }, null);
		} else if (turn >= 2) {
			out.writeByte(-11);
		} else {
			out.writeByte(-50);
			Item skill = skill(0x3102, "冰锥", 15, 5);
			skill.kind += 0x4000;
			skill.write(out);
			out.writeBoolean(false);
			out.writeByte(1);
			out.writeByte(3);
			out.writeShort(random.nextInt(100));
			out.writeShort(random.nextInt(100));
			out.writeShort(90 + random.nextInt(21));
		}
	}

	// a Player.writeTo record with no ids
	static byte[] record(int[] stats, String... texts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeByte(stats.length);
		for (int stat : stats) {
			out.writeInt(stat);
		}
		out.writeByte(texts.length);
		for (String text : texts) {
			out.writeUTF(text);
		}
		return bytes.toByteArray();
	}

	// ---- the world ----------------------------------------------------------------------------

	void world(Account account, DataOutputStream out) throws IOException {
		out.writeUTF(account.name);
		out.writeByte(5);
		out.writeInt(500);
		out.writeInt(20);
		out.writeByte(-1);
		out.writeByte(0);
		out.writeInt(2);
		out.write(new byte[8]);
		for (int i = 0; i < 4; i++) {
			out.writeLong(0);
		}
		out.writeByte(account.x);
		out.writeByte(account.y);
		out.writeByte(account.direction);
		out.writeByte(0);
		Item[] skills = { skill(0x3101, "火球术", 20, 8), skill(0x3102, "冰锥", 15, 5) };
		writePet(out, "小白", 3, 2, 5, 1, skills, true);
		writePet(out, "阿黄", 5, 0, 4, 1, new Item[] { skills[1] }, true);
		out.writeBoolean(false);
		Item[] bag = { potion(), tonic(), charm(), skills[0], helmet(), special(0, "回城符"), special(1, "驱兽香"),
				special(2, "引兽香") };
		for (int i = 0; i < 32; i++) {
			out.writeBoolean(i < bag.length);
			if (i < bag.length) {
				bag[i].quantity = 2;
				bag[i].write(out);
			}
		}
		map(account.map, out);
	}

	// ---- the maps -----------------------------------------------------------------------------

	static final int GRASS = 1, PATH = 2, WATER = 3, LEFT_FACE = 10, RIGHT_FACE = 11, TREE = 20, HOUSE = 21, ELDER = 22,
			STONE = 23, GATE = 24, MONSTERS = 0x600;
	static final int[] SPECIES = { 2, 4, 5, 6 };

	void map(String name, DataOutputStream out) throws IOException {
		boolean village = name.equals("青石村");
		int width = 14, height = 14;
		// tile types: 0 grass, 1 raised grass, 2 high grass, 3 path, 4 water, 5 tree, 6 house,
		// 7 the elder (event 1), 8 the stone (event 2), 9 the gate (event 3)
		byte[][] grid = new byte[width][height];
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				int t = 0;
				if (x == 0 || y == 0) {
					t = 2;
				} else if (x == 1 || y == 1) {
					t = 1;
				} else if (y == 6 || x == 6) {
					t = 3;
				} else if (village ? (x > 9 && y > 9) : (x + y) % 7 == 0 && x > 7) {
					t = 4;
				} else if (village ? (x == 3 && y == 3) : (x * 3 + y * 5) % 11 == 0) {
					t = 5;
				}
				grid[x][y] = (byte) t;
			}
		}
		if (village) {
			grid[9][3] = 6;
			grid[4][8] = 7;
			grid[5][10] = 8;
		}
		grid[12][6] = 9;
		if (!village) {
			grid[5][9] = 7;
		}

		writeImages(out, tileImages());
		out.writeUTF(name);
		out.writeByte(width);
		out.writeByte(height);
		out.writeByte(10);
		tile(out, 0, GRASS, 0);
		tile(out, 1, GRASS, 0);
		tile(out, 2, GRASS, 0);
		tile(out, 0, PATH, 0);
		tile(out, 0, WATER, 0);
		tile(out, 0, GRASS, 0, TREE);
		tile(out, 1, PATH, 0, HOUSE);
		tile(out, 0, PATH, 1, ELDER);
		tile(out, 0, PATH, 2, STONE);
		tile(out, 0, PATH, 3, GATE);
		for (int x = 0; x < width; x++) {
			out.write(grid[x]);
		}
		Map<Integer, byte[]> monsters = new HashMap<>();
		for (int species : SPECIES) {
			for (int tier = 0; tier < 3; tier++) {
				monsters.put(MONSTERS + species * 6 + tier * 2, png(48, 48, beast(species, true)));
			}
		}
		writeImages(out, monsters);
		script(village, out);
		out.writeByte(village ? 2 : 1);
		for (int i = 0; i < (village ? 2 : 1); i++) {
			int id = 2001 + i;
			out.write(new byte[] { (byte) i, (byte) i, 0, 0, (byte) (id >> 8), (byte) id, (byte) (5 + 3 * i), (byte) (3 + 4 * i) });
			out.writeUTF(i == 0 ? "路人甲" : "小红");
		}
		out.writeByte(2);
		writeImage(out, png(24, 30, figure(new Color(0x3060C0), 0, 0)));
		writeImage(out, png(24, 30, figure(new Color(0xC03060), 0, 0)));
		writeImage(out, png(18, 8, g -> {
			g.setColor(new Color(0, 0, 0, 90));
			g.fillOval(0, 0, 18, 8);
		}));
		for (int direction = 0; direction < 4; direction++) {
			for (int frame = 0; frame < 3; frame++) {
				writeImage(out, png(24, 30, figure(new Color(0xE0A020), direction, frame)));
			}
		}
	}

	// level, ground image, event (0 none), frame image
	static void tile(DataOutputStream out, int level, int ground, int event, int... frames) throws IOException {
		int flags = 0x8 | 0x10 | 0x20 | frames.length | (event > 0 ? 0x80 : 0);
		out.writeByte(flags);
		out.writeByte(level);
		out.writeShort(ground);
		out.writeShort(LEFT_FACE);
		out.writeShort(RIGHT_FACE);
		for (int frame : frames) {
			out.writeShort(frame);
			out.writeByte(127 - 3);
		}
		if (event > 0) {
			out.writeByte(event);
		}
	}

	Map<Integer, byte[]> tileImages() throws IOException {
		Map<Integer, byte[]> images = new HashMap<>();
		images.put(GRASS, png(24, 10, diamond(new Color(0x4A9A3A))));
		images.put(PATH, png(24, 10, diamond(new Color(0xB89A6A))));
		images.put(WATER, png(24, 10, diamond(new Color(0x3A6AC8))));
		images.put(LEFT_FACE, png(12, 10, g -> {
			g.setColor(new Color(0x6A4A2A));
			g.fillPolygon(new int[] { 0, 12, 12, 0 }, new int[] { 0, 5, 10, 5 }, 4);
		}));
		images.put(RIGHT_FACE, png(12, 10, g -> {
			g.setColor(new Color(0x8A6A3A));
			g.fillPolygon(new int[] { 0, 12, 12, 0 }, new int[] { 5, 0, 5, 10 }, 4);
		}));
		images.put(TREE, png(20, 30, g -> {
			g.setColor(new Color(0x6A4A2A));
			g.fillRect(8, 18, 4, 12);
			g.setColor(new Color(0x2A7A2A));
			g.fillOval(0, 0, 20, 22);
		}));
		images.put(HOUSE, png(24, 28, g -> {
			g.setColor(new Color(0xD8C8A0));
			g.fillRect(2, 12, 20, 16);
			g.setColor(new Color(0xA03020));
			g.fillPolygon(new int[] { 0, 12, 24 }, new int[] { 13, 0, 13 }, 3);
			g.setColor(new Color(0x5A3A1A));
			g.fillRect(9, 19, 6, 9);
		}));
		images.put(ELDER, png(24, 30, figure(new Color(0x808080), 2, 0)));
		images.put(GATE, png(24, 30, g -> {
			g.setColor(new Color(0x7A5A3A));
			g.fillRect(1, 4, 4, 26);
			g.fillRect(19, 4, 4, 26);
			g.fillRect(0, 2, 24, 4);
		}));
		images.put(STONE, png(16, 14, g -> {
			g.setColor(new Color(0x909098));
			g.fillRoundRect(0, 0, 16, 14, 6, 6);
		}));
		return images;
	}

	// Each script is a run of commands name{arg|arg...}; the numbers before them are their
	// places, since jumps count the commands they pass.
	void script(boolean village, DataOutputStream out) throws IOException {
		String[] texts;
		if (village) {
			texts = new String[] {
					// header: script id; no encounters, no drops, no item slots, black behind battles
					"#1|0|0|0|0|0|0|0}",
					// the elder
					String.join("",
							/* 0 */ "is{1|6|1}",
							/* 1 */ "u1{$0$m,欢迎来到青石村!我是村长。}",
							/* 2 */ "s1{1}",
							/* 3 */ "sm{1|1}",
							/* 4 */ "sg{ffff|100}",
							/* 5 */ "u0{初次见面,送你100四方币做盘缠。}",
							/* 6 */ "u2{7|有什么事?|买东西|1|治疗灵兽|3|出村|9|敲钟|10|留言|11|闲聊|12|看看灵兽|15}",
							/* 7 */ "u3{20|3|1001|2001|4001}",
							/* 8 */ "jp{0}",
							/* 9 */ "ig{ffff|10|1|4}",
							/* 10 */ "sa{10}",
							/* 11 */ "u0{你的灵兽恢复了,花费10四方币。}",
							/* 12 */ "jp{0}",
							/* 13 */ "u0{四方币不够,治疗要10四方币。}",
							/* 14 */ "jp{0}",
							/* 15 */ "c1{野外|3|6|2}",
							/* 16 */ "c2{101}",
							/* 17 */ "c3{给村长留言|102}",
							/* 18 */ "c2{103}",
							/* 19 */ "u0{村长:到野外去之前,先在村里看看吧。}",
							/* 20 */ "jp{0}",
							/* 21 */ "u4{1}"),
					// the stone: the bag, marks, flags, items and the points floor
					String.join("",
							/* 0 */ "ib{1|3}",
							/* 1 */ "u0{包袱满了,石头下的东西拿不走。}",
							/* 2 */ "jp{0}",
							/* 3 */ "im{1|1|3|1}",
							/* 4 */ "u0{一块普通的石头。}",
							/* 5 */ "jp{0}",
							/* 6 */ "is{2|6|1}",
							/* 7 */ "s1{2}",
							/* 8 */ "sg{1001|1}",
							/* 9 */ "sg{fffe|-50}",
							/* 10 */ "u0{石头下有一瓶回春散。你拿走了它,声望减少了。}",
							/* 11 */ "jp{0}",
							/* 12 */ "ig{1001|3|1|6}",
							/* 13 */ "sg{1001|-1}",
							/* 14 */ "s0{2}",
							/* 15 */ "sm{1|2}",
							/* 16 */ "u0{石头收回了一瓶回春散。}",
							/* 17 */ "jp{0}",
							/* 18 */ "jr{2|1|3}",
							/* 19 */ "u0{石头静静地立着。}",
							/* 20 */ "jp{0}",
							/* 21 */ "u0{石头上刻着字:勤能补拙。}"),
					// the gate
					"u2{2|要离开青石村吗?|离开|1|留下|0}c1{野外|3|6|2}" };
		} else {
			texts = new String[] {
					// header: 4 encounters, the first 2 random; drops 100 in 1000, 20% of them
					// equipment, 2 item slots; the map at 3, 6 behind battles. Each encounter:
					// skills, equipment, species, level, then their ids; another player's pet
					// (the last) wears all 7 pieces
					"#2|4|2|100|20|2|3|6|1001|2001}#1|1|2|1|3101|4001}#1|1|4|2|3102|4001}#1|0|6|4|3101}#1|7|5|3|3102|4001|4001|4001|4001|4001|4001|4001}",
					// the challenger: another player's pet, a network fight
					"u2{2|有人向你挑战!|应战|1|离开|0}u8{3|1|1}",
					"",
					// the gate: a fight, a random word, the player's and pets' levels, the way back
					String.join("",
							/* 0 */ "u0{守门的妖兽拦住了去路!}",
							/* 1 */ "u8{2|1|3}",
							/* 2 */ "u0{你打败了守门妖兽。}",
							/* 3 */ "jp{3}",
							/* 4 */ "u0{你被打败了。}",
							/* 5 */ "jp{0}",
							/* 6 */ "jr{2|1|3}",
							/* 7 */ "u0{风吹过草地。}",
							/* 8 */ "jp{2}",
							/* 9 */ "u0{远处传来兽吼。}",
							/* 10 */ "ig{fffd|3|1|3}",
							/* 11 */ "ig{fffb|1|1|2}",
							/* 12 */ "ig{f004|1|1|1}",
							/* 13 */ "c1{青石村|11|6|1}") };
		}
		out.writeByte(texts.length);
		for (String text : texts) {
			out.writeUTF(text);
		}
		Item[] items = { potion(), charm(), tonic(), skill(0x3101, "火球术", 20, 8), skill(0x3102, "冰锥", 15, 5),
				helmet() };
		out.writeByte(items.length);
		for (Item item : items) {
			item.write(out);
		}
		// the wild kinds, and one that another player owns (a network fight)
		out.writeByte(SPECIES.length);
		for (int species : SPECIES) {
			writePetStats(out, (species == 5 ? "豹" : "野兽") + species, species, species % 5, 1, species == 5 ? 1 : 0);
		}
	}

	// ---- items and pets -----------------------------------------------------------------------

	static class Item {
		short kind, proficiency;
		String name;
		byte power, accuracy, quantity, slotMask;
		int statMask;
		short[] statValues;
		byte[] actionTypes, tags;
		short[][] actionParams, effects;

		void write(DataOutputStream out) throws IOException {
			out.writeShort(kind);
			out.writeUTF(name);
			out.writeShort(proficiency);
			out.writeByte(power);
			out.writeByte(accuracy);
			out.writeByte(quantity);
			out.writeInt(statMask);
			writeShorts(out, statValues);
			out.writeByte(actionTypes == null ? 0 : actionTypes.length);
			if (actionTypes != null) {
				out.write(actionTypes);
			}
			out.writeByte(slotMask);
			writeRows(out, actionParams);
			out.writeByte(tags == null ? 0 : tags.length);
			if (tags != null) {
				out.write(tags);
			}
			writeRows(out, effects);
		}
	}

	static void writeShorts(DataOutputStream out, short[] values) throws IOException {
		out.writeByte(values == null ? 0 : values.length);
		if (values != null) {
			for (short value : values) {
				out.writeShort(value);
			}
		}
	}

	static void writeRows(DataOutputStream out, short[][] rows) throws IOException {
		out.writeByte(rows == null ? 0 : rows.length);
		if (rows != null) {
			for (short[] row : rows) {
				writeShorts(out, row);
			}
		}
	}

	static Item item(int kind, String name, int price, byte[] actions, short[][] params, byte[] tags) {
		Item item = new Item();
		item.kind = (short) kind;
		item.name = name;
		item.accuracy = 100;
		item.actionTypes = actions;
		item.actionParams = params;
		item.tags = tags;
		// the price in a shop
		item.proficiency = (short) price;
		return item;
	}

	// 药品: stat 0 raised by 80, used up in battle
	static Item potion() {
		return item(0x1001, "回春散", 30, new byte[] { 1, 3 }, new short[][] { { 0, 80 }, null }, new byte[] { 2, 3 });
	}

	// 药品 of health: 健康+30, 灵 at 110%
	static Item tonic() {
		return item(0x1002, "健体丹", 60, new byte[] { 7 }, new short[][] { { 30, 2 << 12 | 110 } }, null);
	}

	// 辅助: 物攻 +20% for 3 turns
	static Item charm() {
		return item(0x2001, "神力符", 50, new byte[] { 5, 3 }, new short[][] { { 3, 20, 3 }, null }, new byte[] { 2, 3 });
	}

	// a skill stone: costs 灵, an attack with an effect icon; learnt from level 1 by every species
	static Item skill(int kind, String name, int power, int cost) {
		Item item = item(kind, name, 80, new byte[] { 0 }, new short[][] { null }, new byte[] { 11, 2, 3 });
		item.accuracy = 95;
		item.power = (byte) power;
		item.statMask = 4;
		item.statValues = new short[] { (short) cost, 1, 0x7F };
		item.effects = new short[][] { { (short) (0x750 + (kind & 0xF) * 2) } };
		return item;
	}

	// equipment for the head: 物防 +5 from level 1
	static Item helmet() {
		Item item = item(0x4001, "铜头盔", 120, null, null, null);
		item.statValues = new short[] { 4 << 11 | 5, 1, 0x7F };
		return item;
	}

	static Item special(int id, String name) {
		return item(0x5000 | id, name, 40, null, null, null);
	}

	// a pet with its equipment and image; present, when given, goes first
	void writePet(DataOutputStream out, String name, int species, int element, int level, int tier, Item[] skills,
			Boolean present) throws IOException {
		if (present != null) {
			out.writeBoolean(present);
		}
		writePetStats(out, name, species, element, level, tier);
		out.writeBoolean(false);
		for (int i = 0; i < 5; i++) {
			out.writeBoolean(i < skills.length);
			if (i < skills.length) {
				Item learnt = skills[i];
				short kind = learnt.kind;
				learnt.kind = (short) (kind + 0x4000);
				learnt.write(out);
				learnt.kind = kind;
			}
		}
		for (int i = 0; i < 7; i++) {
			out.writeBoolean(false);
		}
		writeImage(out, png(48, 48, beast(species, false)));
	}

	// Pet.save's part without equipment
	static void writePetStats(DataOutputStream out, String name, int species, int element, int level, int tier)
			throws IOException {
		out.writeLong(System.currentTimeMillis());
		out.writeUTF(name);
		out.writeShort(species);
		out.writeByte(element);
		out.writeByte(level);
		out.writeInt(100 * level);
		out.writeByte(tier);
		out.writeByte(species * 3 % 20);
		out.writeByte(0);
		out.writeShort(100);
		for (int i = 0; i < 8; i++) {
			out.writeShort(i == 0 ? 60 : i < 3 ? 30 : 20 + species);
		}
		for (int i = 0; i < 3; i++) {
			out.writeShort(0);
		}
		for (int i = 0; i < 9; i++) {
			out.writeByte(i < 8 ? 5 : 0);
		}
		out.write(new byte[] { 10, 0, 0, 50, 0, 0 });
	}

	// ---- images -------------------------------------------------------------------------------

	static byte[] png(int width, int height, Consumer<Graphics2D> paint) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		paint.accept(g);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	static Consumer<Graphics2D> diamond(Color color) {
		return g -> {
			g.setColor(color);
			g.fillPolygon(new Polygon(new int[] { 0, 12, 24, 12 }, new int[] { 5, 0, 5, 10 }, 4));
			g.setColor(color.darker());
			g.drawLine(12, 9, 23, 5);
		};
	}

	// a walking figure; directions 1 and 2 face right, frames 1 and 2 swing the legs
	static Consumer<Graphics2D> figure(Color coat, int direction, int frame) {
		return g -> {
			int swing = frame == 0 ? 0 : frame == 1 ? 2 : -2;
			g.setColor(new Color(0x303030));
			g.setStroke(new BasicStroke(2));
			g.drawLine(10, 22, 10 - swing, 29);
			g.drawLine(14, 22, 14 + swing, 29);
			g.setColor(coat);
			g.fillRect(7, 11, 10, 12);
			g.setColor(new Color(0xF0C8A0));
			g.fillOval(7, 2, 10, 10);
			g.setColor(Color.BLACK);
			int eye = direction == 1 || direction == 2 ? 14 : 9;
			g.fillRect(eye, direction < 2 ? 5 : 6, 2, 2);
		};
	}

	static Consumer<Graphics2D> beast(int species, boolean wild) {
		return g -> {
			Color body = Color.getHSBColor(species / 7f, 0.6f, wild ? 0.6f : 0.9f);
			g.setColor(body);
			g.fillOval(6, 14, 36, 28);
			g.fillOval(26, 4, 18, 18);
			g.setColor(Color.BLACK);
			g.fillOval(36, 10, 4, 4);
			g.setColor(body.darker());
			g.fillRect(10, 38, 6, 10);
			g.fillRect(30, 38, 6, 10);
		};
	}

	static void writeImage(DataOutputStream out, byte[] png) throws IOException {
		out.writeShort(png.length);
		out.write(png);
	}

	static void writeImages(DataOutputStream out, Map<Integer, byte[]> images) throws IOException {
		out.writeByte(images.size());
		for (Map.Entry<Integer, byte[]> image : images.entrySet()) {
			out.writeShort(image.getKey());
			writeImage(out, image.getValue());
		}
	}
}
