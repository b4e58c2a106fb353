/*
 * Stand-in for the game server (the real one can't be had): one table, room 1. The first two
 * connections sit at seats 1 and 2, later ones watch (phase 6). Players are named here, no sign-in.
 * Everything it answers is computed from the clients' traffic.
 *
 * Client lines: "9999 <game line>", "get gameinidata|gameenddata", "ready", "out" (this seat
 * topped out), "busy" (leaving), "chat <text>".
 * Its lines: "seat?s=&r=&p=", "table?r=1&n1=&c1=&l1=&t1=&a1=&n2=...", "ready?s=", "start?seed=",
 * "chat <name>: <text>" and the game's numbered lines 2002, 2003, 2006, 2010, 2011.
 *
 * Run: java stubs/TableServer.java PORT
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class TableServer {

	static class Player {
		Socket socket;
		PrintWriter out;
		String name;
		// 1 or 2, 0 watching
		int seat;
		boolean ready;
		String status = "0";
		int score;

		void send(String line) {
			out.print(line + "\n");
			out.flush();
		}
	}

	static final List<Player> players = new ArrayList<>();
	static final Player[] seats = new Player[3];
	static final int[] wins = new int[3], cleared = new int[3], dropped = new int[3];
	static boolean running;
	static int count;

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("table server on port " + args[0]);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		Player p = new Player();
		p.socket = socket;
		try {
			p.out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			join(p);
			for (String line; (line = in.readLine()) != null; ) {
				handle(p, line);
			}
		} catch (IOException e) {
		}
		leave(p);
	}

	static synchronized void join(Player p) {
		p.name = "玩家" + (++count);
		for (int i = 1; i <= 2 && p.seat == 0; i++) {
			if (seats[i] == null || seats[i].status.equals("5")) {
				seats[i] = p;
				p.seat = i;
			}
		}
		players.add(p);
		// a watcher's seat text is its place at the table, past the two seats
		p.send("seat?s=" + (p.seat > 0 ? p.seat : 2 + players.size()) + "&r=1&p=" + (p.seat > 0 ? 0 : 6));
		System.out.println(p.name + (p.seat > 0 ? " sits at seat " + p.seat : " watches"));
		sendTable();
	}

	static synchronized void handle(Player p, String line) throws IOException {
		if (line.startsWith("9999 ")) {
			String game = line.substring(5);
			if (game.startsWith("2002?n=")) {
				// garbage goes to the other player only
				int n = Integer.parseInt(game.substring(7));
				cleared[p.seat] += n;
				dropped[3 - p.seat] += n;
				if (seats[3 - p.seat] != null)
					seats[3 - p.seat].send(game);
			} else {
				sendOthers(p, game);
			}
		} else if (line.equals("get gameinidata")) {
			p.send("2010?s=" + (running ? 1 : 0) + "&w1=" + wins[1] + "&w2=" + wins[2]);
		} else if (line.equals("get gameenddata")) {
			p.send("2011?c1=" + cleared[1] + "&c2=" + cleared[2] + "&d1=" + dropped[1] + "&d2=" + dropped[2]);
		} else if (line.equals("ready") && p.seat > 0 && !running) {
			p.ready = true;
			sendOthers(p, "ready?s=" + p.seat);
			if (seats[1] != null && seats[2] != null && seats[1].ready && seats[2].ready) {
				running = true;
				seats[1].ready = seats[2].ready = false;
				Arrays.fill(cleared, 0);
				Arrays.fill(dropped, 0);
				for (Player q : players)
					q.send("start?seed=" + new Random().nextInt(1000000));
				System.out.println("round starts");
			}
		} else if (line.equals("out")) {
			lose(p);
		} else if (line.equals("busy")) {
			p.socket.close();
		} else if (line.startsWith("chat ")) {
			sendOthers(p, "chat " + p.name + ": " + line.substring(5));
		}
	}

	// the seat of p leaves the running round: the other seat wins
	static void lose(Player p) {
		if (!running || p.seat == 0)
			return;
		running = false;
		int winner = 3 - p.seat;
		wins[winner]++;
		seats[winner].score += 10;
		sendOthers(p, "2006?p=" + p.seat);
		System.out.println("seat " + winner + " wins");
		sendTable();
	}

	static synchronized void leave(Player p) {
		lose(p);
		p.status = "5";
		players.remove(p);
		System.out.println(p.name + " leaves");
		sendTable();
	}

	static void sendOthers(Player p, String line) {
		for (Player q : players) {
			if (q != p)
				q.send(line);
		}
	}

	// n name, c score, l level, t status ("5" gone), a avatar frame
	static void sendTable() {
		StringBuilder table = new StringBuilder("table?r=1");
		for (int i = 1; i <= 2; i++) {
			Player q = seats[i];
			table.append("&n" + i + "=" + (q == null ? "" : q.name));
			if (q != null) {
				table.append("&c" + i + "=" + q.score + "&l" + i + "=" + (q.score / 100 + 1) + "&t" + i + "=" + q.status + "&a" + i + "=" + (i - 1));
			}
		}
		for (Player q : players)
			q.send(table.toString());
	}
}
