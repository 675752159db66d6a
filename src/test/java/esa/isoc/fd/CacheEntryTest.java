package esa.isoc.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import esa.isoc.fd.sky.SkyMap;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The DBOB preview entry: a DBOB failure gives way to the OrbitA map, and is reported when
 * there is no OrbitA job.
 */
public class CacheEntryTest {

	private static Callable<SkyMap> failingDBOB() {
		return new Callable<SkyMap>() {
			public SkyMap call() {
				// Error code 2 is what the second half of the test expects.
				throw new FDException("DBOPEN: no DBOB", 2);
			}
		};
	}

	@Test
	public void dbobFailureWaitsForOrbitAOrIsThrown() throws Exception {
		final SkyMap orbita = new SkyMap(1150, true);
		CacheEntry entry = new CacheEntry(1150, failingDBOB(), new Callable<SkyMap>() {
			public SkyMap call() throws Exception {
				Thread.sleep(4000); // longer than the 3 s timeout of getSkyMap()
				return orbita;
			}
		});
		// The OrbitA map must come back even though it arrives after the 3 s wait.
		assertSame(orbita, entry.getSkyMap());

		// With no OrbitA job, the FDException itself, with its code, must reach the caller.
		CacheEntry dbobOnly = new CacheEntry(7, failingDBOB());
		try {
			dbobOnly.getSkyMap();
			fail("the DBOB failure must reach the caller");
		} catch (FDException e) {
			assertEquals(2, e.getErrorCode());
		}
	}
}
