import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Takes every reply NetClient matched, or the count of attempts that found none, and reads it by
 * the command that was sent. The layouts are written down once, at the top of
 * stubs/GameServer.java.
 */
final class ReplyHandler {
	// the messages received, Player kind 2 records, oldest first
	static Vector messages = new Vector();
	String account, password;

	final void onReply(byte status, DataInputStream in) {
		byte[] frame = ((ByteArrayOutputStream) Game.connection.current.sink).toByteArray();
		byte command = frame[8];
		synchronized (Game.lock) {
			clearNotice();
			if (status >= 0) {
				// on the title NetClient has shown its error already
				if (Widget.pendingSlots == Widget.primarySlots) {
					showNotice(Widget.messageTexts[11]);
				}
				return;
			}
			try {
				switch (command) {
				case 100:
					readServers(in);
					break;
				case 1:
					in.readByte();
					showNotice(in.readUTF());
					break;
				case 2:
					if (in.readByte() != 0) {
						showNotice(in.readUTF());
						break;
					}
					Game.sessionId = in.readLong();
					Game.player.userId = in.readInt();
					Game.player.gender = in.readByte();
					saveLogin();
					if (Game.player.gender < 0) {
						ListMenu genders = new ListMenu((byte) 4, Game.mainScreen, (byte) 2, (short) 16388, Widget.messageTexts[4]);
						genders.addItem("女", null);
						genders.addItem("男", null);
						genders.modal = true;
						Widget.placeInPending(genders);
						break;
					}
					// falls through: the world follows the login
				case 3:
					enterWorld(in);
					break;
				case 8:
					Game.waitSent = false;
					// falls through: the other side's action, if it sent one
				case 9:
					byte[] action = new byte[in.available()];
					in.readFully(action);
					synchronized (BattleScreen.receiveBuffer) {
						BattleScreen.receiveBuffer.write(action, 0, action.length);
					}
					break;
				case 97:
					readMap(in);
					Widget.placeInPrimary(Game.mainScreen);
					break;
				case 98:
					Game.player.position.x = in.readByte();
					Game.player.position.y = in.readByte();
					Game.player.direction = in.readByte();
					readMap(in);
					Widget.placeInPrimary(Game.mainScreen);
					break;
				case 10:
					// by the sub-command that starts the body; the messages come after
					byte sub = frame[15];
					if (sub == 68 || sub == 69) {
						Player record = new Player((byte) 0);
						record.readFrom(in);
						TextItem page = new TextItem((byte) 14);
						page.setText(sub == 68 ? record.describeDetail() : record.describe(), null);
						Widget.placeInPrimary(page);
					} else if (sub == 67) {
						showNotice(Widget.messageTexts[0]);
					} else {
						readScriptReply(in.readUTF());
					}
					for (byte count = in.readByte(); count > 0; count--) {
						Player message = new Player((byte) 2);
						message.readFrom(in);
						messages.addElement(message);
					}
					break;
				}
			} catch (Exception e) {
			}
		}
	}

	// a script's request is answered by a text to show, after which the script ends, or none
	private static void readScriptReply(String text) {
		MapScene map = Game.player.map;
		if (text.length() > 0) {
			map.texts[0] = MapScene.expandTemplate(new StringBuffer().append("u0{").append(text).append("}").toString());
			MapScene.textIndex = 0;
			MapScene.textCursor = 0;
		} else {
			map.advanceText((byte) 1);
		}
		MapScene.mode = 1;
		map.runScript();
	}

	// asks the server for a player's record (68) or his tribe (69); returns the waiting notice
	static TextItem request(byte sub, int userId) {
		try {
			Game.requestStream.writeByte(sub);
			Game.requestStream.writeInt(userId);
			Game.sendRequest();
		} catch (Exception e) {
		}
		return notice(Widget.messageTexts[1], true);
	}

	// the waiting notice is a timed text in slot 3; in the world it goes as TextItem's own do
	static void clearNotice() {
		Widget notice = Widget.pendingSlots[3];
		if (notice instanceof TextItem && ((TextItem) notice).kind == 13) {
			if (Widget.primarySlots[3] == notice) {
				Widget.removeFromPrimary(notice);
			} else {
				Widget.removeFromPending(notice);
			}
		}
	}

	static void showNotice(String text) {
		Widget.placeInPending(notice(text, false));
	}

	// a waiting notice holds the keys and stays until its reply comes
	static TextItem notice(String text, boolean waiting) {
		TextItem notice = new TextItem((byte) 13);
		notice.setTimedText(text, (byte) (waiting ? 0 : 20));
		notice.selected = waiting;
		return notice;
	}

	private static void readServers(DataInputStream in) throws Exception {
		byte count = in.readByte();
		ListMenu servers = new ListMenu((byte) 4, Widget.pendingSlots[0], count, (short) 16386, null);
		for (byte i = 0; i < count; i++) {
			servers.addItem(in.readUTF(), null).data = in.readUTF();
		}
		servers.modal = true;
		Widget.placeInPending(servers);
	}

	private void saveLogin() {
		try {
			ByteArrayOutputStream record = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(record);
			out.writeUTF(account);
			out.writeUTF(password);
			out.writeLong(Game.sessionId);
			byte[] bytes = record.toByteArray();
			RecordStore store = RecordStore.openRecordStore("a", true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			if (records.hasNextElement()) {
				store.setRecord(records.nextRecordId(), bytes, 0, bytes.length);
			} else {
				store.addRecord(bytes, 0, bytes.length);
			}
			records.destroy();
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static void enterWorld(DataInputStream in) throws Exception {
		Dialogs player = Game.player;
		player.name = in.readUTF();
		player.level = in.readByte();
		player.money = in.readInt();
		player.points = in.readInt();
		player.element = in.readByte();
		player.elementBoost = in.readByte();
		player.flags = in.readInt();
		in.readFully(player.marks);
		for (byte i = 0; i < player.storyFlags.length; i++) {
			player.storyFlags[i] = in.readLong();
		}
		player.position.x = in.readByte();
		player.position.y = in.readByte();
		player.direction = in.readByte();
		player.activeIndex = in.readByte();
		for (byte i = 0; i < 3; i++) {
			player.pets[i] = null;
			player.petImages[i] = null;
			if (in.readBoolean()) {
				player.pets[i] = new Pet(null);
				player.pets[i].load(in, true);
				player.petImages[i] = MapScene.readImage(in);
			}
		}
		for (byte i = 0; i < player.inventory.length; i++) {
			player.inventory[i] = null;
			if (in.readBoolean()) {
				player.inventory[i] = new SpiritBeast(null);
				player.inventory[i].readState(in);
			}
		}
		readMap(in);
		player.loginState = 1;
		Widget.pendingSlots = Widget.primarySlots;
		Widget.drawSlots = Widget.secondarySlots;
		Widget.placeInPrimary(Game.mainScreen);
	}

	static void readMap(DataInputStream in) throws Exception {
		MapScene map = new MapScene();
		// the map's tiles decode their images while loading, and loadMap drops that table
		MapScene.readTileImages(in);
		map.loadMap(in);
		MapScene.readTileImages(in);
		map.loadScript(in);
		Game.npcCount = in.readByte();
		Game.npcs = new Npc[Game.npcCount];
		for (byte i = 0; i < Game.npcCount; i++) {
			Game.npcs[i] = new Npc();
			in.readFully(Game.npcs[i].data);
			Game.npcs[i].labels[0] = in.readUTF();
		}
		MapScene.npcImages = new Image[in.readByte()];
		for (byte i = 0; i < MapScene.npcImages.length; i++) {
			MapScene.npcImages[i] = MapScene.readImage(in);
		}
		MapScene.shadowImage = MapScene.readImage(in);
		Game.player.walkImages = new Image[4][3];
		for (byte i = 0; i < 12; i++) {
			Game.player.walkImages[i / 3][i % 3] = MapScene.readImage(in);
		}
		Game.player.map = map;
		Game.player.mapName = map.mapName;
		MapScene.frameBuffer = null;
	}
}
