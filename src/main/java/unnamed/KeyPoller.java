/*
 * press and release only set the volatile held action. The loop reads it, so the listener is
 * called on the poller's thread, not the caller's.
 */
package unnamed;

/**
 * 按键轮询: for platforms without key repeat. While an action is held, handleRepeat is called
 * again every 100 ms.
 */
public class KeyPoller extends Thread {
	
	private final InputListener listener;
	// 0 is no action
	private volatile int held = 0;
	
	public KeyPoller(InputListener listener) {
		this.listener = listener;
	}
	
	public void press(int action) {
		held = action;
	}
	
	public void release(int action) {
		// Releasing a different action leaves the held one repeating.
		if (held == action) {
			held = 0;
		}
	}
	
	public void run() {
		while (true) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) { }
			
			int action = held;
			if (action != 0) {
				listener.handleRepeat(action);
			}
		}
	}
	
}
