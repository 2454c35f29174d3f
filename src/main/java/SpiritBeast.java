/*
 * Models a battle skill or inventory item. Its fields are serialized in one fixed order by
 * writeState and read back by readState, and the copy constructor clones an instance by running
 * that round trip through a byte buffer. runBattle resolves a skill's actions: the static fields
 * hold one battle's context (screen, sides, fighters, random rolls) only for the length of that
 * call, and selectSide refreshes the sides and fighters before each effect. Each action handler
 * appends text to TransitionScene.labels and writes hit-point changes to TransitionScene.offsets.
 * describe builds the multi-line tooltip text, and useOn applies the item from the menus in three
 * modes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The upper four bits of kind (kind >>> 12) give the type that describe and useOn branch on; the
 * low twelve bits (kind & 4095) are an id used for duplicate checks and special items.
 */
final class SpiritBeast {
    static BattleScreen battle;
    short kind;
    String name;
    byte[] tags;
    short[][] effects;
    short proficiency;
    byte quantity;
    byte power;
    byte accuracy;
    /**
     * Bits 0 to 2 mark which of the first three potentials have a cost, and the costs are packed
     * in order into statValues. For example, mask 0b101 puts the cost of stat 0 in statValues[0]
     * and the cost of stat 2 in statValues[1].
     */
    int statMask;
    short[] statValues;
    /**
     * Each entry picks the handler that runBattle calls for that slot, and actionParams at the
     * same index holds that handler's parameters.
     */
    byte[] actionTypes;
    /**
     * Bit i set sends slot i's buff or status to the opposing side; a clear bit keeps it on the
     * acting side.
     */
    byte slotMask;
    short[][] actionParams;
    /**
     * Read as two-character names, selected by substring(id * 2, id * 2 + 2); for example, id 1
     * gives characters 2 and 3.
     */
    static String labelText = "中毒麻痹混乱";
    /**
     * One row of random rolls per action slot. When resetPending is false the rows already held
     * are reused, so both sides of a multiplayer battle resolve with the same numbers.
     */
    static short[][] actionState;
    static Pet currentTrainer, otherTrainer;
    /**
     * Set at most once per runBattle. When set, every selectSide(false) call makes
     * battle.otherSide the actor.
     */
    static boolean swapped;
    static boolean resetPending;
    static byte currentSide;
    static byte otherSide;

    SpiritBeast(SpiritBeast other) {
        if (other != null) {
            // Deep copy through the serialized form
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            other.writeState(new DataOutputStream(buffer));
            // Lengths that writeState stored as 0 are skipped by readState, so null arrays, empty
            // arrays and null rows all come back as null in the copy.
            readState(new DataInputStream(new ByteArrayInputStream(buffer.toByteArray())));
        }
    }

    /**
     * Rolls one hit check, one critical check and one damage spread, all kept in
     * actionState[slot]. A hit needs roll 0 below accuracy plus the actor's stats[9]. Damage
     * lowers the target's potential 0, and the amount lost is recorded in
     * TransitionScene.offsets[otherSide], where drain can read it later.
     */
    private void attack(byte slot) {
        // Rolls are drawn only when resetPending is set; otherwise the stored ones are reused
        if (resetPending) {
            actionState[slot] = new short[3];
            actionState[slot][0] = (short) Game.random(99);
            actionState[slot][1] = (short) Game.random(99);
            actionState[slot][2] = (short) (90 + Game.random(20));
        }
        if (actionState[slot][0] < accuracy + battle.stats[currentSide][9]) {
            // The four bits just below the type nibble choose a stat pair. A value n reads attack
            // from stats[3 + 2n] and defence from stats[4 + 2n]; for example, n = 1 reads indices
            // 5 and 6.
            short atk = battle.stats[currentSide][3 + ((short) (kind << 4) >>> 12) * 2];
            short def = battle.stats[otherSide][4 + ((short) (kind << 4) >>> 12) * 2];
            // Worked example: level 10 gives 2 + 30 = 32; power 20 with stats[10] = 0 gives 30;
            // with atk 50 and def 25 this is 32 * 30 * 50 / 25 / 50 + 2 = 40, and 40 * 150 / 100 =
            // 60.
            int dmg = (((2 + currentTrainer.level * 300 / 100) * (power + 10 + battle.stats[currentSide][10]) * atk / def / 50 + 2) * 150 / 100);
            if (currentTrainer.bonusTier > 0) {
                // The proficiency scale is (175 - 500000 / (5000 + proficiency)) percent:
                // proficiency 0 gives 75%, 5000 gives 125%. It rises toward 175% as proficiency
                // grows.
                dmg = dmg * (175 - 500000 / (5000 + proficiency)) / 100;
            }
            int multiplier = 2;
            if (actionState[slot][1] < battle.stats[currentSide][8]) {
                TransitionScene.labels[otherSide] = new StringBuffer().append(TransitionScene.labels[otherSide]).append("会心一击|").toString();
                multiplier = 3;
            }
            // With dmg 60, multiplier 2, a spread roll of 100 and affinity 0, this gives -60 * 2 *
            // 100 * 100 / 20000 = -60. The next line scales it by 3/2 to -90, and that is the
            // value shown in the label.
            int val = -dmg * multiplier * actionState[slot][2] * (100 + Pet.affinities[currentTrainer.element][otherTrainer.element]) / 20000;
            int change = val * 3 / 2;
            // The damage was computed from the actor's stats before this call. If swapped is set,
            // the sides flip here, so otherTrainer becomes the original actor and the damage is
            // written to it.
            selectSide(false);
            TransitionScene.labels[otherSide] = new StringBuffer().append(TransitionScene.labels[otherSide]).append("命").append(change).append('|').toString();
            // Records the capped potential before the hit, so the next lines can store how much
            // was actually lost.
            TransitionScene.offsets[otherSide] = otherTrainer.capPotential((byte) 0, battle.stats[otherSide][0]);
            int remaining = change + TransitionScene.offsets[otherSide];
            // A result at or below zero is stored as -1, not 0 or a negative amount.
            otherTrainer.potentials[0] = (short) (remaining <= 0 ? -1 : remaining);
            // Before minus after, so a hit leaves a positive number here; drain reads it in the
            // same way.
            TransitionScene.offsets[otherSide] = (short) (TransitionScene.offsets[otherSide] - otherTrainer.capPotential((byte) 0, battle.stats[otherSide][0]));
            selectSide(true);
            return;
        }
        TransitionScene.labels[otherSide] = new StringBuffer().append(TransitionScene.labels[otherSide]).append("失误|").toString();
    }

    /**
     * Resolves every action slot in order against battle b and reports whether the skill could be
     * paid for. The static battle and trainer references are cleared on both return paths, so they
     * hold a value only during this call.
     */
    final boolean runBattle(BattleScreen b) {
        battle = b;
        resetPending = true;
        // Uses the non-short-circuit &, so both operands are always evaluated. Only side 0 of a
        // multiplayer battle draws fresh rolls; the other side reuses them.
        if (battle.multiplayer & battle.activeSide != 0) {
            resetPending = false;
        }
        if (resetPending) {
            actionState = new short[actionTypes.length][];
            swapped = false;
            // A positive cooldown in status slot 12 (status id 2 plus the base of 10 used by
            // applyStatus) gives the chance of redirecting the actor.
            if (battle.cooldowns[battle.activeSide][12] > 0 && Game.random(99) > 50) {
                swapped = true;
            }
        }
        selectSide(true);
        // Every masked cost is checked before any is deducted, so a skill that fails on its second
        // stat never charges its first.
        if (currentTrainer.bonusTier > 0) {
            byte index = 0;
            for (byte i = 0; i < 3; i++) {
                if ((statMask & 1 << i) != 0) {
                    if (statValues[index] > currentTrainer.capPotential(i, battle.stats[currentSide][i])) {
                        battle = null;
                        currentTrainer = otherTrainer = null;
                        return false;
                    }
                    index++;
                }
            }
            index = 0;
            for (byte i = 0; i < 3; i++) {
                if ((statMask & 1 << i) != 0) {
                    currentTrainer.setPotential(i, (short) (currentTrainer.capPotential(i, battle.stats[currentSide][i]) - statValues[index]), battle.stats[currentSide][i]);
                    index++;
                }
            }
        }
        // Slots run in array order, and some handlers depend on it. For example, drain reads the
        // damage that an earlier attack slot stored in offsets. A type with no case, such as 7,
        // does nothing in battle.
        for (byte i = 0; i < actionTypes.length; i++) {
            switch (actionTypes[i]) {
                case 0:
                    attack(i);
                    break;
                case 1:
                    boostStat(i);
                    break;
                case 2:
                    drain(i);
                    break;
                case 3:
                    useItem();
                    break;
                case 4:
                    rest();
                    break;
                case 5:
                    applyBuff(i);
                    break;
                case 6:
                    applyStatus(i);
                    break;
            }
        }
        battle = null;
        currentTrainer = otherTrainer = null;
        return true;
    }

    /**
     * Reads the fields in exactly the order writeState writes them. Lengths are single signed
     * bytes, and a length of zero or less leaves that array as it was, which is null for a new
     * object. An IOException is swallowed and leaves the fields read so far in place.
     */
    final void readState(DataInputStream stream) {
        try {
            kind = stream.readShort();
            name = stream.readUTF();
            proficiency = stream.readShort();
            power = stream.readByte();
            accuracy = stream.readByte();
            quantity = stream.readByte();
            statMask = stream.readInt();
            byte length = stream.readByte();
            if (length > 0) {
                statValues = new short[length];
                for (byte i = 0; i < length; i++) {
                    statValues[i] = stream.readShort();
                }
            }
            length = stream.readByte();
            if (length > 0) {
                actionTypes = new byte[length];
                for (byte i = 0; i < length; i++) {
                    actionTypes[i] = stream.readByte();
                }
            }
            slotMask = stream.readByte();
            length = stream.readByte();
            if (length > 0) {
                actionParams = new short[length][];
                for (byte i = 0; i < actionParams.length; i++) {
                    // Reuses length for each row; the loop is bounded by actionParams.length, so
                    // the outer count is not lost.
                    length = stream.readByte();
                    if (length > 0) {
                        actionParams[i] = new short[length];
                        for (byte j = 0; j < length; j++) {
                            actionParams[i][j] = stream.readShort();
                        }
                    }
                }
            }
            length = stream.readByte();
            if (length > 0) {
                tags = new byte[length];
                for (byte i = 0; i < length; i++) {
                    tags[i] = stream.readByte();
                }
            }
            length = stream.readByte();
            if (length > 0) {
                effects = new short[length][];
                for (byte i = 0; i < effects.length; i++) {
                    length = stream.readByte();
                    if (length > 0) {
                        effects[i] = new short[length];
                        for (byte j = 0; j < length; j++) {
                            effects[i][j] = stream.readShort();
                        }
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Builds the newline-separated text shown for the item. The combat lines appear for types 0 to
     * 3 and for type 7, and the requirement lines for types 3 and 4.
     */
    final String describe() {
        byte type = (byte) (kind >>> 12);
        String desc = new StringBuffer().append(name).append("×").append(quantity).toString();
        if (type < 4 || type == 7) {
            byte index = 0;
            for (byte i = 0; i < 3; i++) {
                if ((statMask & 1 << i) != 0) {
                    // Lists only the masked costs, advancing index in step with the packed
                    // statValues, just as runBattle does.
                    desc = new StringBuffer().append(desc).append("\n").append(Pet.attributeNames[i]).append("-").append(statValues[index]).toString();
                    index++;
                }
            }
            desc = new StringBuffer().append(desc).append("\n威").append(power).append("命中").append(accuracy).toString();
            if (type == 7) {
                desc = new StringBuffer().append(desc).append("\n熟练度").append(proficiency).toString();
            }
            for (byte i = 0; i < actionTypes.length; i++) {
                switch (actionTypes[i]) {
                    case 2:
                        desc = new StringBuffer().append(desc).append("\n吸取").append(actionParams[i][0]).append("%").toString();
                        break;
                    case 1:
                        desc = new StringBuffer().append(desc).append("\n").append(Pet.attributeNames[actionParams[i][0]]).append("加").append(actionParams[i][1]).toString();
                        break;
                    case 5:
                        desc = new StringBuffer().append(desc).append("\n").append(Pet.attributeNames[actionParams[i][0]]).append("加").append(actionParams[i][1]).append("%,持续").append(actionParams[i][2]).append("回合").toString();
                        break;
                    case 6:
                        // A duration of 0 means the action removes the status instead of applying
                        // it, which matches applyStatus.
                        if (actionParams[i][1] == 0) {
                            desc = new StringBuffer().append(desc).append("\n解除").append(labelText.substring(actionParams[i][0] * 2, actionParams[i][0] * 2 + 2)).append("状态").toString();
                        } else {
                            desc = new StringBuffer().append(desc).append("\n").append(actionParams[i][2]).append("%").append(labelText.substring(actionParams[i][0] * 2, actionParams[i][0] * 2 + 2)).append(actionParams[i][1]).append("回合").toString();
                        }
                        break;
                    case 7:
                        desc = new StringBuffer().append(desc).append("\n健康+").append(actionParams[i][0]).toString();
                        // Each entry after the first packs an attribute index in its top four bits
                        // and a percentage in its low twelve. For example, 0x2019 reads as
                        // attribute 2 at 25%.
                        for (byte j = 1; j < actionParams[i].length; j++) {
                            desc = new StringBuffer().append(desc).append("\n").append(Pet.attributeNames[actionParams[i][j] >>> 12]).append(actionParams[i][j] & 4095).append('%').toString();
                        }
                        break;
                }
            }
        }
        if (type == 3 || type == 4) {
            // For types 3 and 4 the last two statValues are the required level, then a species
            // bitmask.
            desc = new StringBuffer().append(desc).append("\n等级").append(statValues[statValues.length - 2]).toString();
            desc = new StringBuffer().append(desc).append("\n种族:").toString();
            for (byte i = 0; i < "蛟龙貉兔狐虎豹".length(); i++) {
                // Bit i of the mask adds character i of the species string. useOn tests the same
                // bit with 1 << pet.species.
                if ((statValues[statValues.length - 1] & 1 << i) != 0) {
                    desc = new StringBuffer().append(desc).append("蛟龙貉兔狐虎豹".charAt(i)).toString();
                }
            }
            if (type == 4) {
                for (byte i = 0; i < statValues.length - 2; i++) {
                    // Each earlier entry packs an attribute in bits 11 and up, a sign in bit 10
                    // (set means minus) and an amount in bits 0 to 9. For example, 0x1405 reads as
                    // attribute 2 minus 5.
                    desc = new StringBuffer().append(desc).append("\n").append(Pet.attributeNames[statValues[i] >>> 11]).append((statValues[i] & 1024) == 0 ? "加" : "减").append(statValues[i] & 1023).toString();
                }
                // For equipment, power is not combat power but the slot index into the
                // seven-character slot string, and useOn uses it as the index into pet.equipment.
                desc = new StringBuffer().append(desc).append("\n装备部位").append("头耳口颈爪身尾".charAt(power)).toString();
            }
        }
        return desc;
    }

    /**
     * Raises one attribute of the acting fighter by a flat amount, capped through setPotential.
     * Only a change to attribute 0 is shown as a number in offsets; any other attribute leaves 0
     * there.
     */
    private void boostStat(byte slot) {
        selectSide(false);
        byte attr = (byte) actionParams[slot][0];
        short val = actionParams[slot][1];
        TransitionScene.labels[currentSide] = new StringBuffer().append(TransitionScene.labels[currentSide]).append(Pet.attributeNames[attr]).append("+").append(val).append("|").toString();
        TransitionScene.offsets[currentSide] = currentTrainer.capPotential(attr, battle.stats[currentSide][attr]);
        currentTrainer.setPotential(attr, (short) (TransitionScene.offsets[currentSide] + val), battle.stats[currentSide][attr]);
        if (attr == 0) {
            // Before minus after, so a heal comes out negative.
            TransitionScene.offsets[currentSide] = (short) (TransitionScene.offsets[currentSide] - currentTrainer.capPotential((byte) 0, battle.stats[currentSide][0]));
        } else {
            TransitionScene.offsets[currentSide] = 0;
        }
        selectSide(true);
    }

    /**
     * Applies a timed percentage change to attribute attr on the chosen side. Its hit roll is
     * compared with accuracy alone, without the stats[9] bonus that attack adds.
     */
    private void applyBuff(byte slot) {
        selectSide(false);
        if (resetPending) {
            actionState[slot] = new short[1];
            actionState[slot][0] = (short) Game.random(99);
        }
        byte side = (slotMask & 1 << slot) != 0 ? otherSide : currentSide;
        if (actionState[slot][0] < accuracy) {
            byte attr = (byte) actionParams[slot][0];
            byte amount = (byte) actionParams[slot][1];
            byte duration = (byte) actionParams[slot][2];
            if (currentTrainer.bonusTier > 0 && kind >>> 12 == 7) {
                amount = (byte) (amount * (175 - 500000 / (5000 + proficiency)) / 100);
            }
            // Each attribute from 3 up has two timer slots, one for decreases and one for
            // increases. For example, attr 4 with a positive amount uses index 3 and a negative
            // amount uses index 2.
            byte index = (byte) ((attr - 3) * 2 + (amount > 0 ? 1 : 0));
            if (battle.cooldowns[side][index] > 0) {
                // Undoes the previous delta while that timer is still running, so a repeated buff
                // replaces the old one instead of stacking.
                battle.stats[side][attr] -= battle.damages[side][index];
            }
            battle.cooldowns[side][index] = duration;
            // The applied delta is stored so it can be removed later. For example, a stat of 80
            // with amount 25 stores and adds 20.
            battle.damages[side][index] = (short) (battle.stats[side][attr] * amount / 100);
            battle.stats[side][attr] += battle.damages[side][index];
            TransitionScene.labels[side] = new StringBuffer().append(TransitionScene.labels[side]).append(Pet.attributeNames[attr]).append("加").append(amount).append("%,持续").append(duration).append("回合|").toString();
        } else {
            TransitionScene.labels[side] = new StringBuffer().append(TransitionScene.labels[side]).append("失误|").toString();
            selectSide(true);
            return;
        }
        selectSide(true);
    }

    /**
     * Sets or clears status timer 10 + id on the chosen side after a chance roll. Clearing status
     * 2 (duration 0 or less) skips selectSide(false), so a swap never redirects that removal.
     */
    private void applyStatus(byte slot) {
        if (!(actionParams[slot][0] == 2 && actionParams[slot][1] <= 0)) {
            selectSide(false);
        }
        if (resetPending) {
            actionState[slot] = new short[1];
            actionState[slot][0] = (short) Game.random(99);
        }
        byte side = (slotMask & 1 << slot) != 0 ? otherSide : currentSide;
        short chance = actionParams[slot][2];
        if (currentTrainer.bonusTier > 0 && kind >>> 12 == 7) {
            // The same proficiency scale that attack uses raises or lowers the chance; for
            // example, a 40% chance at proficiency 0 becomes 30.
            chance = (short) (chance * (175 - 500000 / (5000 + proficiency)) / 100);
        }
        if (actionState[slot][0] < chance) {
            byte status = (byte) (10 + actionParams[slot][0]);
            if (actionParams[slot][0] == 0 && actionParams[slot][1] != 0) {
                // Only status 0 with a nonzero duration stores per-turn damage. diff is params[3]
                // minus the target's stats[13].
                byte diff = (byte) (actionParams[slot][3] - battle.stats[side][13]);
                battle.damages[side][status] = (short) (battle.stats[side][0] * diff / 100);
                // The per-turn damage is at least diff * 50. For example, diff 6 against a maximum
                // of 500 gives 30, which is raised to 300.
                if (battle.damages[side][status] < diff * 50) {
                    battle.damages[side][status] = (short) (diff * 50);
                }
            }
            battle.cooldowns[side][status] = (byte) actionParams[slot][1];
            if (actionParams[slot][1] == 0) {
                TransitionScene.labels[side] = new StringBuffer().append(TransitionScene.labels[side]).append("解除").append(labelText.substring(actionParams[slot][0] * 2, actionParams[slot][0] * 2 + 2)).append("状态|").toString();
            } else {
                TransitionScene.labels[side] = new StringBuffer().append(TransitionScene.labels[side]).append(labelText.substring(actionParams[slot][0] * 2, actionParams[slot][0] * 2 + 2)).append(actionParams[slot][1]).append("回合|").toString();
            }
        } else {
            // A failed roll prints a miss only when parameter 4 is 1; otherwise it fails silently.
            if (actionParams[slot][4] == 1) {
                TransitionScene.labels[side] = new StringBuffer().append(TransitionScene.labels[side]).append("失误|").toString();
            }
            selectSide(true);
            return;
        }
        selectSide(true);
    }

    /**
     * Only side 0 spends the item, and it comes from the battle's own item list, not the player
     * inventory.
     */
    private void useItem() {
        if (currentSide == 0) {
            Game.player.consumeItem(kind, battle.items);
        }
    }

    /**
     * Restores one twentieth of maximum potential 0, capped; for example, a maximum of 400 heals
     * 20. As elsewhere, offsets ends negative for a gain.
     */
    private void rest() {
        selectSide(false);
        short maxHp = battle.stats[currentSide][0];
        TransitionScene.offsets[currentSide] = currentTrainer.capPotential((byte) 0, maxHp);
        currentTrainer.setPotential((byte) 0, (short) (TransitionScene.offsets[currentSide] + maxHp / 20), maxHp);
        TransitionScene.offsets[currentSide] = (short) (TransitionScene.offsets[currentSide] - currentTrainer.capPotential((byte) 0, maxHp));
        TransitionScene.labels[currentSide] = new StringBuffer().append(TransitionScene.labels[currentSide]).append("原地休息|").toString();
        selectSide(true);
    }

    // Resolves the acting and opposing sides; outside the first pass a swap may redirect the actor
    private static void selectSide(boolean first) {
        currentSide = battle.activeSide;
        if (!first && swapped) {
            currentSide = battle.otherSide;
        }
        // The sides are always 0 and 1, so the opponent is 1 minus the actor.
        otherSide = (byte) (1 - currentSide);
        currentTrainer = battle.fighters[currentSide];
        otherTrainer = battle.fighters[otherSide];
    }

    /**
     * Writes each array as a one-byte length followed by its elements, and writes a length of 0
     * for null. readState relies on this order, so the two methods must change together.
     */
    final void writeState(DataOutputStream stream) {
        try {
            stream.writeShort(kind);
            stream.writeUTF(name);
            stream.writeShort(proficiency);
            stream.writeByte(power);
            stream.writeByte(accuracy);
            stream.writeByte(quantity);
            stream.writeInt(statMask);
            if (statValues != null) {
                stream.writeByte(statValues.length);
                for (byte i = 0; i < statValues.length; i++) {
                    stream.writeShort(statValues[i]);
                }
            } else {
                stream.writeByte(0);
            }
            if (actionTypes != null) {
                stream.writeByte(actionTypes.length);
                for (byte i = 0; i < actionTypes.length; i++) {
                    stream.writeByte(actionTypes[i]);
                }
            } else {
                stream.writeByte(0);
            }
            stream.writeByte(slotMask);
            if (actionParams != null) {
                stream.writeByte(actionParams.length);
                for (byte i = 0; i < actionParams.length; i++) {
                    if (actionParams[i] != null) {
                        stream.writeByte(actionParams[i].length);
                        for (byte j = 0; j < actionParams[i].length; j++) {
                            stream.writeShort(actionParams[i][j]);
                        }
                    } else {
                        stream.writeByte(0);
                    }
                }
            } else {
                stream.writeByte(0);
            }
            if (tags != null) {
                stream.writeByte(tags.length);
                for (byte i = 0; i < tags.length; i++) {
                    stream.writeByte(tags[i]);
                }
            } else {
                stream.writeByte(0);
            }
            if (effects != null) {
                stream.writeByte(effects.length);
                for (byte i = 0; i < effects.length; i++) {
                    if (effects[i] != null) {
                        stream.writeByte(effects[i].length);
                        for (byte j = 0; j < effects[i].length; j++) {
                            stream.writeShort(effects[i][j]);
                        }
                    } else {
                        stream.writeByte(0);
                    }
                }
            } else {
                stream.writeByte(0);
            }
        } catch (IOException e) {
        }
    }

    /**
     * mode 1 is a choice from the inventory, mode 2 is a pet picked from the pet menu, and mode 3
     * is a skill slot picked for replacement. Each later mode reaches the earlier menus through
     * the pendingMenu chain.
     */
    final void useOn(ListMenu parent, byte mode) {
        // The upper four bits of kind hold the item type
        byte type = (byte) (kind >>> 12);
        TextItem item = new TextItem((byte) 13);
        ListMenu other = null;
        // Types 1, 3 and 4 open a pet picker that calls back with mode 2; type 5 acts directly by
        // id, and any other type cannot be used.
        if (mode == 1) {
            switch (type) {
                default:
                    item.setTimedText("无法使用", (byte) 20);
                    Widget.placeInPrimary(item);
                    break;
                case 1:
                case 3:
                case 4:
                    ListMenu menu = Dialogs.createPetMenu(null);
                    menu.menuId = 28676;
                    menu.title = new StringBuffer().append("对哪只灵兽使用").append(name).append("?\n").toString();
                    menu.context = parent.context;
                    menu.pendingMenu = parent;
                    Widget.placeInPrimary(menu);
                    break;
                case 5:
                    short id = (short) (kind & 4095);
                    if (id == 0) {
                        menu = new ListMenu((byte) 4, Widget.primarySlots[0], (byte) 2, (short) 28706, "确定要回到最近去过的城镇吗?");
                        menu.addItem("确定", null);
                        menu.addItem("取消", null);
                        menu.context = parent.context;
                        menu.pendingMenu = parent;
                        Widget.placeInPrimary(menu);
                    } else if (id == 1) {
                        // Ids 1 and 2 set and clear bit 256 of the player flags and use up the
                        // item.
                        Game.player.flags |= 256;
                        Game.player.consumeItem(kind, Game.player.inventory);
                        item.setTimedText("操作成功", (byte) 20);
                        Widget.placeInPrimary(item);
                    } else if (id == 2) {
                        Game.player.flags &= ~256;
                        Game.player.consumeItem(kind, Game.player.inventory);
                        item.setTimedText("操作成功", (byte) 20);
                        Widget.placeInPrimary(item);
                    }
                    break;
            }
        } else if (mode == 2) {
            Pet pet = Game.player.pets[parent.items[parent.cursor].code];
            switch (type) {
                default:
                    break;
                case 4:
                    // The pet's species bit must be in the mask, and the pet's level must reach
                    // the requirement, the same two values that describe prints.
                    if ((1 << pet.species & statValues[statValues.length - 1]) != 0 && pet.level >= statValues[statValues.length - 2]) {
                        // The new item is consumed first. If the old equipment cannot be returned
                        // to the inventory, this item is added back and the equip is cancelled.
                        Game.player.consumeItem(kind, Game.player.inventory);
                        if (Game.player.addItem(pet.equipment[power], Game.player.inventory)) {
                            // The equipped piece is a copy, so the inventory entry and the
                            // equipment do not share arrays.
                            pet.equipment[power] = new SpiritBeast(this);
                            item.setTimedText("操作成功", (byte) 20);
                        } else {
                            Game.player.addItem(this, Game.player.inventory);
                            item.setTimedText("换下的装备没地方放,装备失败", (byte) 20);
                        }
                    } else {
                        item.setTimedText("无法装备", (byte) 20);
                    }
                    break;
                case 1:
                    if (actionTypes[0] == 1) {
                        // Full stats are computed into a 14-entry array because the potential cap
                        // depends on them, and the first action's attribute and amount are applied
                        // against that cap.
                        short[] stats = new short[14];
                        pet.applyStats(stats, Game.player.element, Game.player.elementBoost, true, Game.player.level);
                        short orig = pet.capPotential((byte) actionParams[0][0], stats[actionParams[0][0]]);
                        pet.setPotential((byte) actionParams[0][0], (short) (orig + actionParams[0][1]), stats[actionParams[0][0]]);
                    } else if (actionTypes[0] == 7) {
                        pet.health = actionParams[0][0];
                        pet.artifact = this;
                    }
                    Game.player.consumeItem(kind, Game.player.inventory);
                    item.setTimedText("操作成功", (byte) 20);
                    break;
                case 3:
                    if ((1 << pet.species & statValues[statValues.length - 1]) != 0 && pet.level >= statValues[statValues.length - 2]) {
                        boolean ok = true;
                        for (byte i = 0; i < 5; i++) {
                            // A pet that already has a skill with the same low-twelve-bit id
                            // cannot learn it again.
                            if (pet.skills[i] != null && (pet.skills[i].kind & 4095) == (kind & 4095)) {
                                ok = false;
                                break;
                            }
                        }
                        if (ok) {
                            byte i;
                            for (i = 0; i < 5; i++) {
                                if (pet.skills[i] == null) {
                                    pet.skills[i] = new SpiritBeast(this);
                                    // Adding 16384 raises the type nibble by 4, so a type 3
                                    // learnable item becomes a type 7 skill. That is the type
                                    // whose proficiency scaling applies in battle.
                                    pet.skills[i].kind += 16384;
                                    pet.skills[i].proficiency = 0;
                                    pet.skills[i].quantity = 0;
                                    Game.player.consumeItem(kind, Game.player.inventory);
                                    item.setTimedText("操作成功", (byte) 20);
                                    break;
                                }
                            }
                            // i stays at 5 only when no empty slot was found, so a replace menu
                            // opens that calls back with mode 3.
                            if (i == 5) {
                                other = new ListMenu((byte) 4, Widget.primarySlots[0], (byte) 5, (short) 28677, "技能已满,替换?");
                                other.context = parent.context;
                                for (i = 0; i < 5; i++) {
                                    other.addItem(pet.skills[i].name, pet.skills[i].describe());
                                }
                                other.pendingMenu = parent;
                                Widget.placeInPrimary(other);
                            }
                        } else {
                            item.setTimedText("技能已掌握,无法学习", (byte) 20);
                        }
                    } else {
                        item.setTimedText("无法学习", (byte) 20);
                    }
                    break;
            }
            if (other == null) {
                // Unless the replace menu was opened, returns to the menu three pendingMenu levels
                // above the pet picker.
                Game.mainScreen.attach(parent.pendingMenu.pendingMenu.pendingMenu, (byte) 0);
            }
            if (item.timer > 0) {
                Widget.placeInPrimary(item);
            }
        } else if (mode == 3) {
            // The pet comes from the picker below the replace menu, and parent.cursor is the skill
            // slot to overwrite.
            Pet pet = Game.player.pets[parent.pendingMenu.items[parent.pendingMenu.cursor].code];
            pet.skills[parent.cursor] = new SpiritBeast(this);
            pet.skills[parent.cursor].kind += 16384;
            pet.skills[parent.cursor].proficiency = 0;
            pet.skills[parent.cursor].quantity = 0;
            Game.player.consumeItem(kind, Game.player.inventory);
            item.setTimedText("操作成功", (byte) 20);
            Widget.placeInPrimary(item);
        }
    }

    /**
     * Heals the acting fighter by a percentage of offsets[otherSide], the amount that an earlier
     * attack slot in the same runBattle recorded as lost. For example, 90 lost at 20% heals 18.
     */
    private void drain(byte slot) {
        selectSide(false);
        TransitionScene.offsets[currentSide] = currentTrainer.capPotential((byte) 0, battle.stats[currentSide][0]);
        currentTrainer.setPotential((byte) 0, (short) (TransitionScene.offsets[currentSide] + TransitionScene.offsets[otherSide] * actionParams[slot][0] / 100), battle.stats[currentSide][0]);
        TransitionScene.offsets[currentSide] = (short) (TransitionScene.offsets[currentSide] - currentTrainer.capPotential((byte) 0, battle.stats[currentSide][0]));
        // offsets holds before minus after, so negating it prints the amount gained.
        TransitionScene.labels[currentSide] = new StringBuffer().append(TransitionScene.labels[currentSide]).append("命+").append(-TransitionScene.offsets[currentSide]).append("|").toString();
        selectSide(true);
    }
}
