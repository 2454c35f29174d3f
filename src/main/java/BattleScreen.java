/*
 * Runs a turn-based battle between the player's active pet (side 0) and an opponent (side 1), and
 * doubles as the title menu when built with difficulty -3. update() is polled as a state machine:
 * state 1 picks who acts next by speed, 2 shows the player's action menu, 3 and 4 get the
 * opponent's move, 5 settles rewards or penalties and hands control back to the map, and 10, 16
 * and 17 drive the title screen. attach() receives every menu choice and dispatches on the menu id
 * to run skills, items, capture, flee, pet swaps, login and registration. While a TransitionScene
 * animation is active, update() does nothing. In multiplayer, sendAction encodes each player
 * choice and state 4 decodes the peer's choice in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// 战斗界面; 游戏未开始时兼作标题菜单
final class BattleScreen extends Widget {
	/**
	 * rounds counts the enemy waves left and reaches 0 on victory; result is read in state 5: 50
	 * means captured, below 10 means defeat or flight, 10 or more means a win.
	 */
	byte rounds, result;
	/**
	 * Larger of the two sides' stat 7, recomputed on every state-1 pass; progress accumulates
	 * until one side reaches it.
	 */
	short speedCap;
	//-----------------------------------------------------------------------------------------
	Pet[] fighters = new Pet[2];									// 本方敌方
	Image[] images = new Image[2];								// 怪物图片
	byte[] levels = new byte[2];									// 等级
	byte[] tiers = new byte[2];										// 品阶
	byte[] powers = new byte[2];
	/**
	 * 14 derived values per side filled by applyStats: index 0 caps potential 0, 7 is speed, 11 is
	 * the flee chance, 12 is passed to gainExperience, and 3..7 are shifted by timed effects.
	 */
	short[][] stats = new short[2][14];
	/**
	 * Per-side turn counters: 0..9 are timed stat changes on stat index/2+3 (even lowers, odd
	 * raises), 10 is a per-turn change to potential 0, 11 seals skills and items.
	 */
	byte[][] cooldowns = new byte[2][];
	/**
	 * Amounts paired with cooldown slots 0..10: the stat delta to undo on expiry, or for slot 10
	 * the value added to potential 0 each turn.
	 */
	short[][] damages = new short[2][];
	/**
	 * Speed accumulators; startTurn keeps only the remainder past speedCap, so any overshoot
	 * carries into the next race.
	 */
	short[] progress = new short[2];
	//--------------------------------------------------------------------------
	short waitTicks;
	/**
	 * pendingIndex is -1 for ordinary battles and otherwise the script index to resume after the
	 * fight; it also disables autoRun and the second capture option.
	 */
	byte state, savedIndex, pendingIndex;
	ListMenu menu;
	SpiritBeast[] items;
	// 每回合更新
	byte activeSide, otherSide;
	/**
	 * Set by startTurn: 1 while the player acts, -1 while the opponent acts.
	 */
	byte direction;
	//-----------------------------------------------------------------------------------------
	
	static ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
	/**
	 * On equal progress the opponent moves first while this is true; battle end sets it back to
	 * true.
	 */
	static boolean tieGoesFirst = true;
	
	/**
	 * Decoded peer message; it is kept until fully read, because one buffer may hold several
	 * actions.
	 */
	DataInputStream input;
	boolean multiplayer;
	//-----------------------------------------------------------------------------------------

	BattleScreen(Pet defender, Image defenderImage, byte difficulty, SpiritBeast[] items) {
		pendingIndex = -1;
		
		if (difficulty == -3) {			// 游戏没有开始
			// Title mode: state 10 may play an intro first, while state 16 goes straight to the
			// menu when already logged in.
			state = Game.player.loginState == 0 ? (byte)10 : (byte)16;
			return;
		}
		
		Widget.releaseSlots((byte) 1);
		fighters[0] = Game.player.pets[Game.player.activeIndex];
		fighters[1] = defender;
		images[0] = Game.player.petImages[Game.player.activeIndex];
		images[1] = defenderImage;
		rounds = difficulty;
		this.items = items;
		
		if (fighters[1].bonusTier > 0) {					// 合作联机战斗
			multiplayer = true;
		}
		// 玩家力量倍数
		levels[0] = Game.player.element;
		tiers[0] = Game.player.elementBoost;
		powers[0] = Game.player.level;
		levels[1] = -1;
		powers[1] = -1;
		
		// Must run after levels, tiers and powers are filled, since applyStats reads them.
		for (byte side = 0; side < 2; side++) {
			initSide(side);
		}
		
		MapScene map = Game.player.map;
		Point savedPosition = Game.player.position;
		// The player is moved to the map's scratch[5], scratch[6] position only while renderScene
		// draws the backdrop, then moved back; with no render, frameBuffer stays null and draw
		// fills black.
		Game.player.position = new Point(map.scratch[5], map.scratch[6]);
		MapScene.frameBuffer = null;
		MapScene.backBuffer = null;
		MapScene.bufferGraphics = null;
		if (map.scratch[5] > 0 && !multiplayer) {
			map.renderScene(Game.player);
			MapScene.backBuffer = null;
		}
		
		Game.player.position = savedPosition;
		Widget.placeInPrimary(this);
		Dialogs.dirty = true;
	}

	/**
	 * Fresh arrays clear every timed effect on that side, so a swapped-in pet starts clean.
	 */
	final void initSide(byte side) {
		cooldowns[side] = new byte[13];
		damages[side] = new short[11];
		fighters[side].applyStats(stats[side], levels[side], tiers[side], true, powers[side]);

	}

	/**
	 * Anchor values are the MIDP constants 3 = centre, 17 = top-centre, 33 = bottom-centre. State
	 * 0 and state 16 draw nothing; 17 draws the title splash loaded in state 16.
	 */
	protected final void draw(Graphics graphics) {	// paint
		
		if (state == 0) {
			return;
		}
		
		if (state >= 16) {
			if (state == 17) {
				Game.skipFrame = true;
				graphics.setColor(0);
				graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
				// Screens under 128 pixels tall put the splash bottom-anchored just above one text
				// line.
				graphics.drawImage(images[0], Game.origin.x,
						Game.screenHeight >= 128 ? Game.origin.y - 8 : Game.screenHeight - Game.fontHeight - 10, Game.screenHeight >= 128 ? 3 : 33);
			}
		} else {
			graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			if (!TransitionScene.active) {
				if (MapScene.frameBuffer != null) {
					graphics.drawImage(MapScene.frameBuffer, Game.origin.x, Game.origin.y, 3);
				} else {
					graphics.setColor(0);
					graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
				}

				if (fighters[0] != null) {
					graphics.drawImage(images[0], Game.slotPoints[0].x, Game.slotPoints[0].y, 17);
					// The player's panel gets three current/max pairs (potentials 0, 2, 1); the
					// opponent's shows only potential 0, with zeros for the rest.
					fighters[0].drawBars(graphics, Game.origin.x + 7, Game.origin.y + 40,
							fighters[0].capPotential((byte) 0, stats[0][0]), stats[0][0], fighters[0].capPotential((byte) 2, stats[0][2]),
							stats[0][2], fighters[0].capPotential((byte) 1, stats[0][1]), stats[0][1], (byte) 0, cooldowns[0]);
				}

				if (fighters[1] != null) {
					graphics.drawImage(images[1], Game.slotPoints[1].x, Game.slotPoints[1].y, 33);
					fighters[1].drawBars(graphics, Game.origin.x - 57, Game.origin.y - 42,
							fighters[1].capPotential((byte) 0, stats[1][0]), stats[1][0], (short) 0, (short) 0, (short) 0, (short) 0,
							(byte) 1, cooldowns[1]);
				}
			} else {
				TransitionScene.canvas = graphics;
				TransitionScene.update();
			}

		}
	}

	/**
	 * Multiplayer only: writes the action byte, then for -50 the skill state, swap flag and
	 * actionState rows (null rows as length 0), nothing for -11, and otherwise the saved pet at
	 * that index.
	 */
	private void sendAction(byte action, SpiritBeast skill) {
		try {
			if (multiplayer) {
				Game.requestStream.writeByte(action);
				switch (action) {
				case -50:
					skill.writeState(Game.requestStream);
					Game.requestStream.writeBoolean(SpiritBeast.swapped);
					Game.requestStream.writeByte(SpiritBeast.actionState.length);

					for (byte row = 0; row < SpiritBeast.actionState.length; ++row) {
						if (SpiritBeast.actionState[row] != null) {
							Game.requestStream.writeByte(SpiritBeast.actionState[row].length);

							for (byte col = 0; col < SpiritBeast.actionState[row].length; ++col) {
								Game.requestStream.writeShort(SpiritBeast.actionState[row][col]);
							}
						} else {
							Game.requestStream.writeByte(0);
						}
					}
					break;
				case -11:		// 逃跑
					break;
				default:
					Game.player.pets[action].save(Game.requestStream, true);
				}

				// The collected session bytes are framed with a short length and sent with code 9;
				// any exception drops the message silently.
				byte[] payload = Game.session.toByteArray();
				Game.session.reset();

				Game.requestStream.writeShort(payload.length);
				Game.requestStream.write(payload);
				Game.connection.send((byte) 9, Game.session);
			}
		} catch (Exception ignored) {
			return;
		}
	}

	/**
	 * Begins a side's turn: it sets the turn fields, ticks that side's timed effects, appends
	 * expiry texts to TransitionScene.labels, and plays the turn-start animation.
	 */
	private void startTurn(byte side) {
		// Example: speedCap 10 and progress 13 leave 3 as a head start.
		progress[side] = (short) (progress[side] % speedCap);
		activeSide = side;
		otherSide = (byte) (1 - side);
		direction = 1;
		if (activeSide == 1) {
			direction = -1;
		}

		waitTicks = 0;
		// State 2 opens the player's menu, and state 3 fetches the opponent's move.
		state = (byte) (2 + side);

		// Health drops by one per turn but never below 1 here; the battle end turns 1 into 0.
		if (fighters[side].health > 1) {
			--fighters[side].health;
		}

		for (byte index = 0; index < 13; ++index) {
			if (cooldowns[side][index] > 0) {
				--cooldowns[side][index];
				
				// The slot-10 effect adds damages[10] to the current value. Example: current 30
				// with damage -12 leaves 18 and labels 命-12; current 5 would go to -7, so it is
				// held at 1 and labelled 命-4.
				if (index == 10) {				// 万象命损
					TransitionScene.offsets[side] = fighters[side].capPotential((byte) 0, stats[side][0]);
					short remaining;
					if ((remaining = (short) (TransitionScene.offsets[side] + damages[side][10])) > 0) {
						TransitionScene.offsets[side] = (short) -damages[side][10];
					} else {
						// 命不足时保留1
						remaining = 1;
						TransitionScene.offsets[side] = (short) (TransitionScene.offsets[side] - 1);
					}
					
					fighters[side].potentials[0] = remaining;
					
					TransitionScene.labels[side] = new StringBuffer().append(TransitionScene.labels[side])
							.append("命-").append(TransitionScene.offsets[side]).append('|').toString();
				}

				// On expiry, slots 0..9 name the stat and undo its delta; example: slot 7 reverts
				// stat 6 and reports a raise ending. Slots 10..12 use two characters of labelText
				// starting at (index-10)*2.
				if (cooldowns[side][index] == 0) {
					if (index < 10) {
						TransitionScene.labels[side] =
								new StringBuffer().append(TransitionScene.labels[side]).append(Pet.attributeNames[index / 2 + 3]).toString();
						if (index % 2 == 0) {
							TransitionScene.labels[side] =
									new StringBuffer().append(TransitionScene.labels[side]).append("下降消失|").toString();
						} else {
							TransitionScene.labels[side] =
									new StringBuffer().append(TransitionScene.labels[side]).append("上升消失|").toString();
						}
					} else {
						TransitionScene.labels[side] = new StringBuffer().append(TransitionScene.labels[side])
								.append(SpiritBeast.labelText.substring((index - 10) * 2, (index - 10) * 2 + 2)).append("消失|").toString();
					}

					if (index < 10) {
						stats[side][index / 2 + 3] -= damages[side][index];		// 撤销属性变化
					}
				}
			}
		}

		// Tags 2 and 3 select the turn-start animation, which blocks update until it ends.
		SpiritBeast effect = new SpiritBeast(null);
		effect.tags = new byte[2];
		effect.tags[0] = 2;
		effect.tags[1] = 3;
		TransitionScene.start(effect, this);
	}

	final void update() {
		
		String text = null;
		boolean selected = false;
		byte index = 0;
		SpiritBeast reward = null;
		
		try {
			// Single-player fights that are not scripted and have waves left run automatically
			// with a 400 delay.
			if (!multiplayer && pendingIndex < 0 && rounds > 0) {
				Game.autoRun = true;
				Game.autoRunDelay = 400;
			}

			// State 6 means a menu or notice is waiting for input, so nothing advances.
			if (TransitionScene.active || state == 6) {
				return;
			}

			if (state == 0) {		// BATTLE STAGE
				state = 1;
				
			} else if (state == 1) {	// 回合
				speedCap = (short) Math.max(stats[0][7], stats[1][7]);
				// Checks run in order: whole party down, then active pet down, then enemy down,
				// and only then the speed race.
				if (Game.player.isAllDown()) {		// 全员死亡
					result = 0;
					state = 5;
				} else if (fighters[0].potentials[0] < 0) {		// 己方死亡
					// startTurn resets the turn fields first; its state 2 is then replaced by 6
					// while the defeat menu waits.
					startTurn((byte) 0);
					ListMenu defeatMenu;
					(defeatMenu = new ListMenu((byte) 5, this, (byte) 3, (short) 32257,
							new StringBuffer().append(fighters[0].name).append("战败,继续？").toString())).addItem("走为上计", null).code = 10;
					for (index = 0; index < 3; ++index) {
						if (Game.player.pets[index] != null && Game.player.pets[index].potentials[0] >= 0) {		// 活宠关联选项
							Record petRow;
							(petRow = defeatMenu.addItem(Game.player.pets[index].name, null)).code = index;
						}
					}
					Widget.placeInPrimary(defeatMenu);
					state = 6;
				} else if (fighters[1].potentials[0] < 0) {		// 斩敌,下一波
					--rounds;
					if (rounds == 0) {
						result = 10;
						state = 5;
					} else {
						startTurn((byte) 1);
					}
				} else {		// 未分胜负, 比较速度
					// Example: speeds 6 and 10 with cap 10 reach 6 and 10 after one step, so the
					// opponent moves.
					while (progress[0] < speedCap && progress[1] < speedCap) {		// 推进进度条
						progress[0] += stats[0][7];
						progress[1] += stats[1][7];
					}

					if (progress[1] > progress[0] || progress[1] == progress[0] && tieGoesFirst) {		// so enemy has higher speed
						startTurn((byte) 1);
					} else {
						startTurn((byte) 0);
					}
				}
				
			} else if (state == 3) {
				if (multiplayer) {
					if (input != null) {
						state = 4;
						Widget.releaseSlots((byte) 3);
					} else if (receiveBuffer.size() > 0) {		// 已接收数据
						synchronized (receiveBuffer) {
							input = new DataInputStream(new ByteArrayInputStream(receiveBuffer.toByteArray()));
							receiveBuffer.reset();
						}
					} else {
						++waitTicks;
						if (waitTicks % 20 == 0) {
							if (!Game.waitSent) {
								Game.waitSent = true;
								Game.connection.send((byte) 8, Game.session);
							}

							text = new StringBuffer().append("等待...").append(waitTicks / 20).toString();		// 等待信息
						}
					}
				} else {
					state = 4;
				}
			} else if (state == 4) {
				if (multiplayer) {
					SpiritBeast received;
					byte action;
					// Decoding must mirror sendAction's order. -18 and -11 end the fight with the
					// negated code as result; any other byte is a peer pet swap that reloads side
					// 1 and animates old images into new.
					switch (action = input.readByte()) {
					case -50:
						(received = new SpiritBeast(null)).readState(input);
						SpiritBeast.swapped = input.readBoolean();
						SpiritBeast.actionState = new short[input.readByte()][];	// 对方灵技数据
						for (byte row = 0; row < SpiritBeast.actionState.length; ++row) {
							SpiritBeast.actionState[row] = new short[input.readByte()];
							for (byte col = 0; col < SpiritBeast.actionState[row].length; ++col) {
								SpiritBeast.actionState[row][col] = input.readShort();
							}
						}

						received.runBattle(this);
						TransitionScene.start(received, this);
						state = 1;
						break;
					case -18:
					case -11:
						result = (byte) -action;
						state = 5;
						break;
					default:
						fighters[1] = new Pet(null);
						fighters[1].load(input, true);
						initSide((byte) 1);
						progress[1] = 0;
						TransitionScene.pieceImages[0] = images[0];
						TransitionScene.pieceImages[1] = images[1];
						images[1] = MapScene.readImage(input);
						TransitionScene.overlayImages[0] = images[0];
						TransitionScene.overlayImages[1] = images[1];
						(received = new SpiritBeast(null)).tags = new byte[2];
						received.tags[0] = 7;
						received.tags[1] = 8;
						TransitionScene.start(received, this);
						this.state = 1;
					}

					if (input.available() <= 0) {
						input.close();
						input = null;
					}
				} else {
					SpiritBeast skill;
					// An unsealed opponent picks among its leading non-null skills with
					// Game.random(index - 1); a sealed one uses the default attack.
					if (cooldowns[1][11] == 0) {		// 未被封印
						for (index = 0; index < 5 && fighters[1].skills[index] != null; ++index) {
							;
						}

						skill = fighters[1].skills[Game.random(index - 1)];
					} else {
						skill = Game.defaultAttack;
					}

					skill.runBattle(this);
					TransitionScene.start(skill, this);
					state = 1;
				}
			} else if (state == 2) {
				if (slot == Widget.currentSlot) {		// menu init
					menu = new ListMenu((byte) 0, this, (byte) 6, (short) 28672, null);
					// Five icon rows come from sprites 1792..1796, and row 0 switches to sprite
					// 1797 while skills are sealed.
					for (index = 0; index < 5; ++index) {
						Record row;
						(row = menu.addItem(null, null)).data = MapScene.loadSpriteImage((short) (1792 + index));		// Image: Game menu row icons
					}

					if (cooldowns[0][11] > 0) {		// 封印状态   灵技
						menu.items[0].data = MapScene.loadSpriteImage((short) 1797);	// 禁止图标
					}

					menu.modal = true;
					Widget.placeInPrimary(menu);
				}
			} else if (state == 5) {		// 战斗结束
				MapScene.frameBuffer = null;
				MapScene.bufferGraphics = null;
				tieGoesFirst = true;
				Widget.placeInPrimary(Game.mainScreen);
				Dialogs.dirty = true;
				// Multiplayer reports code 64 with the result and shows a notice; it does not run
				// the local reward logic.
				if (multiplayer) {
					Game.requestStream.writeByte(64);
					Game.requestStream.writeByte(result);
					Game.sendRequest();
					text = new StringBuffer().append("战斗结束,").append(Widget.messageTexts[1]).toString();
					selected = true;
					state = 6;
				} else {
					MapScene scene;
					if (pendingIndex < 0) {

						text = "u0{";
						for (index = 0; index < 3; ++index) {
							Pet pet;
							if ((pet = Game.player.pets[index]) != null) {
								// A pet ending at health 1 drops to 0 and loses its artifact; pets
								// at 0 are reported hungry.
								if (pet.health == 1) {
									--pet.health;
									pet.artifact = null;
								}

								if (pet.health == 0) {
									text = new StringBuffer().append(text).append("\n").append(pet.name).append("饿了\n").toString();
								}
							}
						}

						String summary;
						if (result == 50) {		// 收化成功
							// The catch goes into the first empty of three party slots; if all are
							// full it stays in capturedPet.
							for (index = 0; index < 3 && Game.player.pets[index] != null; ++index) {
							}
							if (index < 3) {		// 收入第一个空位
								Game.player.pets[index] = Game.player.capturedPet;
								Game.player.petImages[index] = images[1];
								Game.player.capturedPet = null;
							}
							summary = new StringBuffer().append(text).append("收化成功\n").toString();
						} else if (result < 10) {		// 战斗失败 / 逃跑
							int fameLoss;
							// fameLoss = level² / (1 + 4·result), capped at current points.
							// Example: level 10 gives 100 when wiped out (result 0) and 20 on
							// flight (result 1); coinLoss is 1% of money for result 0 and nothing
							// for result 1.
							if ((fameLoss = Game.player.level * Game.player.level / (1 + 4 * result)) > Game.player.points) {	// 扣除声望
								fameLoss = Game.player.points;
							}

							Game.player.points -= fameLoss;
							text = new StringBuffer().append(text).append("战斗失败\n失去声望").append(fameLoss).toString();
							int coinLoss = (1 - result) * Game.player.money / 100;
							Game.player.money -= coinLoss;		// 扣除四方币
							summary = new StringBuffer().append(text).append("\n失去四方币").append(coinLoss).toString();
						} else {		// 玩家胜利
							text = new StringBuffer().append(text).append("战斗胜利").toString();
							boolean boosted = false;
							if (Game.player.marks[2] > 0) {
								boosted = true;
							}

							// A drop happens with scratch[2]-per-mille odds, never while marks[2]
							// > 0; a roll below scratch[3] takes enemy equipment, otherwise a map
							// item slot.
							if (Game.random(1000) < Game.player.map.scratch[2] && !boosted) {
								int pick;
								if ((pick = Game.random(100)) < Game.player.map.scratch[3]) {	// 发放装备
									if (fighters[1].equipment != null) {
										reward = fighters[1].equipment[pick % fighters[1].equipment.length];
									}
								} else {
									short slotCount;
									if ((slotCount = (short) Game.player.map.itemSlots.length) > 0) {
										reward = Game.player.map.items[Game.player.map.itemSlots[pick % slotCount]];
									}
								}
							}

							if (reward != null) {
								if (Game.player.addItem(reward, Game.player.inventory)) {
									text = new StringBuffer().append(text).append("\n得到物品").append(reward.name).toString();
								}
							}

							text = new StringBuffer().append(text).append("\n包袱剩余空位").append(32 - Dialogs.countItems(Game.player.inventory)).toString();
							text = new StringBuffer().append(text).append(fighters[0].gainExperience(fighters[1].level, stats[0][12])).toString();
							// Example: enemy level 8 gives (4+1)·5 = 25 coins, halved when the
							// player leads by 10..20, and 3 above 20 or when boosted.
							short coinGain = (short) ((fighters[1].level / 2 + 1) * 5);
							byte levelGap;
							if ((levelGap = (byte) (fighters[0].level - fighters[1].level)) >= 10 && levelGap <= 20) {
								coinGain = (short) (coinGain / 2);
							} else if (levelGap > 20) {
								coinGain = 3;
							}

							if (boosted) {
								coinGain = 3;
							}

							Game.player.money += coinGain;
							text = new StringBuffer().append(text).append("四方币").append(coinGain).toString();
							// Example: player 5 against enemy 18 gives 18+13 = 31, halved to 15
							// for a gap over 10; a gap over 20 gives 1.
							short fameGain = (short) fighters[1].level;
							byte levelLead;
							if ((levelLead = (byte) (fighters[1].level - fighters[0].level)) > 0) {
								fameGain += levelLead;
							}

							if (levelLead > 10 || levelLead < -10) {
								fameGain /= 2;
							}

							if (levelLead > 20 || levelLead < -20) {
								fameGain = 1;
							}

							Game.player.points += fameGain;
							summary = new StringBuffer().append(text).append(",声望").append(fameGain).toString();
						}

						text = summary;
						(scene = Game.player.map).texts[0] = MapScene.expandTemplate(new StringBuffer().append(text).append("}").toString());
						text = null;
						MapScene.textIndex = 0;
						MapScene.textCursor = 0;
						MapScene.mode = 1;
					} else {
						// Scripted fights that are lost resume at savedIndex instead of the
						// pending index.
						if (result < 10) {
							pendingIndex = savedIndex;
						}

						Game.player.map.advanceText(pendingIndex);
						scene = Game.player.map;
					}

					scene.runScript();
				}
			} else if (state == 10) {		// title info screen
				// Flag bit 131072 plays the intro animation (tag 10); without it the title menu is
				// built.
				if ((Game.flags & 131072) != 0) {
					SpiritBeast intro;
					(intro = new SpiritBeast(null)).tags = new byte[1];
					intro.tags[0] = 10;
					TransitionScene.start(intro, this);
				} else {
					state = 16;
				}
			} else if (state == 16) {		// title menu
				menu = new ListMenu((byte) 33, this, (byte) 5, (short) 16384, null);
				for (index = 0; index < 5; ++index) {
					menu.addItem(Widget.menuLabels[(index + 52) * 2], null);
				}

				// On short screens the menu sits above the bottom text line; otherwise it sits 50
				// pixels below centre.
				ListMenu.rowX = (short) (Game.origin.x - Game.charWidth * 2 - 2);
				ListMenu.rowY = (short) (Game.screenHeight < 128 ? Game.screenHeight - Game.fontHeight - 5 : Game.origin.y + 40 + 10);
				menu.modal = true;
				if (Game.player.loginState != 0) {
					menu.cursor = 3;
				}

				Widget.placeInPending(menu);
				// Advancing to 17 stops the menu from being rebuilt and lets draw show the splash
				// loaded next.
				++state;
				images[0] = Image
						.createImage(new StringBuffer().append(TransitionScene.iconDir).append("start0").append(".png").toString());
			}
		} catch (Exception ignored) {
		}

		if (text != null) {
			TextItem notice;
			(notice = new TextItem((byte) 13)).setTimedText(text, (byte) 100);
			notice.selected = selected;
			Widget.placeInPrimary(notice);
		}
	}

	/**
	 * Handles a choice from any menu this widget owns, dispatching on the source menu id. A new
	 * submenu is placed with the source as its pendingMenu, and any text becomes a short notice.
	 */
	final void attach(Widget parent, byte subIndex) {
		ListMenu shared = null;
		String text = null;
		ListMenu source = (ListMenu) parent;
		Record chosen = source.items[source.cursor];
		if (source.menuId == 28672) {			// 战斗选项
			switch (source.cursor) {
			case 0:			// 灵技
				// When sealed, the action menu simply reopens.
				if (cooldowns[0][11] > 0) {		// 灵技为封印状态
					Widget.placeInPrimary(source);
				} else {
					ListMenu skillMenu = shared = new ListMenu((byte) 4, this, (byte) 5, (short) 28673, null);
					for (byte skillIndex = 0; skillIndex < 5; ++skillIndex) {
						if (fighters[0].skills[skillIndex] != null) {
							Record skillRow;
							(skillRow = skillMenu.addItem(fighters[0].skills[skillIndex].name, fighters[0].skills[skillIndex].describe())).code = skillIndex;
						}
					}
				}
				break;
			case 1:			// 灵物
				shared = new ListMenu((byte) 4, this, (byte) 2, (short) 28674, null);
				int itemCount = 2;
				if (cooldowns[0][11] > 0) { // 灵物封印无法使用
					itemCount = 1;
				}

				for (byte item = 0; item < itemCount; ++item) {
					shared.addItem(Widget.menuLabels[(item + 9) * 2], null);
				}
				break;
			case 2:			// 收化招降
				shared = new ListMenu((byte) 4, this, (byte) 2, (short) 28675, null);
				byte optionCount = 2;
				// The second capture option is hidden for cooperative opponents and scripted
				// fights.
				if (fighters[1].bonusTier != 0 || this.pendingIndex >= 0) {
					optionCount = 1;
				}

				for (byte option = 0; option < optionCount; ++option) {
					shared.addItem(Widget.menuLabels[(option + 16) * 2], Widget.menuLabels[(option + 16) * 2 + 1]);
				}
				break;
			case 3:			// 自动
				Game.defaultAttack.runBattle(this);
				sendAction((byte) -50, Game.defaultAttack);
				TransitionScene.start(Game.defaultAttack, this);
				state = 1;
				break;
			case 4:			// 离开 | exit
				shared = new ListMenu((byte) 4, this, (byte) 2, (short) 28784, null);
				shared.addItem("逃跑", null);
				shared.addItem("返回主菜单", "返回主菜单");
			}
		} else if (source.menuId == 28784) {		// 离开选项
			if (source.cursor == 0) {		// | 逃跑
				state = 5;
				result = 1;
				if (multiplayer) {
					this.sendAction((byte) -11, null);
				} else if (this.stats[0][11] <= Game.random(99)) {	// 逃跑概率
					text = "逃跑失败";
					state = 1;
				}
			} else {
				// The second exit option, return to main menu, only sets the reset flag.
				Widget.resetPending = true;
			}
		} else if (source.menuId == 28673) {				// 使用灵技
			SpiritBeast skill;
			// runBattle returns false when the pet lacks the needed power, and proficiency stops
			// rising at 5000.
			if ((skill = this.fighters[0].skills[chosen.code]).runBattle(this)) {
				this.sendAction((byte) -50, skill);
				if (skill.proficiency < 5000) {		// 熟练度
					skill.proficiency++;
				}

				TransitionScene.start(skill, this);
				state = 1;				
			} else {
				text = "灵或体不足";		// 灵力,体力不足
			}
		} else if (source.menuId == 28674) {			// 灵物
			shared = Game.player.buildItemMenu(source);	
		} else if (source.menuId == 32256) {
			SpiritBeast item;
			(item = Game.player.inventory[chosen.code]).runBattle(this);
			sendAction((byte) -50, item);
			TransitionScene.start(item, this);
			state = 1;
		} else if (source.menuId == 28675) {			// 收化招降
			if (source.cursor == 0) {
				shared = Dialogs.createPetMenu(this.stats[0]);
			} else {
				short maxHealth;
				byte chance;
				// chance = (max − current)·50 / max. Example: max 200 and current 50 give 37. The
				// capture animation plays either way; success also needs no pending capture and
				// captureFlags bit 0 clear.
				chance = (byte) (((maxHealth = this.stats[1][0]) - this.fighters[1].capPotential((byte) 0, maxHealth)) * 50 / maxHealth);
				SpiritBeast captureEffect;
				(captureEffect = new SpiritBeast(null)).tags = new byte[1];
				captureEffect.tags[0] = 9;
				TransitionScene.start(captureEffect, this);

				if (chance >= Game.random(99) && Game.player.capturedPet == null		// 降伏概率
						&& (Game.player.captureFlags & 1) == 0) {
					Game.player.capturedPet = this.fighters[1];
					Game.player.capturedPet.equipment = new SpiritBeast[7];
					result = 50;
					state = 5;
				} else {
					text = "收化失败";
					state = 1;					// 收化失败, 回到战斗
				}
			}
		} else if (source.menuId == 32257) {				// 战败后的选择
			if (chosen.code > 3) {			// 走为上计
				result = 1;
				state = 5;
			} else if (Game.player.pets[chosen.code].potentials[0] < 0 ||		// dead or selected
					chosen.code == Game.player.activeIndex) {
				Widget.placeInPrimary(source);
			} else {
				(shared = new ListMenu((byte) 4, Widget.primarySlots[0], (byte) 1, (short) 28677, null)).addItem("出战", null);
			}
		} else if (source.menuId == 28677) {
			// The pet index comes from the row chosen in the defeat menu behind this confirm menu;
			// the peer is told, images animate old to new, and side 0 restarts with fresh effects.
			byte petIndex = (byte) source.pendingMenu.items[source.pendingMenu.cursor].code;
			sendAction(petIndex, null);
			TransitionScene.pieceImages[0] = this.images[0];
			TransitionScene.pieceImages[1] = this.images[1];
			this.images[0] = Game.player.petImages[petIndex];
			TransitionScene.overlayImages[0] = this.images[0];
			TransitionScene.overlayImages[1] = this.images[1];
			SpiritBeast swapEffect;
			(swapEffect = new SpiritBeast(null)).tags = new byte[2];
			swapEffect.tags[0] = 7;
			swapEffect.tags[1] = 8;
			TransitionScene.start(swapEffect, this);
			this.fighters[0] = Game.player.pets[petIndex];
			Game.player.activeIndex = petIndex;
			this.initSide((byte) 0);
			this.progress[0] = 0;
			state = 1;							// 交换
		} else if (source.menuId == 16384) {			// 标题菜单
			switch (source.cursor) {
			case 0:
				// Already logged-in players get a notice; otherwise a request goes out with code
				// 100.
				if (Game.player.loginState > 0) {
					TextItem loggedInNotice;
					(loggedInNotice = new TextItem((byte) 13)).setTimedText("您已经在游戏中，不能重复登录。", (byte) 20);
					Widget.placeInPending(loggedInNotice);
				} else {
					Game.connection.sendPacket((byte) 100, Game.session, (byte) 64, (byte) 4);
					TextItem loadingNotice;
					(loadingNotice = new TextItem((byte) 13)).selected = true;
					loadingNotice.setTimedText("正在获取服务器列表...", (byte) 20);
					Widget.placeInPending(loadingNotice);
				}
				break;
			case 1:			// 创建帐号
				ListMenu agreement;
				(agreement = new ListMenu((byte) 4, this, (byte) 2, (short) 16385, Widget.messageTexts[3])).addItem("不接受", null);
				agreement.addItem("接受", null);
				agreement.modal = true;
				Widget.placeInPending(agreement);
				// Clearing source keeps the title menu from being re-placed on top of the
				// agreement.
				shared = null;
				source = null;
				break;
			case 2:			// 游戏说明
				TextItem helpText;
				(helpText = new TextItem((byte) 14)).setText(Widget.messageTexts[source.cursor], null);
				Widget.placeInPending(helpText);
				break;
			case 3:			// GO ON
				if (Game.player.loginState == 0) {
					TextItem notStartedNotice;
					(notStartedNotice = new TextItem((byte) 13)).setTimedText("还没有开始游戏", (byte) 20);
					Widget.placeInPending(notStartedNotice);
				} else {
					// Continue restores the slot sets in use before the title screen, and no title
					// menu is re-placed.
					Widget.pendingSlots = Widget.primarySlots;
					Widget.drawSlots = Widget.secondarySlots;
					source = null;
				}
				break;
			case 4:			// 退出 quit
				Game.midlet.notifyDestroyed();
				break;
			}

			// The remaining title options reshow the title menu under whatever they opened.
			if (source != null) {
				Widget.placeInPending(source);
			}
		} else if (source.menuId == 16385) {			// 创建选项
			state = 16;
			// Accepting the agreement opens registration; constraint 65536 is the MIDP PASSWORD
			// flag, and command types 4 and 3 are OK and CANCEL.
			if (source.cursor == 1) {
				Form registerForm;
				(registerForm = new Form("注册")).append(new TextField("账号", null, 12, 0));
				registerForm.append(new TextField("密码", null, 12, 65536));
				registerForm.append(new TextField("密码确认", null, 12, 65536));
				registerForm.append(new TextField("电子邮箱", null, 64, 0));
				registerForm.setCommandListener(Game.mainScreen);
				registerForm.addCommand(new Command("确定", 4, 1));
				registerForm.addCommand(new Command("取消", 3, 2));
				Game.inputMode = 57;
				Game.setDisplay(registerForm);
			}
		} else if (source.menuId == 16386) {
			state = 16;
			Game.connection.serverUrl = (String) chosen.data;
			if ((Game.flags & 256) != 0) {
				Game.connection.serverUrl = new StringBuffer().append("http://").append(Game.connection.serverUrl).toString();
			}
			
			byte[] record = null;
			String account = "";
			String password = "";
			RecordStore store;
			RecordEnumeration records;
			// Prefills the login form from the first record of store "a" (UTF account, UTF
			// password, long session id); any failure, including a missing record, leaves empty
			// fields.
			try {
				store = RecordStore.openRecordStore("a", true);
				if ((records = store.enumerateRecords(null, null, false)).hasNextElement()) {
					record = records.nextRecord();
				}

				records.destroy();
				store.closeRecordStore();
				DataInputStream stream;
				account = (stream = new DataInputStream(new ByteArrayInputStream(record))).readUTF();
				password = stream.readUTF();
				Game.sessionId = stream.readLong();
			} catch (Exception ignored) {
			}

			Form loginForm;
			(loginForm = new Form("登录")).append(new TextField("账号", account, 12, 0));
			loginForm.append(new TextField("密码", password, 12, 65536));
			loginForm.setCommandListener(Game.mainScreen);
			loginForm.addCommand(new Command("确定", 4, 1));
			loginForm.addCommand(new Command("取消", 3, 2));
			Game.inputMode = 49;
			Game.setDisplay(loginForm);
		}

		// The submenu keeps its parent so it can return to it.
		if (shared != null) {
			shared.pendingMenu = source;
			Widget.placeInPrimary(shared);
		}

		if (text != null) {
			TextItem notice;
			(notice = new TextItem((byte) 13)).setTimedText(text, (byte) 20);
			Widget.placeInPrimary(notice);
		}

	}
}
