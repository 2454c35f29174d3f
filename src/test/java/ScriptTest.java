/*
 * Runs MapScene.runScript on script strings with no widgets, checking its effects on a fresh
 * Dialogs player. Each command is two letters with '|'-separated fields in braces. The branch
 * fields are skips counted from the branching command. run puts the script in texts[1] and resets
 * the static index, cursor and mode. Because of this, every run starts at the script's beginning,
 * while player state carries across the runs of one test.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** MapScene's script interpreter over script texts, without widgets. */
public class ScriptTest {
	MapScene map;

	@Before
	public void player() {
		Game.player = new Dialogs();
		Game.player.pets[0] = new Pet(null);
		Game.player.pets[0].species = 4;
		Game.player.pets[0].level = 7;
		Game.player.pets[1] = new Pet(null);
		Game.player.pets[1].species = 4;
		Game.player.pets[1].level = 9;
		Game.player.level = 5;
		map = new MapScene();
		SpiritBeast potion = new SpiritBeast(null);
		potion.kind = 0x1001;
		potion.name = "回春散";
		map.items = new SpiritBeast[] { potion };
	}

	// runs texts[1] from its start; each branch leaves its mark in marks[0]
	void run(String script) {
		map.texts = new String[] { null, script };
		MapScene.textIndex = 1;
		MapScene.textCursor = 0;
		// Mode 1 is set before running, and a script that runs to its end leaves mode 0.
		MapScene.mode = 1;
		map.runScript();
	}

	@Test(timeout = 5000)
	public void flagsBranchAcrossWordsAndEndTheScript() {
		// Flag 70 is word 70 / 64 = 1, bit 70 % 64 = 6. is{70|1|3} finds it clear and skips 3 to
		// sm{0|2}. s1 then sets it, and is{70|2|1} skips 2 to sm{3|9}.
		run("is{70|1|3}sm{0|1}jp{0}sm{0|2}s1{70}is{70|2|1}jp{0}sm{3|9}");
		assertEquals(2, Game.player.marks[0]);
		assertEquals(1L << 6, Game.player.storyFlags[1]);
		assertEquals(9, Game.player.marks[3]);
		assertEquals(0, MapScene.mode);
		// With flag 70 cleared, is{70|1|2} skips 2, past sm{0|1}, to sm{1|1}.
		run("s0{70}is{70|1|2}sm{0|1}sm{1|1}");
		assertEquals(0, Game.player.storyFlags[1]);
		assertEquals(1, Game.player.marks[1]);
		// a command the interpreter does not know is passed over
		run("xx{5}sm{1|4}");
		assertEquals(4, Game.player.marks[1]);
	}

	@Test
	public void valuesBranchOnTheirThresholds() {
		Game.player.money = 10;
		Game.player.points = 3;
		// Each value code is met when the value reaches the threshold: money 10 meets ffff|10 but
		// not ffff|11, and points 3 meet fffe|3 but not fffe|4. 1001|1 fails with no 0x1001 in the
		// bag.
		String[] met = { "ffff|10", "fffe|3", "fffd|5", "fffb|7", "f004|9" };
		String[] notMet = { "ffff|11", "fffe|4", "fffd|6", "fffb|8", "f004|10", "1001|1" };
		for (String value : met) {
			// When the first branch is met, jp{0} keeps it from falling into sm{0|2}, as marks[0]
			// staying 1 shows.
			run("ig{" + value + "|1|3}sm{0|1}jp{0}sm{0|2}");
			assertEquals(value, 1, Game.player.marks[0]);
		}
		for (String value : notMet) {
			run("ig{" + value + "|1|3}sm{0|1}jp{0}sm{0|2}");
			assertEquals(value, 2, Game.player.marks[0]);
		}
	}

	@Test
	public void itemsComeAndGoAndMoneyAndPointsStopAtZero() {
		Game.player.money = 30;
		Game.player.points = 2;
		// Money 30 - 50 and points 2 - 5 both stop at 0, while fffc|20 leaves pet 0's health at
		// -20.
		run("sg{1001|3}sg{ffff|-50}sg{fffe|-5}sg{fffc|20}");
		assertEquals(3, Game.player.inventory[0].quantity);
		assertEquals(0, Game.player.money);
		assertEquals(0, Game.player.points);
		assertEquals(-20, Game.player.pets[0].health);
		// The bag holds 3 of 0x1001, so the met branch removes 2 and leaves 1, and both branches
		// reach sm{0|5}.
		run("ig{1001|3|1|2}sg{1001|-2}sm{0|5}");
		assertEquals(1, Game.player.inventory[0].quantity);
		assertEquals(5, Game.player.marks[0]);
		run("sg{1001|-1}");
		// Taking away the last one empties the slot to null rather than leaving quantity 0.
		assertNull(Game.player.inventory[0]);
	}

	@Test
	public void restChargesItsCostOrMarksThePetsSpent() {
		Game.player.money = 30;
		Game.player.pets[0].potentials = new short[] { 5, 6, 7 };
		// sa{10} takes 10 from money 30 and zeroes pet 0's potentials.
		run("sa{10}");
		assertEquals(20, Game.player.money);
		assertArrayEquals(new short[] { 0, 0, 0 }, Game.player.pets[0].potentials);
		// sa{-1} takes no money and sets pet 1's potentials to -1.
		run("sa{-1}");
		assertEquals(20, Game.player.money);
		assertArrayEquals(new short[] { -1, -1, -1 }, Game.player.pets[1].potentials);
	}

	@Test
	public void aFullBagAndMarksAndRandomJumpsTakeTheirBranch() {
		run("ib{1|3}sm{0|1}jp{0}sm{0|2}");
		assertEquals(2, Game.player.marks[0]);
		// Thirty-two copies fill the bag, so ib now takes its first branch.
		for (int i = 0; i < 32; i++) {
			Game.player.inventory[i] = map.items[0];
		}
		run("ib{1|3}sm{0|1}jp{0}sm{0|2}");
		assertEquals(1, Game.player.marks[0]);
		// marks[0] was left at 1 by the last run, and im takes its first branch.
		run("im{0|1|1|3}sm{1|1}jp{0}sm{1|2}");
		assertEquals(1, Game.player.marks[1]);
		boolean[] seen = new boolean[3];
		// Sixty runs of the random jump make it near certain that both branches show up.
		for (int i = 0; i < 60; i++) {
			run("jr{2|1|3}sm{2|1}jp{0}sm{2|2}");
			seen[Game.player.marks[2]] = true;
		}
		assertTrue(seen[1] && seen[2]);
	}
}
