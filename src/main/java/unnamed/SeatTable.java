/*
 * Keys entries by "room/seat", so room 1, seat 2 gives "1/2". Entering the same seat again
 * replaces its entry, and lookup gives null for a seat never entered.
 */
package unnamed;

import java.util.Hashtable;

/**
 * 座位表: each seat's entry, a String[] whose [0] is the player's name ("" for a free seat).
 */
public class SeatTable {
	
	private final Hashtable seats = new Hashtable();
	
	public String[] lookup(int room, int seat) {
		return (String[]) seats.get(room + "/" + seat);
	}
	
	public void enter(int room, int seat, String[] entry) {
		seats.put(room + "/" + seat, entry);
	}
	
}
