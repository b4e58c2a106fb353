/*
 * Relies on timing: holding for 450 ms gives about four repeats and 300 ms more about three, so at
 * least five are expected. After release(2), at most one late repeat may follow, read before the
 * release.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class KeyPollerTest {
	
	private int repeats = 0;
	
	@Test
	public void aHeldActionRepeatsUntilItIsReleased() throws Exception {
		KeyPoller poller = new KeyPoller(action -> {
			assertEquals(2, action);
			++repeats;
		});
		poller.start();
		
		poller.press(2);
		Thread.sleep(450);
		// Releasing action 5 leaves action 2 repeating.
		poller.release(5);
		Thread.sleep(300);
		poller.release(2);
		int held = repeats;
		assertTrue(held >= 5);
		
		Thread.sleep(300);
		assertTrue(repeats <= held + 1);
	}
	
}
