/*
 * Builds and scrolls an isometric tile view in an off-screen buffer, draws the player and
 * on-screen units in depth order with nearer terrain drawn back over them, and runs the small text
 * scripts tied to map tiles. renderScene allocates the buffer, places the camera with
 * computeCameraOffset and fills the whole view through drawTileRegion. On each step animateMove
 * shifts the buffer by one tile and repaints only the exposed edge strip. loadScript needs the
 * tables filled by readTileImages, which loadMap later clears. lookAhead finds a scripted tile
 * ahead of the player and starts runScript, which reads commands through readToken and advanceText
 * and records in mode whether a script runs (1), is parked after opening a widget (2) or is idle
 * (0).
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

final class MapScene {

	/**
	 * Indexed by expandTemplate as digit * 2 + Game.player.gender, so each pair holds the two
	 * gender forms of one term.
	 */
	static final String[] addressTerms = { "大妹子", "小兄弟", "姐姐", "哥哥", "姑娘",
			"小伙子" };

	static Image frameBuffer, backBuffer;
	static Graphics bufferGraphics;
	/**
	 * mode is 0 when no script runs, 1 while runScript executes commands and 2 after a command has
	 * opened a widget; baseLevel is the height count of the tile under the player, used to raise
	 * sprites and overdraw by 5 pixels per level.
	 */
	static byte mode = 0, baseLevel;
	/**
	 * Indexed [x][y] and filled column by column in loadMap; each byte indexes tileTypes.
	 */
	byte[][] tileGrid = null;
	byte tileTypeCount = 0;
	Sprite[] tileTypes = null;
	byte mapWidth = 0, mapHeight = 0;
	/**
	 * cameraPos is the map cell drawn first at the top left, offsetPos its screen position, and
	 * anchorPos the player's pixel anchor used to derive both.
	 */
	static Point cameraPos, offsetPos, anchorPos;
	static boolean needsShift;
	/**
	 * Draw order for drawUnits: NPC indexes into Game.npcs, with -1 marking where the player goes.
	 */
	static byte[] visibleList = new byte[32];
	static byte visibleCount;
	static Image shadowImage;
	static Image[] npcImages;
	byte delay;
	/**
	 * Seven numbers parsed from the header of texts[0]; element 0 is the number of spawn entries
	 * and element 4 the number of item slots.
	 */
	byte[] scratch = new byte[7];
	/**
	 * Height count of the tile entered minus that of the tile left, set on each step in
	 * animateMove.
	 */
	static byte heightDiff;
	byte[] itemSlots;
	/**
	 * Per spawn entry: [0] skill count, [1] index into units, [2] minimum level, then the skill
	 * ids, then the equipment ids.
	 */
	short[][] scriptCodes;
	/**
	 * Encoded image per spawn entry, copied from tileImageBytes so it outlives loadMap clearing
	 * the shared tables.
	 */
	byte[][] imageBytes;
	Pet[] units;
	static byte[][] tileImageBytes;
	/**
	 * tileIds, tileImageBytes, tileImages and altTileImages are parallel arrays; the two image
	 * arrays are filled lazily by getTileImage.
	 */
	static short[] tileIds;
	static Image[] tileImages, altTileImages;
	/**
	 * Lower pixel limit for drawTile, set at the start of each drawTileRegion call.
	 */
	static int clipBottom;
	/**
	 * stripHeight and bottomY bound the vertical band repainted along the side edge after a
	 * scroll; viewWidth and viewHeight size the buffer in renderScene.
	 */
	static short stripHeight, bottomY, viewHeight, viewWidth;
	SpiritBeast[] items;
	static byte frame;
	/**
	 * readPos is where readToken resumes inside texts[textIndex]; textCursor is where the current
	 * command name starts.
	 */
	static int readPos, textCursor;
	String[] texts;
	String mapName;
	static byte textIndex;
	short scriptId;
	/**
	 * Map cell of the scripted tile found by findTileAt; non-null means a script is attached and
	 * lookAhead will not search again.
	 */
	static Point hoverPos;

	/**
	 * Tiles step 24 pixels across and 10 down per full cell, with half steps of 12 and 5. Example:
	 * player screen (100, 60) on level 2 gives anchor (112, 85), col 5 with remainder 4 (oddX 0),
	 * row 8 with remainder 5 (oddY 1). So cameraPos starts at (x - 3, y - 13) and offsetPos at
	 * (-8, 5). The oddY case then moves it to (x - 4, y - 13) at (4, 0) with needsShift false.
	 */
	private void computeCameraOffset(Dialogs dialog) {
		int oddX = 0, oddY = 0;
		baseLevel = tileTypes[tileGrid[dialog.position.x][dialog.position.y]].count;
		anchorPos = new Point(Game.playerScreenPos.x + 12,
				Game.playerScreenPos.y + 5 + baseLevel * 5 + 10);
		// The +12 rounds to the nearest 24-pixel column; remainders of 12 or more mark a
		// half-column position.
		byte col = (byte) ((anchorPos.x + 12) / 24);
		if ((anchorPos.x + 12) % 24 >= 12) {
			oddX = 1;
		}
		byte row = (byte) (anchorPos.y / 10);
		if (anchorPos.y % 10 >= 5) {
			oddY = 1;
		}
		// Moving one column right on screen is map (+1, -1) and one row down is map (-1, -1),
		// hence these signs.
		cameraPos = new Point(dialog.position.x + col - row, dialog.position.y - col - row);
		offsetPos = new Point(anchorPos.x - col * 24, anchorPos.y - row * 10);
		needsShift = true;
		// Both half-positions keep needsShift true with a half-cell correction below; none keeps
		// the plain result; exactly one clears needsShift, and oddY alone also steps one cell
		// left.
		if (oddX == 0 || oddY == 0) {
			if (oddX == 0) {
				if (oddY == 0) {
					return;
				}
				cameraPos.x--;
				offsetPos.x += 12;
				offsetPos.y -= 5;
			}
			needsShift = false;
			return;
		}
		cameraPos.y--;
		offsetPos.x -= 12;
		offsetPos.y -= 5;
	}

	/**
	 * Called every tick while moving: moveState 2 starts a step and scrolls the buffer, and
	 * moveState 1 fills the top or bottom strip the scroll left blank. frame holds the step
	 * direction between the two calls.
	 */
	final void animateMove(Dialogs dialog) {
		if (dialog.moveState == 0) {
			return;
		}
		Point fromPos = new Point(), toPos = new Point();
		byte tileCount;
		if (dialog.moveState == 2) {
			bufferGraphics.setClip(0, 0, frameBuffer.getWidth(),
					frameBuffer.getHeight());
			// The camera follows the player's grid step, so the map cell at the buffer origin
			// changes by the same amount.
			cameraPos.x += dialog.position.x - dialog.lastPosition.x;
			cameraPos.y += dialog.position.y - dialog.lastPosition.y;
			// A height change moves the player's anchor, so the camera offset is rebuilt from
			// scratch rather than shifted.
			heightDiff = (byte) (tileTypes[tileGrid[dialog.position.x][dialog.position.y]].count - tileTypes[tileGrid[dialog.lastPosition.x][dialog.lastPosition.y]].count);
			if (heightDiff != 0) {
				computeCameraOffset(Game.player);
			}
			frame = dialog.direction;
			// Frames 0 and 1 give a strip top of 5 * (heightDiff + 1) and bottom viewHeight + 20;
			// frames 2 and 3 give top 0 and bottom viewHeight + 5 * (3 + heightDiff).
			stripHeight = (short) ((1 - frame / 2) * (heightDiff + 1) * 5);
			bottomY = (short) (viewHeight + 5 * (4 + frame / 2
					* (heightDiff - 1)));
			// Game.flags bit 2 selects drawing into the second buffer and swapping, which needs
			// the backBuffer renderScene allocated under the same flag. Otherwise copyArea shifts
			// in place. Frames 0 and 3 move the picture 12 pixels right and frames 1 and 2 move it
			// 12 left.
			if ((Game.flags & 2) != 0) {
				bufferGraphics = backBuffer.getGraphics();
				bufferGraphics.drawImage(frameBuffer,
						12 * (1 - 2 * ((frame + 1) / 2 % 2)), 5
								* ((heightDiff + 1) - 2 * (frame / 2)), 0);
				Image temp = frameBuffer;
				frameBuffer = backBuffer;
				backBuffer = temp;
			} else {
				bufferGraphics.copyArea(12 * ((frame + 1) / 2 % 2), 5 * (frame
						/ 2 * (1 - heightDiff)), viewWidth + 12, bottomY
						- stripHeight, 12 * (1 - (frame + 1) / 2 % 2),
						stripHeight, 0);
			}
			// A rightward shift leaves the 12-pixel column at the left empty; it is blacked out
			// and redrawn from the unchanged camera.
			if (frame == 0 || frame == 3) {
				bufferGraphics.setClip(0, stripHeight, 12, bottomY
						- stripHeight);
				bufferGraphics.setColor(0);
				bufferGraphics.fillRect(0, stripHeight, 12, bottomY
						- stripHeight);
				drawTileRegion(bufferGraphics, cameraPos, offsetPos,
						needsShift, 0, stripHeight, 12, bottomY);
				return;
			}
			bufferGraphics.setClip(12 + viewWidth, stripHeight, 12, bottomY
					- stripHeight);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(12 + viewWidth, stripHeight, 12, bottomY
					- stripHeight);
			fromPos.set(cameraPos);
			toPos.set(offsetPos);
			// Places the draw start at the right strip: each 24 pixels right is one cell along
			// (-1, +1), matching drawTileRegion's column step. With viewWidth 176, tileCount is
			// 188 / 24 + 1 = 8, a move of 192 pixels, cut by one cell if that passes
			// Game.screenWidth - 12.
			tileCount = (byte) ((viewWidth + 12) / 24 + 1);
			toPos.x += tileCount * 24;
			if (toPos.x > Game.screenWidth + 12 - 24) {
				toPos.x -= 24;
				tileCount--;
			}
			fromPos.x -= tileCount;
			fromPos.y += tileCount;
			drawTileRegion(bufferGraphics, fromPos, toPos, needsShift,
					12 + viewWidth, stripHeight, viewWidth + 24, bottomY);
			return;
		}
		// Second phase: only the top strip is filled for frames 0 and 1, and only the bottom strip
		// for frames 2 and 3, each only for the heightDiff signs tested here.
		if (dialog.moveState == 1) {
			if (frame < 2) {
				if (heightDiff >= 0) {
					bufferGraphics.setClip(0, 0, frameBuffer.getWidth(), 5
							* (1 + heightDiff));
					bufferGraphics.setColor(0);
					bufferGraphics.fillRect(0, 0, frameBuffer.getWidth(), 5
							* (1 + heightDiff));
					drawTileRegion(bufferGraphics, cameraPos, offsetPos,
							needsShift, 0, 0, viewWidth + 24, 5
									+ (heightDiff - 1 + 2));
				}
				return;
			}
			if (heightDiff > 0) {
				return;
			}
			fromPos.set(cameraPos);
			toPos.set(offsetPos);
			// Each 10 pixels down is two half rows, which drawTileRegion reaches by one x step and
			// one y step, so the start cell moves (+tileCount, +tileCount).
			tileCount = (byte) ((viewHeight + 10) / 10 + 1);
			toPos.y += tileCount * 10;
			if (toPos.y > viewHeight + 10 - 10) {
				toPos.y -= 10;
				tileCount--;
			}
			fromPos.x += tileCount;
			fromPos.y += tileCount;
			bufferGraphics.setClip(0, viewHeight + 5
					* (1 + heightDiff + 2), frameBuffer.getWidth(), 5
					* (1 - heightDiff));
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, viewHeight + 5 * (1 + heightDiff + 2),
					frameBuffer.getWidth(), 5 * (1 - heightDiff));
			drawTileRegion(bufferGraphics, fromPos, toPos, needsShift, 0,
					viewHeight + 5 * (1 + heightDiff + 2), viewWidth + 24,
					viewHeight + 20);
		}
	}

	final void renderScene(Dialogs dialog) {
		// 12 pixels of margin on each side hold the columns repainted after a horizontal scroll,
		// and 20 extra rows the vertical strips.
		frameBuffer = Image.createImage(viewWidth + 24, viewHeight + 20);
		bufferGraphics = frameBuffer.getGraphics();
		if ((Game.flags & 2) != 0) {
			backBuffer = Image.createImage(frameBuffer.getWidth(),
					frameBuffer.getHeight());
		}
		bufferGraphics.setClip(0, 0, frameBuffer.getWidth(), frameBuffer
				.getHeight());
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0, 0, frameBuffer.getWidth(), frameBuffer
				.getHeight());
		computeCameraOffset(dialog);
		drawTileRegion(bufferGraphics, cameraPos, offsetPos, needsShift, 0, 0,
				frameBuffer.getWidth(), frameBuffer.getHeight());
	}

	/**
	 * Skips cells off the map, and tiles whose screen y minus labelHeight already reaches
	 * clipBottom, so nothing is drawn below the region.
	 */
	private void drawTile(Graphics graphics, Point pos, Point screenPos) {
		if (pos.x < 0 || pos.y < 0 || pos.x >= mapWidth || pos.y >= mapHeight
				|| screenPos.y - tileTypes[tileGrid[pos.x][pos.y]].labelHeight >= clipBottom) {
			return;
		}
		tileTypes[tileGrid[pos.x][pos.y]].draw(graphics, pos, screenPos, this);
	}

	/**
	 * Walks the staggered grid in half rows 5 pixels apart, starting at map cell pos drawn at
	 * screenPos. Within a row each column moves 24 pixels right and one cell along (-1, +1). The
	 * row ends once a tile lands more than 36 pixels past right.
	 */
	private void drawTileRegion(Graphics graphics, Point pos, Point screenPos,
			boolean flip, int left, int top, int right, int bottom) {
		// Shared with drawTile, which reads it instead of taking the bottom edge as a parameter.
		clipBottom = bottom;
		Point rowStart = new Point(pos.x, pos.y);
		Point cursor = new Point(screenPos.x, screenPos.y);
		Point tilePos = new Point();
		Point screenCursor = new Point(cursor.x, cursor.y);
		do {
			byte col = 0;
			do {
				tilePos.x = rowStart.x - col;
				tilePos.y = rowStart.y + col;
				screenCursor.x = cursor.x + 24 * col;
				drawTile(graphics, tilePos, screenCursor);
				// Row finished: the next half row starts 12 pixels right at y + 1 or 12 left at x
				// + 1, alternating via flip, which is how the diamonds interlock.
				if (screenCursor.x > right + 36) {
					cursor.y += 5;
					// Rows continue 68 pixels beyond bottom so raised tiles whose cell lies below
					// the region can still reach up into it.
					if (cursor.y > bottom + 68) {
						return;
					}
					if (flip) {
						rowStart.y++;
						cursor.x += 12;
					} else {
						rowStart.x++;
						cursor.x -= 12;
					}
					flip = !flip;
					screenCursor.y = cursor.y;
					break;
				}
				col++;
			} while (true);
		} while (true);
	}

	/**
	 * Lists the NPCs inside the screen plus a margin, places the player into that list by depth,
	 * then draws each entry with its shadow. Terrain in front is redrawn over each sprite so
	 * nearer tiles hide it. Leaves the clip reset to the full screen.
	 */
	final void drawUnits(Graphics graphics) {
		int dx, dy;
		int dist;
		int screenX, screenY;
		boolean playerListed = false;
		visibleCount = 0;
		for (byte i = 0; i < Game.npcCount; i++) {
			dist = Game.player.position.x - Game.npcs[i].data[6];
			dy = Game.player.position.y - Game.npcs[i].data[7];
			// Same grid-to-screen mapping as the camera: an NPC one cell smaller in x than the
			// player sits 12 pixels left and 5 up.
			screenX = Game.playerScreenPos.x - 12 * (dy - dist);
			screenY = Game.playerScreenPos.y - 5 * (dist + dy);
			if (screenX > -12 && screenX < Game.screenWidth + 12 && screenY > 0
					&& screenY < Game.screenHeight + 28) {
				if (!playerListed) {
					// the player is drawn before the first unit lying in front of it
					int sum = Game.npcs[i].data[6] + Game.npcs[i].data[7];
					dist = Game.player.position.x + Game.player.position.y;
					if (dist < sum || dist == sum
							&& Game.player.position.y < Game.npcs[i].data[7]) {
						visibleList[visibleCount] = -1;
						visibleCount++;
						playerListed = true;
					}
				}
				visibleList[visibleCount] = i;
				visibleCount++;
			}
		}
		// No visible NPC lies in front, so the player is drawn last.
		if (!playerListed) {
			visibleList[visibleCount] = -1;
			visibleCount++;
		}
		// While the player steps, other sprites and the overdraw are offset by half or a whole
		// step, 12 * moveState / 2 pixels across and 5 * moveState / 2 down. Moving state 1 gives
		// 6 and 2, state 2 gives 12 and 5, with signs from Game.directionSign.
		byte shadowOffsetX = (byte) (12 * Game.player.moveState / 2 * Game.directionSign((byte) (Game.player.direction % 3)));
		byte shadowOffsetY = (byte) (5 * Game.player.moveState / 2 * Game.directionSign((byte) (Game.player.direction / 2)));
		// Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so sprites stand on their screen point
		// inside a 24 by 30 clip.
		for (byte i = 0; i < visibleCount; i++) {
			if (visibleList[i] < 0) {
				graphics.setClip(Game.playerScreenPos.x - 12, Game.playerScreenPos.y - 30, 24, 30);
				graphics.drawImage(shadowImage, Game.playerScreenPos.x + 2, Game.playerScreenPos.y, 33);
				// Standing uses image 0; while moving, walkFrame toggles 0 and 1 so images 1 and 2
				// alternate.
				int frame = 0;
				if (Game.player.moveState == 2) {
					frame = (Game.player.walkFrame + 1);
					Game.player.walkFrame = (byte) ((Game.player.walkFrame + 1) % 2);
				}
				graphics.drawImage(Game.player.walkImages[Game.player.direction][frame], Game.playerScreenPos.x,
						Game.playerScreenPos.y, 33);
				// Redraws terrain from the cell at x + 1 within the sprite's clip box; this
				// overdraw is what hides the sprite's lower part behind raised tiles in front.
				Point screenPos = new Point(Game.playerScreenPos.x - 12 + shadowOffsetX,
						Game.playerScreenPos.y + 10 + baseLevel * 5 + shadowOffsetY);
				Point tilePos = new Point(Game.player.position.x + 1, Game.player.position.y);
				if (Game.player.moveState == 2 && Game.player.direction < 2) {
					tilePos.y++;
					screenPos.x += 12;
					screenPos.y += 5;
				}
				drawTileRegion(graphics, tilePos, screenPos, false,
						Game.playerScreenPos.x - 12, Game.playerScreenPos.y - 30, Game.playerScreenPos.x + 12,
						Game.playerScreenPos.y);
			} else if ((Game.player.flags & 2) != 0) {
				// NPCs appear only when Game.player.flags bit 2 is set; their y is shifted by 5
				// pixels per level between the player's tile and theirs.
				Npc unit = Game.npcs[visibleList[i]];
				byte level = tileTypes[tileGrid[unit.data[6]][unit.data[7]]].count;
				dx = Game.player.position.x - unit.data[6];
				dy = Game.player.position.y - unit.data[7];
				screenX = Game.playerScreenPos.x - 12 * (dy - dx) + shadowOffsetX;
				screenY = Game.playerScreenPos.y - 5 * (dx + dy) + shadowOffsetY
						+ 5 * (baseLevel - level);
				Image image = npcImages[unit.data[1] & 0xFF];
				graphics.setClip(screenX - 12, screenY - 30, 24, 30);
				graphics.drawImage(shadowImage, screenX + 2, screenY, 33);
				// Sprites are stored facing one way; an even data[0] draws the mirrored copy.
				if (unit.data[0] % 2 == 0) {
					image = mirrorImage(image);
				}
				graphics.drawImage(image, screenX, screenY, 33);
				Point screenPos = new Point(screenX - 12, screenY + 10 + 5
						* tileTypes[tileGrid[unit.data[6]][unit.data[7]]].count);
				drawTileRegion(graphics, new Point(unit.data[6] + 1, unit.data[7]),
						screenPos, false, screenX - 12, screenY - 30,
						screenX + 12, screenY);
				// The name label sits just above the sprite, clipped to four character widths.
				graphics.setClip(screenX - 20, screenY - 30 - Game.fontHeight,
						Game.charWidth * 4, Game.fontHeight);
				graphics.setColor(0xFFFFFF);
				graphics.drawString(unit.labels[0], screenX - 20, screenY - 30
						- Game.fontHeight, 0);
			}
		}
		graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	}

	/**
	 * Resource name is iconDir plus the low 12 bits of s in hex plus .png; returns null if loading
	 * fails.
	 */
	static Image loadSpriteImage(short s) {
		Image image = null;
		try {
			image = Image.createImage(TransitionScene.iconDir
					+ Integer.toHexString(s & 0xFFF) + ".png");
		} catch (Exception e) {
		}
		return image;
	}

	/**
	 * Transform 2 is the MIDP mirror transform, so the copy is flipped left to right.
	 */
	static Image mirrorImage(Image image) {
		return Image.createImage(image, 0, 0, image.getWidth(),
				image.getHeight(), 2);
	}

	// expands a 12-bit 0xRGB colour to 0xRRGGBB
	static int toRgb(short s) {
		// Example: 0x0F80 gives nibbles F, 8, 0, which times 17 are 255, 136, 0, so 0xFF8800.
		return ((short) ((short) (s >>> 8) * 17) & 0xFF) << 16
				| ((short) ((s >>> 4 & 0xF) * 17) & 0xFF) << 8
				| (short) ((short) (s & 0xF) * 17) & 0xFF;
	}

	/**
	 * Reads a count byte, then per image a 16-bit id, a 16-bit length and that many encoded bytes.
	 * Images are decoded only when getTileImage first asks for them. A read error is swallowed and
	 * leaves the arrays partly filled.
	 */
	static void readTileImages(DataInputStream in) {
		try {
			int count = in.readUnsignedByte();
			tileIds = new short[count];
			tileImageBytes = new byte[count][];
			tileImages = new Image[count];
			altTileImages = new Image[count];
			for (byte i = 0; i < tileIds.length; i++) {
				tileIds[i] = (short) in.readUnsignedShort();
				int size = in.readUnsignedShort();
				tileImageBytes[i] = new byte[size];
				in.readFully(tileImageBytes[i]);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads texts, items and unit templates, then parses texts[0] as a header of tokens. Needs
	 * tileIds and tileImageBytes from readTileImages, since each spawn entry copies its image
	 * bytes from there. Any parse error is swallowed and ends loading at that point.
	 */
	final void loadScript(DataInputStream in) {
		try {
			byte stringCount = (byte) in.readUnsignedByte();
			texts = new String[stringCount];
			for (byte i = 0; i < stringCount; i++) {
				texts[i] = expandTemplate(in.readUTF());
			}

			byte itemCount = in.readByte();
			if (itemCount > 0) {
				items = new SpiritBeast[itemCount];
				for (byte i = 0; i < itemCount; i++) {
					items[i] = new SpiritBeast(null);
					items[i].readState(in);
				}
			}

			byte entityCount = in.readByte();
			if (entityCount > 0) {
				units = new Pet[entityCount];
				for (byte i = 0; i < entityCount; i++) {
					units[i] = new Pet(null);
					units[i].load(in, false);
				}
			}

			textIndex = 0;
			textCursor = 0;
			readPos = 1;

			// readPos 1 skips the first character of texts[0]; the header begins with a hex id,
			// then the seven decimal values for scratch.
			scriptId = Short.parseShort(readToken(), 16);

			for (byte i = 0; i < scratch.length; i++) {
				byte data = Byte.parseByte(readToken());
				scratch[i] = data;
			}

			// Each slot holds the index in items of a hex item id from the header.
			itemSlots = new byte[scratch[4]];
			for (byte i = 0; i < itemSlots.length; i++) {
				itemSlots[i] = Dialogs.indexOf(items, Short
						.parseShort(readToken(), 16));
			}

			scriptCodes = new short[scratch[0]][];
			imageBytes = new byte[scratch[0]][];
			for (byte i = 0; i < scratch[0]; i++) {
				// Each spawn entry is the next '}'-terminated segment; readPos skips one character
				// past its start.
				advanceText((byte) 1);
				readPos = textCursor + 1;
				short level = Short.parseShort(readToken());
				// First token is the skill count, second the equipment count; with 2 and 1 the row
				// has 3 + 2 + 1 = 6 shorts.
				scriptCodes[i] = new short[3 + level
						+ Short.parseShort(readToken())];
				scriptCodes[i][0] = level;
				for (short j = 1; j < scriptCodes[i].length; j++) {
					scriptCodes[i][j] = Short.parseShort(readToken(), 16);
				}
				// Replaces the species id in code 1 with the index of the matching template and
				// gives that template the entry's level; getPower(0) then supplies the id whose
				// image is looked up.
				for (short j = 0; j < units.length; j++) {
					if (units[j].species == scriptCodes[i][1]) {
						scriptCodes[i][1] = j;
						units[j].level = (byte) scriptCodes[i][2];
						level = units[j].getPower((byte) 0);
						break;
					}
				}
				imageBytes[i] = tileImageBytes[findTileIndex(level)];
			}

			delay = (byte) (Game.random(10) + 10);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the name, width and height bytes, the tile types and the grid column by column. Then
	 * it drops the shared tile image tables; later lookups through them fail until readTileImages
	 * runs again.
	 */
	final void loadMap(DataInputStream in) {
		try {
			mapName = in.readUTF();
			mapWidth = (byte) in.readUnsignedByte();
			mapHeight = (byte) in.readUnsignedByte();
			tileTypeCount = in.readByte();
			tileTypes = new Sprite[tileTypeCount];
			for (byte i = 0; i < tileTypeCount; i++) {
				tileTypes[i] = new Sprite();
				tileTypes[i].readFrom(in);
			}
			tileGrid = new byte[mapWidth][mapHeight];
			for (short i = 0; i < mapWidth; i++) {
				for (short j = 0; j < mapHeight; j++) {
					tileGrid[i][j] = in.readByte();
				}
			}
			tileIds = null;
			tileImageBytes = null;
			tileImages = null;
			altTileImages = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a battle opponent from spawn entry scriptIndex and opens a BattleScreen, handing it
	 * the two action indexes to use on entry and on escape. Any failure is swallowed and no battle
	 * opens.
	 */
	final void spawnUnit(byte scriptIndex, byte enterAction, byte escapeAction) {
		try {
			short[] codes = scriptCodes[scriptIndex];
			Pet unit = new Pet(units[codes[1]]);
			// Skills are new copies of the listed items, marked by adding 0x4000 to kind and
			// starting at proficiency 0. Equipment holds the items entries themselves.
			for (byte i = 0; i < codes[0]; i++) {
				unit.skills[i] = new SpiritBeast(items[Dialogs.indexOf(
						items, codes[3 + i])]);
				unit.skills[i].kind += 0x4000;
				unit.skills[i].proficiency = 0;
			}
			byte equipmentCount = (byte) (codes.length - codes[0] - 3);
			unit.equipment = new SpiritBeast[equipmentCount];
			for (byte i = 0; i < equipmentCount; i++) {
				unit.equipment[i] = items[Dialogs.indexOf(items,
						codes[3 + codes[0] + i])];
			}
			// With marks[2] positive and a negative enterAction the level scales as player level +
			// 3 * marks[2], never below the entry minimum. Example: level 10, marks 2, minimum 20
			// gives max(16, 20) = 20.
			unit.level = 0;
			if (Game.player.marks[2] > 0 && enterAction < 0) {
				unit.level = (byte) (Game.player.level + 3 * Game.player.marks[2]);
			}
			if (unit.level < codes[2]) {
				unit.level = (byte) codes[2];
			}
			unit.randomize();
			delay = (byte) (Game.random(10) + 10);
			// With player flag 0x100 and a negative enterAction, weaker opponents are skipped,
			// after the delay has already been reset.
			if (enterAction < 0 && (Game.player.flags & 0x100) != 0
					&& unit.level < Game.player.level) {
				return;
			}
			BattleScreen screen = new BattleScreen(unit, Image.createImage(
					imageBytes[scriptIndex], 0, imageBytes[scriptIndex].length),
					(byte) 1, Game.player.inventory);
			screen.pendingIndex = enterAction;
			screen.savedIndex = escapeAction;
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces $m with the player name, $n with a newline and $ plus a digit d with addressTerms[d
	 * * 2 + gender]; $1 with gender 0 gives addressTerms[2]. A $ before any other character makes
	 * Byte.parseByte throw, and a $ as the last character makes charAt throw.
	 */
	static String expandTemplate(String s) {
		short length = (short) s.length();
		StringBuffer buffer = new StringBuffer(length + 128);
		for (short i = 0; i < length; i++) {
			char ch;
			if ((ch = s.charAt(i)) != '$')
				buffer.append(ch);
			else {
				char op = s.charAt(++i);
				switch (op) {
				default:
					buffer
							.append(addressTerms[Byte.parseByte("" + op) * 2
									+ Game.player.gender]);
					break;

				case 'm':
					buffer.append(Game.player.name);
					break;

				case 'n':
					buffer.append('\n');
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Reads a 16-bit length and that many encoded bytes; returns null if reading or decoding
	 * fails.
	 */
	static Image readImage(DataInputStream in) {
		try {
			byte[] bytes = new byte[in.readUnsignedShort()];
			in.readFully(bytes);
			return Image.createImage(bytes, 0, bytes.length);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Lookup uses the low 12 bits of s; bit 0x4000 asks for the mirrored copy. Both versions are
	 * decoded once and cached.
	 */
	static Image getTileImage(short s) {
		byte id = findTileIndex(s);
		if (tileImages[id] == null) {
			try {
				tileImages[id] = Image.createImage(tileImageBytes[id], 0,
						tileImageBytes[id].length);
			} catch (Exception e) {
			}
		}
		Image image = tileImages[id];
		if ((s & 0x4000) != 0) {
			if (altTileImages[id] == null) {
				altTileImages[id] = mirrorImage(tileImages[id]);
			}
			image = altTileImages[id];
		}
		return image;
	}

	/**
	 * Linear search on the low 12 bits; returns -1 when no id matches.
	 */
	private static byte findTileIndex(short s) {
		byte i;
		for (i = 0; i < tileIds.length; i++) {
			if (tileIds[i] == (s & 0xFFF)) {
				break;
			}
		}
		return i < tileIds.length ? i : (byte) -1;
	}

	/**
	 * Looks for a scripted tile, one whose type has a non-negative slot, in the line of five cells
	 * two cells ahead in direction dir. Returns that slot, which callers use as a text index, and
	 * stores the cell in hoverPos. Returns -1 if none is found.
	 */
	private byte findTileAt(Point pos, byte dir) {
		switch (dir) {
		case 1:
		case 3:
			// Directions 1 and 3 look at column x - 2 or x + 2 and scan y from y + 2 down to y -
			// 2.
			short tx = (short) (pos.x + 2 * (dir - 2));
			short ty = (short) (pos.y + 2);
			if (tx >= 0 && tx < mapWidth) {
				for (byte step = 0; step < 5; step++) {
					byte type;
					if (ty < mapHeight
							&& (type = tileTypes[tileGrid[tx][ty]].slot) >= 0) {
						hoverPos = new Point(tx, ty);
						return type;
					}
					if (--ty < 0) {
						break;
					}
				}
			}
			break;

		case 0:
		case 2:
			// Directions 0 and 2 look at row y - 2 or y + 2 and scan x from x + 2 down to x - 2.
			tx = (short) (pos.x + 2);
			ty = (short) (pos.y + 2 * (dir - 1));
			if (ty >= 0 && ty < mapHeight) {
				for (byte step = 0; step < 5; step++) {
					byte type;
					if (tx < mapWidth
							&& (tx < mapWidth)
							&& (type = tileTypes[tileGrid[tx][ty]].slot) >= 0) {
						hoverPos = new Point(tx, ty);
						return type;
					}
					if (--tx < 0) {
						break;
					}
				}
			}
		default:
			break;
		}
		return -1;
	}

	/**
	 * Moves textCursor past count '}' characters, so a jump of n lands at the start of the nth
	 * following command. A count of 0 ends the script by setting mode 0. If no '}' remains,
	 * indexOf gives -1 and textCursor returns to 0.
	 */
	final void advanceText(byte count) {
		if (count == 0) {
			mode = 0;
			return;
		} else {
			for (byte i = 0; i < count; i++) {
				textCursor = texts[textIndex].indexOf('}', textCursor) + 1;
			}
		}
	}

	final void lookAhead(Dialogs dialog) {
		// texts[0] is the header loadScript already parsed, so it is released here.
		texts[0] = null;
		if (hoverPos != null) {
			short dx = (short) (dialog.position.x - hoverPos.x);
			short dy = (short) (dialog.position.y - hoverPos.y);
			// Once the player is more than two cells away on either axis the tile is released, and
			// the widget in primary slot 2 is removed with refreshing off.
			if (dx > 2 || dx < -2 || dy > 2 || dy < -2) {
				hoverPos = null;
				if (Widget.primarySlots[2] != null) {
					Widget.refreshEnabled = false;
					Widget.removeFromPrimary(Widget.primarySlots[2]);
					Widget.refreshEnabled = true;
				}
			}
		} else {
			// Starts the tile's text from its first command with mode 1.
			textIndex = dialog.map.findTileAt(dialog.position, dialog.direction);
			if (hoverPos != null) {
				textCursor = 0;
				mode = 1;
				runScript();
			}
		}
	}

	/**
	 * Returns the characters from readPos up to the next '|' or '}' and leaves readPos just after
	 * that delimiter. For "jp{3}" with readPos after '{' it returns "3".
	 */
	private String readToken() {
		int start = readPos;
		char ch;
		do {
			ch = texts[textIndex].charAt(readPos);
			readPos++;
		} while (ch != '|' && ch != '}');
		return texts[textIndex].substring(start, readPos - 1);
	}

	// Runs script commands of the form name{arg|arg...} while mode is 1;
	// commands that open a widget or leave the script set the next mode and stop.
	final void runScript() {
		// Commands jump by passing a relative count to advanceText. Any exception, such as a
		// malformed number or a missing '{', is swallowed and leaves mode unchanged.
		try {
			byte nextMode = 0;
			boolean scanForNextCommand;
			// Any non-zero mode becomes 1 on the first pass, so a script parked in mode 2 resumes;
			// with mode 0 the call returns at once.
			if (mode != 0) {
				nextMode = 1;
				scanForNextCommand = false;
			} else {
				scanForNextCommand = true;
			}

			// Widget and leave commands clear scanForNextCommand; the next pass stores nextMode in
			// mode, and anything other than 1 returns.
			while (true) {
				if (!scanForNextCommand) {
					mode = nextMode;
					scanForNextCommand = true;
					continue;
				}
				if (mode != 1) {
					return;
				}
				// A negative index is masked to its low seven bits before use.
				if (textIndex < 0) {
					textIndex &= 0x7F;
				}
				// Running off the end of the text stops the script.
				if (textCursor >= texts[textIndex].length() || textCursor < 0) {
					mode = 0;
					return;
				}
				int braceIndex;
				readPos = (braceIndex = texts[textIndex].indexOf('{',
						textCursor)) + 1;
				String s = texts[textIndex].substring(textCursor, braceIndex);
				if (s.equals("jp")) {
					advanceText(Byte.parseByte(readToken()));
					scanForNextCommand = true;
				} else if (s.equals("jr")) {
					// jump to one of the listed targets chosen at random
					byte choice = (byte) Game.random(Byte.parseByte(readToken()) - 1);
					byte target = 0;
					for (byte i = 0; i <= choice; i++) {
						target = Byte.parseByte(readToken());
					}
					advanceText(target);
					scanForNextCommand = true;
				} else if (s.equals("ib")) {
					// First target applies at 32 or more inventory entries, second below that.
					byte target = Byte.parseByte(readToken());
					if (Dialogs.countItems(Game.player.inventory) < 32) {
						target = Byte.parseByte(readToken());
					}
					advanceText(target);
					scanForNextCommand = true;
				} else if (s.equals("is")) {
					short flagId = Short.parseShort(readToken());
					byte ifSet = Byte.parseByte(readToken());
					byte ifClear = Byte.parseByte(readToken());
					// Flag n is bit n % 64 of word n / 64; flag 130 is bit 2 of storyFlags[2].
					long mask = 1L << flagId % 64;
					byte wordIdx = (byte) (flagId / 64);
					if ((Game.player.storyFlags[wordIdx] & mask) != 0L) {
						advanceText(ifSet);
					} else {
						advanceText(ifClear);
					}
					scanForNextCommand = true;
				} else if (s.equals("s0") || s.equals("s1")) {
					short flagId = Short.parseShort(readToken());
					long mask = 1L << flagId % 64;
					byte wordIdx = (byte) (flagId / 64);
					if (s.equals("s1")) {
						Game.player.storyFlags[wordIdx] |= mask;
					} else {
						Game.player.storyFlags[wordIdx] &= ~mask;
					}
					advanceText((byte) 1);
					scanForNextCommand = true;
				} else if (s.equals("ig")) {
					short code = (short) Integer.parseInt(readToken(), 16);
					int threshold = Integer.parseInt(readToken());
					byte ifMet = Byte.parseByte(readToken());
					byte ifNotMet = Byte.parseByte(readToken());

					int value = 0;
					// codes 0xFxxx name player values instead of items
					if ((code & 0xF000) != 0xF000) {
						byte index = Dialogs.indexOf(Game.player.inventory,
								code);
						if (index >= 0) {
							value = Game.player.inventory[index].quantity;
						}
					} else {
						// 0xFFD, 0xFFE, 0xFFF and 0xFFB read level, points, money and the active
						// pet's level; any other id is a species, giving the highest level among
						// the first three pets of that species, or 0.
						short valueId = (short) (code & 0xFFF);
						switch (valueId) {
						case 0xFFD:
							value = Game.player.level;
							break;

						case 0xFFE:
							value = Game.player.points;
							break;

						case 0xFFF:
							value = Game.player.money;
							break;

						case 0xFFB:
							value = Game.player.pets[Game.player.activeIndex].level;
							break;

						default:
							for (byte index = 0; index < 3; index++) {
								if (Game.player.pets[index] != null
										&& Game.player.pets[index].species == valueId
										&& Game.player.pets[index].level > value) {
									value = Game.player.pets[index].level;
								}
							}
						}
					}

					if (value >= threshold) {
						advanceText(ifMet);
					} else {
						advanceText(ifNotMet);
					}
					scanForNextCommand = true;
				} else if (s.equals("sg")) {
					// Item codes add or consume the item amount times. Special codes change the
					// active pet's health, or points and money, which are clamped at 0.
					short code = (short) Integer.parseInt(readToken(), 16);
					int amount = Integer.parseInt(readToken());
					if ((code & 0xF000) != 0xF000) {
						byte index = Dialogs.indexOf(items, code);
						if (amount > 0) {
							for (byte i = 0; i < amount; ++i) {
								Game.player.addItem(items[index],
										Game.player.inventory);
							}
						} else {
							for (byte i = 0; i < -amount; ++i) {
								Game.player.consumeItem(code, Game.player.inventory);
							}
						}
					} else {
						switch ((short) (code & 0xFFF)) {
						case 0xFFC:
							Game.player.pets[Game.player.activeIndex].health -= amount;
							break;

						case 0xFFE:
							Game.player.points += amount;
							if (Game.player.points < 0) {
								Game.player.points = 0;
							}
							break;

						case 0xFFF:
							Game.player.money += amount;
							if (Game.player.money < 0) {
								Game.player.money = 0;
							}
						}
					}

					advanceText((byte) 1);
					scanForNextCommand = true;
				} else if (s.equals("sa")) {
					// A negative cost sets the three potentials of every pet to -1 free of charge;
					// otherwise the cost is paid and they become 0.
					int value = 0;
					short cost;
					if ((cost = Short.parseShort(readToken())) < 0) {
						value = -1;
					} else {
						Game.player.money -= cost;
					}

					for (byte slot = 0; slot < 3; ++slot) {
						if (Game.player.pets[slot] != null) {
							for (byte j = 0; j < 3; ++j) {
								Game.player.pets[slot].potentials[j] = (short) value;
							}
						}
					}

					advanceText((byte) 1);
					scanForNextCommand = true;
				} else if (s.equals("im")) {
					byte slot = Byte.parseByte(readToken());
					short expected = Short.parseShort(readToken());
					byte ifEqual = Byte.parseByte(readToken());
					byte ifNotEqual = Byte.parseByte(readToken());
					if (Game.player.marks[slot] == expected) {
						advanceText(ifEqual);
					} else {
						advanceText(ifNotEqual);
					}
					scanForNextCommand = true;
				} else if (s.equals("sm")) {
					byte slot = Byte.parseByte(readToken());
					Game.player.marks[slot] = Byte.parseByte(readToken());
					advanceText((byte) 1);
					scanForNextCommand = true;
				} else {
					// u0 and u1 show a text widget, u1 selected, and park the script in mode 2.
					if (s.equals("u0") || s.equals("u1")) {
						TextItem widget;
						(widget = new TextItem((byte) 12))
								.setTextWithOwner(readToken(), false,
										Game.mainScreen);
						if (s.equals("u1")) {
							widget.selected = true;
						}
						widget.timer = -128;
						Widget.refreshEnabled = false;
						Widget.placeInPrimary(widget);
						Widget.refreshEnabled = true;
						nextMode = 2;
						scanForNextCommand = false;
					} else if (s.equals("u2")) {
						byte count = Byte.parseByte(readToken());
						ListMenu menu = new ListMenu(
								(byte) 5,
								Game.mainScreen, count, (short) 16386, readToken());

						for (byte i = 0; i < count; ++i) {
							Record item = menu.addItem(readToken(),
									null);
							item.code = (short) Byte.parseByte(readToken());
						}

						Widget.placeInPrimary(menu);
						nextMode = 2;
						scanForNextCommand = false;
					} else if (s.equals("u3")) {
						// shop: price is the base value raised by the given percentage
						short markup = Short.parseShort(readToken());
						// Price is proficiency * (100 + markup) / 100; 200 with markup 50 gives
						// 300. A fixed first entry comes before the goods.
						byte count = Byte.parseByte(readToken());
						ListMenu menu = new ListMenu(
								(byte) 5,
								Game.mainScreen, (byte) (count + 1), (short) 16387,
								null);
						menu.addItem("离开", null);

						for (byte i = 0; i < count; ++i) {
							short itemId = Short.parseShort(readToken(), 16);
							byte index = Dialogs.indexOf(items, itemId);
							SpiritBeast goods = items[index];
							Record item = menu.addItem(goods.name, null);
							item.code = (short) (goods.proficiency
									* (100 + markup) / 100);
							item.message = "单价:" + item.code + "四方币\n"
									+ goods.describe();
							item.data = goods;
						}

						Widget.placeInPrimary(menu);
						nextMode = 2;
						scanForNextCommand = false;
					} else if (s.equals("u4")) {
						short dialogId = Short.parseShort(readToken());
						Widget.placeInPrimary(Dialogs.createDialog(dialogId));
						nextMode = 2;
						scanForNextCommand = false;
					} else if (s.equals("u8")) {
						// Tokens are the spawn entry index, then the entry and escape action
						// indexes.
						spawnUnit(Byte.parseByte(readToken()), Byte
								.parseByte(readToken()), Byte
								.parseByte(readToken()));
						nextMode = 2;
						scanForNextCommand = false;
					} else if (s.equals("c1")) {
						// Ends the script and drops the hovered tile so lookAhead searches again.
						Game.leaveRequested = true;
						hoverPos = null;
						nextMode = 0;
						scanForNextCommand = false;
					} else if (s.equals("c2")) {
						// Sends request type 65 with a hex argument and shows the waiting message;
						// the script ends.
						Game.requestStream.writeByte(65);
						Game.requestStream.writeInt(Integer.parseInt(readToken(), 16));
						Game.sendRequest();
						TextItem widget2;
						(widget2 = new TextItem((byte) 13))
								.setTimedText(Widget.messageTexts[1],
										(byte) 0);
						widget2.selected = true;
						Widget.placeInPrimary(widget2);
						nextMode = 0;
						scanForNextCommand = false;
					} else if (s.equals("c3")) {
						// Asks for up to 100 characters titled by the first token;
						// Game.inputTarget receives the next hex token, and the script ends.
						Displayable textBox;
						(textBox = new TextBox(readToken(), null, 100, 0))
								.setCommandListener(Game.mainScreen);
						// Types 4 and 3 are the MIDP OK and CANCEL command types.
						textBox.addCommand(new Command("确定", 4, 1));
						textBox.addCommand(new Command("取消", 3, 2));
						Game.inputMode = 64;
						Game.inputTarget = Integer.parseInt(readToken(), 16);
						Game.setDisplay(textBox);
						nextMode = 0;
						scanForNextCommand = false;
					} else {
						// Unknown commands are skipped.
						advanceText((byte) 1);
						scanForNextCommand = true;
					}
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Reads a map name, then x, y and direction tokens from readPos, which the caller has
	 * positioned. A new name is sent to the server with request 97 and the current map is dropped.
	 */
	final void travel() {
		String name;
		if (!(name = readToken()).equals(Game.player.mapName)) {
			Game.player.mapName = name;
			try {
				Game.requestStream.writeUTF(name);
			} catch (Exception e) {
			}
			Game.connection.send((byte) 97, Game.session);
			TextItem widget;
			(widget = new TextItem((byte) 13)).setTimedText(
					Widget.messageTexts[1], (byte) 0);
			widget.selected = true;
			Widget.placeInPrimary(widget);
			Game.player.map = null;
			Widget.removeFromPrimary(Game.mainScreen);
		}

		// Buffers are released on every call, so renderScene must run again before animateMove
		// draws.
		frameBuffer = null;
		backBuffer = null;
		bufferGraphics = null;

		Game.player.position.x = Byte.parseByte(readToken());
		Game.player.position.y = Byte.parseByte(readToken());
		Game.player.direction = Byte.parseByte(readToken());
	}
}
