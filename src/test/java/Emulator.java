import java.io.File;
import java.io.FileWriter;

/**
 * Starts App in a headless MicroEmulator device inside the test's JVM (one per test class, see the
 * pom) and drives it as a player does: keys go through the canvas, and the game loop runs.
 */
final class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static void start(String... attributes) throws Exception {
		File jad = File.createTempFile("app", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: Game,,App\nMIDlet-Name: Game\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n");
		for (String attribute : attributes) {
			out.write(attribute + "\n");
		}
		out.close();
		org.microemu.app.Headless.main(new String[] { "--propertiesjad", jad.getPath(), "--appclassloader", "system", "App" });
		await("the loop to start", () -> Game.display != null && Widget.pendingSlots[0] != null);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void await(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static void press(int keyCode) throws Exception {
		Game.display.keyPressed(keyCode);
		Thread.sleep(120);
		Game.display.keyReleased(keyCode);
		Thread.sleep(200);
	}

	static void press(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}
}
