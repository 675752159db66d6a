package esa.isoc.fd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class OrbitARangerTest {

	/**
	 * A ranger whose membership test is the closed range first to last, so the test needs no
	 * server; first greater than last means no revolution is in it.
	 */
	private static OrbitARanger inORBITA(final int first, final int last) {
		return new OrbitARanger() {
			@Override
			protected boolean isRevolutionInORBITA(int revno) {
				return first <= revno && revno <= last;
			}
		};
	}

	/**
	 * The timeout makes a search that never ends fail instead of hanging the build.
	 */
	@Test(timeout = 10000)
	public void rangeFoundByTheBiasedProbeAndNoRange() throws Exception {
		// probing down from 10 passes revolution 1 before the range is met
		OrbitARanger ranger = inORBITA(60, 80);
		ranger.setStartingValue(10);
		assertArrayEquals(new int[] { 60, 80 }, ranger.call());
		// With first 1 and last 0 no revolution matches, and the expected result is null.
		assertNull(inORBITA(1, 0).call());
	}
}
