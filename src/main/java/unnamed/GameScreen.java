/*
 * Declares the callbacks GameClient makes from its reader thread: handleCommand for numbered
 * lines, resetGame or startMatch for seat lines depending on phase, beginMatch for ready and
 * startPlaying for start. As both Canvas and CommandListener, a subclass is the drawn screen and
 * can listen to the menu.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏画面: what the client calls on its screen, and the text views' drawing.
 */
public abstract class GameScreen extends Canvas implements CommandListener {
	
	// 服务器游戏消息
	public abstract void handleCommand(int cmd, MessageParams params);
	
	// 入座
	public abstract void resetGame();
	
	// 旁观入座
	public abstract void startMatch();
	
	// 另一方已准备
	public abstract void beginMatch();
	
	// 开局
	public abstract void startPlaying();
	
	/**
	 * Centres the text on (x, y) in a white box 8 px wider and 4 px taller than the text. For
	 * example, text 40 px wide in a 12 px font gives a 48 by 16 box starting at x - 24, y - 8.
	 */
	public void drawWaitText(Graphics g, String text, int x, int y) {
		Font font = g.getFont();
		int w = font.stringWidth(text) + 8;
		int h = font.getHeight() + 4;
		
		g.setColor(0xffffff);
		g.fillRect(x - w / 2, y - h / 2, w, h);
		g.setColor(0, 0, 0);
		// The frame uses w - 1 and h - 1 because drawRect covers one pixel more than its size.
		g.drawRect(x - w / 2, y - h / 2, w - 1, h - 1);
		g.drawString(text, x, y - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
	}
	
	/**
	 * Clears the screen and leaves the colour black for the text drawn after it.
	 */
	public void drawBackdrop(Graphics g, int w, int h) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);
		g.setColor(0, 0, 0);
	}
	
}
