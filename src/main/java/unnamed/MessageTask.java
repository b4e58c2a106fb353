/*
 * Holds its arguments until a Timer runs it, then passes them unchanged to the listener on that
 * timer's thread. TYPE_CODE is one type value callers can pass; this class does not read it.
 */
package unnamed;

import java.util.Hashtable;
import java.util.TimerTask;

/**
 * 定时消息: hands its type, text and table to the listener when the timer runs it.
 */
public class MessageTask extends TimerTask {
	
	public static final int TYPE_CODE = 1;
	
	private final MessageListener listener;
	private final int type;
	private final String text;
	private final Hashtable extra;
	
	public MessageTask(MessageListener listener, int type, String text, Hashtable extra) {
		this.listener = listener;
		this.type = type;
		this.text = text;
		this.extra = extra;
	}
	
	public void run() {
		listener.handleMessage(type, text, extra);
	}
	
}
