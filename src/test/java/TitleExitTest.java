/*
 * Starts the emulator, picks title entry 4, and waits until MIDletBridge reports a MIDlet other
 * than Game.midlet.
 */
import org.junit.Test;

public class TitleExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		Emulator.start("Game-Flags: 256", "Game-Server: 127.0.0.1:1/");
		TitleTest.choose(4);
		Emulator.await("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Game.midlet);
	}
}
