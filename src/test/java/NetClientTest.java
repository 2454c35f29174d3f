/*
 * Checks the frame that NetClient.sendPacket builds and queues, and ObjectRingBuffer's rule when
 * it is full. idleClient makes a NetClient without running any constructor and gives it only an
 * outQueue. As a result, sendPacket's output stays in the queue, where the test pops it as a
 * Player record. The frame's header is then read back field by field with DataInputStream, in the
 * order it was written.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.zip.CRC32;

import org.junit.Test;

/** NetClient's frame, and the ring buffers it queues through. */
public class NetClientTest {
	// a client without its worker thread, so the frame stays queued
	static NetClient idleClient() throws Exception {
		Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		field.setAccessible(true);
		// allocateInstance runs no constructor, so every field except the outQueue assigned next
		// keeps its zero default.
		NetClient client = (NetClient) ((sun.misc.Unsafe) field.get(null)).allocateInstance(NetClient.class);
		client.outQueue = new ObjectRingBuffer((byte) 16);
		return client;
	}

	@Test
	public void frameCarriesHeaderAndCrc() throws Exception {
		NetClient.initCrcTable();
		Game.player = new Dialogs();
		Game.player.appId = 7;
		Game.player.userId = 123456;
		NetClient client = idleClient();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(new byte[] { 1, 2, 3 });
		client.sendPacket((byte) 100, body, (byte) 5, (byte) 3);
		assertEquals(0, body.size());
		Player queued = (Player) client.outQueue.pop();
		// ids[0] packs the two trailing bytes as low | high << 8: 5 | 3 << 8 = 773.
		assertEquals(5 | 3 << 8, queued.ids[0]);
		assertEquals(1, queued.ids[1]);
		byte[] frame = ((ByteArrayOutputStream) queued.sink).toByteArray();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
		assertEquals(1, in.readShort());
		assertEquals(7, in.readShort());
		assertEquals(123456, in.readInt());
		assertEquals(100, in.readByte());
		CRC32 crc = new CRC32();
		crc.update(new byte[] { 1, 2, 3 });
		// The checksum field is java.util.zip.CRC32 over the three body bytes, cut to an int, and
		// the short after it is the body length, 3.
		assertEquals((int) crc.getValue(), in.readInt());
		assertEquals(3, in.readShort());
		client.sendPacket((byte) 100, body, (byte) 200, (byte) 3);
		// The byte 200 is -56 when signed, yet the expected 200 | 3 << 8 = 968 shows the low byte
		// is packed unsigned.
		assertEquals(200 | 3 << 8, ((Player) client.outQueue.pop()).ids[0]);
	}

	@Test
	public void fullRingBufferOverwritesItsOldestOnlyWhenAsked() {
		ObjectRingBuffer buffer = new ObjectRingBuffer((byte) 2);
		buffer.push("a", false);
		buffer.push("b", false);
		buffer.push("c", false);
		// At capacity 2, "c" is refused without overwrite, while "d" with overwrite replaces the
		// oldest, "a", leaving "b" then "d".
		buffer.push("d", true);
		assertEquals("b", buffer.pop());
		assertEquals("d", buffer.pop());
		assertNull(buffer.pop());
	}
}
