/*
 * Drives battles end to end through the emulated device's keys. One class-level login puts amy on
 * the field map, and a replaced Game.generator lets each test pin every random roll through the
 * static roll field. Tests run in name order and share one game, so state carries over between
 * them, and h_ runs before i_. Each test reaches a fight through encounter(), a scripted battle or
 * a network challenge, then picks battle menu entries by id with Emulator.choose. The @After hook
 * ends any fight still open and clears the pets' potentials.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles on the stand-in's field: how they start, every menu path, their end and the network fight. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	// every roll of Game.random gives this, capped to its range
	static int roll = -1;

	/**
	 * Registers and logs in, then steps left from place(9, 6, 3) and takes the first choice of
	 * menu 16386. The await requires both the map name 野外 and the main screen, so tests start in
	 * the world rather than mid-transition.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.startWithServer();
		Emulator.register("amy", "pw");
		Emulator.login("amy", "pw");
		WorldTest.place(9, 6, 3);
		WorldTest.step(Emulator.LEFT);
		Emulator.choose(16386, 0);
		Emulator.await("the field", () -> "野外".equals(Game.player.mapName) && Widget.primarySlots[0] == Game.mainScreen);
		// Only nextInt(int) is overridden. With roll 99, nextInt(100) gives 99 and nextInt(10)
		// gives 9. With roll 0 every call gives 0, and a negative roll falls back to real
		// randomness.
		Game.generator = new Random() {
			public int nextInt(int n) {
				return roll < 0 ? super.nextInt(n) : Math.min(roll, n - 1);
			}
		};
	}

	/**
	 * Runs after every test, passed or failed, so the next one starts in the world with real
	 * randomness.
	 */
	@After
	public void backToTheWorld() throws Exception {
		roll = -1;
		// The game loop reads the pets too, so their potentials are replaced under Game.lock, each
		// with a fresh all-zero array of three.
		synchronized (Game.lock) {
			for (Pet pet : Game.player.pets) {
				if (pet != null) {
					pet.potentials = new short[3];
				}
			}
		}
		// A test that stops mid-fight leaves a BattleScreen in slot 0. Setting its state to 5 lets
		// the battle close, and closeTexts then waits up to ten seconds for the main screen.
		if (Widget.primarySlots[0] instanceof BattleScreen) {
			battle().state = 5;
		}
		closeTexts();
	}

	/**
	 * Waits for the main screen, then presses FIRE until slot 2 holds no TextItem and
	 * MapScene.mode is 0. The loop gives up silently after ten seconds and raises nothing itself.
	 */
	static void closeTexts() throws Exception {
		Emulator.await("the world", () -> Widget.primarySlots[0] == Game.mainScreen);
		long end = System.currentTimeMillis() + 10000;
		while ((Widget.primarySlots[2] instanceof TextItem || MapScene.mode != 0) && System.currentTimeMillis() < end) {
			Emulator.press(Emulator.FIRE);
		}
	}

	/**
	 * Only valid while a battle is shown; otherwise the cast throws ClassCastException.
	 */
	static BattleScreen battle() {
		return (BattleScreen) Widget.primarySlots[0];
	}

	// a random encounter on the next step; roll 0 picks the first entry
	static BattleScreen encounter() throws Exception {
		WorldTest.place(3, 4, 2);
		// A delay of 1 makes the battle start on the very next step; a_ shows that a dropped
		// encounter pushes it to 10 or more.
		Game.player.map.delay = 1;
		WorldTest.step(Emulator.DOWN);
		Emulator.await("a battle", () -> Widget.primarySlots[0] instanceof BattleScreen);
		return battle();
	}

	static ListMenu battleMenu() throws Exception {
		return Emulator.menu(28672);
	}

	/**
	 * Joins the notice's lines with no separator, so a wrapped message compares as one string,
	 * such as 灵或体不足.
	 */
	static String notice() throws Exception {
		Emulator.await("a notice", () -> Widget.primarySlots[3] instanceof TextItem);
		return String.join("", ((TextItem) Widget.primarySlots[3]).lines);
	}

	@Test
	public void a_encountersComeAfterTheirStepsUnlessTheFilterDropsAWeakerOne() throws Exception {
		// With bit 0x100 of the player flags set, the step that would start a battle leaves the
		// main screen up and raises the delay to at least 10. The bit is cleared before the real
		// encounter.
		Game.player.flags |= 0x100;
		WorldTest.place(3, 4, 2);
		Game.player.map.delay = 1;
		WorldTest.step(Emulator.DOWN);
		assertSame(Game.mainScreen, Widget.primarySlots[0]);
		assertTrue(Game.player.map.delay >= 10);
		Game.player.flags &= ~0x100;
		// Roll 0 selects the first encounter entry, which the asserts see as species 2.
		roll = 0;
		BattleScreen battle = encounter();
		// A random encounter has pendingIndex -1 and is not multiplayer, and fighter 0 is the
		// player's active pet.
		assertEquals(-1, battle.pendingIndex);
		assertFalse(battle.multiplayer);
		assertSame(Game.player.pets[Game.player.activeIndex], battle.fighters[0]);
		assertEquals(2, battle.fighters[1].species);
		assertNotNull(battle.images[1]);
		assertNotNull(MapScene.frameBuffer);
	}

	@Test
	public void b_skillsRunTheirActionOrRefuseAnUnpaidCost() throws Exception {
		BattleScreen battle = encounter();
		battleMenu();
		// A potentials[2] of -1 leaves the skill unaffordable, so choosing it only brings up the
		// refusal notice.
		Game.player.pets[Game.player.activeIndex].potentials[2] = -1;
		Emulator.choose(28672, 0);
		ListMenu skills = Emulator.menu(28673);
		assertEquals("火球术", skills.items[0].title);
		assertEquals(Game.player.pets[Game.player.activeIndex].skills[0].describe(), skills.items[0].message);
		Emulator.choose(28673, 0);
		assertEquals("灵或体不足", notice());
		// Once the cost can be paid, LEFT closes the notice and the same skill is chosen again. A
		// successful cast raises its proficiency by exactly one and leaves potentials[2] above
		// zero.
		Game.player.pets[Game.player.activeIndex].potentials[2] = 0;
		short proficiency = battle.fighters[0].skills[0].proficiency;
		Emulator.press(Emulator.LEFT);
		Emulator.choose(28672, 0);
		Emulator.choose(28673, 0);
		assertEquals(proficiency + 1, battle.fighters[0].skills[0].proficiency);
		assertTrue(battle.fighters[0].potentials[2] > 0);
	}

	@Test
	public void c_theSealStopsSkillsButNotItems() throws Exception {
		BattleScreen battle = encounter();
		battleMenu();
		// Cooldown slot 11 of fighter 0 is set to 3 under the lock. With it set, choosing the
		// skill entry leaves battle menu 28672 in place.
		synchronized (Game.lock) {
			battle.cooldowns[0][11] = 3;
		}
		// The potion stack is found by item id 0x1001 before and after, so the check sees exactly
		// one used.
		int potions = Game.player.inventory[Dialogs.indexOf(Game.player.inventory, (short) 0x1001)].quantity;
		Game.player.pets[Game.player.activeIndex].potentials[0] = 10;
		Emulator.choose(28672, 0);
		assertEquals(28672, Emulator.menu(28672).menuId);
		// The item path still works: menu 28674 has one entry, and it leads to item list 32256.
		// Its first item takes potentials[0] from 10 to 90.
		Emulator.choose(28672, 1);
		assertEquals(1, Emulator.menu(28674).itemCount);
		Emulator.choose(28674, 0);
		ListMenu items = Emulator.menu(32256);
		assertEquals("回春散", items.items[0].title);
		Emulator.choose(32256, 0);
		assertEquals(potions - 1, Game.player.inventory[Dialogs.indexOf(Game.player.inventory, (short) 0x1001)].quantity);
		assertEquals(90, battle.fighters[0].potentials[0]);
	}

	@Test
	public void d_captureListsThePetsAndTakesAWeakenedEnemy() throws Exception {
		BattleScreen battle = encounter();
		battleMenu();
		// Entry 2 opens menu 28675. Its entry 0 lists the two pets with the active one marked, and
		// entry 1 tries the capture.
		Emulator.choose(28672, 2);
		Emulator.choose(28675, 0);
		ListMenu pets = Emulator.menu(28676);
		assertEquals(2, pets.itemCount);
		assertTrue(pets.items[0].message.contains("名称：小白(当前)"));
		// Two LEFT presses back out of the pet list and the capture menu to the battle menu.
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.LEFT);
		// With the enemy at 1, roll 99 fails the capture. The same enemy with roll 0 ends the
		// battle with it caught.
		battle.fighters[1].potentials[0] = 1;
		roll = 99;
		Emulator.choose(28672, 2);
		Emulator.choose(28675, 1);
		assertEquals("收化失败", notice());
		roll = 0;
		battleMenu();
		Emulator.choose(28672, 2);
		Emulator.choose(28675, 1);
		Emulator.await("the world", () -> Widget.primarySlots[0] == Game.mainScreen);
		assertTrue(WorldTest.said().contains("收化成功"));
		// the caught pet takes the free slot, and a later capture can succeed
		assertNull(Game.player.capturedPet);
		// The caught pet and its image are the enemy's own objects, now at index 2, and the main
		// menu's pet list 24578 shows its name there.
		assertSame(battle.fighters[1], Game.player.pets[2]);
		assertSame(battle.images[1], Game.player.petImages[2]);
		closeTexts();
		MenuTest.mainMenu(1);
		assertEquals(battle.fighters[1].name, Emulator.menu(24578).items[2].title);
		MenuTest.closeMenus();
	}

	@Test
	public void e_autoAttacksAndLeavingFleesOrFailsOrGoesToTheTitle() throws Exception {
		BattleScreen battle = encounter();
		battleMenu();
		short enemy = battle.fighters[1].potentials[0];
		// rolls of 0 hit
		roll = 0;
		Emulator.choose(28672, 3);
		// A change in the enemy's potentials[0] shows the attack landed.
		Emulator.await("the attack", () -> battle.fighters[1].potentials[0] != enemy);
		// Entry 4 then 28784 entry 0 tries to flee. Roll 99 refuses it. Roll 0 ends the battle as
		// a loss, and its summary names the exact money lost, before minus after.
		roll = 99;
		battleMenu();
		Emulator.choose(28672, 4);
		Emulator.choose(28784, 0);
		assertEquals("逃跑失败", notice());
		roll = 0;
		int money = Game.player.money;
		battleMenu();
		Emulator.choose(28672, 4);
		Emulator.choose(28784, 0);
		Emulator.await("the world", () -> Widget.primarySlots[0] == Game.mainScreen);
		String summary = WorldTest.said();
		assertTrue(summary, summary.contains("战斗失败") && summary.contains("失去四方币" + (money - Game.player.money)));
		closeTexts();
		encounter();
		battleMenu();
		Emulator.choose(28672, 4);
		// Entry 1 of 28784 opens the title menu with its cursor on entry 3. Choosing that returns
		// to the still-running battle, which the @After hook then closes.
		Emulator.choose(28784, 1);
		assertEquals(3, Emulator.menu(16384).cursor);
		Emulator.choose(16384, 3);
		Emulator.await("the battle again", () -> Widget.pendingSlots == Widget.primarySlots);
	}

	@Test
	public void f_aBeatenPetIsSwappedForALivingOneAndAllDownLoses() throws Exception {
		BattleScreen battle = encounter();
		battleMenu();
		// Under the lock the active pet drops to -1, state 1 is set and the notice in slot 2 is
		// removed. This brings up menu 32257, where entry 0 flees and the rest list the standing
		// pets.
		synchronized (Game.lock) {
			Game.player.pets[0].potentials[0] = -1;
			battle.state = 1;
			Widget.removeFromPrimary(Widget.primarySlots[2]);
		}
		ListMenu defeat = Emulator.menu(32257);
		assertEquals("走为上计", defeat.items[0].title);
		assertEquals("阿黄", defeat.items[1].title);
		// the pet caught in d_
		assertEquals(Game.player.pets[2].name, defeat.items[2].title);
		// Entry 2 confirmed with 28677 swaps in the pet at index 2, image included, and makes it
		// the active one.
		Emulator.choose(32257, 2);
		Emulator.choose(28677, 0);
		Emulator.await("the swap", () -> battle.fighters[0] == Game.player.pets[2]);
		assertEquals(2, Game.player.activeIndex);
		assertSame(Game.player.petImages[2], battle.images[0]);
		battleMenu();
		// Downing the other two pets the same way ends the fight as a loss, with no menu.
		synchronized (Game.lock) {
			Game.player.pets[1].potentials[0] = -1;
			Game.player.pets[2].potentials[0] = -1;
			battle.state = 1;
			Widget.removeFromPrimary(Widget.primarySlots[2]);
		}
		Emulator.await("the world", () -> Widget.primarySlots[0] == Game.mainScreen);
		assertTrue(WorldTest.said().contains("战斗失败"));
		// Later tests fight with the first pet again.
		Game.player.activeIndex = 0;
	}

	@Test
	public void g_aWonBattleGivesExperienceMoneyPointsAndItsDrop() throws Exception {
		// Roll 0 both picks the first encounter and makes the one attack on an enemy at 1 win.
		roll = 0;
		BattleScreen battle = encounter();
		battleMenu();
		int money = Game.player.money, points = Game.player.points;
		battle.fighters[1].potentials[0] = 1;
		Emulator.choose(28672, 3);
		Emulator.await("the world", () -> Widget.primarySlots[0] == Game.mainScreen);
		String summary = WorldTest.said();
		assertTrue(summary, summary.contains("战斗胜利") && summary.contains("得到经验") && summary.contains("得到物品铜头盔"));
		// the enemy's level, randomized around 1, gives the money and points
		byte level = battle.fighters[1].level;
		// Worked through, a level-3 enemy gives (3 / 2 + 1) * 5 = 10 money and 3 points, and a
		// level-1 enemy gives 5 money and 1 point.
		assertEquals(money + (level / 2 + 1) * 5, Game.player.money);
		assertEquals(points + level, Game.player.points);
		// Free bag space is counted against 32 slots after the drop is added.
		assertTrue(summary.contains("包袱剩余空位" + (32 - Dialogs.countItems(Game.player.inventory))));
		// a step away from it, with no event ahead, then the text is closed
		roll = -1;
		// Roll -1 and a delay of 50 keep this step from starting another encounter. The text
		// closes only after it, and the second step shows the player moves one tile up.
		Game.player.map.delay = 50;
		WorldTest.step(Emulator.UP);
		closeTexts();
		int y = Game.player.position.y;
		WorldTest.step(Emulator.UP);
		assertEquals(y - 1, Game.player.position.y);
	}

	@Test
	public void i_aScriptedBattleGoesOnAtItsWinOrLoseTarget() throws Exception {
		// Stepping left from place(9, 6, 3) now shows the script's line; FIRE dismisses it and the
		// battle starts.
		WorldTest.place(9, 6, 3);
		WorldTest.step(Emulator.LEFT);
		assertEquals("守门的妖兽拦住了去路!", WorldTest.said());
		Emulator.press(Emulator.FIRE);
		Emulator.await("the gate's battle", () -> Widget.primarySlots[0] instanceof BattleScreen);
		BattleScreen battle = battle();
		// The scripted battle carries pendingIndex 1 and savedIndex 3, unlike a random one, and
		// its menu 28675 offers a single entry.
		assertEquals(1, battle.pendingIndex);
		assertEquals(3, battle.savedIndex);
		battleMenu();
		Emulator.choose(28672, 2);
		assertEquals(1, Emulator.menu(28675).itemCount);
		Emulator.press(Emulator.LEFT);
		roll = 0;
		battle.fighters[1].potentials[0] = 1;
		Emulator.choose(28672, 3);
		// Winning sends the script on to its win text.
		Emulator.await("the world", () -> Widget.primarySlots[0] == Game.mainScreen);
		assertEquals("你打败了守门妖兽。", WorldTest.said());
	}

	@Test
	public void h_aNetworkFightTradesActionsWithTheOtherSide() throws Exception {
		// The network challenge is reached from place(5, 6, 2) by a step down and the first choice
		// of menu 16386.
		WorldTest.place(5, 6, 2);
		WorldTest.step(Emulator.DOWN);
		Emulator.choose(16386, 0);
		Emulator.await("the fight", () -> Widget.primarySlots[0] instanceof BattleScreen);
		BattleScreen battle = battle();
		assertTrue(battle.multiplayer);
		Pet first = battle.fighters[1];
		// For up to a minute, this attacks whenever menu 28672 is open and polls every 200 ms. The
		// loop ends once the battle leaves slot 0.
		long end = System.currentTimeMillis() + 60000;
		while (Widget.primarySlots[0] == battle && System.currentTimeMillis() < end) {
			if (Widget.primarySlots[2] instanceof ListMenu && ((ListMenu) Widget.primarySlots[2]).menuId == 28672) {
				Emulator.choose(28672, 3);
			}
			Thread.sleep(200);
		}
		// The other side changed its fighter during the exchange, then left, and the world reports
		// it.
		assertNotSame(first, battle.fighters[1]);
		assertEquals("对手离开了切磋", WorldTest.said());
	}
}
