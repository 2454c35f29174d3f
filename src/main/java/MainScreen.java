import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The world screen in primary slot 0: it draws the map, walks the player, and takes the menus and
 * texts that name it as owner and the commands of the forms and text boxes.
 */
final class MainScreen extends Widget implements CommandListener {
	// the map step of each direction: 0 -y, 1 -x, 2 +y, 3 +x
	static final byte[][] STEPS = { { 0, -1 }, { -1, 0 }, { 0, 1 }, { 1, 0 } };

	final void draw(Graphics g) {
		Dialogs player = Game.player;
		g.setColor(0);
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		if (player.map == null || MapScene.frameBuffer == null) {
			return;
		}
		// while a step scrolls, the picture lags behind the player as drawUnits' figures do
		g.drawImage(MapScene.frameBuffer, 12 * player.moveState / 2 * Game.directionSign((byte) (player.direction % 3)) - 12,
				5 * player.moveState / 2 * Game.directionSign((byte) (player.direction / 2)) - 10, 0);
		player.map.drawUnits(g);
	}

	final void update() {
		Dialogs player = Game.player;
		MapScene map = player.map;
		if (map == null) {
			return;
		}
		if (Game.leaveRequested) {
			Game.leaveRequested = false;
			map.handleNameInput();
			return;
		}
		if (Dialogs.dirty || MapScene.frameBuffer == null) {
			Dialogs.dirty = false;
			map.renderScene(player);
		}
		if (player.moveState > 0) {
			if (--player.moveState > 0) {
				map.animateMove(player);
			} else {
				afterStep(map);
			}
			return;
		}
		// a menu of the player's own lies over the world
		if (Game.refreshScreen) {
			Game.refreshScreen = false;
			return;
		}
		int key;
		synchronized (Game.keys) {
			key = Game.keys.poll(Game.keyArg, Game.keyFlags);
			Game.keys.retain = false;
		}
		byte direction;
		switch (key) {
		case 1:
			direction = 0;
			break;
		case 5:
			direction = 1;
			break;
		case 6:
			direction = 2;
			break;
		case 2:
			direction = 3;
			break;
		default:
			return;
		}
		player.direction = direction;
		short x = (short) (player.position.x + STEPS[direction][0]);
		short y = (short) (player.position.y + STEPS[direction][1]);
		if (x < 0 || y < 0 || x >= map.mapWidth || y >= map.mapHeight) {
			return;
		}
		player.lastPosition.set(player.position);
		player.position.x = x;
		player.position.y = y;
		player.moveState = 2;
		map.animateMove(player);
	}

	// a step ends: the event ahead runs, else the steps to an encounter count down
	private static void afterStep(MapScene map) {
		map.handleTap(Game.player);
		if (MapScene.mode == 0 && map.scratch[1] > 0 && --map.delay <= 0) {
			map.spawnUnit((byte) Game.random(map.scratch[1] - 1), (byte) -1, (byte) -1);
		}
	}

	final void attach(Widget child, byte code) {
		MapScene map = Game.player.map;
		if (code == 16) {
			// a script's text was closed
			map.advanceText((byte) 1);
			map.runScript();
			return;
		}
		ListMenu source = (ListMenu) child;
		Record chosen = source.items[source.cursor];
		try {
			switch (source.offset) {
			case 16386:
				map.advanceText((byte) chosen.code);
				map.runScript();
				break;
			case 16387:
				if (source.cursor == 0) {
					map.advanceText((byte) 1);
					map.runScript();
					break;
				}
				if (Game.player.money < chosen.code) {
					ReplyHandler.showNotice("四方币不足");
				} else if (Game.player.addItem((SpiritBeast) chosen.data, Game.player.inventory)) {
					Game.player.money -= chosen.code;
					ReplyHandler.showNotice(new StringBuffer().append("购买了").append(chosen.title).toString());
				} else {
					ReplyHandler.showNotice("包袱已满");
				}
				Widget.placeInPrimary(source);
				break;
			case 16388:
				Game.player.gender = source.cursor;
				Game.requestStream.writeByte(source.cursor);
				Game.connection.send((byte) 3, Game.session);
				ReplyHandler.showNotice(Widget.messageTexts[1], true);
				break;
			}
		} catch (Exception e) {
		}
	}

	public void commandAction(Command command, Displayable screen) {
		synchronized (Game.lock) {
			try {
				boolean ok = command.getCommandType() == Command.OK;
				if (ok && Game.inputMode == 57) {
					Form form = (Form) screen;
					String account = ((TextField) form.get(0)).getString();
					String password = ((TextField) form.get(1)).getString();
					String refusal = null;
					if (account.length() == 0) {
						refusal = "账号不能为空";
					} else if (!password.equals(((TextField) form.get(2)).getString())) {
						refusal = "两次输入的密码不一致";
					}
					if (refusal != null) {
						Display.getDisplay(Game.midlet).setCurrent(new Alert(null, refusal, null, AlertType.ERROR), form);
						return;
					}
					Game.requestStream.writeUTF(account);
					Game.requestStream.writeUTF(password);
					Game.requestStream.writeUTF(((TextField) form.get(3)).getString());
					Game.connection.send((byte) 1, Game.session);
				} else if (ok && Game.inputMode == 49) {
					Form form = (Form) screen;
					Game.handler.account = ((TextField) form.get(0)).getString();
					Game.handler.password = ((TextField) form.get(1)).getString();
					Game.requestStream.writeUTF(Game.handler.account);
					Game.requestStream.writeUTF(Game.handler.password);
					Game.requestStream.writeLong(Game.sessionId);
					Game.connection.send((byte) 2, Game.session);
				} else if (ok && Game.inputMode == 64) {
					Game.requestStream.writeByte(66);
					Game.requestStream.writeInt(Game.inputTarget);
					Game.requestStream.writeUTF(((TextBox) screen).getString());
					Game.sendRequest();
				}
				if (ok) {
					ReplyHandler.showNotice(Widget.messageTexts[1], true);
				}
			} catch (Exception e) {
			}
			Game.setDisplay(Game.display);
		}
	}
}
