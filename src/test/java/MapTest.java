/*
 * Checks two parsers without logging in. Sprite.readFrom is run against a hand-built byte stream,
 * and MapScene.expandTemplate against the player's name and gender.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite's stream order and MapScene's text templates, in a headless device. */
public class MapTest {
	@BeforeClass
	public static void device() throws Exception {
		Emulator.start("Game-Flags: 256", "Game-Server: 127.0.0.1:1/");
	}

	@Test
	public void spriteReadsFlagsCountDecorFramesPoseAndSlotInOrder() throws Exception {
		// A blank 10x20 PNG is registered through readTileImages as tile 5: a count of 1, the id,
		// the byte length, then the bytes.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(10, 20, BufferedImage.TYPE_INT_ARGB), "png", png);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1);
		out.writeShort(5);
		out.writeShort(png.size());
		out.write(png.toByteArray());
		MapScene.readTileImages(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		bytes.reset();
		// Frame offsets are written biased by 127, so 130 reads back as 3, 123 as -4 and 133 as 6.
		// The first frame carries one offset byte and the second carries two.
		out.writeByte(0x80 | 0x08 | 2);
		out.writeByte(0x80 | 2);
		out.writeShort(0x8000 | 0x1F8);
		out.writeShort(0x4000 | 5);
		out.writeByte(127 + 3);
		out.writeShort(0x8000 | 5);
		out.writeByte(127 - 4);
		out.writeByte(127 + 6);
		out.writeByte(1);
		out.writeByte(3);
		out.writeByte(99);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		Sprite tile = new Sprite();
		tile.readFrom(in);
		// The trailing 99 must be the next byte, proving readFrom consumes exactly its own bytes.
		assertEquals(99, in.readByte());
		assertEquals(0x11FF88, tile.ids[0]);
		assertNull(tile.decor[0]);
		assertEquals(2, tile.count);
		assertEquals(1, tile.pose);
		assertEquals(3, tile.slot);
		assertTrue(tile.mirrored[0]);
		assertFalse(tile.mirrored[1]);
		assertArrayEquals(new byte[] { 3, -4 }, tile.offsetY);
		assertArrayEquals(new byte[] { 0, 6 }, tile.offsetX);
		// The expected height, 10 + 10 + 14 = 34, combines tile 5's 10x20 image with the frame
		// offsets.
		assertEquals(10 + 2 * 5 + (20 + 4 - 10), tile.labelHeight);
	}

	@Test
	public void templatesNameTheGenderedTermsAndBreakLines() {
		// $0 and $1 give gendered terms, $m the name and $n a line break. Gender 1 turns $0 into
		// 小兄弟, and gender 0 turns $1 into 姐姐.
		Game.player.name = "阿明";
		Game.player.gender = 1;
		assertEquals("小兄弟阿明\n小伙子", MapScene.expandTemplate("$0$m$n$2"));
		Game.player.gender = 0;
		assertEquals("姐姐!", MapScene.expandTemplate("$1!"));
	}
}
