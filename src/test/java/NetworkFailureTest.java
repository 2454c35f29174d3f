/*
 * Opens and closes a server socket to get a local port with nothing listening, and starts the
 * emulator aimed at it. It then picks title entry 0 and waits for the fault text in pending slot
 * 3, then for MIDletBridge to report a MIDlet other than Game.midlet.
 */
import org.junit.Test;

/** NetClient's error path: no server at the Game-Server address ends the MIDlet. */
public class NetworkFailureTest {
	@Test
	public void noServerShowsTheFaultAndEndsTheMidlet() throws Exception {
		java.net.ServerSocket socket = new java.net.ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		Emulator.start("Game-Flags: 256", "Game-Server: 127.0.0.1:" + closedPort + "/");
		TitleTest.choose(0);
		Emulator.await("the fault", () -> Widget.pendingSlots[3] instanceof TextItem && String.join("", ((TextItem) Widget.pendingSlots[3]).lines).equals("网络故障，程序将在2秒钟后退出"));
		Emulator.await("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Game.midlet);
	}
}
