/*
 * Walks the world's main menu 24576 for one logged-in player, in name order, so earlier tests
 * leave state for later ones. mainMenu, closeMenus, page and write wrap the key sequences, and
 * BattleTest reuses mainMenu and closeMenus. Results are read from menu items, TextItem pages in
 * slot 3, ReplyHandler.messages and the server's replies. The last test logs out to the title and
 * back in with the saved login.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's entries in the world, against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.startWithServer();
		Emulator.register("amy", "pw");
		Emulator.login("amy", "pw");
	}

	static void mainMenu(int entry) throws Exception {
		// FIRE opens the menu only when slots 2 and 3 are empty, so this waits for any earlier
		// menu or text to go.
		Emulator.await("the world", () -> Widget.primarySlots[2] == null && Widget.primarySlots[3] == null);
		Emulator.press(Emulator.FIRE);
		Emulator.choose(24576, entry);
	}

	// back through the menus to the world
	static void closeMenus() throws Exception {
		// Stops after eight LEFT presses; a deeper stack stays open.
		for (int i = 0; i < 8 && Widget.primarySlots[2] instanceof ListMenu; i++) {
			Emulator.press(Emulator.LEFT);
		}
	}

	static String page() throws Exception {
		// Kind 14 marks a page among slot 3's texts. Its lines are joined with newlines, and LEFT
		// closes it before returning.
		Emulator.await("a page", () -> Widget.primarySlots[3] instanceof TextItem && ((TextItem) Widget.primarySlots[3]).kind == 14);
		TextItem page = (TextItem) Widget.primarySlots[3];
		String text = String.join("\n", page.lines);
		Emulator.press(Emulator.LEFT);
		return text;
	}

	static void write(int channel, String text) throws Exception {
		// Main menu entry 3 leads to channel menu 24580, and the chosen channel opens a TextBox.
		// The OK command goes straight to mainScreen, as a key press would send it.
		mainMenu(3);
		Emulator.choose(24580, channel);
		Emulator.await("the text box", () -> Emulator.current() instanceof TextBox);
		TextBox box = (TextBox) Emulator.current();
		box.setString(text);
		Game.mainScreen.commandAction(new Command("确定", Command.OK, 1), box);
	}

	@Test
	public void a_fireOpensTheMainMenuAndContinueClosesIt() throws Exception {
		// LEFT_SOFT opens the same menu. Entry 7 closes it and keeps the world running, without
		// the title.
		Emulator.press(Emulator.LEFT_SOFT);
		ListMenu menu = Emulator.menu(24576);
		assertEquals(9, menu.itemCount);
		assertEquals("包袱", menu.items[0].title);
		assertEquals("查看和使用物品", menu.items[0].message);
		Emulator.choose(24576, 7);
		assertNull(Widget.primarySlots[2]);
		// the world goes on, and the title is not shown
		assertSame(Game.mainScreen, Widget.primarySlots[0]);
		assertSame(Widget.primarySlots, Widget.pendingSlots);
	}

	@Test
	public void b_theBagUsesAnItemOnAPetAndReopensItsKindsWithNewCounts() throws Exception {
		// Starting at 10 makes the potion's effect visible: 10 becomes 90.
		Game.player.pets[0].potentials[0] = 10;
		mainMenu(0);
		ListMenu kinds = Emulator.menu(24577);
		assertEquals("药品", kinds.items[0].title);
		assertEquals("2种", kinds.items[0].message);
		Emulator.choose(24577, 0);
		ListMenu items = Emulator.menu(32256);
		assertEquals("回春散", items.items[0].title);
		Emulator.choose(32256, 0);
		ListMenu pets = Emulator.menu(28676);
		assertTrue(pets.title.startsWith("对哪只灵兽使用回春散"));
		Emulator.choose(28676, 0);
		assertEquals(90, Game.player.pets[0].potentials[0]);
		// The kind list reopens with recounted entries; here the medicine kind still reads 2种.
		assertEquals("2种", Emulator.menu(24577).items[0].message);
		closeMenus();
	}

	@Test
	public void c_petsAndTheElderShowThePetsWithTheirStats() throws Exception {
		mainMenu(1);
		ListMenu pets = Emulator.menu(24578);
		assertEquals("小白", pets.items[0].title);
		assertTrue(pets.items[0].message.contains("种族：兔"));
		closeMenus();
		// The elder's entry 6 shows the same pet list 24578, where the second pet appears.
		WorldTest.elder();
		Emulator.choose(16386, 6);
		assertEquals("阿黄", Emulator.menu(24578).items[1].title);
		closeMenus();
	}

	@Test
	public void d_messagesGoOutOnTheirChannelAndComeBackToRead() throws Exception {
		// The first send waits for two held messages. An immediate second send is refused with
		// messageTexts[12], which clears by itself before channel 1 brings the total to 4.
		write(0, "大家好");
		Emulator.await("the message back", () -> ReplyHandler.messages.size() == 2);
		write(0, "又来了");
		Emulator.await("the refusal", () -> Widget.primarySlots[3] instanceof TextItem && Widget.messageTexts[12].equals(((TextItem) Widget.primarySlots[3]).lines[0]));
		Emulator.await("it to go", () -> Widget.primarySlots[3] == null);
		write(1, "有人吗");
		Emulator.await("the answer", () -> ReplyHandler.messages.size() == 4);
		mainMenu(2);
		// On reading, entry 1 lists channel-0 messages with sender and id, entry 0 lists ones
		// titled 系统 and 衙役, and entry 2 has none.
		Emulator.choose(24579, 1);
		ListMenu common = Emulator.menu(24592);
		assertEquals(2, common.itemCount);
		assertEquals("四方消息\n来自:amy(" + Game.player.userId + ")\n大家好", common.items[0].message);
		Emulator.press(Emulator.LEFT);
		Emulator.choose(24579, 0);
		ListMenu own = Emulator.menu(24592);
		assertEquals("系统", own.items[0].title);
		assertEquals("衙役", own.items[1].title);
		Emulator.press(Emulator.LEFT);
		Emulator.choose(24579, 2);
		Emulator.await("the refusal", () -> Widget.primarySlots[3] instanceof TextItem && "没有消息".equals(((TextItem) Widget.primarySlots[3]).lines[0]));
		closeMenus();
	}

	@Test
	public void e_aNearbyPlayerTheTribeAndOnesOwnProfileComeFromTheServer() throws Exception {
		// Entries 4, 5 and 6 fetch a nearby player, the tribe and the player's own profile; each
		// page is checked by its opening lines.
		mainMenu(4);
		Emulator.choose(24581, 0);
		assertEquals("小红", Emulator.menu(24593).items[1].title);
		Emulator.choose(24593, 0);
		Emulator.choose(24594, 0);
		assertTrue(page().startsWith("路人甲(2001)\n性别:男"));
		mainMenu(5);
		assertTrue(page().startsWith("名称:青龙部\n宗旨:同心协力"));
		mainMenu(6);
		Emulator.choose(24583, 0);
		assertTrue(page().startsWith("amy(" + Game.player.userId + ")\n性别:男\n等级:5"));
	}

	@Test
	public void f_settingsToggleTheOtherPlayers() throws Exception {
		mainMenu(6);
		// Settings entry 1 flips bit 2 of the player flags, and the item's message switches
		// between messageTexts[9] and [10] to match.
		Emulator.choose(24583, 1);
		assertEquals(Widget.messageTexts[9], Emulator.menu(24595).items[0].message);
		Emulator.choose(24595, 0);
		assertEquals(0, Game.player.flags & 2);
		mainMenu(6);
		Emulator.choose(24583, 1);
		assertEquals(Widget.messageTexts[10], Emulator.menu(24595).items[0].message);
		Emulator.choose(24595, 0);
		assertEquals(2, Game.player.flags & 2);
	}

	@Test
	public void g_theHomeCharmTakesThePlayerToTheLastTown() throws Exception {
		// Reaches the field as BattleTest does, then uses the first item of bag kind 4. Once it is
		// confirmed, the player lands in 青石村 at x 11, and the stack reads 1.
		WorldTest.place(9, 6, 3);
		WorldTest.step(Emulator.LEFT);
		Emulator.choose(16386, 0);
		Emulator.await("the field", () -> "野外".equals(Game.player.mapName) && Widget.primarySlots[0] == Game.mainScreen);
		mainMenu(0);
		Emulator.choose(24577, 4);
		Emulator.choose(32256, 0);
		ListMenu sure = Emulator.menu(28706);
		assertEquals("确定要回到最近去过的城镇吗?", sure.title);
		Emulator.choose(28706, 0);
		Emulator.await("the town", () -> "青石村".equals(Game.player.mapName) && Widget.primarySlots[0] == Game.mainScreen);
		assertEquals(11, Game.player.position.x);
		assertEquals(1, Game.player.inventory[Dialogs.indexOf(Game.player.inventory, (short) 0x5000)].quantity);
	}

	@Test
	public void h_returningToTheTitleLogsOutAndTheSavedLoginGoesStraightToTheWorld() throws Exception {
		// Entry 8 logs out: loginState drops to 0 and the title opens on entry 0, and continuing
		// without a game is refused with a notice.
		mainMenu(8);
		assertEquals(0, Emulator.menu(16384).cursor);
		assertEquals(0, Game.player.loginState);
		Emulator.choose(16384, 3);
		Emulator.await("the notice", () -> Widget.pendingSlots[3] instanceof TextItem && "还没有开始游戏".equals(((TextItem) Widget.pendingSlots[3]).lines[0]));
		Emulator.choose(16384, 0);
		Emulator.choose(16386, 0);
		// the form filled from record store "a", and amy has her gender: no question
		Emulator.await("the form", () -> Emulator.current() instanceof Form);
		Form form = (Form) Emulator.current();
		assertEquals("amy", ((TextField) form.get(0)).getString());
		assertEquals("pw", ((TextField) form.get(1)).getString());
		// The prefilled form is submitted as is and goes straight to the world.
		Emulator.submit(true);
		Emulator.await("the world", () -> Widget.primarySlots[0] == Game.mainScreen && Widget.pendingSlots == Widget.primarySlots);
		assertEquals(1, Game.player.loginState);
	}
}
