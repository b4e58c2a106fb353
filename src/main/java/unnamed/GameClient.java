/*
 * Opens the connection on its own thread and reads characters into lines split at '\n'. Each line
 * goes to receive, so server lines are handled one at a time and in order on that thread. Seat and
 * table lines fill the public fields, seats and playerInfo that Main reads, and chat lines wait in
 * messageQueue. Writes from any thread go through the synchronized write. When the stream ends,
 * the busy flag set by setBusy decides between ending the MIDlet and showing a status text.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import main.Main;

/**
 * 服务器连接: one UTF-8 text line a message. The server's lines are "cmd?k=v&k=v" or "chat text";
 * seat, table, ready, start and chat lines are handled here, numbered lines go to the screen.
 */
public class GameClient implements Runnable {
	
	/**
	 * Set by the constructor and cleared when the reader thread ends.
	 */
	public static boolean active = false;
	
	public boolean connected = false;
	// 座位号 (1-based text), 房间号, 状态 (6 旁观), 本局种子
	public String seat;
	public String roomId;
	public int phase;
	public String seed;
	
	public final SeatTable seats = new SeatTable();
	// 玩家名 -> String[12]: 0 nickname, 2 score, 6 level, 7 status, 11 avatar frame
	public final Hashtable playerInfo = new Hashtable();
	// 收到的聊天
	public final Vector messageQueue = new Vector();
	
	private final GameScreen screen;
	private final Main app;
	private String url;
	private OutputStream out;
	private boolean busy = false;
	
	public GameClient(GameScreen screen, Main app) {
		this.screen = screen;
		this.app = app;
		active = true;
	}
	
	public void connect(String url) {
		this.url = url;
		new Thread(this).start();
	}
	
	public void run() {
		try {
			// The connection is opened on this thread, so connect returns at once. connected turns
			// true only after both streams are open.
			StreamConnection connection = (StreamConnection) Connector.open(url);
			Reader in = new InputStreamReader(connection.openInputStream(), "UTF-8");
			out = connection.openOutputStream();
			connected = true;
			
			StringBuffer line = new StringBuffer();
			int c;
			// Characters are gathered until '\n'. Text after the last newline is dropped when the
			// stream ends.
			while ((c = in.read()) != -1) {
				if (c == '\n') {
					receive(line.toString());
					line.setLength(0);
				} else {
					line.append((char) c);
				}
			}
		} catch (IOException e) { }
		
		// The text is chosen before connected is cleared, so it tells a lost connection apart from
		// one that never opened.
		String status = connected ? "..连接已断开.." : "..无法连接服务器..";
		connected = false;
		active = false;
		
		// 离开游戏后服务器关闭连接, 程序结束
		if (busy) {
			app.destroyApp(true);
			app.notifyDestroyed();
		} else {
			app.statusScreen.show(status);
		}
	}
	
	private void receive(String line) {
		if (line.startsWith("chat ")) {
			// A chat line is queued whole, without its 5-character prefix.
			messageQueue.addElement(line.substring(5));
			return;
		}
		
		int mark = line.indexOf('?');
		String cmd = line.substring(0, mark);
		MessageParams params = new MessageParams(line.substring(mark + 1));
		
		if (cmd.equals("seat")) {
			roomId = params.get("r");
			phase = Integer.parseInt(params.get("p"));
			seat = params.get("s");
			
			if (phase == 6) {
				screen.startMatch();
			} else {
				screen.resetGame();
			}
		} else if (cmd.equals("table")) {
			// n name, c score, l level, t status, a avatar of seats 1 and 2; a free seat has no name
			for (int i = 1; i <= 2; ++i) {
				String name = params.get("n" + i);
				// Every seat is entered, a free one with the name "", and the entry replaces what
				// that room seat held. Player details are stored only for named seats, and they
				// stay in playerInfo after the seat is freed.
				seats.enter(Integer.parseInt(params.get("r")), i, new String[] { name });
				
				if (name.length() > 0) {
					String[] info = new String[12];
					info[0] = name;
					info[2] = params.get("c" + i);
					info[6] = params.get("l" + i);
					info[7] = params.get("t" + i);
					info[11] = params.get("a" + i);
					playerInfo.put(name, info);
				}
			}
		} else if (cmd.equals("ready")) {
			screen.beginMatch();
		} else if (cmd.equals("start")) {
			seed = params.get("seed");
			screen.startPlaying();
		} else {
			// Any other line must start with a number. For example, "2010?w1=2&w2=3" reaches
			// handleCommand(2010, ...).
			screen.handleCommand(Integer.parseInt(cmd), params);
		}
	}
	
	/**
	 * synchronized so that lines written from different threads do not interleave.
	 */
	private synchronized void write(String line) {
		try {
			out.write((line + "\n").getBytes("UTF-8"));
			out.flush();
		} catch (IOException e) { }
	}
	
	// 游戏数据, code 9999 for the table
	public void send(String line, int code) {
		// For example, send("2003?p=1&m=...", 9999) writes "9999 2003?p=1&m=...", the form the
		// tests read.
		write(code + " " + line.trim());
	}
	
	public void request(String name, String key, String value) {
		write("get " + name);
	}
	
	// 准备开始
	public void startRound() {
		write("ready");
	}
	
	// 本方输了, 退出本局
	public void leaveRound() {
		write("out");
	}
	
	// 离开游戏
	public void setBusy(boolean busy) {
		// The flag is set before the busy line, so that when the server closes the connection in
		// answer, run already knows to end the MIDlet.
		this.busy = busy;
		write("busy");
	}
	
	public void chat(String text) {
		write("chat " + text);
	}
	
}
