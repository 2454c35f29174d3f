import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** SpiritBeast's battle actions and Pet's stat and experience rules, without a device. */
public class BattleRulesTest {
	BattleScreen battle;
	Pet own, foe;

	// Side 1 (foe) acts on side 0 (own) and reuses the rolls put in SpiritBeast.actionState.
	@Before
	public void battle() {
		Widget.refreshEnabled = false;
		TransitionScene.labels = new String[] { "", "" };
		TransitionScene.offsets = new short[2];
		SpiritBeast.swapped = false;
		Game.player = new Dialogs();
		Game.player.map = new MapScene();
		own = new Pet(null);
		foe = new Pet(null);
		own.level = foe.level = 10;
		Game.player.pets[0] = own;
		battle = new BattleScreen(foe, null, (byte) 1, Game.player.inventory);
		battle.activeSide = 1;
		battle.otherSide = 0;
		battle.multiplayer = true;
		// HP 500 and atk/def 50 on both sides; bonuses (crit, hit, power) stay 0 unless set
		battle.stats = new short[2][14];
		for (short[] side : battle.stats) {
			side[0] = 500;
			side[3] = side[4] = 50;
		}
	}

	static SpiritBeast skill(int... types) {
		SpiritBeast s = new SpiritBeast(null);
		s.accuracy = 80;
		s.power = 20;
		s.actionTypes = new byte[types.length];
		for (int i = 0; i < types.length; i++) {
			s.actionTypes[i] = (byte) types[i];
		}
		s.actionParams = new short[types.length][];
		return s;
	}

	boolean run(SpiritBeast s, short[]... rolls) {
		SpiritBeast.actionState = rolls;
		return s.runBattle(battle);
	}

	@Test
	public void attackHitsCritsAndMissesOnItsRolls() {
		SpiritBeast s = skill(0);
		battle.stats[1][8] = 10;
		// level 10, power 20, atk = def: damage 31, doubled and halved to -31, applied as -46
		assertTrue(run(s, new short[] { 79, 10, 100 }));
		assertEquals(454, own.potentials[0]);
		assertEquals(46, TransitionScene.offsets[0]);
		assertEquals("命-46|", TransitionScene.labels[0]);
		assertEquals(0, foe.potentials[0]);
		// a crit roll under stat 8 triples instead: -46 applied as -69
		TransitionScene.labels[0] = "";
		run(s, new short[] { 0, 9, 100 });
		assertEquals(454 - 69, own.potentials[0]);
		assertEquals("会心一击|命-69|", TransitionScene.labels[0]);
		// a hit roll at accuracy + stat 9 misses; stat 9 moves the threshold
		TransitionScene.labels[0] = "";
		run(s, new short[] { 80, 0, 100 });
		assertEquals(385, own.potentials[0]);
		assertEquals("失误|", TransitionScene.labels[0]);
		battle.stats[1][9] = 1;
		run(s, new short[] { 80, 99, 100 });
		assertEquals(385 - 46, own.potentials[0]);
	}

	@Test
	public void boostRaisesTheActorsPotentialUpToTheStat() {
		SpiritBeast s = skill(1, 1);
		s.actionParams = new short[][] { { 0, 30 }, { 2, 1000 } };
		battle.stats[1][2] = 40;
		foe.potentials[0] = 400;
		foe.potentials[2] = 20;
		assertTrue(run(s, null, null));
		assertEquals(430, foe.potentials[0]);
		// past the stat the potential is stored as 0, uncapped; offsets report only stat 0
		assertEquals(0, foe.potentials[2]);
		assertEquals(0, TransitionScene.offsets[1]);
		assertEquals("命+30|灵+1000|", TransitionScene.labels[1]);
		assertEquals(0, own.potentials[0]);
	}

	@Test
	public void drainHealsAPercentOfTheLossDealtBeforeIt() {
		SpiritBeast s = skill(0, 2);
		s.actionParams[1] = new short[] { 50 };
		foe.potentials[0] = 300;
		assertTrue(run(s, new short[] { 0, 99, 100 }, null));
		assertEquals(454, own.potentials[0]);
		assertEquals(300 + 23, foe.potentials[0]);
		assertEquals(-23, TransitionScene.offsets[1]);
		assertEquals("命+23|", TransitionScene.labels[1]);
	}

	@Test
	public void buffAppliedTwiceRefreshesInsteadOfStacking() {
		SpiritBeast s = skill(5, 5);
		s.actionParams = new short[][] { { 3, 20, 3 }, { 3, 20, 5 } };
		assertTrue(run(s, new short[] { 0 }, new short[] { 79 }));
		// attr 3 raised uses slot 1: +10 once (60, not 72), duration of the latest
		assertEquals(60, battle.stats[1][3]);
		assertEquals(10, battle.damages[1][1]);
		assertEquals(5, battle.cooldowns[1][1]);
		assertEquals(50, battle.stats[0][3]);
		assertEquals("物攻加20%,持续3回合|物攻加20%,持续5回合|", TransitionScene.labels[1]);
	}

	@Test
	public void statusSetsItsCooldownOnTheTargetSide() {
		SpiritBeast s = skill(6);
		s.slotMask = 1;
		s.actionParams[0] = new short[] { 0, 2, 60, 10, 0 };
		battle.stats[0][13] = 4;
		assertTrue(run(s, new short[] { 59 }));
		assertEquals(2, battle.cooldowns[0][10]);
		// diff 10 - 4 = 6: 6% of 500 is 30, raised to 6 * 50
		assertEquals(300, battle.damages[0][10]);
		assertEquals(0, battle.cooldowns[1][10]);
		assertEquals("中毒2回合|", TransitionScene.labels[0]);
	}

	@Test
	public void restRestoresATwentiethOfStatZero() {
		SpiritBeast s = skill(4);
		foe.potentials[0] = 300;
		assertTrue(run(s));
		assertEquals(325, foe.potentials[0]);
		assertEquals(-25, TransitionScene.offsets[1]);
		assertEquals("原地休息|", TransitionScene.labels[1]);
		foe.potentials[0] = 490;
		run(s);
		assertEquals(0, foe.potentials[0]);
		assertEquals(-10, TransitionScene.offsets[1]);
	}

	@Test
	public void costIsChargedOnlyWithABonusTierAndAllOrNothing() {
		SpiritBeast s = skill(4);
		s.statMask = 0b101;
		s.statValues = new short[] { 100, 50 };
		battle.stats[1][2] = 40;
		foe.bonusTier = 1;
		assertFalse(run(s));
		assertArrayEquals(new short[3], foe.potentials);
		assertEquals("", TransitionScene.labels[1]);
		s.statValues[1] = 40;
		assertTrue(run(s));
		// 500 - 100 then rest +25; stat 2 paid down to 0 is stored as -1
		assertEquals(425, foe.potentials[0]);
		assertEquals(-1, foe.potentials[2]);
		foe.bonusTier = 0;
		foe.potentials = new short[3];
		s.statValues[1] = 50;
		assertTrue(run(s));
		assertEquals(0, foe.potentials[2]);
	}

	@Test
	public void applyStatsFollowsTheLevelCurveAndPersonality() {
		Pet p = new Pet(null);
		p.level = 10;
		for (int i = 0; i < 8; i++) {
			p.baseStats[i] = 90;
			p.growths[i] = 10;
		}
		p.bonuses = new byte[] { 10, 1, 2, 50, 3, 4 };
		p.personality = 5;
		p.bonusTier = 1;
		short[] s = new short[14];
		// without e_ the raised stat, tier cut and owner level are all ignored
		p.applyStats(s, (byte) 0, (byte) 50, false, (byte) 0);
		// 80 + 195 + 50 + 1 = 326; personality 5: up 4 (+2%), down 4 moved to 5 (-2%)
		assertArrayEquals(new short[] { 326, 326, 326, 326, 332, 319, 326, 326, 10, 1, 2, 50, 3, 4 }, s);
		p.personality = 19;
		p.applyStats(s, (byte) -1, (byte) 0, false, (byte) -1);
		assertArrayEquals(new short[] { 326, 326, 326, 326, 326, 326, 319, 332 }, Arrays.copyOf(s, 8));
	}

	@Test
	public void applyStatsRaisesCutsForTierAndAddsEquipmentOnlyWithATier() {
		Pet p = new Pet(null);
		p.level = 10;
		Arrays.fill(p.baseStats, (short) 100);
		SpiritBeast gear = new SpiritBeast(null);
		gear.statValues = new short[] { 20, 3077, 10, 127 }; // stat 0 +20, stat 1 -5, level, species
		p.equipment[2] = gear;
		short[] s = new short[14];
		p.applyStats(s, (byte) 5, (byte) 10, true, (byte) -1);
		assertArrayEquals(new short[] { 326, 326, 326, 332, 319, 358, 326, 326 }, Arrays.copyOf(s, 8));
		p.bonusTier = 1;
		p.applyStats(s, (byte) 5, (byte) 10, true, (byte) -1);
		assertArrayEquals(new short[] { 277 + 20, 277 - 5, 277, 282, 271, 304, 277, 277 }, Arrays.copyOf(s, 8));
		// an artifact replaces the 85% cut with its own percents: stat 3 at 200%
		p.artifact = new SpiritBeast(null);
		p.artifact.actionParams = new short[][] { { 100, 3 << 12 | 200 } };
		p.applyStats(s, (byte) -1, (byte) 0, true, (byte) -1);
		assertArrayEquals(new short[] { 346, 321, 326, 664, 319, 326, 326, 326 }, Arrays.copyOf(s, 8));
	}

	@Test
	public void applyStatsScalesByOwnerLevel() {
		Pet p = new Pet(null);
		Arrays.fill(p.baseStats, (short) 100);
		short[] s = new short[14];
		int[][] cases = {
				// level, owner level, stat 0
				{ 10, 40, 326 * 105 / 100 }, // +1% per 5 levels, capped at 105%
				{ 10, 20, 326 * 102 / 100 },
				{ 40, 25, 1661 }, // 15 below: still 100%
				{ 40, 10, 1661 * 70 / 100 }, // 30 below: 100 - 2 * 15
				{ 100, 0, 7031 * 10 / 100 }, // floored at 10%
				{ 100, -1, 7031 }, // negative owner level skips scaling
		};
		for (int[] c : cases) {
			p.level = (byte) c[0];
			p.applyStats(s, (byte) -1, (byte) 0, true, (byte) c[1]);
			assertEquals(c[0] + "/" + c[1], c[2], s[0]);
			assertEquals(c[2], s[7]);
		}
	}

	@Test
	public void gainExperienceScalesByLevelGapAndMarks() {
		Game.player.ticks = 0;
		Pet p = new Pet(null);
		p.level = 10;
		p.expToNext = 100000;
		int[][] cases = {
				// foe level, bonus, gain
				{ 20, 0, 280 }, // (3 * 20 + 10) * 4, gap 10 not halved
				{ 20, 50, 420 },
				{ 21, 0, 146 }, // gap 11 halves 292
				{ 31, 0, 5 }, // gap 21 fixes 5
		};
		int left = 100000;
		for (int[] c : cases) {
			assertEquals("\n得到经验" + c[2] + ",", p.gainExperience((byte) c[0], (short) c[1]));
			assertEquals(left -= c[2], p.expToNext);
		}
		Game.player.marks[2] = 1;
		assertEquals("\n得到经验5,", p.gainExperience((byte) 20, (short) 0));
		Game.player.marks[2] = 0;
		p.level = 60;
		assertEquals("\n得到经验800,", p.gainExperience((byte) 60, (short) 0)); // 60 * 60 / 18 * 4
		p.level = 126;
		assertEquals("", p.gainExperience((byte) 126, (short) 0));
		assertEquals(7, Game.player.ticks);
	}

	@Test
	public void gainExperienceLevelsUpOnceWithTheNextThreshold() {
		Pet p = new Pet(null);
		p.name = "小白";
		p.level = 9;
		p.expToNext = 100;
		p.growths[0] = 2;
		p.potentials = new short[] { 5, 6, 7 };
		// gain 268 to level 10: -168 + 11^3 * 9 / 2; level / 3 = 3 > growths 2 raises growths[8]
		assertEquals("\n得到经验268,小白升到了10级,", p.gainExperience((byte) 19, (short) 0));
		assertEquals(-168 + 5989, p.expToNext);
		assertArrayEquals(new short[3], p.potentials);
		assertEquals(1, p.growths[8]);
		// level 11: 11 / 3 = 3 no longer exceeds the growths, which now sum to 3
		p.expToNext = 1;
		p.gainExperience((byte) 19, (short) 0);
		assertEquals(11, p.level);
		assertEquals(1 - 268 + 12 * 12 * 12 * 9 / 2, p.expToNext);
		assertEquals(1, p.growths[8]);
		// from level 60 the threshold is (level + 1)^4 / 6
		p.level = 59;
		p.expToNext = 1;
		p.gainExperience((byte) 59, (short) 0);
		assertEquals(60, p.level);
		assertEquals(1 - 748 + 61 * 61 * 61 * 61 / 6, p.expToNext);
	}
}
