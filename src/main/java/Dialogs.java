import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The logged-in player, and the static builders of the menus that list his pets and items.
 */
final class Dialogs {
	static boolean paused, dirty;
	static Player player;

	short appId;
	int userId;
	byte loginState;
	String name, mapName;
	byte gender = -1;
	// the player's level, and the stat raised for his pets (-1 none) with its percent
	byte level, element = -1, elementBoost;
	int money, points, flags = 2, ticks;
	// [2] > 0: stronger encounters, 5 exp, 3 coins, no drops
	byte[] marks = new byte[8];
	long[] storyFlags = new long[4];
	Pet[] pets = new Pet[3];
	Image[] petImages = new Image[3];
	byte activeIndex;
	SpiritBeast[] inventory = new SpiritBeast[32];
	Pet capturedPet;
	byte captureFlags;
	MapScene map;
	Point position = new Point(), lastPosition = new Point();
	byte moveState, direction, walkFrame;
	Image[][] walkImages;

	final boolean isAllDown() {
		for (byte i = 0; i < 3; i++) {
			if (pets[i] != null && pets[i].potentials[0] >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Stacks on a slot of the same kind, else takes the first empty one. A null item needs no room.
	 */
	final boolean addItem(SpiritBeast item, SpiritBeast[] list) {
		if (item == null) {
			return true;
		}
		byte index = indexOf(list, item.kind);
		if (index >= 0) {
			list[index].quantity++;
			return true;
		}
		for (index = 0; index < list.length && list[index] != null; index++) {
		}
		if (index == list.length) {
			return false;
		}
		list[index] = new SpiritBeast(item);
		list[index].quantity = 1;
		return true;
	}

	final void consumeItem(short kind, SpiritBeast[] list) {
		byte index = indexOf(list, kind);
		if (index >= 0 && --list[index].quantity <= 0) {
			list[index] = null;
		}
	}

	/**
	 * The bag's items of type source.cursor + 1 (药品, 辅助, ...), or null when there is none.
	 */
	final ListMenu buildItemMenu(ListMenu source) {
		byte count = 0;
		for (byte i = 0; i < inventory.length; i++) {
			if (inventory[i] != null && inventory[i].kind >>> 12 == source.cursor + 1) {
				count++;
			}
		}
		if (count == 0) {
			return null;
		}
		ListMenu menu = new ListMenu((byte) 4, Widget.primarySlots[0], count, (short) 32256, null);
		for (byte i = 0; i < inventory.length; i++) {
			if (inventory[i] != null && inventory[i].kind >>> 12 == source.cursor + 1) {
				menu.addItem(inventory[i].name, inventory[i].describe()).code = i;
			}
		}
		return menu;
	}

	static byte countItems(SpiritBeast[] list) {
		byte count = 0;
		for (byte i = 0; i < list.length; i++) {
			if (list[i] != null) {
				count++;
			}
		}
		return count;
	}

	static byte indexOf(SpiritBeast[] list, short kind) {
		for (byte i = 0; i < list.length; i++) {
			if (list[i] != null && list[i].kind == kind) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The player's pets with their stats; stats, when given, stand for the active pet's.
	 */
	static ListMenu createPetMenu(short[] stats) {
		ListMenu menu = new ListMenu((byte) 4, Widget.primarySlots[0], (byte) 3, (short) 28676, null);
		for (byte i = 0; i < 3; i++) {
			Pet pet = Game.player.pets[i];
			if (pet != null) {
				menu.addItem(pet.name, pet.describe(true, i == Game.player.activeIndex ? stats : null)).code = i;
			}
		}
		return menu;
	}

	/**
	 * A menu of the given pairs of Widget.menuLabels, owned by the main screen.
	 */
	static ListMenu createMenu(short menuId, byte first, byte count) {
		ListMenu menu = new ListMenu((byte) 4, Game.mainScreen, count, menuId, null);
		for (byte i = 0; i < count; i++) {
			menu.addItem(Widget.menuLabels[(first + i) * 2], Widget.menuLabels[(first + i) * 2 + 1]);
		}
		return menu;
	}

	/**
	 * What the main menu's entry id opens: 0 the bag's kinds with their counts, 1 the pets, 2 and 3
	 * the channels to read and to write, 4 the ways to find a friend, 5 the tribe (asked of the
	 * server), 6 the system's entries.
	 */
	static Widget createDialog(short id) {
		ListMenu menu = null;
		switch (id) {
		case 0:
			menu = createMenu((short) 24577, (byte) 9, (byte) 6);
			for (byte kind = 0; kind < 6; kind++) {
				byte count = 0;
				for (byte i = 0; i < Game.player.inventory.length; i++) {
					if (Game.player.inventory[i] != null && Game.player.inventory[i].kind >>> 12 == kind + 1) {
						count++;
					}
				}
				menu.items[kind].message = new StringBuffer().append(count).append("种").toString();
			}
			break;
		case 1:
			menu = createPetMenu(null);
			menu.menuId = 24578;
			break;
		case 2:
			menu = createMenu((short) 24579, (byte) 23, (byte) 4);
			break;
		case 3:
			menu = createMenu((short) 24580, (byte) 27, (byte) 4);
			break;
		case 4:
			menu = createMenu((short) 24581, (byte) 34, (byte) 1);
			break;
		case 5:
			return ReplyHandler.request((byte) 69, Game.player.userId);
		case 6:
			menu = createMenu((short) 24583, (byte) 57, (byte) 2);
			break;
		}
		return menu;
	}
}
