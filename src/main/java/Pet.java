import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Each instance is written and read as one record by save and load.
 */
final class Pet
{
	long createdAt;
	String name;
	short species;
	byte element;
	byte level;
	SpiritBeast artifact;
	byte bonusTier;
	SpiritBeast[] skills = new SpiritBeast[5];
	SpiritBeast[] equipment = new SpiritBeast[7];
	byte personality;
	byte reserved;
	short[] baseStats = new short[8];
	byte[] growths = new byte[9];
	byte[] bonuses = new byte[6];
	short health;
	short[] potentials = new short[3];
	int expToNext;
	/**
	 * Labels for the 14 slots applyStats fills: 0–7 are computed from base stats and 8–13 are
	 * copied from bonuses.
	 */
	static final String[] attributeNames = {"命", "体", "灵", "物攻", "物防", "仙攻", "仙防", "敏捷", "心情", "命中", "威力", "逃跑几率", "经验", "毒伤害"};
	/**
	 * This 5×5 table over the five elements is antisymmetric: each entry is the negation of its
	 * mirror, and the diagonal is zero.
	 */
	static final byte[][] affinities = {
		{0, 10, -5, -10, 5},
		{-10, 0, 5, -5, 10},
		{5, -5, 0, 10, -10},
		{10, 5, -10, 0, -5},
		{-5, -10, 10, 5, 0}
	};

	/**
	 * Deep copy by a full save/load round trip, so save and load must keep the same field order. A
	 * null source leaves every field at its default.
	 */
	Pet(Pet source) {
		if(source != null) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			source.save(new DataOutputStream(buffer), true);
			load(new DataInputStream(new ByteArrayInputStream(buffer.toByteArray())), true);
		}
	}
	
	/**
	 * stats needs at least 14 slots. Example of the level curve: base plus growth 100 at level 10
	 * gives 80 + 195 + 50 + 1 = 326. Any exception is printed and leaves stats partly filled.
	 */
	final void applyStats(short[] stats, byte boostStat, byte boostPercent, boolean modified, byte opponentLevel) {
		try {
			for(byte i = 0; i < 8; ++i)
			{
				stats[i] = (short)(baseStats[i] + growths[i]);
				stats[i] = (short)((stats[i] * 8) / 10 + (stats[i] * level * 195) / 1000 + (stats[i] * level * level * 5) / 1000 + 1);
			}
			for(byte i = 0; i < 6; ++i)
			{
				stats[8 + i] = bonuses[i];
			}
			// personality raises one combat stat by 2% and lowers another by 2%
			byte raised = (byte)(personality / 4 + 3);
			byte lowered = (byte)(personality % 4 + 3);
			// Shifting down past up keeps the two stats distinct. Personality 5 gives up 4 and
			// down 4, which moves to 5. Both land in 3..7.
			if(lowered >= raised) {
				++lowered;
			}
			stats[raised] = (short)(stats[raised] * 102 / 100);
			stats[lowered] = (short)(stats[lowered] * 98 / 100);
			if(modified) {
				if(boostStat != -1) {
					stats[boostStat] = (short)(stats[boostStat] * (100 + boostPercent) / 100);
				}
				if(artifact != null) {
					for(byte i = 1; i < artifact.actionParams[0].length; ++i) {
						// Each artifact entry after the first holds a stat index above bit 12 and
						// a percent in the low 12 bits.
						byte stat = (byte)(artifact.actionParams[0][i] >>> 12);
						stats[stat] = (short)((stats[stat] * (artifact.actionParams[0][i] & 0xFFF)) / 100);
					}
				} else if(bonusTier > 0) {
					// Without an artifact, a positive bonusTier cuts stats 0–7 to 85%.
					for(byte i = 0; i < 8; ++i) {
						stats[i] = (short)((stats[i] * 85) / 100);
					}
				} 
				for(byte i = 0; i < 7; ++i) {
					// Equipment counts only when bonusTier is positive.
					if(bonusTier > 0  && equipment[i] != null) {
						// each entry: stat index in the high bits, sign in bit 10, amount in the low 10 bits
						for(byte j = 0; j < equipment[i].statValues.length - 2; ++j) {
							// The last two statValues entries are skipped here. A set sign bit
							// subtracts the amount.
							byte stat = (byte)(equipment[i].statValues[j] >>> 11);
							short subtract = (short)(equipment[i].statValues[j] & 0x400);
							short amount = (short)(equipment[i].statValues[j] & 0x3FF);
							if(subtract != 0) {
								amount *= -1;
							}
							stats[stat] += amount;
						}
					}
				}
				if(opponentLevel >= 0) {
					short gap, percent;
					// Scales by opponent level against own level. More than 15 below loses 2% per
					// level past that, floored at 10%, so gap -30 gives 70%. Above gains 1% per 5
					// levels, capped at 105%. A negative opponentLevel skips this.
					if((gap = (short)(opponentLevel - level)) < -15) {
						if((percent = (short)(100 + 2 * (gap + 15))) < 10) {
							percent = 10;
						}
					}
					else if(gap > 0) {
						if((percent = (short)(100 + gap / 5)) > 105) {
							percent = 105;
						}
					}
					else {
						percent = 100;
					}
					for(byte i = 0; i < 8; ++i) {
						stats[i] = (short)((stats[i] * percent) / 100);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the message to show, or an empty string at level 126 and above. Example below level
	 * 60: opponentLevel 20 and bonus 0 give base 70 and a gain of 280. A level gap over 10 halves
	 * it, and a gap over 20 fixes it at 5.
	 */
	final String gainExperience(byte opponentLevel, short bonus) {
		++Game.player.ticks;
		if(level >= 126) {
			return "";
		}
		short base = 0;
		if(level >= 60) {
			base = (short)(opponentLevel * opponentLevel / 18);
		}
		else {
			base = (short)(3 * opponentLevel + 10);
		}
		int gain = (base * (100 + bonus) / 100) * 4;
		byte gap = 0;
		if((gap = (byte)Math.abs(level - opponentLevel)) > 10 && gap <= 20) {
			gain /= 2;
		}
		else if(gap > 20) {
			gain = 5;
		}
		// marks[2] forces the gain to 5 whatever the levels.
		if(Game.player.marks[2] > 0) {
			gain = 5;
		}
		String message = new StringBuffer().append("\n得到经验").append(gain).append(",").toString();
		expToNext -= gain;
		// At most one level is gained per call; any overshoot carries into the next threshold.
		if(expToNext <= 0) {
			++level;
			message = new StringBuffer().append(message).append(name).append("升到了").append(level).append("级,").toString();
			if(level < 60) {
				// Reaching level 10 adds 11·11·11·9/2 = 5989.
				expToNext += (level + 1) * (level + 1) * (level + 1) * 9 / 2;
			}
			else if(level >= 60 && level < 70) {
				expToNext += (level + 1) * (level + 1) * (level + 1) * (level + 1) / 6;
			}
			else {
				expToNext += (level + 1) * (level + 1) * (level + 1) * (level + 1) / 2;
			}
			// Zeroed potentials mean no cap, as read by capPotential.
			potentials = new short[3];
			int total = 0;
			for(byte j = 0; j < 9; ++j) {
				total += growths[j];
			}
			// This sums all nine growths, so growths[8] rises whenever level/3 exceeds the total.
			if(level / 3 > total) {
				++growths[8];
			}
		}
		return message;
	}
	
	/**
	 * Side 0 draws life/maxLife as text with red, blue and orange bars; side 1 draws the name and
	 * only the red bar. maxLife, maxSpirit and maxStamina must be nonzero, and cooldowns needs at
	 * least 13 entries.
	 */
	final void drawBars(Graphics g, int x, int y, short life, short maxLife, short spirit, short maxSpirit, short stamina, short maxStamina, byte side, byte[] cooldowns) {
		if(side == 0) {
			y -= Game.rowHeight / 2;
		}
		if(Game.screenHeight < 130) {
			if(side == 0) {
				y -= Game.rowHeight;
			}
			else {
				y += Game.rowHeight / 3;
			}
		}
		byte boxHeight = 0;
		g.setColor(0xFFFFFF);
		if(side == 0) {
			boxHeight = 16;
		}
		else {
			boxHeight = 10;
		}
		String label = null;
		if(side == 0) {
			label = new StringBuffer().append(Integer.toString(life)).append("/").append(Integer.toString(maxLife)).toString();
		}
		else {
			label = name;
		}
		g.drawString(label, x+25, y-2, Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(0x666666);
		g.fillRect(x+1, y+1, 51, boxHeight);
		g.setColor(0);
		g.fillRect(x, y, 51, boxHeight);
		byte barHeight = 0;
		if(side == 0) {
			barHeight = 3;
		}
		else {
			barHeight = 4;
		}
		g.setColor(-1);
		g.fillRect(x, y, 50, barHeight);
		g.setColor(0xFF0000);
		// The extra pixel keeps a partial value visible.
		if(life == maxLife || life == 0) {
			g.fillRect(x, y, (50 * life) / maxLife, barHeight);
		}
		else {
			g.fillRect(x, y, (50 * life) / maxLife + 1, barHeight);
		}
		if(side == 0) {
			g.setColor(0xFFFFFF);
			g.fillRect(x, y+3+1, 50, 3);
			g.setColor(0xFFFFFF);
			g.fillRect(x, y+6+2, 50, 3);
			g.setColor(0x0000FF);
			if(spirit == maxSpirit) {
				g.fillRect(x, y+3+1, (50 * spirit) / maxSpirit, 3);
			}
			else {
				g.fillRect(x, y+3+1, (50 * spirit) / maxSpirit + 1, 3);
			}
			g.setColor(0xEC931A);
			if(stamina == maxStamina) {
				g.fillRect(x, y+6+2, (50 * stamina) / maxStamina, 3);
			}
			else {
				g.fillRect(x, y+6+2, (50 * stamina) / maxStamina + 1, 3);
			}
		}
		int markerY = 0;
		if(side == 0) {
			markerY = y + 9 + 3;
		}
		else {
			markerY = y + 4 + 1;
		}
		// cooldowns[10..12] light three markers, grey when zero.
		if(cooldowns[10] == 0) {
			g.setColor(0x888888);
		}
		else {
			g.setColor(0x00FF00);
		}
		g.fillRect(x, markerY, 14, 3);
		if(cooldowns[11] == 0) {
			g.setColor(0x888888);
		}
		else {
			g.setColor(0xFF00FF);
		}
		g.fillRect(x + 14 + 4, markerY, 14, 3);
		if(cooldowns[12] == 0) {
			g.setColor(0x888888);
		}
		else {
			g.setColor(0x00FFFF);
		}
		g.fillRect(x + 28 + 8, markerY, 14, 3);
		g.setColor(0xFFFFFF);
		String levelText = new StringBuffer().append("等级:").append(Integer.toString(level)).toString();
		if(side == 0) {
			g.drawString(levelText, x+25, y+8+3+7, Graphics.TOP | Graphics.HCENTER);
		}
		else {
			g.drawString(levelText, x+25, y+8+4, Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	/**
	 * Must read in exactly save's order. Any exception is swallowed, leaving later fields as they
	 * were. A false presence flag leaves that slot untouched.
	 */
	final void load(DataInputStream in, boolean withItems) {
		try {
			createdAt = in.readLong();
			name = in.readUTF();
			species = in.readShort();
			element = in.readByte();
			level = in.readByte();
			expToNext = in.readInt();
			bonusTier = in.readByte();
			personality = in.readByte();
			reserved = in.readByte();
			health = in.readShort();
			for(byte i = 0; i < 8; ++i)
			{
				baseStats[i] = in.readShort();
			}
			for(byte i = 0; i < 3; ++i)
			{
				potentials[i] = in.readShort();
			}
			for(byte i = 0; i < 9; ++i) {
				growths[i] = in.readByte();
			}
			for(byte i = 0; i < 6; ++i) {
				bonuses[i] = in.readByte();
			}
			if(withItems) {
				if(in.readBoolean()) {
					artifact = new SpiritBeast(null);
					artifact.readState(in);
				}
				for(byte i = 0; i < 5; ++i) {
					if(in.readBoolean()) {
						skills[i] = new SpiritBeast(null);
						skills[i].readState(in);
					}
				}
				for(byte i = 0; i < 7; ++i) {
					if(in.readBoolean()) {
						equipment[i] = new SpiritBeast(null);
						equipment[i].readState(in);
					}
				}
			}
		} catch(Exception e) {
		}
	}
	
	/**
	 * A negative potential caps to 0, zero means no cap, and a positive one caps value from above.
	 */
	final short capPotential(byte stat, short value) {
		if(potentials[stat] < 0) {
			return 0;
		}
		else if(potentials[stat] == 0) {
			return value;
		}
		else if(potentials[stat] < value) {
			return potentials[stat];
		}
		return value;
	}
	
	/**
	 * Null stats are computed from the player's element, boost and level.
	 * species, element and personality index fixed strings of 7, 5 and 20 names. An exception
	 * returns the text built so far.
	 */
	final String describe(boolean modified, short[] stats) {
		String text = null;
		try {
			text = new StringBuffer().append("名称：").append(name).toString();
			if(this == Game.player.pets[Game.player.activeIndex]) {
				text = new StringBuffer().append(text).append("(当前)").toString();
			}
			text = new StringBuffer().append(text).append("\n种族：").append("蛟龙貉兔狐虎豹".charAt(species)).toString();
			text = new StringBuffer().append(text).append("\n五行：").append("金木水火土".charAt(element)).toString();
			text = new StringBuffer().append(text).append("\n等级：").append(level).toString();
			text = new StringBuffer().append(text).append("\n升级还需经验：").append(expToNext).toString();
			text = new StringBuffer().append(text).append("\n性格：").append("无畏专注张扬鲁莽稳重坚强细致懦弱热情暴躁勇猛警觉沉稳固执和善忧郁轻浮天真活跃洒脱".substring(personality * 2, personality * 2 + 2)).toString();
			text = new StringBuffer().append(text).append("\n健康：").append(health).toString();
			if(stats == null) {
				stats = new short[14];
				applyStats(stats, Game.player.element, Game.player.elementBoost, modified, Game.player.level);
			}
			if(!modified) {
				text = new StringBuffer().append(text).append("\n属性(无修正):").toString();
			}
			for(byte i = 0; i < 8; ++i) {
				if(i < 3) {
					text = new StringBuffer().append(text).append("\n").append(attributeNames[i]).append("：").append(capPotential(i, stats[i])).append("/").append(stats[i]).toString();
				}
				else {
					text = new StringBuffer().append(text).append("\n").append(attributeNames[i]).append("：").append(stats[i]).toString();
				}
			}
			if(modified) {
				text = new StringBuffer().append(text).append("\n装备:").toString();
				for(byte i = 0; i < 7; ++i) {
					text = new StringBuffer().append(text).append("\n").append("头耳口颈爪身尾".charAt(i)).append(":").toString();
					if(equipment[i] == null) {
						text = new StringBuffer().append(text).append("无").toString();
					} else {
						text = new StringBuffer().append(text).append(equipment[i].name).toString();
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return text;
	}
	
	/**
	 * Example: species 3 at level 45 with extra 1 gives 1536 + 18 + 4 + 1 = 1559. Species 8192 and
	 * above return health instead.
	 */
	final short getPower(byte extra) {
		if(species < 8192) {
			return (short)(1536 + species * 6 + levelTier(level) * 2 + extra);
		}
		return health;
	}
	
	/**
	 * Gives 0 for levels 0–19, 1 for 20–39 and 2 from 40.
	 */
	private static byte levelTier(byte forLevel) {
		byte tier = 0;
		if((tier = (byte)(forLevel / 20)) > 2) {
			tier = 2;
		}
		return tier;
	}
	
	final void randomize() {
		element = (byte)(Game.random(5 - 1));
		byte tier = levelTier(level);
		// Java's remainder keeps the sign, so the shift ranges from -(tier+1) to tier+1 before the
		// floor at 1.
		level += (byte)((new Random().nextInt()) % (tier + 2));
		if(level <= 0) {
			level = 1;
		}
		byte spread = 107;
		for(byte i = 0; i < 8; ++i) {
			// The remainder lies in -15..15, scaling each base stat to 85%–115%.
			spread = (byte)((new Random().nextInt() * (spread + 17)) % 16);
			baseStats[i] = (short)(baseStats[i] * (100 + spread) / 100);
		}
		personality = (byte)(Game.random(19));
		// These feed stats[8] and stats[11] in applyStats.
		bonuses[0] = 10;
		bonuses[3] = 50;
	}
	
	/**
	 * A value at or above max stores 0, meaning no cap. A value of 0 or less is pushed one lower,
	 * so 0 becomes -1 and never reads as uncapped.
	 */
	final void setPotential(byte stat, short value, short max) {
		if(value >= max) {
			value = 0;
		}
		else if(value <= 0) {
			value = (short)(value - 1);
		}
		potentials[stat] = value;
	}
	
	/**
	 * Field order here defines the stream load reads. The withItems part writes a presence flag
	 * before each slot.
	 */
	final void save(DataOutputStream out, boolean withItems) {
		try {
			out.writeLong(createdAt);
			out.writeUTF(name);
			out.writeShort(species);
			out.writeByte(element);
			out.writeByte(level);
			out.writeInt(expToNext);
			out.writeByte(bonusTier);
			out.writeByte(personality);
			out.writeByte(reserved);
			out.writeShort(health);
			for(byte i = 0; i < 8; ++i)
			{
				out.writeShort(baseStats[i]);
			}
			for(byte i = 0; i < 3; ++i)
			{
				out.writeShort(potentials[i]);
			}
			for(byte i = 0; i < 9; ++i) {
				out.writeByte(growths[i]);
			}
			for(byte i = 0; i < 6; ++i) {
				out.writeByte(bonuses[i]);
			}
			if(withItems) {
				if(artifact != null) {
					out.writeBoolean(true);
					artifact.writeState(out);
				}
				else {
					out.writeBoolean(false);
				}
				for(byte i = 0; i < 5; ++i) {
					if(skills[i] != null) {
						out.writeBoolean(true);
						skills[i].writeState(out);
					}
					else {
						out.writeBoolean(false);
					}
				}
				for(byte i = 0; i < 7; ++i) {
					if(equipment[i] != null) {
						out.writeBoolean(true);
						equipment[i].writeState(out);
					}
					else {
						out.writeBoolean(false);
					}
				}
			}
		} catch(Exception e) {
		}
	}
}
