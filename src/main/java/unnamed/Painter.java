/*
 * Each image is loaded at first use and kept in a static table for all later draws. A missing
 * resource draws nothing, and since only loaded images are cached, it is tried again on the next
 * call.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 绘制图片: sprite id is the resource /id.png. Frame -1 draws the whole image, frame n >= 1 the
 * n-th square frame of a strip, counted from the left.
 */
public class Painter {
	
	private static final Hashtable images = new Hashtable();
	
	public static void drawSprite(Graphics g, int id, int frame, int x, int y, int anchor) {
		Integer key = new Integer(id);
		Image image = (Image) images.get(key);
		
		if (image == null) {
			try {
				image = Image.createImage("/" + id + ".png");
			} catch (IOException e) {
				return;
			}
			images.put(key, image);
		}
		
		if (frame == -1) {
			g.drawImage(image, x, y, anchor);
		} else {
			// Frames are as wide as the image is high. For example, frame 3 of a 16 px high strip
			// is the square starting at x 32.
			int size = image.getHeight();
			g.drawRegion(image, (frame - 1) * size, 0, size, size, Sprite.TRANS_NONE, x, y, anchor);
		}
	}
	
}
