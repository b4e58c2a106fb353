/*
 * Splits at '&' and each part at its first '=', so "a=b=c" gives a → "b=c". A part without '=' is
 * skipped, a repeated key keeps the last value, and get gives null for an absent key. For example,
 * "s=&w1=2" gives s → "".
 */
package unnamed;

import java.util.Hashtable;

/**
 * 消息参数: the values of a "k=v&k=v" line.
 */
public class MessageParams {
	
	private final Hashtable values = new Hashtable();
	
	public MessageParams(String line) {
		int start = 0;
		
		while (start < line.length()) {
			int end = line.indexOf('&', start);
			if (end < 0)
				end = line.length();
			
			int eq = line.indexOf('=', start);
			if (eq >= 0 && eq < end) {
				values.put(line.substring(start, eq), line.substring(eq + 1, end));
			}
			
			start = end + 1;
		}
	}
	
	public String get(String key) {
		return (String) values.get(key);
	}
	
}
