import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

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

	static GameServer server;
	static com.sun.net.httpserver.HttpServer http;

	/** Starts the game server stand-in on a free port, then the MIDlet pointed at it. */
	static void startWithServer() throws Exception {
		java.net.ServerSocket socket = new java.net.ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		server = new GameServer(port);
		http = server.start();
		start("Game-Flags: 258", "Game-Server: 127.0.0.1:" + port + "/");
	}

	static Displayable current() {
		return Display.getDisplay(Game.midlet).getCurrent();
	}

	/** Fills the shown form's text fields and presses its 确定 (or 取消). */
	static void submit(boolean ok, String... fields) throws Exception {
		await("a form", () -> current() instanceof Form);
		Form form = (Form) current();
		for (int i = 0; i < fields.length; i++) {
			((TextField) form.get(i)).setString(fields[i]);
		}
		Game.mainScreen.commandAction(new Command(ok ? "确定" : "取消", ok ? Command.OK : Command.CANCEL, 1), form);
	}

	static ListMenu menu(int menuId) throws Exception {
		await("menu " + menuId, () -> Widget.pendingSlots[2] instanceof ListMenu && ((ListMenu) Widget.pendingSlots[2]).menuId == menuId);
		return (ListMenu) Widget.pendingSlots[2];
	}

	/** Moves a menu's cursor to an entry and selects it. */
	static void choose(int menuId, int entry) throws Exception {
		ListMenu menu = menu(menuId);
		boolean across = menu.kind == 0 || menu.kind == 33;
		for (int i = 0; i < 40 && menu.cursor != entry; i++) {
			press(menu.cursor < entry ? (across ? RIGHT : DOWN) : (across ? LEFT : UP));
		}
		press(FIRE);
	}

	static void register(String account, String password) throws Exception {
		choose(16384, 1);
		choose(16385, 1);
		submit(true, account, password, password, "");
	}

	/** Logs in through the title, the server list and the form; a first login picks 男. */
	static void login(String account, String password) throws Exception {
		choose(16384, 0);
		choose(16386, 0);
		submit(true, account, password);
		await("the world or the gender", () -> Game.player.loginState != 0 || Widget.pendingSlots[2] instanceof ListMenu && ((ListMenu) Widget.pendingSlots[2]).menuId == 16388);
		if (Game.player.loginState == 0) {
			choose(16388, 1);
		}
		await("the world", () -> Widget.primarySlots[0] == Game.mainScreen && Widget.pendingSlots == Widget.primarySlots);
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
