/*
 * Receives the repeated actions of a held key from KeyPoller's thread.
 */
package unnamed;

public interface InputListener {
	
	// 按键重复: action 是 MIDP 游戏动作
	public void handleRepeat(int action);
	
}
