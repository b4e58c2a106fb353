/*
 * Builds the canvas, client, menu and status screen once and switches the display between them.
 * Every switch goes through show, so screenName always names what is showing. The client's thread
 * calls back into the canvas and into statusScreen. Main reads the client's seat, room, player
 * table and chat queue to build the user list, the chat view and the overlay. Commands from the
 * dialog and the forms come back to commandAction, which either starts leaving the game or returns
 * to the game screen.
 */
package main;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.GameClient;
import unnamed.GameScreen;
import unnamed.TetrisCanvas;

/**
 * 对战俄罗斯方块: starts the client, the game screen, its menu and the side screens. The server
 * address is the JAD setting Server-URL.
 */
public class Main extends MIDlet implements CommandListener {
	
	public List menu;
	public StatusScreen statusScreen;
	// 当前画面: game, gamemenu, userlist, chat, dialog, status
	public String screenName = "";
	public int screenWidth;
	public int screenHeight;
	public boolean soloMode = false;
	
	private Display display;
	private TetrisCanvas canvas;
	private GameClient client;
	private Form chatForm;
	private TextField chatField;
	private final Command sendCommand = new Command("发送", Command.OK, 1);
	private Command yesCommand;
	private String dialogTag;
	
	protected void startApp() {
		// startApp runs again when the MIDlet resumes from pause. This guard keeps the existing
		// canvas, client and connection instead of building new ones.
		if (canvas != null)
			return;
		
		display = Display.getDisplay(this);
		canvas = new TetrisCanvas();
		client = new GameClient(canvas, this);
		menu = new List("游戏菜单", List.IMPLICIT);
		// Menu selections go to the canvas, not to Main.
		menu.setCommandListener(canvas);
		statusScreen = new StatusScreen();
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		
		canvas.init(client, this);
		canvas.startLoop();
		// Connecting comes last because the client's thread hands server lines to the canvas. By
		// then the canvas is initialised and its loop is running.
		client.connect(getAppProperty("Server-URL"));
		showGame();
	}
	
	protected void pauseApp() { }
	
	public void destroyApp(boolean unconditional) {
		canvas.shutdown();
	}
	
	public boolean isReady() {
		// Turns true once a seat line has set client.seat.
		return menu != null && client.seat != null;
	}
	
	public void openMenu() {
		canvas.buildMenu();
		show(menu, "gamemenu");
	}
	
	public void toggleMenu() {
		if (screenName.equals("game")) {
			openMenu();
		} else {
			showGame();
		}
	}
	
	public void showGame() {
		canvas.requestRedraw();
		show(canvas, "game");
	}
	
	// 用户列表
	public void showUserList() {
		Form users = new Form("用户列表");
		
		// Covers seats 1 and 2 of the current room. A free seat's entry holds the name "", which
		// playerInfo never stores, so it adds no line. A seat that no table line has filled adds
		// none either.
		for (int i = 1; i <= 2; ++i) {
			String[] rank = client.seats.lookup(Integer.parseInt(client.roomId), i);
			String[] info = (rank == null) ? null : (String[]) client.playerInfo.get(rank[0]);
			
			if (info != null) {
				// With the tests' table line (n1=甲, c1=10, l1=1), seat 1 reads "甲  1级  10分".
				users.append(info[0] + "  " + info[6] + "级  " + info[2] + "分\n");
			}
		}
		
		users.addCommand(TetrisCanvas.backCommand);
		users.setCommandListener(this);
		show(users, "userlist");
	}
	
	// 聊天
	public void showChat() {
		// A new form is built on each call, so the view starts empty. showChatLines appends to the
		// most recent one.
		chatForm = new Form("聊天");
		chatField = new TextField("说:", "", 64, TextField.ANY);
		chatForm.append(chatField);
		chatForm.addCommand(sendCommand);
		chatForm.addCommand(TetrisCanvas.backCommand);
		chatForm.setCommandListener(this);
		show(chatForm, "chat");
	}
	
	// 显示收到的聊天, 清空队列
	public void showChatLines() {
		// Appending and then clearing shows each received line exactly once. drawOverlay reads the
		// same queue, so the game screen stops drawing the last line after it has been shown here.
		for (int i = 0; i < client.messageQueue.size(); ++i) {
			chatForm.append(client.messageQueue.elementAt(i) + "\n");
		}
		
		client.messageQueue.removeAllElements();
	}
	
	public void showDialog(String title, String text, String yes, String no, String tag, boolean flag, int n) {
		Alert dialog = new Alert(title, text, null, AlertType.CONFIRMATION);
		
		// Only the tag and the newest yes command are kept. commandAction compares commands by
		// identity to tell yes from no.
		dialogTag = tag;
		yesCommand = new Command(yes, Command.OK, 1);
		dialog.setTimeout(Alert.FOREVER);
		dialog.addCommand(yesCommand);
		dialog.addCommand(new Command(no, Command.CANCEL, 1));
		dialog.setCommandListener(this);
		show(dialog, "dialog");
	}
	
	public void commandAction(Command c, Displayable d) {
		// On leaving, the status text replaces the screen and the game screen does not come back,
		// so the method returns before showGame.
		if (c == yesCommand && dialogTag.equals("leavegame")) {
			statusScreen.show("..正在退出游戏..");
			canvas.scheduleSend(4, null);
			canvas.stopLoop();
			return;
		}
		
		// An empty line is not sent. Every other command, including no and back, ends on the game
		// screen.
		if (c == sendCommand && chatField.getString().length() > 0) {
			client.chat(chatField.getString());
		}
		
		showGame();
	}
	
	// 等待的聊天, 在消息图标旁
	public void drawOverlay(GameScreen screen, Graphics g) {
		if (client.messageQueue.size() > 0) {
			g.setColor(0, 0, 0);
			// Drawn in black at x 14, with its bottom 3 px above the bottom edge of the screen.
			g.drawString((String) client.messageQueue.lastElement(), 14, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
		}
	}
	
	private void show(Displayable screen, String name) {
		// screenName is set on every switch, so toggleMenu and the tests can tell which screen is
		// shown.
		screenName = name;
		display.setCurrent(screen);
	}
	
	/**
	 * 状态画面: one status text.
	 */
	public class StatusScreen extends Form {
		
		public StatusScreen() {
			super("俄罗斯方块");
		}
		
		/**
		 * Removes any earlier text, so only the latest status is visible.
		 */
		public void show(String text) {
			deleteAll();
			append(text);
			Main.this.show(this, "status");
		}
		
	}
	
}
