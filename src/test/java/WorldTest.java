/*
 * Runs the world against Emulator.startWithServer, with one account registered and logged in once
 * for the class. The methods run in name order, and each builds on what the earlier ones leave,
 * such as money and the story flag for the greeting. place moves the player under Game.lock and
 * resets hover and script mode. step presses a key and waits for moveState 0. said waits for a
 * text in primary slot 2. elder walks onto the event and passes the greeting only while bit 2 of
 * storyFlags[0] is clear.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The world: the map drawn and walked, and the stand-in's events run by the script interpreter. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.startWithServer();
		Emulator.register("amy", "pw");
		Emulator.login("amy", "pw");
	}

	static void place(int x, int y, int direction) {
		synchronized (Game.lock) {
			Game.player.position.x = x;
			Game.player.position.y = y;
			Game.player.direction = (byte) direction;
			MapScene.hoverPos = null;
			MapScene.mode = 0;
			Dialogs.dirty = true;
		}
	}

	static void step(int key) throws Exception {
		Emulator.press(key);
		Emulator.await("the step", () -> Game.player.moveState == 0);
	}

	static String said() throws Exception {
		Emulator.await("a text", () -> Widget.primarySlots[2] instanceof TextItem);
		return String.join("", ((TextItem) Widget.primarySlots[2]).lines);
	}

	// greets once, then opens the elder's menu
	static ListMenu elder() throws Exception {
		place(4, 5, 2);
		step(Emulator.DOWN);
		// Bit 2 of storyFlags[0] is set once the greeting has run; until then, two texts have to
		// be passed with fire.
		if ((Game.player.storyFlags[0] & 2) == 0) {
			said();
			Emulator.press(Emulator.FIRE);
			said();
			Emulator.press(Emulator.FIRE);
		}
		return (ListMenu) Emulator.menu(16386);
	}

	static int rgb(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte, so pixels compare as plain RGB.
		return pixel[0] & 0xFFFFFF;
	}

	@Test
	public void a_theWorldIsLoadedAndDrawnWithTheOtherPlayers() throws Exception {
		assertEquals(14, Game.player.map.mapWidth);
		assertEquals(2, Game.npcCount);
		assertEquals("路人甲", Game.npcs[0].labels[0]);
		assertEquals(2, MapScene.npcImages.length);
		Emulator.await("the map drawn", () -> MapScene.frameBuffer != null);
		Image screen = Image.createImage(Game.screenWidth, Game.screenHeight);
		synchronized (Game.lock) {
			Widget.drawAll(screen.getGraphics());
		}
		// the player's coat, under the screen's middle
		assertEquals(0xE0A020, rgb(screen, Game.playerScreenPos.x, Game.playerScreenPos.y - 15));
		// 路人甲 stands at 5, 3: his coat, and his name when others are shown
		int x = Game.playerScreenPos.x - 12 * (6 - 3 - (3 - 5)), y = Game.playerScreenPos.y - 5 * (3 - 5 + 6 - 3);
		// From the screen position of the player, x = px - 12 * (6 - 3 - (3 - 5)) = px - 60 and y
		// = py - 5 * (3 - 5 + 6 - 3) = py - 5, and 15 pixels up is the coat.
		assertEquals(0x3060C0, rgb(screen, x, y - 15));
		Image hidden = Image.createImage(Game.screenWidth, Game.screenHeight);
		synchronized (Game.lock) {
			// Clearing bit 2 of the player's flags hides the others, and it is set again before
			// the lock is released.
			Game.player.flags &= ~2;
			Widget.drawAll(hidden.getGraphics());
			Game.player.flags |= 2;
		}
		assertNotEquals(0x3060C0, rgb(hidden, x, y - 15));
	}

	@Test
	public void b_arrowsTurnAndStepThePlayerButNotOffTheMap() throws Exception {
		place(3, 6, 2);
		// One LEFT from facing 2 turns the player to 3 and starts the step at once: position.x is
		// already 4 while lastPosition.x keeps 3.
		Emulator.press(Emulator.LEFT);
		assertEquals(3, Game.player.direction);
		assertEquals(4, Game.player.position.x);
		assertEquals(3, Game.player.lastPosition.x);
		Emulator.await("the step's end", () -> Game.player.moveState == 0);
		place(0, 6, 3);
		// From x 0, RIGHT turns the player to 1 but x stays 0, because the step would leave the
		// map.
		step(Emulator.RIGHT);
		assertEquals(1, Game.player.direction);
		assertEquals(0, Game.player.position.x);
		step(Emulator.DOWN);
		assertEquals(7, Game.player.position.y);
	}

	@Test
	public void c_theEventAheadSpeaksAndWalkingAwayClosesItsText() throws Exception {
		int money = Game.player.money;
		place(4, 5, 2);
		step(Emulator.DOWN);
		// Stepping DOWN from 4, 5 meets the event ahead, whose text opens already selected.
		assertTrue(said().contains("欢迎来到青石村"));
		assertTrue(((TextItem) Widget.primarySlots[2]).selected);
		Emulator.press(Emulator.FIRE);
		assertTrue(said().startsWith("初次见面"));
		// Passing the first text runs the rest of the script: money rises by 100 and marks[1]
		// becomes 1.
		assertEquals(money + 100, Game.player.money);
		assertEquals(1, Game.player.marks[1]);
		step(Emulator.UP);
		step(Emulator.UP);
		step(Emulator.UP);
		// Three steps away close the text in slot 2.
		assertNull(Widget.primarySlots[2]);
	}

	@Test
	public void d_theShopSellsForTheMarkedUpPriceAndRefusesTooLittleMoney() throws Exception {
		elder();
		Emulator.choose(16386, 0);
		ListMenu shop = Emulator.menu(16387);
		assertEquals("回春散", shop.items[1].title);
		// The row's code is the marked-up price: 30 * 120 / 100 = 36.
		assertEquals(30 * 120 / 100, shop.items[1].code);
		Game.player.money = 40;
		Emulator.choose(16387, 1);
		// 40 - 36 leaves 4, and the bag then holds 3 of 0x1001, since quantity - 2 equals 1.
		assertEquals(4, Game.player.money);
		assertEquals(1, Game.player.inventory[Dialogs.indexOf(Game.player.inventory, (short) 0x1001)].quantity - 2);
		Emulator.choose(16387, 1);
		// With 4 left, a second purchase is refused and money stays at 4.
		Emulator.await("the refusal", () -> Widget.primarySlots[3] instanceof TextItem && "四方币不足".equals(((TextItem) Widget.primarySlots[3]).lines[0]));
		assertEquals(4, Game.player.money);
		Emulator.choose(16387, 0);
		// Entry 0 leaves the shop, the script ends with mode 0, and slot 2 empties.
		Emulator.await("the script's end", () -> MapScene.mode == 0 && Widget.primarySlots[2] == null);
	}

	@Test
	public void e_aScriptRequestShowsTheReplyOrGoesOn() throws Exception {
		elder();
		Emulator.choose(16386, 3);
		// Entries 3 and 5 of the elder's menu each end with a text that fire passes.
		assertTrue(said().startsWith("村长的钟敲了"));
		Emulator.press(Emulator.FIRE);
		elder();
		Emulator.choose(16386, 5);
		assertTrue(said().startsWith("村长:"));
		Emulator.press(Emulator.FIRE);
	}

	@Test
	public void f_aTextBoxSendsItsTextToTheScript() throws Exception {
		elder();
		Emulator.choose(16386, 4);
		Emulator.await("the text box", () -> Emulator.current() instanceof TextBox);
		TextBox box = (TextBox) Emulator.current();
		// While the box is open, Game.inputTarget is 0x102, and OK goes through
		// mainScreen.commandAction as the device's command would.
		assertEquals(0x102, Game.inputTarget);
		box.setString("你好");
		Game.mainScreen.commandAction(new Command("确定", Command.OK, 1), box);
		assertEquals("村长记下了:你好", said());
		Emulator.press(Emulator.FIRE);
	}

	@Test
	public void g_leavingMovesOnTheMapOrLoadsAnother() throws Exception {
		synchronized (Game.lock) {
			// Run directly, c1 with this map's name moves the player within it to 2, 9.
			Game.player.map.texts[1] = "c1{青石村|2|9|1}";
			MapScene.textIndex = 1;
			MapScene.textCursor = 0;
			MapScene.mode = 1;
			Game.player.map.runScript();
		}
		Emulator.await("the move", () -> Game.player.position.x == 2 && Game.player.position.y == 9);
		MapScene village = Game.player.map;
		place(9, 6, 3);
		step(Emulator.LEFT);
		Emulator.choose(16386, 0);
		// Stepping LEFT from 9, 6 opens a menu whose entry 0 loads a new map, 野外, where the player
		// stands at x 3 facing 2 and the map has four script codes.
		Emulator.await("the field", () -> Game.player.map != village && Widget.primarySlots[0] == Game.mainScreen);
		assertEquals("野外", Game.player.mapName);
		assertEquals(3, Game.player.position.x);
		assertEquals(2, Game.player.direction);
		assertEquals(4, Game.player.map.scriptCodes.length);
	}
}
