/*
 * Drives TextItem.update with single keys. key offers an action to Game.keys, sets retain as the
 * canvas does, and updates once. Screen size, font height and a disabled refresh are fixed before
 * each test. An anonymous Widget owner records the code it is attached with, so the tests can see
 * what a closing text reports.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** TextItem's paging and closing, keys offered to Game.keys as the canvas does. */
public class TextItemTest {
	Widget owner;
	byte ownerCode = -1;

	@Before
	public void screen() {
		Game.screenWidth = 176;
		Game.screenHeight = 220;
		Game.fontHeight = 14;
		Game.keys = new TimedQueue((byte) 8);
		Widget.refreshEnabled = false;
		owner = new Widget() {
			void attach(Widget w, byte code) {
				ownerCode = code;
			}
		};
	}

	static void key(TextItem text, int action) {
		Game.keys.offer(action, 0);
		Game.keys.retain = true;
		text.update();
	}

	static TextItem text(byte kind, int lineCount) {
		TextItem text = new TextItem(kind);
		text.lines = new String[lineCount];
		Widget.placeInPrimary(text);
		return text;
	}

	@Test
	public void helpStopsAtItsFirstAndLastPage() {
		TextItem help = text((byte) 14, 30);
		// visibleLines is one page: action 1 on the first page keeps scrollIndex 0, and three
		// presses of 6 over 30 lines stop at 2 * page.
		byte page = help.visibleLines;
		key(help, 1);
		assertEquals(0, help.scrollIndex);
		key(help, 6);
		key(help, 6);
		key(help, 6);
		assertEquals(2 * page, help.scrollIndex);
	}

	@Test
	public void fireOnTheLastPageClosesAndTellsTheOwner() {
		TextItem said = text((byte) 12, 4);
		// The text passed is null, so lines is set again to four entries after the call.
		said.setTextWithOwner(null, true, owner);
		said.lines = new String[4];
		key(said, 8);
		// The first fire moves to index 3 of 4 lines, and the second, on the last page, empties
		// slot 2 and attaches to the owner with code 16.
		assertEquals(3, said.scrollIndex);
		assertSame(said, Widget.primarySlots[2]);
		key(said, 8);
		assertNull(Widget.primarySlots[2]);
		assertEquals(16, ownerCode);
	}

	@Test
	public void unselectedSayingHandsOtherKeysOn() {
		TextItem said = text((byte) 12, 2);
		// Kind 12 starts unselected, so action 2 is left in the queue instead of being taken.
		key(said, 2);
		// the widget below gets the key
		assertEquals(2, Game.keys.poll(-1, 0));
		// Fire selects the text and clears retain.
		key(said, 8);
		assertTrue(said.selected);
		assertFalse(Game.keys.retain);
	}
}
