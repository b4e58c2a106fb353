/*
 * Runs one side of a two-player falling-block match on a canvas. A game thread drops the current
 * piece on each tick, clears full rows and detects a top-out. Key handlers move, rotate and
 * hard-drop the piece, and paint redraws both boards cell by cell against cached copies. Server
 * commands reach handleCommand and change the static state (gameState, wins, drops, the opponent's
 * board), while outgoing calls go through scheduleSend, which queues a MessageTask on a Timer that
 * handleMessage turns into client requests. init must run before startLoop, because it creates the
 * thread that startLoop starts.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import main.Main;

public class TetrisCanvas extends GameScreen implements Runnable, MessageListener, InputListener {
	
	/**
	 * Set by init and read by almost every handler for phase, seat, connection state and room
	 * data, so init must run before any of them.
	 */
	private static GameClient client;
	
	// 是否在已开始游戏
	public static boolean started = false;
	
	// 游戏线程
	private static Thread gameThread;
	// 方块刷新速度
	private static int tickDelay;
	// 游戏数据
	private static final Board board = new Board();
	// 初始化标识
	public static boolean initialized = false;
	// 绘制数据
	public static final byte[][] renderedOwnBoard = new byte[20][10];
	public static final byte[][] renderedOpponentBoard = new byte[20][10];
	
	/**
	 * False makes the next paint draw the whole background and clear both caches. paint sets it
	 * back to true, so later passes are incremental.
	 */
	public static boolean needsRedraw = false;
	// 临时网格数据
	public static boolean[][] pieceGrid = new boolean[4][2];
	// 等级
	public static int speedLevel = 1;
	
	/**
	 * Built with this canvas as its listener. It is fed presses and releases only when the
	 * platform sends no keyRepeated events.
	 */
	private final KeyPoller keyPoller = new KeyPoller(this);
	// 发送定时器: one thread runs all sends, cancelled at shutdown
	private final Timer sendTimer = new Timer();
	/**
	 * Per player index, whether that player won the last round. Both entries are always written as
	 * a pair.
	 */
	public static final boolean[] won = { false, false };
	
	/**
	 * Indexed by player 0 or 1. drops and linesCleared are only set from server command 2011.
	 */
	public static final int[] wins = { 0, 0 };
	public static final int[] drops = { 0, 0 };
	public static final int[] linesCleared = { 0, 0 };
	/**
	 * Maps a menu position to an action code: 0 start, 1 user list, 2 chat, 3 leave. buildMenu
	 * fills it and commandAction reads it.
	 */
	public static final byte[] menuActions = new byte[10];

	public static Main app;
	public static Command backCommand;
	
	// 是否释放资源
	private static boolean stopped = false;
	
	/**
	 * Guards the board reset and the whole paint pass, so a reset never interleaves with drawing.
	 */
	public static final Object lock = new Object();
	
	/**
	 * Also used as the monitor in handleMessage.
	 */
	public static final Random random = new Random(System.currentTimeMillis());
	/**
	 * Rows cleared by the last lock-in. handleMessage code 1 sends the count and sets it back to
	 * 0.
	 */
	public static int garbageLines;
	
	// 是否交换视图
	public static boolean selfOnLeft = true;
	/**
	 * Board indexes drawn on the left and right. They equal myIndex and otherIndex unless
	 * selfOnLeft is false, which swaps them.
	 */
	public static int ownIndex;
	public static int opponentIndex;
	// 上次同步时间
	public static long lastPingTime = 0L;
	// 游戏状态 -1等待数据 -2等待对手 0等待开始 1游戏中 3结束游戏
	public static int gameState = -1;

	/**
	 * Set by startLoop and cleared by stopLoop. While it is false, isInactive is true, so commands
	 * and paints are ignored as well.
	 */
	public boolean running = false;
	
	/*** 入口初始化 ***/
	public void init(GameClient client, Main main) {
		TetrisCanvas.client = client;
		app = main;
		
		// Clears the board and restores the base 300 ms tick before any play.
		board.reset();
		setTickDelay(300);
		
		// startLoop starts it, so that only one loop runs
		gameThread = new Thread(this);
		// The key poller starts at once, independent of the game loop.
		keyPoller.start();
	}
	
	public void startLoop() {
		// running is set before the thread starts, so the loop sees it true.
		if (!running) {
			running = true;
			gameThread.start();
		}
	}
	
	public void stopLoop() {
		running = false;
	}
	
	public void beginMatch() {
		// Only a waiting or finished screen moves to state 0. The redraw flag is cleared so the
		// summary is drawn from scratch.
		if (gameState == -1 || gameState == -2 || gameState == 3) {
			gameState = 0;
			
			needsRedraw = false;
			
			repaint();
		}
	}

	public void resetBoard() {
		synchronized(lock) {
			// seat is 1-based text, so seat "2" gives myIndex 1 and otherIndex 0. In phase 6 the
			// index is fixed at 0. A non-numeric seat throws NumberFormatException out of the
			// lock.
			if (client.seat != null && !client.seat.equals("")) {
				if (client.phase == 6) {
					board.myIndex = 0;
				} else {
					board.myIndex = Integer.parseInt(client.seat) - 1;
				}
				
				if (board.myIndex == 0) {
					board.otherIndex = 1;
				} else {
					board.otherIndex = 0;
				}
				
				if (selfOnLeft) {
					ownIndex = board.myIndex;
					opponentIndex = board.otherIndex;
				} else {
					ownIndex = board.otherIndex;
					opponentIndex = board.myIndex;
				}
			}
			board.reset();
			
			// Resets both caches so every cell is compared again on the next paint.
			for (int x = 0; x < 10; ++x) {
				for (int y = 0; y < 20; ++y) {
					renderedOwnBoard[y][x] = -1;
					renderedOpponentBoard[y][x] = -1;
				}
			}
			
			needsRedraw = false;
			setTickDelay(300);
		}
	}
	
	/** 重置游戏 **/
	public void resetGame() {
		resetBoard();

		this.sendGameInit();
	}
	
	public void startPlaying() {
		// Ignored while waiting for data, while already playing, or in state 2. Otherwise the
		// board is reset and play begins.
		if (gameState == -1 || gameState == 1 || gameState == 2) {
			return;
		}
		
		needsRedraw = false;
		resetBoard();
		
		gameState = 1;
		
		repaint();
	}

	/**
	 * 接收服务器通知
	 */
	public void handleCommand(int cmd, MessageParams params) {

		// Commands are dropped when the client is disconnected or the loop is stopped.
		if (this.isInactive())
			return;

		// Incoming rows apply only during play. Negative counts are ignored and large ones are
		// capped at 20. For example, n=25 gives 20 rows, which is 200 bytes passed to loadRows
		// with the client's seed.
		if (cmd == 2002) {
			if (gameState != 1)
				return;

			int num = Integer.parseInt(params.get("n"));	
			if (num < 0)
				return;
			if (num > renderedOwnBoard.length) {
				num = renderedOwnBoard.length;
			}
			board.loadRows(generateRows(num), client.seed);

			repaint();
			serviceRepaints();
		} else if (cmd == 2003) {
			if (gameState != 1)
				return;

			// p is the sender's 1-based seat. Its board text in m is loaded into index p-1.
			int opp = Integer.parseInt(params.get("p")) - 1;
			board.loadBoard(params.get("m"), opp);
		} else if (cmd == 2006) {
			// p names the losing seat, 1-based. For p=1, loser is 0 and winner is 1, and wins[1]
			// goes up by one.
			int loser = Integer.parseInt(params.get("p")) - 1;
			int winner = loser == 0 ? 1 : 0;
			wins[winner]++;
			gameState = 3;
			won[winner] = true;
			won[loser] = false;
			
			// Code 5 makes handleMessage request end-of-game data.
			this.scheduleSend(5, null);

			repaint();
			this.serviceRepaints();
		} else if (cmd == 2010) {
			// An empty or missing state counts as "0". applyState still ignores it during play.
			String s = params.get("s");
			if (s == null || s.equals("")) {
				s = "0";
			}

			this.applyState(s);

			wins[0] = Integer.parseInt(params.get("w1"));
			wins[1] = Integer.parseInt(params.get("w2"));
		} else if (cmd == 2011) {
			drops[0] = Integer.parseInt(params.get("d1"));
			drops[1] = Integer.parseInt(params.get("d2"));

			linesCleared[0] = Integer.parseInt(params.get("c1"));
			linesCleared[1] = Integer.parseInt(params.get("c2"));
		}
	}
	
	public void run() {
		// The loop ends on the first check after the client goes inactive, shutdown runs or
		// stopLoop is called.
		while (GameClient.active && !stopped && running) {
			// Outside play, or in phase 6, the loop only repaints twice a second.
			if (gameState != 1 || client.phase == 6) {
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(500);
				} catch (Exception e) { }
			} else {
				// wait(tickDelay) serves as the tick sleep, and it needs this monitor held, hence
				// the synchronized block.
				synchronized(this) {
					try {
						wait(tickDelay);
						
						// Gravity moves the piece down one row. When it cannot move, the piece has
						// landed, and the game is checked for a top-out.
						if (board.canMove(0, 1)) {
							board.move(0, 1);
						} else if (!board.isGameOver()) {
							// The number of cleared rows becomes the garbage count for the
							// opponent.
							garbageLines = board.clearFullRows();
							
							if (garbageLines >= 1) {
								this.scheduleSend(1, null);
							}
							
							board.spawnPiece();
							
							long now = System.currentTimeMillis();
							// Setting the time 20 s ahead stops later ticks from queuing more
							// pings until the task runs. handleMessage then stores the real send
							// time, so pings go out roughly every 10 s while pieces keep landing.
							if (now - lastPingTime > 10000L) {
								this.scheduleSend(0, null);
								lastPingTime = now + 20000L;
							}
							
							// Level rises by one per 100 points, and each level takes 10 ms off
							// the tick, down to 10 ms. Score 250 gives level 3 and a 270 ms tick.
							speedLevel = board.score() / 100 + 1;
							
							setTickDelay(Math.max(300 - speedLevel * 10, 10));
						} else {
							// 本方输了
							gameState = 3;
							// Top-out: the opponent is credited locally, and code 3 leaves the
							// round and requests end data.
							won[board.myIndex] = false;
							won[board.otherIndex] = true;
							wins[board.otherIndex]++;
							
							this.scheduleSend(3, null);
						}
						
						repaint();
						serviceRepaints();
					} catch (InterruptedException e) { }
				}
			}
		}
	}
	
	public void handleMessage(int type, String text, Hashtable extra) {
		// Only code messages are handled. text is the decimal code written by scheduleSend.
		if (type == MessageTask.TYPE_CODE) {
			int key = Integer.parseInt(text);
			
			// Message tasks run on the Timer's thread. Locking the shared random object makes their
			// handlers run one at a time.
			synchronized(random) {
				if (key == 0) {
					this.sendPing();
					lastPingTime = System.currentTimeMillis();
				} else if (key == 1) {
					// Sends only a non-zero count and zeroes it, so each batch of cleared rows is
					// sent once.
					if (garbageLines > 0) {
						this.sendGarbage(garbageLines);
						garbageLines = 0;
					}
				} else if (key == 2) {
					client.startRound();
				} else if (key == 3) {
					client.leaveRound();
					
					// End data is requested only if the client is still connected and the loop
					// still running after leaving.
					if (this.isInactive())
						return;
					else
						client.request("gameenddata", null, null);
				} else if (key == 4) {
					client.setBusy(true);
				} else if (key == 5) {
					client.request("gameenddata", null, null);
				}
			}
		}
	}
	
	/**
	 * The '#' and '*' keys are handled before the phase and state checks, so the menu opens in any
	 * state.
	 */
	protected void keyPressed(int key) {
		if (key == KEY_POUND) {
			app.openMenu();
		}
		
		// Key code -7 toggles the menu the same way as '*'.
		if (key == KEY_STAR || key == -7) {
			app.toggleMenu();
		}
		
		// In phase 6 or outside play, keys do nothing beyond the menu keys above.
		if (client.phase == 6) {
			return;
		}
		
		if (gameState != 1)
			return;
		
		int action = getGameAction(key);
		
		// UP rotates. DOWN is a hard drop: the piece moves down until it is blocked.
		switch (action) {
		case RIGHT:
			if (board.canMove(1, 0)) {
				board.move(1, 0);
			}
			break;
		case LEFT:
			if (board.canMove(-1, 0)) {
				board.move(-1, 0);
			}
			break;
		case UP:
			if (board.canRotate()) {
				board.rotate();
			}
			break;
		case DOWN:
			while (board.canMove(0, 1)) {
				board.move(0, 1);
			}
			break;
		}
		
		repaint();
		serviceRepaints();
		
		// Without platform repeat events, the press goes to keyPoller. keyReleased sends it the
		// matching release.
		if (!hasRepeatEvents()) {
			keyPoller.press(action);
		}
	}

	/**
	 * Only left and right moves repeat. Rotation and hard drop fire once per press.
	 */
	public void handleRepeat(int action) {
		if (client.phase == 6)
			return;

		switch (action) {
		case RIGHT:
			if (board.canMove(1, 0)) {
				board.move(1, 0);
			}
			break;
		case LEFT:
			if (board.canMove(-1, 0)) {
				board.move(-1, 0);
			}
			break;
		}
		
		repaint();
		serviceRepaints();
	}
	
	protected void keyReleased(int key) {
		if (!hasRepeatEvents()) {
			keyPoller.release(getGameAction(key));
		}
	}
	
	protected void keyRepeated(int key) {
		// Repeats from the platform are used only when it reports them. Otherwise keyPoller
		// handles them.
		if (hasRepeatEvents()) {
			handleRepeat(getGameAction(key));
		}
	}

	public void paint(Graphics g) {
		// Nothing is drawn until the app is ready, or while the canvas is inactive.
		if (!app.isReady() || isInactive()) {
			return;
		}
		
		synchronized(lock) {
			try {
				// Full redraw: background, cleared caches, and one icon for each of seats 1 and 2.
				// The icon's frame is field 11 of that player's info plus one, or frame 1 when
				// there is no info.
				if (!needsRedraw) {
					Painter.drawSprite(g, 800, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
					
					for (int x = 0; x < 10; ++x) {
						for (int y = 0; y < 20; ++y) {
							renderedOwnBoard[y][x] = -1;
							renderedOpponentBoard[y][x] = -1;
						}
					}
					
					String[] rank0 = client.seats.lookup(Integer.parseInt(client.roomId), 1);
					String[] rank1 = client.seats.lookup(Integer.parseInt(client.roomId), 2);
					
					if (rank0 != null) {
						String[] info = (String[]) client.playerInfo.get(rank0[0]);
						
						if (info != null) {
							Painter.drawSprite(g, 11, Integer.parseInt(info[11]) + 1, 4, 2, Graphics.TOP | Graphics.LEFT);
						} else {
							Painter.drawSprite(g, 11, 1, 4, 2, Graphics.TOP | Graphics.LEFT);
						}
					}
					
					if (rank1 != null) {
						String[] info = (String[]) client.playerInfo.get(rank1[0]);
						
						if (info != null) {
							Painter.drawSprite(g, 11, Integer.parseInt(info[11]) + 1, 74, 2, Graphics.TOP | Graphics.LEFT);
						} else {
							Painter.drawSprite(g, 11, 1, 74, 2, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				
				// Boards are drawn in states 1, -2 and 2. State -1 shows the wait text instead.
				if (gameState != 0 && gameState != 3) {
					if (gameState != -1) {
						g.setColor(0, 0, 0);
						
						synchronized(board) {
							// board.cells is [player][row][column] with 1-based coordinates, while
							// the caches are 0-based. Each cell is 5 pixels, so column 1, row 1
							// sits at (4, 21) on the left and (74, 21) on the right, 70 pixels
							// apart.
							for (int x = 1; x <= 10; ++x) {
								for (int y = 1; y <= 20; ++y) {
									if (renderedOwnBoard[y - 1][x - 1] != board.cells[ownIndex][y][x]) {
										if (board.cells[ownIndex][y][x] == -1) {
											// An emptied cell is repainted by clipping to its 5×5
											// square, drawing the background there and restoring
											// the full clip.
											g.setClip((x * 5) - 1, (y * 5) + 16, 5, 5);
											Painter.drawSprite(g, 800, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
											g.setClip(0, 0, getWidth(), getHeight());
										} else {
											Painter.drawSprite(g, 809, board.cells[ownIndex][y][x] + 1, (x * 5) - 1, (y * 5) + 16, Graphics.TOP | Graphics.LEFT);
										}
										
										renderedOwnBoard[y - 1][x - 1] = board.cells[ownIndex][y][x];
									}
									
									if (renderedOpponentBoard[y - 1][x - 1] != board.cells[opponentIndex][y][x]) {
										if (board.cells[opponentIndex][y][x] == -1) {
											g.setClip((x * 5) + 69, (y * 5) + 16, 5, 5);
											Painter.drawSprite(g, 800, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
											g.setClip(0, 0, getWidth(), getHeight());
										} else {
											Painter.drawSprite(g, 809, board.cells[opponentIndex][y][x] + 1, (x * 5) + 69, (y * 5) + 16, Graphics.TOP | Graphics.LEFT);
										}
										
										renderedOpponentBoard[y - 1][x - 1] = board.cells[opponentIndex][y][x];
									}
								}
							}
						}
						
						String s1 = Integer.toString(wins[board.myIndex]);
						String s2 = Integer.toString(wins[board.otherIndex]);
						
						if (s1 != null && !s1.equals("")) {
							// Each digit is drawn as frame digit+1, right-aligned to end at x=69.
							// For "12", '1' goes at x=59 and '2' at x=64.
							for (int i = 0; i < s1.length(); ++i) {
								Painter.drawSprite(g, 819, s1.charAt(i) - '0' + 1, 69 - (s1.length() - i) * 5, 25, Graphics.TOP | Graphics.LEFT);
							}
						}
						
						if (s2 != null && !s2.equals("")) {
							for (int i = 0; i < s2.length(); ++i) {
								Painter.drawSprite(g, 819, s2.charAt(i) - '0' + 1, 69 - (s2.length() - i) * 5, 107, Graphics.TOP | Graphics.LEFT);
							}
						}
						
						// The next-piece grid is read as [x][y], 4×4, at a 4-pixel pitch. Its
						// 17×17 box is cleared first so the old preview disappears.
						pieceGrid = board.nextPieceGrid();
						
						g.setClip(29, 2, 17, 17);
						Painter.drawSprite(g, 800, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, getWidth(), getHeight());
						
						for (int x = 0; x < 4; ++x) {
							for (int y = 0; y < 4; ++y) {
								if (pieceGrid[x][y]) {
									Painter.drawSprite(g, 801, -1, x * 4 + 29, y * 4 + 2, Graphics.TOP | Graphics.LEFT);
								}
							}
						}
						
						pieceGrid = board.otherNextPieceGrid();
						
						g.setClip(99, 2, 17, 17);
						Painter.drawSprite(g, 800, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, getWidth(), getHeight());
						
						for (int x = 0; x < 4; ++x) {
							for (int y = 0; y < 4; ++y) {
								if (pieceGrid[x][y]) {
									Painter.drawSprite(g, 801, -1, x * 4 + 99, y * 4 + 2, Graphics.TOP | Graphics.LEFT);
								}
							}
						}
						
						// Dropped after use. pieceGrid is only read within this pass.
						pieceGrid = null;
					} else {
						drawWaitText(g, "..请稍候..", app.screenWidth / 2, app.screenHeight / 2);
					}
				} else if (gameState == 3) {
					// 如果游戏结束了
					drawBackdrop(g, app.screenWidth, app.screenHeight);

					// In phase 6 the result names the winner from the seat lookup. Otherwise it is
					// phrased for the local player.
					String[] rank0 = client.seats.lookup(Integer.parseInt(client.roomId), board.myIndex + 1);
					String[] rank1 = client.seats.lookup(Integer.parseInt(client.roomId), board.otherIndex + 1);
					
					if (won[board.myIndex]) {
						if (client.phase == 6) {
							g.drawString(rank0[0] + " 赢了！", app.screenWidth / 2, 16 + (app.screenHeight - 55) / 2, Graphics.TOP | Graphics.HCENTER);
						} else {
							g.drawString("恭喜！你赢了！", app.screenWidth / 2, 16 + (app.screenHeight - 55) / 2, Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						if (client.phase == 6) {
							g.drawString(rank1[0] + " 赢了！", app.screenWidth / 2, 16 + (app.screenHeight - 55) / 2, Graphics.TOP | Graphics.HCENTER);
						} else {
							g.drawString("抱歉！你输了！", app.screenWidth / 2, 16 + (app.screenHeight - 55) / 2, Graphics.TOP | Graphics.HCENTER);
						}
					}
				}
				
				// Drawn over the boards while waiting for the opponent.
				if (gameState == -2) {
					drawWaitText(g, "..等待对方开始..", app.screenWidth / 2, app.screenHeight / 2);
				}
				
				if (gameState == 0) {
					drawBackdrop(g, app.screenWidth, app.screenHeight);
					
					// Once any round has been won, a marker goes on the left or right according to
					// whether the left-side player won the last round.
					if (wins[board.myIndex] + wins[board.otherIndex] != 0) {
						if (won[ownIndex]) {
							fillGreenRect(app.screenWidth / 4 + 6, 13, 6, 6, g);
						} else {
							fillGreenRect(app.screenWidth * 3 / 4 - 12, 13, 6, 6, g);
						}
					}
					
					String[] rank0 = null, rank1 = null;
					String[] info0 = null, info1 = null;
					
					// Without seat data, both columns show the defaults. Rows run from y=23 in
					// steps of 11: name, info field 6, info field 2, wins, drops, cleared lines.
					// Text is grey when info field 7 is "5".
					if (client.seats != null) {
						rank0 = client.seats.lookup(Integer.parseInt(client.roomId), ownIndex + 1);
						rank1 = client.seats.lookup(Integer.parseInt(client.roomId), opponentIndex + 1);
						
						info0 = (rank0 == null) ? null : (String[]) client.playerInfo.get(rank0[0]);
						info1 = (rank1 == null) ? null : (String[]) client.playerInfo.get(rank1[0]);
					}
					
					g.setColor(0, 0, 0);
					
					if (info0 != null && info0[7].equals("5"))
						g.setColor(0x808080);
					g.drawString((info0 == null) ? "未知" : info0[0], 36, 0x17, Graphics.TOP | Graphics.HCENTER);
					g.drawString(((info0 == null) ? "0" : info0[6]) + "级", 36, 0x22, Graphics.TOP | Graphics.HCENTER);
					g.drawString(((info0 == null) ? "0" : info0[2]) + "分", 36, 0x2d, Graphics.TOP | Graphics.HCENTER);
					g.drawString("胜:" + wins[ownIndex], 36, 0x38, Graphics.TOP | Graphics.HCENTER);
					g.drawString("下落:" + drops[ownIndex], 36, 0x43, Graphics.TOP | Graphics.HCENTER);
					g.drawString("消:" + linesCleared[ownIndex], 36, 0x4e, Graphics.TOP | Graphics.HCENTER);
					
					g.setColor(0, 0, 0);
					
					if (info1 != null && info1[7].equals("5"))
						g.setColor(0x808080);
					g.drawString((info1 == null) ? "未知" : info1[0], 82, 0x17, Graphics.TOP | Graphics.HCENTER);
					g.drawString(((info1 == null) ? "0" : info1[6]) + "级", 82, 0x22, Graphics.TOP | Graphics.HCENTER);
					g.drawString(((info1 == null) ? "0" : info1[2]) + "分", 82, 0x2d, Graphics.TOP | Graphics.HCENTER);
					g.drawString("胜:" + wins[opponentIndex], 82, 0x38, Graphics.TOP | Graphics.HCENTER);
					g.drawString("下落:" + drops[opponentIndex], 82, 0x43, Graphics.TOP | Graphics.HCENTER);
					g.drawString("消:" + linesCleared[opponentIndex], 82, 0x4e, Graphics.TOP | Graphics.HCENTER);
				}
				
				// An icon marks pending entries in the client's message queue.
				if (client.messageQueue.size() > 0) {
					Painter.drawSprite(g, 210, -1, 3, app.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
				}
				
				app.drawOverlay(this, g);
				
				// Any exception inside the pass is swallowed below. In that case this line is
				// skipped, the flag stays false, and the next paint is a full redraw.
				if (!needsRedraw) {
					needsRedraw = true;
				}
			} catch (Exception e) { }
		}
	}

	private void fillGreenRect(int x, int y, int w, int h, Graphics g) {
		g.setColor(0, 96, 0);
		// Fills one pixel less on each side, so 6×6 gives a 5×5 square.
		g.fillRect(x, y, w - 1, h - 1);
	}
	
	public byte[] generateRows(int num) {
		// num rows of 10 bytes each, row after row.
		byte[] rows = new byte[10 * num];
		
		for (int i = 0; i < num; ++i) {
			boolean obstacle = true;
			int blocks = 0;
			int j;
			
			// 每行方块数须少于10，否则重新生成
			while (obstacle) {
				for (int col = 0; col < 10; ++col) {
					// Values 1 to 7 are kept as block values, and 0 and 8 to 11 become empty, so 7
					// of the 12 residues give a block.
					j = Math.abs(random.nextInt()) % 12;
					if (j == 0 || j >= 8) j = 0;
					rows[i * 10 + col] = (byte) j;
					if (j > 0) ++blocks;
				}
				
				// A fully filled row is rolled again, so each garbage row has at least one gap.
				if (blocks < 10) {
					obstacle = false;
				}
				
				blocks = 0;
			}
		}
		
		return rows;
	}
	
	public void buildMenu() {
		int size = app.menu.size();
		
		// Deleting index 0 size times empties the list.
		for (int i = 0; i < size; ++i) {
			app.menu.delete(0);
		}
		
		// Phase 6 has no start item, so positions shift. menuActions keeps each position mapped to
		// its action code.
		if (client.phase == 6) {
			app.menu.insert(0, "用户列表", null);
			app.menu.insert(1, "聊天", null);
			app.menu.insert(2, "离开游戏", null);
			
			menuActions[0] = 1;
			menuActions[1] = 2;
			menuActions[2] = 3;
		} else {
			app.menu.insert(0, "开始", null);
			app.menu.insert(1, "用户列表", null);
			app.menu.insert(2, "聊天", null);
			app.menu.insert(3, "离开游戏", null);
			
			menuActions[0] = 0;
			menuActions[1] = 1;
			menuActions[2] = 2;
			menuActions[3] = 3;
		}
		
		// Removing before adding keeps a single back command on the menu.
		app.menu.removeCommand(backCommand);
		app.menu.addCommand(backCommand);
	}
	
	public void onNotice(String target, boolean giftSent) { }
	
	public TetrisCanvas() {
		// Static, so each new instance replaces the command that commandAction compares against.
		backCommand = new Command("返回", Command.SCREEN, 1);
	}
	
	public void commandAction(Command c, Displayable d) {
		if (c == List.SELECT_COMMAND) {
			if (app.screenName.equals("gamemenu")) {
				int index = app.menu.getSelectedIndex();
				
				// Leave is ignored while waiting. Mid-round outside phase 6 it asks for
				// confirmation. Otherwise it queues code 4 and stops the loop.
				if (menuActions[index] == 3 && !isWaiting()) {
					if (!isRoundOver() && client.phase != 6) {
						app.showDialog("确认", "游戏尚未结束\n将会被双倍扣分\n是否强行退出游戏", "是", "否", "leavegame", false, 10);
					} else {
						app.statusScreen.show("..正在退出游戏..");
						
						this.scheduleSend(4, null);
						this.stopLoop();
					}
				}
				
				if (menuActions[index] == 0) {
					// Start waits for the opponent only when canPlay allows it, but it returns to
					// the game screen either way.
					if (this.canPlay()) {
						this.waitForOpponent();
					}
					
					app.showGame();
				}
				
				if (menuActions[index] == 1) {
					app.soloMode = false;
					app.showUserList();
				}
				
				if (menuActions[index] == 2) {
					app.soloMode = true;
					app.showChat();
					app.showChatLines();
				}
			}
		}
		
		// Back forces a full redraw, because the menu covered the canvas.
		if (c == backCommand) {
			this.requestRedraw();
			
			app.showGame();
		}
	}
	
	public void setTickDelay(int tick) {
		tickDelay = tick;
	}
	
	public void setBoardMode(int mode) {
		Board.mode = mode;
		Board.modeStep = 0;
	}
	
	public void applyState(String state) {
		// State text is applied only outside play. A non-numeric value throws
		// NumberFormatException.
		if (gameState == -1 || gameState == -2 || gameState == 3 || gameState == 0) {
			gameState = Integer.parseInt(state);
		}
	}

	public void requestRedraw() {
		needsRedraw = false;
	}

	public void startMatch() {
		// Unlike resetGame, this also marks the match as started, which blocks canPlay and makes
		// isRoundOver true.
		started = true;
		this.resetBoard();
		this.sendGameInit();
	}
	
	public void exitMatch() {
		needsRedraw = false;
		started = false;
		
		this.repaint();
	}
	
	public void sendGameInit() {
		// State -1 shows the wait text and blocks startPlaying until a new state arrives.
		gameState = -1;

		client.request("gameinidata", null, null);
	}
	
	public void sendGarbage(int n) {
		if (!client.connected) {
			return;
		}

		// 发送堆叠行
		String post = "2002?n=" + n + "\n";

		client.send(post, 9999);
	}
	
	public void sendPing() {
		if (!client.connected) {
			return;
		}

		// Matches command 2003, which loads m into index p-1 on the receiving side.
		String post = "2003?p=" + client.seat + "&m=" + board.boardData() + "\n";
		
		client.send(post, 9999);
	}
	
	public boolean isWaiting() {
		return gameState == -1 || gameState == -2;
	}
	
	public boolean isInactive() {
		return !client.connected || !running;
	}
	
	public boolean canPlay() {
		// Starting needs a finished or idle screen and no match marked as started.
		return (gameState == 0 || gameState == 3) && !started;
	}
	
	public boolean isRoundOver() {
		return gameState == 0 || gameState == 3 || started;
	}
	
	public void waitForOpponent() {
		// Code 2 makes handleMessage call client.startRound. Meanwhile the screen shows the wait
		// text for state -2.
		this.scheduleSend(2, null);
		
		gameState = -2;
		
		needsRedraw = false;
		repaint();
	}
	
	/**
	 * Each send is deferred by 50 ms on the canvas's Timer, so network calls run outside the game
	 * loop and the key handlers. The code travels as decimal text, and handleMessage parses it back.
	 */
	public void scheduleSend(int code, String data) {
		MessageTask task = null;
		Hashtable post = new Hashtable();
		
		// Data travels under key "m". Every call in this class passes null.
		if (data != null) {
			post.put("m", data);
			
			task = new MessageTask(this, MessageTask.TYPE_CODE, code + "", post);
		} else {
			task = new MessageTask(this, MessageTask.TYPE_CODE, code + "", null); 
		}
		
		sendTimer.schedule(task, 50L);
	}
	
	public void shutdown() {
		// The loop exits at its next check. A cancelled java.util.Timer drops queued tasks, and a
		// later scheduleSend throws IllegalStateException.
		stopped = true;
		sendTimer.cancel();
	}
	
}
