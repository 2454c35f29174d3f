/*
 * Drives the title screen through an emulator started once for the class, pressing keys on the
 * canvas and reading results from Widget.pendingSlots. choose brings the cursor back to 0 and then
 * forward to the entry before pressing fire, and each test ends back at the title menu for the
 * next one. resetTitle rebuilds the title under Game.lock and watches for the transition flash
 * while it waits. The last test calls Game.wrapText directly.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title screen's jobs, each through App, Game's loop and keys on the canvas. */
public class TitleTest {
	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.start("Game-Flags: 256", "Game-Server: 127.0.0.1:1/");
	}

	static ListMenu titleMenu() throws Exception {
		// The title menu is the ListMenu with menuId 16384 in pending slot 2, and waiting lets the
		// loop thread finish building it.
		Emulator.await("the title menu", () -> Widget.pendingSlots[2] instanceof ListMenu && ((ListMenu) Widget.pendingSlots[2]).menuId == 16384);
		return (ListMenu) Widget.pendingSlots[2];
	}

	static void choose(int entry) throws Exception {
		ListMenu menu = titleMenu();
		// Pressing LEFT cursor times brings the cursor to 0 from wherever an earlier test left it,
		// so RIGHT entry times lands on the entry.
		Emulator.press(Emulator.LEFT, menu.cursor);
		Emulator.press(Emulator.RIGHT, entry);
		assertEquals(entry, menu.cursor);
		Emulator.press(Emulator.FIRE);
	}

	@Test
	public void programStartsOnTheTitleMenu() throws Exception {
		Emulator.await("the canvas shown", () -> Game.display.isShown());
		ListMenu menu = titleMenu();
		assertEquals(33, menu.kind);
		assertEquals(5, menu.itemCount);
		assertEquals("开始游戏", menu.items[0].title);
		// Slot 0 behind the menu holds a BattleScreen.
		assertTrue(Widget.pendingSlots[0] instanceof BattleScreen);
	}

	@Test
	public void helpPagesOnAndBackAndCloses() throws Exception {
		choose(2);
		Emulator.await("the help text", () -> Widget.pendingSlots[3] instanceof TextItem);
		TextItem help = (TextItem) Widget.pendingSlots[3];
		assertEquals(14, help.kind);
		assertEquals(0, help.scrollIndex);
		Emulator.press(Emulator.DOWN);
		// One DOWN scrolls a whole page, visibleLines, and UP scrolls it back.
		assertEquals(help.visibleLines, help.scrollIndex);
		Emulator.press(Emulator.UP);
		assertEquals(0, help.scrollIndex);
		Emulator.press(Emulator.LEFT);
		assertNull(Widget.pendingSlots[3]);
		// After the help closes, the menu's cursor is still on entry 2.
		assertEquals(2, titleMenu().cursor);
	}

	@Test
	public void continueBeforeLoginSaysNotStarted() throws Exception {
		choose(3);
		Emulator.await("the notice", () -> Widget.pendingSlots[3] instanceof TextItem);
		TextItem notice = (TextItem) Widget.pendingSlots[3];
		assertEquals("还没有开始游戏", notice.lines[0]);
		// The notice counts its timer down to 0 and then leaves slot 3.
		Emulator.await("the notice to time out", () -> notice.timer == 0 && Widget.pendingSlots[3] == null);
		titleMenu();
	}

	static boolean resetTitle(boolean intro) throws Exception {
		Widget oldTitle = Widget.pendingSlots[0];
		synchronized (Game.lock) {
			// Bit 0x20000 of Game.flags turns the flash on or off, and it changes together with
			// resetPending inside one hold of Game.lock.
			Game.flags = intro ? Game.flags | 0x20000 : Game.flags & ~0x20000;
			Widget.resetPending = true;
		}
		boolean[] flashed = { false };
		Emulator.await("the new title menu", () -> {
			// The flash lasts only part of the wait, so it is sampled on every check and ORed into
			// flashed, where stage tag 10 is what marks it.
			flashed[0] |= TransitionScene.active && TransitionScene.stageData.tags[0] == 10;
			// A new object in slot 0 and a ListMenu in slot 2 mean the rebuild has finished.
			return Widget.pendingSlots[0] != oldTitle && Widget.pendingSlots[2] instanceof ListMenu;
		});
		return flashed[0];
	}

	@Test
	public void flashOnlyWithTheIntroFlag() throws Exception {
		titleMenu();
		assertTrue(resetTitle(true));
		assertFalse(resetTitle(false));
	}

	@Test
	public void pauseHoldsTheLoopUntilTheMidletStartsAgain() throws Exception {
		titleMenu();
		((App) Game.midlet).pauseApp();
		Thread.sleep(200);
		TextItem notice = new TextItem((byte) 13);
		notice.setTimedText("x", (byte) 3);
		Widget.placeInPending(notice);
		Thread.sleep(500);
		// While the MIDlet is paused, a notice with timer 3 still shows 3 after 500 ms, and after
		// startApp it times out.
		assertEquals(3, notice.timer);
		((App) Game.midlet).startApp();
		Emulator.await("the notice to time out", () -> Widget.pendingSlots[3] == null);
	}

	@Test
	public void wrapTextBreaksAtNewlinesAndWidth() {
		short w = Game.charWidth;
		// At a width of two characters, 一二三\n wraps to 一二, 三 and an empty last line from the
		// trailing newline.
		assertArrayEquals(new String[] { "一二", "三", "" }, Game.wrapText("一二三\n", (short) (w * 2)));
		// An empty line between two newlines is kept, and width 1 still puts one character on each
		// line.
		assertArrayEquals(new String[] { "一", "", "二" }, Game.wrapText("一\n\n二", (short) (w * 5)));
		assertArrayEquals(new String[] { "一", "二" }, Game.wrapText("一二", (short) 1));
		assertNull(Game.wrapText(null, (short) 100));
	}
}
