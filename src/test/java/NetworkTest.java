import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Replies matched by sequence or too short, and a request that no reply matches, against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {
	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.startWithServer();
	}

	@Test
	public void a_replyWithAnotherSequenceIsDropped() throws Exception {
		// an old reply and one too short for a sequence lie in the queue before the right one comes
		short stale = Game.connection.sequence;
		Game.connection.inQueue.push(new ByteArrayInputStream(new byte[] { (byte) (stale >> 8), (byte) stale, 9 }), false);
		Game.connection.inQueue.push(new ByteArrayInputStream(new byte[] { 9 }), false);
		Emulator.choose(16384, 0);
		ListMenu servers = Emulator.menu(16386);
		assertEquals(1, servers.itemCount);
		assertEquals(0, Game.connection.inQueue.size);
	}

	@Test
	public void b_inGameARequestNoReplyMatchesShowsTheSyncNotice() throws Exception {
		Emulator.choose(16386, 0);
		Emulator.register("kim", "pw");
		Emulator.login("kim", "pw");
		Emulator.http.stop(0);
		Game.connection.sendPacket((byte) 97, Game.session, (byte) 2, (byte) 2);
		Emulator.await("the notice", () -> Widget.primarySlots[3] instanceof TextItem && Widget.messageTexts[11].startsWith(((TextItem) Widget.primarySlots[3]).lines[0]));
		assertTrue(Game.connection.status >= 0);
		assertEquals(1, Game.player.loginState);
	}
}
