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
	Pet(Pet p_) {
		if(p_ != null) {
			ByteArrayOutputStream baos_ = new ByteArrayOutputStream();
			p_.save(new DataOutputStream(baos_), true);
			byte[] b_ = baos_.toByteArray();
			load(new DataInputStream(new ByteArrayInputStream(b_)), true);
		}
	}
	
	/**
	 * s_ needs at least 14 slots. Example of the level curve: base plus growth 100 at level 10
	 * gives 80 + 195 + 50 + 1 = 326. Any exception is printed and leaves s_ partly filled.
	 */
	final void applyStats(short[] s_, byte b_, byte b2_, boolean e_, byte p_) {
		try {
			for(byte i_ = 0; i_ < 8; ++i_)
			{
				s_[i_] = (short)(baseStats[i_] + growths[i_]);
				s_[i_] = (short)((s_[i_] * 8) / 10 + (s_[i_] * level * 195) / 1000 + (s_[i_] * level * level * 5) / 1000 + 1);
			}
			for(byte i_ = 0; i_ < 6; ++i_)
			{
				s_[8 + i_] = bonuses[i_];
			}
			// personality raises one combat stat by 2% and lowers another by 2%
			byte up_ = (byte)(personality / 4 + 3);
			byte down_ = (byte)(personality % 4 + 3);
			// Shifting down past up keeps the two stats distinct. Personality 5 gives up 4 and
			// down 4, which moves to 5. Both land in 3..7.
			if(down_ >= up_) {
				++down_;
			}
			s_[up_] = (short)(s_[up_] * 102 / 100);
			s_[down_] = (short)(s_[down_] * 98 / 100);
			if(e_) {
				if(b_ != -1) {
					s_[b_] = (short)(s_[b_] * (100 + b2_) / 100);
				}
				if(artifact != null) {
					for(byte i_ = 1; i_ < artifact.actionParams[0].length; ++i_) {
						// Each artifact entry after the first holds a stat index above bit 12 and
						// a percent in the low 12 bits.
						byte j_ = (byte)(artifact.actionParams[0][i_] >>> 12);
						s_[j_] = (short)((s_[j_] * (artifact.actionParams[0][i_] & 0xFFF)) / 100);
					}
				} else if(bonusTier > 0) {
					// Without an artifact, a positive bonusTier cuts stats 0–7 to 85%.
					for(byte i_ = 0; i_ < 8; ++i_) {
						s_[i_] = (short)((s_[i_] * 85) / 100);
					}
				} 
				for(byte i_ = 0; i_ < 7; ++i_) {
					// Equipment counts only when bonusTier is positive.
					if(bonusTier > 0  && equipment[i_] != null) {
						// each entry: stat index in the high bits, sign in bit 10, amount in the low 10 bits
						for(byte j_ = 0; j_ < equipment[i_].statValues.length - 2; ++j_) {
							// The last two statValues entries are skipped here. A set sign bit
							// subtracts the amount.
							byte k_ = (byte)(equipment[i_].statValues[j_] >>> 11);
							short pos_ = (short)(equipment[i_].statValues[j_] & 0x400);
							short v_ = (short)(equipment[i_].statValues[j_] & 0x3FF);
							if(pos_ != 0) {
								v_ *= -1;
							}
							s_[k_] += v_;
						}
					}
				}
				if(p_ >= 0) {
					short d_, f_;
					// Scales by opponent level against own level. More than 15 below loses 2% per
					// level past that, floored at 10%, so d_ -30 gives 70%. Above gains 1% per 5
					// levels, capped at 105%. A negative p_ skips this.
					if((d_ = (short)(p_ - level)) < -15) {
						if((f_ = (short)(100 + 2 * (d_ + 15))) < 10) {
							f_ = 10;
						}
					}
					else if(d_ > 0) {
						if((f_ = (short)(100 + d_ / 5)) > 105) {
							f_ = 105;
						}
					}
					else {
						f_ = 100;
					}
					for(byte i_ = 0; i_ < 8; ++i_) {
						s_[i_] = (short)((s_[i_] * f_) / 100);
					}
				}
			}
		} catch(Exception e_1) {
			e_1.printStackTrace();
		}
	}
	
	/**
	 * Returns the message to show, or an empty string at level 126 and above. Example below level
	 * 60: v_ 20 and b_ 0 give p_ 70 and a gain of 280. A level gap over 10 halves it, and a gap
	 * over 20 fixes it at 5.
	 */
	final String gainExperience(byte v_, short b_) {
		++Game.player.ticks;
		if(level >= 100 + 26) {
			return "";
		}
		short p_ = 0;
		if(level >= 60) {
			p_ = (short)(v_ * v_ / 18);
		}
		else {
			p_ = (short)(3 * v_ + 10);
		}
		int gain_ = (p_ * (100 + b_) / 100) * 4;
		byte a_ = 0;
		if((a_ = (byte)Math.abs(level - v_)) > 10 && a_ <= 20) {
			gain_ /= 2;
		}
		else if(a_ > 20) {
			gain_ = 5;
		}
		// counts[2] forces the gain to 5 whatever the levels.
		if(Game.player.marks[2] > 0) {
			gain_ = 5;
		}
		String m_ = new StringBuffer().append("\n得到经验").append(gain_).append(",").toString();
		expToNext -= gain_;
		// At most one level is gained per call; any overshoot carries into the next threshold.
		if(expToNext <= 0) {
			++level;
			m_ = new StringBuffer().append(m_).append(name).append("升到了").append(level).append("级,").toString();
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
			int t_ = 0;
			for(byte j_ = 0; j_ < 9; ++j_) {
				t_ += growths[j_];
			}
			// This sums all nine growths, so growths[8] rises whenever level/3 exceeds the total.
			if(level / 3 > t_) {
				++growths[8];
			}
		}
		return m_;
	}
	
	/**
	 * type_ 0 draws l1_/l2_ as text with red, blue and orange bars; other types draw the name and
	 * only the red bar. l2_, l4_ and l6_ must be nonzero, and c_ needs at least 13 entries.
	 */
	final void drawBars(Graphics g_, int x_, int y_, short l1_, short l2_, short l3_, short l4_, short l5_, short l6_, byte type_, byte[] c_) {
		if(type_ == 0) {
			y_ -= Game.rowHeight / 2;
		}
		if(Game.screenHeight < 130) {
			if(type_ == 0) {
				y_ -= Game.rowHeight;
			}
			else {
				y_ += Game.rowHeight / 3;
			}
		}
		byte h_ = 0;
		g_.setColor(0xFFFFFF);
		if(type_ == 0) {
			h_ = 16;
		}
		else {
			h_ = 10;
		}
		char[] a_ = null;
		if(type_ == 0) {
			a_ = new StringBuffer().append(Integer.toString(l1_)).append("/").append(Integer.toString(l2_)).toString().toCharArray();
		}
		else {
			a_ = name.toCharArray();
		}
		g_.drawString(new String(a_), x_+25, y_-2, 32 | 1);
		g_.setColor(0x666666);
		g_.fillRect(x_+1, y_+1, 51, h_);
		g_.setColor(0);
		g_.fillRect(x_, y_, 51, h_);
		byte be_ = 0;
		if(type_ == 0) {
			be_ = 3;
		}
		else {
			be_ = 4;
		}
		g_.setColor(-1);
		g_.fillRect(x_, y_, 50, be_);
		if(type_ == 0) {
			be_ = 3;
		}
		else {
			be_ = 4;
		}
		g_.setColor(0xFF0000);
		// The extra pixel keeps a partial value visible.
		if(l1_ == l2_ || l1_ == 0) {
			g_.fillRect(x_, y_, (50 * l1_) / l2_, be_);
		}
		else {
			g_.fillRect(x_, y_, (50 * l1_) / l2_ + 1, be_);
		}
		if(type_ == 0) {
			g_.setColor(0xFFFFFF);
			g_.fillRect(x_, y_+3+1, 50, 3);
			g_.setColor(0xFFFFFF);
			g_.fillRect(x_, y_+6+2, 50, 3);
			g_.setColor(0x0000FF);
			if(l3_ == l4_) {
				g_.fillRect(x_, y_+3+1, (50 * l3_) / l4_, 3);
			}
			else {
				g_.fillRect(x_, y_+3+1, (50 * l3_) / l4_ + 1, 3);
			}
			g_.setColor(0xEC931A);
			if(l5_ == l6_) {
				g_.fillRect(x_, y_+6+2, (50 * l5_) / l6_, 3);
			}
			else {
				g_.fillRect(x_, y_+6+2, (50 * l5_) / l6_ + 1, 3);
			}
		}
		int row_ = 0;
		if(type_ == 0) {
			row_ = y_ + 9 + 3;
		}
		else {
			row_ = y_ + 4 + 1;
		}
		// c_[10..12] light three markers, grey when zero.
		if(c_[10] == 0) {
			g_.setColor(0x888888);
		}
		else {
			g_.setColor(0x00FF00);
		}
		g_.fillRect(x_, row_, 14, 3);
		if(c_[11] == 0) {
			g_.setColor(0x888888);
		}
		else {
			g_.setColor(0xFF00FF);
		}
		g_.fillRect(x_ + 14 + 4, row_, 14, 3);
		if(c_[12] == 0) {
			g_.setColor(0x888888);
		}
		else {
			g_.setColor(0x00FFFF);
		}
		g_.fillRect(x_ + 28 + 8, row_, 14, 3);
		g_.setColor(0xFFFFFF);
		char[] b_ = new StringBuffer().append("等级:").append(Integer.toString(level)).toString().toCharArray();
		if(type_ == 0) {
			g_.drawString(new String(b_), x_+25, y_+8+3+7, 16 | 1);
		}
		else {
			g_.drawString(new String(b_), x_+25, y_+8+4, 16 | 1);
		}
	}
	
	/**
	 * Must read in exactly save's order. Any exception is swallowed, leaving later fields as they
	 * were. A false presence flag leaves that slot untouched.
	 */
	final void load(DataInputStream d_, boolean e_) {
		try {
			createdAt = d_.readLong();
			name = d_.readUTF();
			species = d_.readShort();
			element = d_.readByte();
			level = d_.readByte();
			expToNext = d_.readInt();
			bonusTier = d_.readByte();
			personality = d_.readByte();
			reserved = d_.readByte();
			health = d_.readShort();
			for(byte i_ = 0; i_ < 8; ++i_)
			{
				baseStats[i_] = d_.readShort();
			}
			for(byte i_ = 0; i_ < 3; ++i_)
			{
				potentials[i_] = d_.readShort();
			}
			for(byte i_ = 0; i_ < 9; ++i_) {
				growths[i_] = d_.readByte();
			}
			for(byte i_ = 0; i_ < 6; ++i_) {
				bonuses[i_] = d_.readByte();
			}
			if(e_) {
				if(d_.readBoolean()) {
					artifact = new SpiritBeast(null);
					artifact.readState(d_);
				}
				for(byte i_ = 0; i_ < 5; ++i_) {
					if(d_.readBoolean()) {
						skills[i_] = new SpiritBeast(null);
						skills[i_].readState(d_);
					}
				}
				for(byte i_ = 0; i_ < 7; ++i_) {
					if(d_.readBoolean()) {
						equipment[i_] = new SpiritBeast(null);
						equipment[i_].readState(d_);
					}
				}
			}
		} catch(Exception e_1) {
		}
	}
	
	/**
	 * A negative potential caps to 0, zero means no cap, and a positive one caps v_ from above.
	 */
	final short capPotential(byte i_, short v_) {
		if(potentials[i_] < 0) {
			return 0;
		}
		else if(potentials[i_] == 0) {
			return v_;
		}
		else if(potentials[i_] < v_) {
			return potentials[i_];
		}
		return v_;
	}
	
	/**
	 * A null list_ computes stats from the game's current element, boost and opponent level.
	 * species, element and personality index fixed strings of 7, 5 and 20 names. An exception
	 * returns the text built so far.
	 */
	final String describe(boolean e_, short[] list_) {
		String res_ = null;
		try {
			res_ = new StringBuffer().append("名称：").append(name).toString();
			if(this == Game.player.pets[Game.player.activeIndex]) {
				res_ = new StringBuffer().append(res_).append("(当前)").toString();
			}
			res_ = new StringBuffer().append(res_).append("\n种族：").append("蛟龙貉兔狐虎豹".charAt(species)).toString();
			res_ = new StringBuffer().append(res_).append("\n五行：").append("金木水火土".charAt(element)).toString();
			res_ = new StringBuffer().append(res_).append("\n等级：").append(level).toString();
			res_ = new StringBuffer().append(res_).append("\n升级还需经验：").append(expToNext).toString();
			res_ = new StringBuffer().append(res_).append("\n性格：").append("无畏专注张扬鲁莽稳重坚强细致懦弱热情暴躁勇猛警觉沉稳固执和善忧郁轻浮天真活跃洒脱".substring(personality * 2, personality * 2 + 2)).toString();
			res_ = new StringBuffer().append(res_).append("\n健康：").append(health).toString();
			if(list_ == null) {
				list_ = new short[14];
				applyStats(list_, Game.player.element, Game.player.elementBoost, e_, Game.player.level);
			}
			if(!e_) {
				res_ = new StringBuffer().append(res_).append("\n属性(无修正):").toString();
			}
			for(byte i_ = 0; i_ < 8; ++i_) {
				if(i_ < 3) {
					res_ = new StringBuffer().append(res_).append("\n").append(attributeNames[i_]).append("：").append(capPotential(i_, list_[i_])).append("/").append(list_[i_]).toString();
				}
				else {
					res_ = new StringBuffer().append(res_).append("\n").append(attributeNames[i_]).append("：").append(list_[i_]).toString();
				}
			}
			if(e_) {
				res_ = new StringBuffer().append(res_).append("\n装备:").toString();
				for(byte i_ = 0; i_ < 7; ++i_) {
					res_ = new StringBuffer().append(res_).append("\n").append("头耳口颈爪身尾".charAt(i_)).append(":").toString();
					if(equipment[i_] == null) {
						res_ = new StringBuffer().append(res_).append("无").toString();
					} else {
						res_ = new StringBuffer().append(res_).append(equipment[i_].name).toString();
					}
				}
			}
		} catch(Exception e_1) {
			e_1.printStackTrace();
		}
		return res_;
	}
	
	/**
	 * Example: species 3 at level 45 with r_ 1 gives 1536 + 18 + 4 + 1 = 1559. Species 8192 and
	 * above return health instead.
	 */
	final short getPower(byte r_) {
		if(species < 8192) {
			return (short)(1536 + species * 6 + levelTier(level) * 2 + r_);
		}
		return health;
	}
	
	/**
	 * Gives 0 for levels 0–19, 1 for 20–39 and 2 from 40.
	 */
	private static byte levelTier(byte l_) {
		byte al_ = 0;
		if((al_ = (byte)(l_ / 20)) > 2) {
			al_ = 2;
		}
		return al_;
	}
	
	final void randomize() {
		element = (byte)(Game.random(5 - 1));
		byte t_ = levelTier(level);
		// Java's remainder keeps the sign, so the shift ranges from -(t_+1) to t_+1 before the
		// floor at 1.
		level += (byte)((new Random().nextInt()) % (t_ + 2));
		if(level <= 0) {
			level = 1;
		}
		byte u_ = 107;
		for(byte i_ = 0; i_ < 8; ++i_) {
			// The remainder lies in -15..15, scaling each base stat to 85%–115%.
			u_ = (byte)((new Random().nextInt() * (u_ + 17)) % (2 * 2 * 2 * 2));
			baseStats[i_] = (short)(baseStats[i_] * (100 + u_) / 100);
		}
		personality = (byte)(Game.random(19));
		// These feed s_[8] and s_[11] in applyStats.
		bonuses[0] = 10;
		bonuses[3] = 50;
	}
	
	/**
	 * A v_ at or above v2_ stores 0, meaning no cap. A v_ of 0 or less is pushed one lower, so 0
	 * becomes -1 and never reads as uncapped.
	 */
	final void setPotential(byte i_, short v_, short v2_) {
		if(v_ >= v2_) {
			v_ = 0;
		}
		else if(v_ <= 0) {
			v_ = (short)(v_ - 1);
		}
		potentials[i_] = v_;
	}
	
	/**
	 * Field order here defines the stream load reads. The e_ part writes a presence flag before
	 * each slot.
	 */
	final void save(DataOutputStream d_, boolean e_) {
		try {
			d_.writeLong(createdAt);
			d_.writeUTF(name);
			d_.writeShort(species);
			d_.writeByte(element);
			d_.writeByte(level);
			d_.writeInt(expToNext);
			d_.writeByte(bonusTier);
			d_.writeByte(personality);
			d_.writeByte(reserved);
			d_.writeShort(health);
			for(byte i_ = 0; i_ < 8; ++i_)
			{
				d_.writeShort(baseStats[i_]);
			}
			for(byte i_ = 0; i_ < 3; ++i_)
			{
				d_.writeShort(potentials[i_]);
			}
			for(byte i_ = 0; i_ < 9; ++i_) {
				d_.writeByte(growths[i_]);
			}
			for(byte i_ = 0; i_ < 6; ++i_) {
				d_.writeByte(bonuses[i_]);
			}
			if(e_) {
				if(artifact != null) {
					d_.writeBoolean(true);
					artifact.writeState(d_);
				}
				else {
					d_.writeBoolean(false);
				}
				for(byte i_ = 0; i_ < 5; ++i_) {
					if(skills[i_] != null) {
						d_.writeBoolean(true);
						skills[i_].writeState(d_);
					}
					else {
						d_.writeBoolean(false);
					}
				}
				for(byte i_ = 0; i_ < 7; ++i_) {
					if(equipment[i_] != null) {
						d_.writeBoolean(true);
						equipment[i_].writeState(d_);
					}
					else {
						d_.writeBoolean(false);
					}
				}
			}
		} catch(Exception e_1) {
		}
	}
}
