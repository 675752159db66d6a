/*
 * Checks that SkyMapCacheStoreInFile writes a map from revolution number to SkyMap into a
 * directory and reads it back. Loading gives null for a directory that does not exist and for an
 * empty one. A second store leaves one file. The loaded maps keep their keys, every bin of the sky
 * and the intervals of the bins.
 */
package esa.isoc.fd.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import esa.isoc.util.sky.BinInterval;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SkyMapCacheStoreInFileTest {

	@Test
	public void storedMapsLoadBackWithTheirBinsAndIntervals() throws Exception {
		File dir = Files.createTempDirectory("skymaps").toFile();
		SkyMapCacheStoreInFile store = new SkyMapCacheStoreInFile();
		store.setDirectoryName(new File(dir, "missing").getPath());
		// A directory that does not exist must load as null, not as an empty map, and so must the
		// empty temp directory on the next lines.
		assertNull(store.load());
		store.setDirectoryName(dir.getPath());
		assertNull(store.load());

		Map<Integer, SkyMap> maps = new HashMap<Integer, SkyMap>();
		for (int rev = 41; rev <= 43; rev++) {
			// The intervals of revolution rev start at 1000000 * rev ms. For rev 42 the first one
			// runs from 42000000 to 42060000 ms, the values checked after loading.
			SkyMap map = new SkyMap(rev, true);
			map.getBin(3, -2).setVisibleIntervals(new BinInterval[] {
					new BinInterval(rev, new Date(1000000L * rev), new Date(1000000L * rev + 60000), 1, 60, 75.5),
					new BinInterval(rev, new Date(1000000L * rev + 120000), new Date(1000000L * rev + 150000), 2, 30, 0) });
			// Bin (1, 9) gets an empty array, so after loading it must be as empty as the bins
			// that were never set.
			map.getBin(1, 9).setVisibleIntervals(new BinInterval[0]);
			maps.put(rev, map);
		}
		SkyBin withIntervals = maps.get(42).getBin(3, -2);
		assertEquals(withIntervals, withIntervals.clone());
		store.store(maps);
		// Storing the same maps twice must still leave one file in the directory.
		store.store(maps);
		assertEquals("older files are erased", 1, dir.listFiles().length);

		Map<Integer, SkyMap> loaded = store.load();
		assertEquals(maps.keySet(), loaded.keySet());
		SkyMap map = loaded.get(42);
		assertEquals(42, map.getRevolution());
		int bins = 0;
		for (SkyBin[] row : map.getSky()) {
			for (SkyBin bin : row) {
				bins++;
				if (bin.getRaIndex() != 3 || bin.getDecIndex() != -2) {
					assertEquals(0, bin.getVisibleIntervals().length);
				}
			}
		}
		// Every bin of the sky is counted, 412 in all. All bins except (3, -2) must come back
		// empty.
		assertEquals(412, bins);
		BinInterval[] intervals = map.getBin(3, -2).getVisibleIntervals();
		assertEquals(2, intervals.length);
		assertEquals(42, intervals[0].getRevno());
		assertEquals(42000000L, intervals[0].getStart().getTime());
		assertEquals(42060000L, intervals[0].getEnd().getTime());
		assertEquals(60, intervals[0].getDuration());
		assertEquals(75.5, intervals[0].getSaa(), 0);
		assertTrue(intervals[0].isFullyUnconstrained());
		assertFalse(intervals[1].isFullyUnconstrained());
		assertEquals(30, intervals[1].getDurationSeconds());
	}
}
