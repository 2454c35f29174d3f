import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The static hub: screen figures, flags, the key queue, the network client, the player and the
 * widgets every class reaches. Its one instance is the canvas, and its thread the game loop.
 */
final class Game extends Canvas implements Runnable {
	static MIDlet midlet;
	static Game display;
	static Object lock = new Object();
	// 0x1 opaque frames, 0x2 back buffer, 0x100 direct HTTP, 0x20000 intro flash
	static int flags;
	static short screenWidth, screenHeight, fontHeight, charWidth, rowHeight;
	static Point origin, playerScreenPos;
	static Point[] slotPoints;
	// the loop's delay in ms; transitions set it and restore it
	static short tickDelay = 80;
	static TimedQueue keys;
	static int heldKey = -1;
	static long keyTime;
	static NetClient connection;
	static ByteArrayOutputStream session;
	static DataOutputStream requestStream;
	static ReplyHandler handler;
	static Dialogs player;
	static MainScreen mainScreen;
	static Npc[] npcs = new Npc[0];
	static byte npcCount;
	static SpiritBeast defaultAttack;
	static byte inputMode;
	static int inputTarget;
	static long sessionId;
	static boolean refreshScreen, autoRun, skipFrame, waitSent, leaveRequested, resetRequested;
	static short autoRunDelay;
	static Random generator = new Random();

	boolean needsRepaint;

	static void init() {
		String value = midlet.getAppProperty("Game-Flags");
		if (value != null) {
			flags = Integer.parseInt(value.trim());
		}
		keys = new TimedQueue((byte) 16);
		session = new ByteArrayOutputStream();
		requestStream = new DataOutputStream(session);
		player = new Dialogs();
		display = new Game();
		display.setFullScreenMode(true);
		screenWidth = (short) display.getWidth();
		screenHeight = (short) display.getHeight();
		Font font = Font.getDefaultFont();
		fontHeight = (short) font.getHeight();
		charWidth = (short) font.charWidth('国');
		rowHeight = fontHeight;
		origin = new Point(screenWidth / 2, screenHeight / 2);
		slotPoints = new Point[] { new Point(screenWidth / 4, origin.y - 4), new Point(screenWidth * 3 / 4, origin.y - 4) };
		playerScreenPos = new Point(origin.x, origin.y + 10);
		ListMenu.listRows = (byte) ((screenHeight - 2 * (fontHeight + 2)) / (fontHeight + 2));
		ListMenu.visibleCount = (byte) ((screenWidth - 20) / 21);
		MapScene.viewWidth = screenWidth;
		MapScene.viewHeight = screenHeight;
		// the plain attack that 自动 runs, and the enemy while its skills are sealed
		defaultAttack = new SpiritBeast(null);
		defaultAttack.name = "攻击";
		defaultAttack.accuracy = 90;
		defaultAttack.actionTypes = new byte[] { 0 };
		defaultAttack.tags = new byte[] { 1, 2, 3 };
		connection = new NetClient();
		handler = new ReplyHandler();
		mainScreen = new MainScreen();
		Widget.resetPending = true;
		setDisplay(display);
		new Thread(display).start();
	}

	public void run() {
		while (true) {
			if (!Dialogs.paused) {
				keys.retain = true;
				Widget.refreshAll();
				if (needsRepaint) {
					repaint();
					serviceRepaints();
				}
			}
			try {
				Thread.sleep(tickDelay);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		synchronized (lock) {
			needsRepaint = false;
			g.setClip(0, 0, screenWidth, screenHeight);
			Widget.drawAll(g);
		}
	}

	final void invalidate() {
		needsRepaint = true;
	}

	// a key held when another screen came up is never released here: drop what the queue holds
	protected void hideNotify() {
		resetRequested = true;
	}

	protected void keyPressed(int code) {
		int action;
		switch (code) {
		case -6:
			action = 110;
			break;
		case -7:
			action = 111;
			break;
		case KEY_NUM2:
			action = UP;
			break;
		case KEY_NUM4:
			action = LEFT;
			break;
		case KEY_NUM5:
			action = FIRE;
			break;
		case KEY_NUM6:
			action = RIGHT;
			break;
		case KEY_NUM8:
			action = DOWN;
			break;
		default:
			try {
				action = getGameAction(code);
			} catch (IllegalArgumentException e) {
				return;
			}
		}
		keyTime = System.currentTimeMillis();
		heldKey = action;
		keys.offer(action, keyTime);
	}

	protected void keyRepeated(int code) {
		keyPressed(code);
	}

	protected void keyReleased(int code) {
		heldKey = -1;
	}

	static void setDisplay(Displayable screen) {
		Display.getDisplay(midlet).setCurrent(screen);
	}

	// a request whose body starts with its sub-command: 64 battle end, 65 script call, 66 text
	static void sendRequest() {
		connection.send((byte) 10, session);
	}

	// 0 to n, both included
	static int random(int n) {
		return generator.nextInt(n + 1);
	}

	// the sign of the scroll that a step in a direction leaves to undo, by direction % 3 for x and
	// direction / 2 for y
	static byte directionSign(byte b) {
		return (byte) (b == 0 ? -1 : 1);
	}

	/**
	 * Breaks at '\n' and before the character that would pass width in the default font; no text
	 * gives no lines.
	 */
	static String[] wrapText(String text, short width) {
		if (text == null) {
			return null;
		}
		Vector rows = new Vector();
		Font font = Font.getDefaultFont();
		StringBuffer row = new StringBuffer();
		short rowWidth = 0;
		for (short i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\n') {
				rows.addElement(row.toString());
				row.setLength(0);
				rowWidth = 0;
				continue;
			}
			short w = (short) font.charWidth(ch);
			if (rowWidth + w > width && row.length() > 0) {
				rows.addElement(row.toString());
				row.setLength(0);
				rowWidth = 0;
			}
			row.append(ch);
			rowWidth += w;
		}
		rows.addElement(row.toString());
		String[] lines = new String[rows.size()];
		rows.copyInto(lines);
		return lines;
	}
}
