/*
 * Runs its tests in name order against one MIDlet and one connection, so each test starts where
 * the previous one stopped. t3 expects the garbage that t2 left, t4b to t4d fall between t4 and
 * t5, and t6 expects the round that t4c restarted. The server side writes with send and reads the
 * client's lines with expect. await polls the static state of TetrisCanvas every 25 ms for up to 5
 * s.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode against a server socket of the test's
 * own, which plays the table server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientTest {
	
	static BufferedReader in;
	static Writer out;
	static TetrisCanvas canvas;
	
	@BeforeClass
	public static void start() throws Exception {
		// Port 0 takes any free port. The JAD written next puts it into Server-URL, where Main's
		// getAppProperty finds it.
		ServerSocket server = new ServerSocket(0);
		Path jad = Files.createTempFile("tetris", ".jad");
		Files.write(jad, ("MIDlet-1: Tetris, , main.Main\nServer-URL: socket://localhost:" + server.getLocalPort() + "\n").getBytes());
		// The system class loader is used so that the MIDlet's classes are the same ones whose
		// static fields the test reads.
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad.toString(), "main.Main" });
		
		// Blocks until the client's thread has opened the socket.
		Socket socket = server.accept();
		// After 10 s without a line, readLine throws, so expect fails instead of hanging.
		socket.setSoTimeout(10000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		await(() -> current() instanceof TetrisCanvas);
		canvas = (TetrisCanvas) current();
	}
	
	static void send(String line) throws IOException {
		out.write(line + "\n");
		out.flush();
	}
	
	// the next client line that starts with prefix
	static String expect(String prefix) throws IOException {
		String line;
		// Lines that do not match, such as game lines, are skipped.
		while (!(line = in.readLine()).startsWith(prefix)) { }
		return line;
	}
	
	static void await(Callable<Boolean> done) throws Exception {
		// Tries 200 times, 25 ms apart, then asserts the condition once more.
		for (int i = 0; i < 200 && !done.call(); ++i)
			Thread.sleep(25);
		assertTrue(done.call());
	}
	
	static void play() throws Exception {
		send("start?seed=7");
		await(() -> TetrisCanvas.gameState == 1);
	}
	
	// the own field as the client sends it to the other side
	static String field() throws IOException {
		canvas.sendPing();
		// "9999 " is 5 characters and "2003?p=1&m=" is 11, so the 200 field digits start at index
		// 16 and end before 216.
		return expect("9999 2003?p=1&m=").substring(16, 216);
	}
	
	@Test
	public void t1SeatedClientAsksForGameDataAndWaits() throws Exception {
		// Phase 0 seats a player, so the client calls resetGame.
		send("seat?s=1&r=1&p=0");
		assertEquals("get gameinidata", expect("get "));
		send("2010?s=&w1=2&w2=3");
		await(() -> TetrisCanvas.gameState == 0);
		assertArrayEquals(new int[] { 2, 3 }, TetrisCanvas.wins);
		
		// before the table line the seats are 未知, and the view is drawn to its end
		canvas.paint(Image.createImage(176, 208).getGraphics());
		assertTrue(TetrisCanvas.needsRedraw);
		// Names seat 1 甲 with score 10 and level 1, and leaves seat 2 free.
		send("table?r=1&n1=甲&c1=10&l1=1&t1=0&a1=0&n2=");
	}
	
	@Test
	public void t2GarbageIsCappedAtTheFieldAndANegativeCountIgnored() throws Exception {
		play();
		// A negative count adds nothing, so the bottom row stays empty.
		send("2002?n=-4");
		assertTrue(field().endsWith("0000000000"));
		
		send("2002?n=2147483647");
		// await calls field() on each try, so every try pings and reads a fresh field.
		await(() -> !field().startsWith("0000000000"));
		String field = field();
		// Rows are 10 digits each, so row k of the text starts at 10k.
		for (int row = 0; row < 200; row += 10)
			assertTrue(field.substring(row, row + 10).contains("0"));
	}
	
	@Test
	public void t3ATopOutLosesTheRoundAndCountsTheOthersWin() throws Exception {
		// the field is full of garbage: the next piece cannot fall
		assertEquals("out", expect("out"));
		// The "out" line is read just before this, with no server line sent first: the field full
		// of garbage from t2 ends the round by itself.
		assertEquals("get gameenddata", expect("get "));
		assertEquals(3, TetrisCanvas.gameState);
		// The other seat's count goes from 3, set in t1, to 4.
		assertArrayEquals(new int[] { 2, 4 }, TetrisCanvas.wins);
		assertTrue(TetrisCanvas.won[1]);
		
		// c1 and c2 arrive in linesCleared, and d1 and d2 in drops.
		send("2011?c1=3&c2=4&d1=5&d2=6");
		await(() -> TetrisCanvas.drops[1] == 6);
		assertArrayEquals(new int[] { 3, 4 }, TetrisCanvas.linesCleared);
		assertEquals(5, TetrisCanvas.drops[0]);
		
		// 开始 from the result view: this seat is ready and waits
		choose("开始");
		assertEquals("ready", expect("ready"));
		assertEquals(-2, TetrisCanvas.gameState);
		// The other seat's ready line starts the wait, bringing the state to 0.
		send("ready?s=2");
		await(() -> TetrisCanvas.gameState == 0);
	}
	
	@Test
	public void t4TheOtherSidesTopOutWinsTheRound() throws Exception {
		play();
		// Seat 2 topped out, so this seat's wins go from 2 to 3.
		send("2006?p=2");
		assertEquals("get gameenddata", expect("get "));
		assertEquals(3, TetrisCanvas.gameState);
		assertArrayEquals(new int[] { 3, 4 }, TetrisCanvas.wins);
		assertTrue(TetrisCanvas.won[0]);
		
		// a state from the server does not end a running round
		play();
		// The wins are replaced, but the state stays 1.
		send("2010?w1=0&w2=0");
		await(() -> TetrisCanvas.wins[0] == 0);
		assertEquals(1, TetrisCanvas.gameState);
	}
	
	@Test
	public void t4bHeldKeysMoveThePieceToTheWallAndDownDropsIt() throws Exception {
		play();
		// The regex then finds a digit 1..8 (a block, garbage 7 printing as 8) at a multiple of 10
		// in the first 100 characters, which is column 1 of rows 1..10.
		for (int i = 0; i < 6; ++i)
			canvas.keyRepeated(-3);
		// a block in the first column of a top row
		assertTrue(field().substring(0, 100).matches("(.{10})*[1-8].*"));
		
		canvas.keyPressed(-2);
		assertFalse(field().endsWith("0000000000"));
	}
	
	@Test
	public void t4cPiecesStillFallPastLevel30() throws Exception {
		// Both fields are private, and board.get(null) reads the static one.
		Field board = TetrisCanvas.class.getDeclaredField("board");
		Field points = Board.class.getDeclaredField("points");
		board.setAccessible(true);
		points.setAccessible(true);
		points.setInt(board.get(null), 3000);
		// the piece lands at level 31, and the next ones fall until the field tops out
		canvas.keyPressed(-2);
		assertEquals("out", expect("out"));
		assertEquals("get gameenddata", expect("get "));
		play();
	}
	
	@Test
	public void t4dSendsShareOneTimerThread() throws Exception {
		int threads = Thread.activeCount();
		// Twenty sends in a row must add fewer than 5 live threads.
		for (int i = 0; i < 20; ++i)
			canvas.scheduleSend(0, null);
		Thread.sleep(300);
		assertTrue(Thread.activeCount() < threads + 5);
	}
	
	static Object current() {
		return Display.getDisplay(TetrisCanvas.app).getCurrent();
	}
	
	static void choose(String item) {
		List menu = TetrisCanvas.app.menu;
		TetrisCanvas.app.openMenu();
		for (int i = 0; i < menu.size(); ++i)
			if (menu.getString(i).equals(item))
				menu.setSelectedIndex(i, true);
		// An implicit List reports a selection as SELECT_COMMAND to its listener, which is the
		// canvas.
		canvas.commandAction(List.SELECT_COMMAND, menu);
	}
	
	@Test
	public void t5ChatLinesWaitUntilTheChatScreenShowsThem() throws Exception {
		send("chat 乙: 你好 hello there");
		// the lines are handled in order: after this one the chat line waits
		send("2011?c1=0&c2=0&d1=0&d2=9");
		await(() -> TetrisCanvas.drops[1] == 9);
		choose("聊天");
		await(() -> current() instanceof Form);
		Form chat = (Form) current();
		// Item 0 is the text field, and item 1 the appended line.
		assertEquals("乙: 你好 hello there\n", ((StringItem) chat.get(1)).getText());
		
		TetrisCanvas.app.showGame();
		choose("聊天");
		await(() -> current() instanceof Form && current() != chat);
		// The queue was emptied by the first view, so the new form holds only its text field.
		assertEquals(1, ((Form) current()).size());
	}
	
	@Test
	public void t6LeavingARunningRoundAsksFirst() throws Exception {
		assertEquals(1, TetrisCanvas.gameState);
		choose("离开游戏");
		assertEquals("dialog", TetrisCanvas.app.screenName);
		
		// 否
		TetrisCanvas.app.commandAction(TetrisCanvas.backCommand, null);
		// backCommand is not the dialog's yes command, so commandAction returns to the game.
		assertEquals("game", TetrisCanvas.app.screenName);
	}
	
	@Test
	public void t7AWatcherHasNoStartAndLeavesAtOnce() throws Exception {
		// Phase 6 seats a watcher, so the client calls startMatch.
		send("seat?s=3&r=1&p=6");
		assertEquals("get gameinidata", expect("get "));
		TetrisCanvas.app.openMenu();
		assertEquals(3, TetrisCanvas.app.menu.size());
		assertEquals("用户列表", TetrisCanvas.app.menu.getString(0));
		send("2010?s=0&w1=0&w2=0");
		await(() -> TetrisCanvas.gameState == 0);
		
		choose("离开游戏");
		// The client sends busy first; the server then closes the connection.
		assertEquals("busy", expect("busy"));
		assertEquals("status", TetrisCanvas.app.screenName);
	}
	
}
