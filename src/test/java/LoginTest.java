/*
 * Covers the title's account paths against the local GameServer, in name order. The tests register
 * with refusals, log in with a wrong password, make a first login with its gender choice, and
 * pause from the world. Checks reach past the screens to the server's accounts map, the
 * connection's sequence counter and record store a.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Registering, logging in and the way back to the title, against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
	/**
	 * Only the server and device start, so the first test begins at title menu 16384.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.startWithServer();
	}

	/**
	 * Reads pendingSlots and skips a selected text, so it waits for a notice that has just
	 * appeared.
	 */
	static String notice() throws Exception {
		Emulator.await("a notice", () -> Widget.pendingSlots[3] instanceof TextItem && !((TextItem) Widget.pendingSlots[3]).selected);
		return String.join("", ((TextItem) Widget.pendingSlots[3]).lines);
	}

	@Test
	public void a_registerMakesAnAccountOnceAndChecksTheTermsAndTheFormFirst() throws Exception {
		// 不接受 on the terms: back to the title, nothing sent
		short sequence = Game.connection.sequence;
		Emulator.choose(16384, 1);
		Emulator.choose(16385, 0);
		Emulator.menu(16384);
		assertTrue(Game.display.isShown());
		// An unchanged sequence shows that no request went out.
		assertEquals(sequence, Game.connection.sequence);
		Emulator.register("amy", "pw");
		assertEquals("注册成功,请开始游戏", notice());
		Emulator.register("amy", "other");
		assertEquals("账号amy已被注册", notice());

		Emulator.choose(16384, 1);
		Emulator.choose(16385, 1);
		Emulator.await("the form", () -> Emulator.current() instanceof Form);
		Form form = (Form) Emulator.current();
		// Mismatched passwords and an empty account are each refused with an Alert. Cancelling
		// returns to the title, and no account named bo reaches the server.
		Emulator.submit(true, "bo", "pw", "pw2", "");
		Emulator.await("the refusal", () -> Emulator.current() instanceof Alert);
		// the alert's Done key goes back to the form
		Display.getDisplay(Game.midlet).setCurrent(form);
		Emulator.submit(true, "", "pw", "pw", "");
		Emulator.await("the refusal", () -> Emulator.current() instanceof Alert);
		Display.getDisplay(Game.midlet).setCurrent(form);
		Emulator.submit(false);
		Emulator.await("the title", () -> Game.display.isShown());
		Emulator.menu(16384);
		assertFalse(Emulator.server.accounts.containsKey("bo"));
	}

	@Test
	public void b_wrongPasswordIsRefusedAndAFirstLoginAsksTheGender() throws Exception {
		Emulator.choose(16384, 0);
		Emulator.choose(16386, 0);
		Emulator.submit(true, "amy", "bad");
		assertEquals("账号或密码错误", notice());

		Emulator.choose(16384, 0);
		ListMenu servers = Emulator.menu(16386);
		// The server list's first entry carries the local server's address as its data.
		assertEquals("127.0.0.1:" + Emulator.server.port + "/", servers.items[0].data);
		Emulator.choose(16386, 0);
		Emulator.submit(true, "amy", "pw");
		ListMenu genders = Emulator.menu(16388);
		assertEquals(Widget.messageTexts[4], genders.title);
		// Gender entry 0 sets gender 0 both on the player and in the server's account.
		Emulator.choose(16388, 0);
		Emulator.await("the world", () -> Widget.primarySlots[0] == Game.mainScreen && Widget.pendingSlots == Widget.primarySlots);
		assertEquals(1, Game.player.loginState);
		assertEquals(0, Game.player.gender);
		assertEquals(0, Emulator.server.accounts.get("amy").gender);
		assertEquals("青石村", Game.player.map.mapName);
		assertEquals(Emulator.server.accounts.get("amy").userId, Game.player.userId);

		// The saved login is read in order: two UTF strings, account then password, then a long
		// that matches the server's session.
		RecordStore store = RecordStore.openRecordStore("a", false);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
		store.closeRecordStore();
		assertEquals("amy", saved.readUTF());
		assertEquals("pw", saved.readUTF());
		assertEquals(Emulator.server.accounts.get("amy").session, saved.readLong());
	}

	/**
	 * Pausing and restarting the MIDlet shows the title with its cursor on entry 3. Entry 0 is
	 * refused while the game runs, and entry 3 resumes the world.
	 */
	@Test
	public void c_pauseInTheWorldReturnsToTheTitleAndContinueGoesBack() throws Exception {
		((App) Game.midlet).pauseApp();
		((App) Game.midlet).startApp();
		ListMenu title = Emulator.menu(16384);
		assertEquals(3, title.cursor);
		Emulator.choose(16384, 0);
		assertEquals("您已经在游戏中，不能重复登录。", notice());
		Emulator.choose(16384, 3);
		Emulator.await("the world", () -> Widget.pendingSlots == Widget.primarySlots && Widget.drawSlots[0] == Game.mainScreen);
	}
}
