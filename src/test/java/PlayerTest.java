/*
 * Checks Player records. writeTo followed by readFrom restores ids, stats and texts, and describe,
 * describeDetail and describeMessage render stats and texts as labelled lines. roundTrip writes
 * into a byte array and reads it back into a fresh record of kind 2.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Player records: the stream round trip and the three ways they are shown. */
public class PlayerTest {
	static Player roundTrip(Player record) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		record.writeTo(new DataOutputStream(bytes));
		Player read = new Player((byte) 2);
		read.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return read;
	}

	@Test
	public void recordsSurviveTheStreamAndEmptyPartsKeepTheirSizes() throws Exception {
		Player message = new Player((byte) 2);
		message.ids = new short[] { 3, -4 };
		message.stats = new int[] { 4 << 16, 1001, 9 };
		message.texts = new String[] { "阿明", "你好" };
		Player read = roundTrip(message);
		assertArrayEquals(message.ids, read.ids);
		assertArrayEquals(message.stats, read.stats);
		assertArrayEquals(message.texts, read.texts);
		// The read record comes back with null ids, but with stats of length 3 and texts of length
		// 2, the same sizes as the kind-2 message above.
		Player empty = roundTrip(new Player((byte) 0));
		assertNull(empty.ids);
		assertEquals(3, empty.stats.length);
		assertEquals(2, empty.texts.length);
	}

	@Test
	public void describesShowATribeAProfileAndAMessage() {
		Player tribe = new Player((byte) 0);
		tribe.texts = new String[] { "青龙部", "同心", "三星" };
		tribe.stats = new int[] { 7, 2001, 3, 1250, 18, 20061 };
		assertEquals("名称:青龙部\n宗旨:同心\n荣誉:三星\n编号:7\n族长:2001\n等级:3\n积分:1250\n成员:18\n创始:20061\n", tribe.describe());

		Player profile = new Player((byte) 1);
		profile.texts = new String[] { "阿明", "青龙部", "小红" };
		// In stats[1] = 0x80050000 the top bit set gives 男 and the bits from 16 up give level 5;
		// 0x00030000 below gives 女 and level 3.
		profile.stats = new int[] { 1001, 0x80050000, 7, 12, 3, 1, 0, 0 };
		assertEquals("阿明(1001)\n性别:男\n等级:5\n胜/败:12/3\n断线:1\n亲亲:小红\n部落:青龙部(7)", profile.describeDetail());
		profile.stats[1] = 0x00030000;
		// A tribe number of -1 drops the 部落 line, which 7 had shown as 青龙部(7).
		profile.stats[2] = -1;
		assertEquals("阿明(1001)\n性别:女\n等级:3\n胜/败:12/3\n断线:1\n亲亲:小红", profile.describeDetail());

		Player message = new Player((byte) 2);
		// 0x00060000 in stats[0] yields the 本地消息 heading, and stats[1] is the sender's number
		// shown after the name.
		message.stats = new int[] { 0x00060000, 1001, 0 };
		message.texts = new String[] { "阿明", "你好" };
		assertEquals("本地消息\n来自:阿明(1001)\n你好", message.describeMessage());
	}
}
