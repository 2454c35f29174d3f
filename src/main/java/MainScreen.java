/*
 * Each tick, update does only the first of these that applies: handle a pending leave, re-render
 * the map picture when it is marked dirty or missing, advance a two-tick step, or read one key to
 * open the main menu or start a step. draw paints that picture shifted by the step's phase, then
 * the units. attach takes the chosen entry of each menu that names this screen as owner and
 * dispatches on its menuId; menus opened through open keep a pendingMenu link back, so later
 * stages can reach earlier choices. commandAction takes OK on the register and login forms and on
 * the message boxes; it writes the request into Game.requestStream, sends it, and hands the
 * display back to the canvas. Game.inputMode and Game.inputTarget must be set before a box is
 * shown, because commandAction reads them.
 */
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
	// the channels of Player.CHANNELS that each page of 查看消息 reads, and those 发送消息 writes to
	static final String[] PAGES = { "025", "14", "6", "3" };
	/**
	 * Picked by the 发送消息 cursor: the channel is charAt(cursor) - '0', so cursor 2 writes to
	 * channel 6.
	 */
	static final String WRITTEN = "4163";
	// when the last 四方 message went
	static long shoutTime;

	final void draw(Graphics g) {
		Dialogs player = Game.player;
		g.setColor(0);
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		// Until a map has arrived and update has rendered its picture, only the black fill shows.
		if (player.map == null || MapScene.frameBuffer == null) {
			return;
		}
		// while a step scrolls, the picture lags behind the player as drawUnits' figures do
		g.drawImage(MapScene.frameBuffer, 12 * player.moveState / 2 * Game.directionSign((byte) (player.direction % 3)) - 12,
				5 * player.moveState / 2 * Game.directionSign((byte) (player.direction / 2)) - 10, 0);
		// The offset above, for moveState 1 and direction 3: the x sign is -1 because 3 % 3 is 0,
		// giving 12 * 1 / 2 * -1 - 12 = -18; the y sign is 1, giving 5 * 1 / 2 - 10 = -8. At rest
		// the offset is -12, -10.
		player.map.drawUnits(g);
	}

	final void update() {
		Dialogs player = Game.player;
		MapScene map = player.map;
		if (map == null) {
			return;
		}
		if (Game.leaveRequested) {
			// The flag is cleared before travel, so a leave runs once.
			Game.leaveRequested = false;
			map.travel();
			return;
		}
		// readMap sets frameBuffer to null, so each new map is rendered here before its first
		// step.
		if (Dialogs.dirty || MapScene.frameBuffer == null) {
			Dialogs.dirty = false;
			map.renderScene(player);
		}
		if (player.moveState > 0) {
			// moveState starts at 2: the tick that takes it to 1 animates, and the tick that takes
			// it to 0 ends the step. No key is read while a step runs.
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
			// Game.run sets retain back to true on every tick before refreshAll.
			key = Game.keys.poll(Game.heldKey, Game.keyTime);
			Game.keys.retain = false;
		}
		byte direction;
		// Game actions from keyPressed: FIRE or the left soft key opens the menu, the four
		// directions pick a STEPS row, and any other key is dropped.
		switch (key) {
		case 8:
		case 110:
			Widget.placeInPrimary(Dialogs.createMenu((short) 24576, (byte) 0, (byte) 9));
			return;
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
		// The player turns before the bounds check, so a step off the map still changes his
		// facing.
		player.direction = direction;
		short x = (short) (player.position.x + STEPS[direction][0]);
		short y = (short) (player.position.y + STEPS[direction][1]);
		if (x < 0 || y < 0 || x >= map.mapWidth || y >= map.mapHeight) {
			return;
		}
		player.lastPosition.set(player.position);
		player.position.x = x;
		player.position.y = y;
		// The position jumps to the new tile now; the two ticks counted down above only animate.
		player.moveState = 2;
		map.animateMove(player);
	}

	// a step ends: the event ahead runs, else the steps to an encounter count down
	private static void afterStep(MapScene map) {
		map.lookAhead(Game.player);
		// Encounters come only in mode 0 on maps with scratch[1] > 0. For scratch[1] = 3,
		// random(2) picks unit 0, 1 or 2 when delay runs out.
		if (MapScene.mode == 0 && map.scratch[1] > 0 && --map.delay <= 0) {
			map.spawnUnit((byte) Game.random(map.scratch[1] - 1), (byte) -1, (byte) -1);
		}
	}

	/**
	 * Code 16 is a closed script text; any other code means the child is a ListMenu whose cursor
	 * entry was chosen.
	 */
	final void attach(Widget child, byte code) {
		MapScene map = Game.player.map;
		if (code == 16) {
			// a script's text was closed; a step taken while it showed may have left no script
			if (MapScene.textIndex >= 0) {
				map.advanceText((byte) 1);
				map.runScript();
			} else {
				MapScene.mode = 0;
			}
			return;
		}
		ListMenu source = (ListMenu) child;
		Record chosen = source.items[source.cursor];
		// Any exception in a handler is swallowed and the screen stays as it was.
		try {
			switch (source.menuId) {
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
				// In the shop, code is the price and data the item. Money is taken only after
				// addItem finds room, and the shop list is shown again afterwards.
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
			case 24576:
				// the main menu: 继续游戏 only closes it, 返回主菜单 logs out to the title
				if (source.cursor == 8) {
					Game.player.loginState = 0;
					Widget.resetPending = true;
				} else if (source.cursor < 7) {
					open(Dialogs.createDialog(source.cursor), source, null);
				}
				break;
			case 24577:
				// buildItemMenu gives null when the bag has no item of that type, so the notice
				// appears instead.
				open(Game.player.buildItemMenu(source), source, "没有物品");
				break;
			case 32256:
				Game.player.inventory[chosen.code].useOn(source, (byte) 1);
				break;
			case 28676:
				// Each later stage of using an item reaches the chosen bag item through
				// pendingMenu: one menu back here, two back below.
				item(source.pendingMenu).useOn(source, (byte) 2);
				break;
			case 28677:
				item(source.pendingMenu.pendingMenu).useOn(source, (byte) 3);
				break;
			case 28706:
				if (source.cursor == 0) {
					// Only cursor 0 confirms. The item is consumed before command 98 goes, and the
					// reply to 98 places the player on a map.
					Game.player.consumeItem(item(source.pendingMenu).kind, Game.player.inventory);
					Game.connection.send((byte) 98, Game.session);
					Widget.placeInPrimary(ReplyHandler.notice(Widget.messageTexts[1], true));
				}
				break;
			case 24579:
				// The list is sized for all messages but filled only with those on this page's
				// channels, so itemCount decides whether it opens.
				ListMenu read = new ListMenu((byte) 4, this, (byte) ReplyHandler.messages.size(), (short) 24592, null);
				for (short i = 0; i < ReplyHandler.messages.size(); i++) {
					Player message = (Player) ReplyHandler.messages.elementAt(i);
					// The channel is in bits 16..23; channel 5 gives '5', found in page 0's "025".
					if (PAGES[source.cursor].indexOf('0' + (message.stats[0] >>> 16 & 0xFF)) >= 0) {
						read.addItem(message.texts[0], message.describeMessage());
					}
				}
				open(read.itemCount > 0 ? read : null, source, "没有消息");
				break;
			case 24580:
				TextBox box = new TextBox(chosen.title, null, 100, 0);
				box.setCommandListener(this);
				box.addCommand(new Command("确定", 4, 1));
				box.addCommand(new Command("取消", 3, 2));
				// Set before the box shows, because commandAction reads both.
				Game.inputMode = 65;
				Game.inputTarget = WRITTEN.charAt(source.cursor) - '0';
				Game.setDisplay(box);
				break;
			case 24581:
				ListMenu players = new ListMenu((byte) 4, this, Game.npcCount, (short) 24593, null);
				for (byte i = 0; i < Game.npcCount; i++) {
					players.addItem(Game.npcs[i].labels[0], null).code = i;
				}
				open(Game.npcCount > 0 ? players : null, source, "附近没有玩家");
				break;
			case 24593:
				ListMenu actions = Dialogs.createMenu((short) 24594, (byte) 37, (byte) 1);
				actions.items[0].code = chosen.code;
				open(actions, source, null);
				break;
			case 24594:
				byte[] data = Game.npcs[chosen.code].data;
				// The user id is built big-endian from data[2..5]: bytes 0, 0, 1, 2 give 258.
				Widget.placeInPrimary(ReplyHandler.request((byte) 68, (data[2] & 0xFF) << 24 | (data[3] & 0xFF) << 16 | (data[4] & 0xFF) << 8 | data[5] & 0xFF));
				break;
			case 24583:
				if (source.cursor == 0) {
					Widget.placeInPrimary(ReplyHandler.request((byte) 68, Game.player.userId));
				} else {
					ListMenu settings = new ListMenu((byte) 4, this, (byte) 1, (short) 24595, null);
					// The value shows the current state of flags bit 0x2, which 24595 toggles.
					settings.addItem("显示其他玩家", Widget.messageTexts[(Game.player.flags & 2) != 0 ? 9 : 10]);
					open(settings, source, null);
				}
				break;
			case 24595:
				Game.player.flags ^= 2;
				ReplyHandler.showNotice(Widget.messageTexts[0]);
				break;
			case 16388:
				Game.player.gender = source.cursor;
				// The chosen gender is sent as command 3; the reply to 3 enters the world.
				Game.requestStream.writeByte(source.cursor);
				Game.connection.send((byte) 3, Game.session);
				Widget.placeInPending(ReplyHandler.notice(Widget.messageTexts[1], true));
				break;
			}
		} catch (Exception e) {
		}
	}

	// a menu opened from another goes back to it; none, and the notice says why
	private static void open(Widget widget, ListMenu source, String none) {
		// The back link lets later stages and the return path find the menu this one came from.
		if (widget instanceof ListMenu) {
			((ListMenu) widget).pendingMenu = source;
		}
		if (widget != null) {
			Widget.placeInPrimary(widget);
		} else if (none != null) {
			ReplyHandler.showNotice(none);
		}
	}

	// the bag's item chosen in a list of them
	private static SpiritBeast item(ListMenu menu) {
		return Game.player.inventory[menu.items[menu.cursor].code];
	}

	public void commandAction(Command command, Displayable screen) {
		synchronized (Game.lock) {
			try {
				// Only OK acts; a cancel just falls through to the canvas.
				boolean ok = command.getCommandType() == Command.OK;
				if (ok && Game.inputMode == 57) {
					Form form = (Form) screen;
					String account = ((TextField) form.get(0)).getString();
					String password = ((TextField) form.get(1)).getString();
					String refusal = null;
					// Field 0 is the account, fields 1 and 2 the password and its repeat; field 3
					// is sent unchecked.
					if (account.length() == 0) {
						refusal = "账号不能为空";
					} else if (!password.equals(((TextField) form.get(2)).getString())) {
						refusal = "两次输入的密码不一致";
					}
					if (refusal != null) {
						// The alert goes back to the form, and the early return skips the switch
						// to the canvas.
						Display.getDisplay(Game.midlet).setCurrent(new Alert(null, refusal, null, AlertType.ERROR), form);
						return;
					}
					Game.requestStream.writeUTF(account);
					Game.requestStream.writeUTF(password);
					Game.requestStream.writeUTF(((TextField) form.get(3)).getString());
					Game.connection.send((byte) 1, Game.session);
				} else if (ok && Game.inputMode == 49) {
					Form form = (Form) screen;
					// Kept on the handler so that saveLogin can store them once reply 2 succeeds.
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
				} else if (ok && Game.inputMode == 65) {
					long now = System.currentTimeMillis();
					// Channel 4 allows one message per 30000 ms; a refusal clears ok so no waiting
					// notice is shown.
					if (Game.inputTarget == 4 && now - shoutTime < 30000) {
						ReplyHandler.showNotice(Widget.messageTexts[12]);
						ok = false;
					} else {
						if (Game.inputTarget == 4) {
							shoutTime = now;
						}
						// a message: its channel in bits 16..23, the sender's id, name and the text
						Player message = new Player((byte) 2);
						message.stats[0] = Game.inputTarget << 16;
						message.stats[1] = Game.player.userId;
						message.texts[0] = Game.player.name;
						message.texts[1] = ((TextBox) screen).getString();
						Game.requestStream.writeByte(67);
						message.writeTo(Game.requestStream);
						Game.sendRequest();
					}
				}
				if (ok) {
					// onReply clears this waiting notice when the answer arrives.
					Widget.placeInPending(ReplyHandler.notice(Widget.messageTexts[1], true));
				}
			} catch (Exception e) {
			}
			Game.setDisplay(Game.display);
		}
	}
}
