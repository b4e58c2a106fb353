/*
 * MessageTask calls this with the type, text and table it was built with.
 */
package unnamed;

import java.util.Hashtable;

public interface MessageListener {
	
	public void handleMessage(int type, String text, Hashtable extra);
	
}
