/*
 * Checks TimedQueue's key delivery: repeats of a held key, taps released before any poll, a
 * pending value that outranks the queue, and the capacity limit. Each poll passes the held key, or
 * -1 for none, and its press time. Queued keys come out only while retain is true.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TimedQueueTest {
	@Test
	public void heldKeyRepeatsOnlyAfter280Ms() throws Exception {
		TimedQueue keys = new TimedQueue((byte) 4);
		long pressed = System.currentTimeMillis();
		keys.offer(6, pressed);
		keys.retain = true;
		assertEquals(6, keys.poll(6, pressed));
		// Polling the same held key again at once gives -1, and after 300 ms, past the 280 ms
		// delay, it repeats.
		assertEquals(-1, keys.poll(6, pressed));
		Thread.sleep(300);
		assertEquals(6, keys.poll(6, pressed));
		// released: the delivered key goes, and nothing is left
		assertEquals(-1, keys.poll(-1, 0));
		assertEquals(0, keys.count);
	}

	@Test
	public void tapReleasedBeforeAnyPollIsStillDeliveredOnce() {
		TimedQueue keys = new TimedQueue((byte) 4);
		keys.offer(8, 1);
		keys.offer(2, 2);
		keys.retain = true;
		// Keys offered and released before any poll still come out once each, in the order
		// offered.
		assertEquals(8, keys.poll(-1, 0));
		assertEquals(2, keys.poll(-1, 0));
		assertEquals(-1, keys.poll(-1, 0));
	}

	@Test
	public void pendingWinsAndRetainGatesTheQueue() {
		TimedQueue keys = new TimedQueue((byte) 4);
		keys.offer(5, 1);
		// Without retain the queued 5 stays, but pending 110 comes out anyway and then resets to
		// -1.
		assertEquals(-1, keys.poll(-1, 0));
		keys.pending = 110;
		assertEquals(110, keys.poll(-1, 0));
		assertEquals(-1, keys.pending);
		keys.retain = true;
		assertEquals(5, keys.poll(-1, 0));
	}

	@Test
	public void clearDropsQueuedKeysAndAFullQueueRefuses() {
		TimedQueue keys = new TimedQueue((byte) 3);
		assertTrue(keys.offer(1, 1));
		assertTrue(keys.offer(2, 2));
		// A queue made with 3 takes only two keys, and clear makes room again.
		assertFalse(keys.offer(3, 3));
		keys.clear();
		keys.retain = true;
		assertEquals(-1, keys.poll(-1, 0));
		assertTrue(keys.offer(4, 4));
		assertEquals(4, keys.poll(-1, 0));
	}
}
