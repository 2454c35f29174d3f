/*
 * Tests SpiritBeast.useOn as the bag's menus call it, on a fresh Dialogs player with one pet. item
 * builds an item with the given statValues and one action, and bag adds it and returns the entry
 * the inventory holds for its kind. itemList chains the main menu, the kinds menu and the item
 * list through pendingMenu. useOnPet calls useOn at step 1 on the list, then at step 2 on the pet
 * menu it opened, and returns the text left in primary slot 3. Those steps run under Game.lock so
 * they do not interleave with other work on the slots.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** SpiritBeast.useOn's modes and rules, over the bag's menus as the main menu builds them. */
public class UseOnTest {
	Pet pet;

	@BeforeClass
	public static void device() throws Exception {
		Emulator.start("Game-Flags: 256", "Game-Server: 127.0.0.1:1/");
	}

	@Before
	public void player() {
		// Each test starts with a new player whose only pet is pet 0, at species 3 and level 5,
		// and with the four primary slots empty.
		synchronized (Game.lock) {
			Game.player = new Dialogs();
			pet = new Pet(null);
			pet.name = "小白";
			pet.species = 3;
			pet.level = 5;
			pet.baseStats[0] = 100;
			Game.player.pets[0] = pet;
			for (int i = 0; i < 4; i++) {
				Widget.primarySlots[i] = null;
			}
		}
	}

	static SpiritBeast item(int kind, short... statValues) {
		SpiritBeast item = new SpiritBeast(null);
		item.kind = (short) kind;
		item.name = "物" + Integer.toHexString(kind);
		item.statValues = statValues;
		// Every item gets action type 3 with params 0, 0, and healthItemsArmThePet replaces both.
		item.actionTypes = new byte[] { 3 };
		item.actionParams = new short[][] { { 0, 0 } };
		return item;
	}

	// the bag's copy of the item
	static SpiritBeast bag(SpiritBeast item) {
		Game.player.addItem(item, Game.player.inventory);
		return Game.player.inventory[Dialogs.indexOf(Game.player.inventory, item.kind)];
	}

	// the bag's list of the item's kind, four menus down from the main menu as the player opens it
	static ListMenu itemList(SpiritBeast item) {
		ListMenu main = Dialogs.createMenu((short) 24576, (byte) 0, (byte) 9);
		ListMenu kinds = (ListMenu) Dialogs.createDialog((short) 0);
		kinds.pendingMenu = main;
		// The kinds cursor is the kind's top hex digit minus 1: for 0x4003, 0x4003 >>> 12 = 4, so
		// the cursor is 3.
		kinds.cursor = (byte) ((item.kind >>> 12) - 1);
		ListMenu items = Game.player.buildItemMenu(kinds);
		items.pendingMenu = kinds;
		return items;
	}

	// chooses the item in the bag's list and uses it on pet 0; returns what it said
	static String useOnPet(SpiritBeast item) {
		synchronized (Game.lock) {
			ListMenu items = itemList(item);
			items.cursor = Dialogs.indexOf(Game.player.inventory, item.kind);
			// items[0].code is used as a bag index, so the cursor becomes the item's bag position
			// minus that of the list's first entry, which is the item's row in the list.
			items.cursor -= Dialogs.indexOf(Game.player.inventory, Game.player.inventory[items.items[0].code].kind);
			item.useOn(items, (byte) 1);
			ListMenu pets = (ListMenu) Widget.primarySlots[2];
			// Step 1 opens the pet menu 28676 in primary slot 2, and step 2 is called on it.
			assertEquals(28676, pets.menuId);
			item.useOn(pets, (byte) 2);
			return said();
		}
	}

	static String said() {
		return Widget.primarySlots[3] instanceof TextItem ? String.join("", ((TextItem) Widget.primarySlots[3]).lines) : null;
	}

	static int count(int kind) {
		byte index = Dialogs.indexOf(Game.player.inventory, (short) kind);
		return index < 0 ? 0 : Game.player.inventory[index].quantity;
	}

	@Test
	public void equipmentNeedsLevelAndSpeciesAndSwapsThePieceItReplaces() {
		// statValues[1] = 9 is above the pet's level 5, so the item is refused.
		SpiritBeast high = bag(item(0x4001, (short) 0, (short) 9, (short) 0x7F));
		assertEquals("无法装备", useOnPet(high));
		// The mask 0x7F & ~(1 << 3) = 0x77 lacks bit 3, the pet's species, so the item is refused.
		SpiritBeast alien = bag(item(0x4002, (short) 0, (short) 1, (short) (0x7F & ~(1 << 3))));
		assertEquals("无法装备", useOnPet(alien));
		SpiritBeast helmet = bag(item(0x4003, (short) (4 << 11 | 5), (short) 1, (short) 0x7F));
		assertEquals("操作成功", useOnPet(helmet));
		// The helmet goes into equipment slot 0 and leaves the bag.
		assertEquals(0x4003, pet.equipment[0].kind);
		assertEquals(0, count(0x4003));
		// the kinds menu came back with the new counts
		assertEquals(24577, ((ListMenu) Widget.primarySlots[2]).menuId);
		SpiritBeast cap = bag(item(0x4004, (short) 0, (short) 1, (short) 0x7F));
		assertEquals("操作成功", useOnPet(cap));
		// The cap also takes slot 0, sending the helmet back to the bag: one 0x4003 and no 0x4004
		// remain.
		assertEquals(1, count(0x4003));
		assertEquals(0, count(0x4004));
	}

	@Test
	public void aDisplacedPieceWithNoRoomKeepsTheNewOneInTheBag() {
		pet.equipment[0] = new SpiritBeast(null);
		pet.equipment[0].kind = 0x4009;
		pet.equipment[0].name = "旧帽";
		// two caps: using one frees no slot
		SpiritBeast cap = bag(item(0x4004, (short) 0, (short) 1, (short) 0x7F));
		cap.quantity = 2;
		// Filler kinds from 0x6000 up are added until countItems reaches 32.
		for (int kind = 0x6000; Dialogs.countItems(Game.player.inventory) < 32; kind++) {
			bag(item(kind));
		}
		// The full bag has no room for the old piece, so nothing changes: the pet keeps 0x4009 and
		// both caps stay in the bag.
		assertEquals("换下的装备没地方放,装备失败", useOnPet(cap));
		assertEquals(0x4009, pet.equipment[0].kind);
		assertEquals(2, count(0x4004));
	}

	@Test
	public void stonesTeachASkillOnceAndAFullListAsksWhichToReplace() {
		SpiritBeast stone = bag(item(0x3005, (short) 1, (short) 0x7F));
		stone.quantity = 3;
		assertEquals("操作成功", useOnPet(stone));
		// Stone 0x3005 teaches skill 0x7005, starting at proficiency 0.
		assertEquals(0x7005, pet.skills[0].kind);
		assertEquals(0, pet.skills[0].proficiency);
		assertEquals("技能已掌握,无法学习", useOnPet(stone));
		for (int i = 1; i < 5; i++) {
			pet.skills[i] = new SpiritBeast(null);
			pet.skills[i].kind = (short) (0x7010 + i);
			pet.skills[i].name = "技" + i;
			pet.skills[i].actionTypes = new byte[] { 0 };
		}
		// Five skills, none of them 0x7005, make the next use ask which skill to replace.
		pet.skills[0].kind = 0x7006;
		synchronized (Game.lock) {
			useOnPet(stone);
			ListMenu replace = (ListMenu) Widget.primarySlots[2];
			assertEquals(28677, replace.menuId);
			assertEquals("技能已满,替换?", replace.title);
			replace.cursor = 3;
			// Step 3 on the replace menu puts 0x7005 in skills[3], the row under the cursor, and
			// the 3 stones drop to 1 after two lessons, because the refusal cost none.
			Game.player.inventory[Dialogs.indexOf(Game.player.inventory, (short) 0x3005)].useOn(replace, (byte) 3);
		}
		assertEquals(0x7005, pet.skills[3].kind);
		assertEquals(1, count(0x3005));
	}

	@Test
	public void healthItemsArmThePet() {
		SpiritBeast tonic = item(0x1002);
		tonic.actionTypes = new byte[] { 7 };
		// Action 7 with params 30 and 2 << 12 | 110 = 8302 sets the pet's health to 30, and the
		// tonic becomes its artifact.
		tonic.actionParams = new short[][] { { 30, 2 << 12 | 110 } };
		tonic = bag(tonic);
		assertEquals("操作成功", useOnPet(tonic));
		assertEquals(30, pet.health);
		assertEquals(0x1002, pet.artifact.kind);
	}

	@Test
	public void specialItemsSetTheFilterAndOthersHaveNoUse() {
		synchronized (Game.lock) {
			SpiritBeast filter = bag(item(0x5001));
			// Adding the entry a second time makes the count 2, so one use leaves 1.
			bag(filter);
			filter.useOn(itemList(filter), (byte) 1);
			// 0x5001 sets bit 0x100 of the player's flags and 0x5002 clears it, while a 0x2001
			// item shows 无法使用.
			assertEquals(0x100, Game.player.flags & 0x100);
			assertEquals(1, count(0x5001));
			SpiritBeast lure = bag(item(0x5002));
			lure.useOn(itemList(lure), (byte) 1);
			assertEquals(0, Game.player.flags & 0x100);
			SpiritBeast charm = bag(item(0x2001));
			charm.useOn(itemList(charm), (byte) 1);
			assertEquals("无法使用", said());
		}
	}
}
