/*
 * Checks the sky maps of the suite's server for four sources. For orbit data, each bin's intervals
 * are derived from the visibility of its four corners and centre. Earlier revolutions come from
 * the DBOB, and a revolution with no data gives an error. Maps saved by SkyMapsDownloader are
 * served by a server process or an in-process FlightDynamics that has only those files. The
 * helpers ofType and text turn interval arrays into strings of start-end pairs, so one assertion
 * compares a whole interval list and shows the difference on failure.
 */
package esa.isoc.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import esa.isoc.fd.sky.SkyBin;
import esa.isoc.fd.sky.SkyMap;
import esa.isoc.util.sky.BinInterval;
import esa.isoc.util.sky.Interval;
import esa.isoc.util.sky.IntervalMath;
import esa.isoc.util.sky.Position;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sky maps of the suite's server: from the orbit data (revolutions 1001-1400) with partially
 * visible intervals, from the DBOB (search path 2:1, only version 1 exists) before that, from
 * the cache, and from downloaded files.
 */
public class SkyMapTest {

	/**
	 * Client of the suite's server, also the reference for the sky-maps-only servers.
	 */
	static FlightDynamics fd;

	@BeforeClass
	public static void connect() {
		fd = TestServer.start();
	}

	/**
	 * Keeps the intervals whose getType equals type, in their original order; the tests use 1 for
	 * fully and 2 for partially visible intervals.
	 */
	private static List<Interval> ofType(BinInterval[] intervals, int type) {
		List<Interval> l = new ArrayList<Interval>();
		for (BinInterval i : intervals) {
			if (i.getType() == type) {
				l.add(i);
			}
		}
		return l;
	}

	/**
	 * Renders each interval as start-end in epoch milliseconds followed by a space, e.g.
	 * "1000-2000 3000-4000 "; an empty list gives an empty string.
	 */
	private static String text(List<? extends Interval> intervals) {
		StringBuilder sb = new StringBuilder();
		for (Interval i : intervals) {
			sb.append(i.getStart().getTime()).append('-').append(i.getEnd().getTime()).append(' ');
		}
		return sb.toString();
	}

	@Test
	public void orbitDataMapFromTheFivePointsOfEachBin() throws Exception {
		TestServer.LogCapture log = new TestServer.LogCapture();
		SkyMap map = fd.getSkyMap(1080);
		int full = 0, partial = 0;
		for (SkyBin[] row : map.getSky()) {
			for (SkyBin bin : row) {
				Interval[][] vis = { fd.calcVisibility(bin.getTopLeftCorner(), 1080), fd.calcVisibility(bin.getTopRightCorner(), 1080),
						fd.calcVisibility(bin.getBottomLeftCorner(), 1080), fd.calcVisibility(bin.getBottomRightCorner(), 1080),
						fd.calcVisibility(bin.getCentrePoint(), 1080) };
				// common starts as the first point's intervals and is intersected with all five
				// lists; intersecting with the first list again leaves it unchanged.
				Interval[] common = vis[0];
				List<Interval> all = new ArrayList<Interval>();
				for (Interval[] v : vis) {
					common = Interval.findCommonIntervals(common, v);
					Collections.addAll(all, v);
				}
				// fully visible while all five points are, partially while only some are
				BinInterval[] intervals = bin.getVisibleIntervals();
				assertEquals(bin.getId(), text(Arrays.asList(common)), text(ofType(intervals, 1)));
				// The union of the five points' intervals must equal the union of the bin's
				// intervals, so full and partial intervals together cover exactly the times at
				// which any point is visible.
				assertEquals(bin.getId(), text(IntervalMath.mergeAll(all)), text(IntervalMath.mergeAll(Arrays.asList(intervals))));
				// Partial intervals must not overlap any fully visible time.
				for (Interval p : ofType(intervals, 2)) {
					for (Interval c : common) {
						assertFalse(p.overlapsWith(c));
					}
				}
				// Every interval beyond the common ones counts as partial; the thresholds only
				// check that both kinds occur in some number.
				full += common.length;
				partial += intervals.length - common.length;
			}
		}
		assertTrue(full > 50);
		assertTrue(partial > 5);

		// a second request, here by a new SkyMap on the client, comes from the cache
		SkyMap again = new SkyMap(1080);
		assertEquals(text(Arrays.asList(map.getBin(170.0, 0.0).getVisibleIntervals())),
				text(Arrays.asList(again.getBin(170.0, 0.0).getVisibleIntervals())));
		assertTrue(log.text().contains("Returning cached SkyMap for rev. 1080"));
		log.close();
	}

	@Test
	public void dbobMapBeforeTheOrbitData() {
		SkyMap map = fd.getSkyMap(500);
		Interval rev = fd.getRevInterval(500);
		// Every DBOB interval must lie between three hours after the revolution's start and the
		// revolution's end.
		Date observing = new Date(rev.getStart().getTime() + 3 * 3600 * 1000);
		int visible = 0;
		for (SkyBin[] row : map.getSky()) {
			for (SkyBin bin : row) {
				for (BinInterval i : bin.getVisibleIntervals()) {
					assertEquals(500, i.getRevno());
					assertTrue(i.isFullyUnconstrained());
					assertTrue(!i.getStart().before(observing) && !i.getEnd().after(rev.getEnd()));
					assertEquals(i.getDurationSeconds(), i.getDuration());
					assertTrue(i.getSaa() > 60.3 && i.getSaa() < 119.7);
					visible++;
				}
			}
		}
		assertTrue(visible > 100 && visible < 412);
		// the sun (RA 51 in May 2025) is close to RA 50, 90 degrees from RA 140
		assertEquals(0, map.getBin(50.0, 0.0).getVisibleIntervals().length);
		assertEquals(1, map.getBin(140.0, 0.0).getVisibleIntervals().length);
	}

	@Test
	public void skyMapOfARevolutionWithoutDataThrows() {
		try {
			// Revolution 5 must fail with an error raised by DBOPEN.
			fd.getSkyMap(5);
			fail();
		} catch (FDException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("DBOPEN"));
		}
	}

	@Test
	public void downloadedMapsAreServedInSkyMapsOnlyMode() throws Exception {
		File file = File.createTempFile("maps", ".zip");
		// Saves revolutions 19 to 22 from the suite's server to a zip; expected is the suite's own
		// map for 22.
		SkyMapsDownloader.main(new String[] { "127.0.0.1", String.valueOf(TestServer.PORT), "19", "22", file.getPath() });
		SkyMap expected = fd.getSkyMap(22);

		File log = File.createTempFile("skymapsonly", ".log");
		// With poolSize 0 the server runs without binaries, its only data being the downloaded
		// file.
		Process server = TestServer.startProcess(21097, log, "fd.poolSize=0", "fd.skyMaps.dataFile=" + file.getPath());
		try {
			FlightDynamics maps = TestServer.connect(21097);
			checkSkyMapsOnly(maps, expected);
			// once all maps are loaded, the span of a revolution reaches the next revolution
			Interval rev22 = fd.getRevInterval(22);
			// In this mode revolution 21 ends three hours after the suite's start of revolution
			// 22.
			assertEquals(rev22.getStart().getTime() + 3 * 3600 * 1000, maps.getRevInterval(21).getEnd().getTime());
			// Replaces FDFactory's connection with an in-process sky-maps-only FlightDynamics, so
			// the same checks run there.
			FDFactory.initializeInProcessSkyMapsOnly(Collections.singletonList(file.getPath()));
			checkSkyMapsOnly(FDFactory.getFlightDynamics(), expected);
			reloadedMapsAreWaitedFor(file, new Date(rev22.getStart().getTime() + 12 * 3600 * 1000));
		} finally {
			TestServer.stop(server);
			// Reconnects FDFactory to the suite's server after the in-process one replaced it.
			TestServer.start();
		}
	}

	private void reloadedMapsAreWaitedFor(File file, Date inRev22) throws Exception {
		// An instance of its own, loaded from the same file, so startCacher can reload it while
		// this thread queries it.
		final SkyMapsOnlyFlightDynamicsImpl maps = new SkyMapsOnlyFlightDynamicsImpl();
		maps.setSkymapFilenames(Collections.singletonList(file.getPath()));
		maps.initialize();
		Date rev22Start = maps.getRevInterval(22).getStart();
		// Five rounds: each asks for a reload, checks that a lookup right after it still gives 22,
		// waits for the reload to finish and pauses 200 ms.
		for (int i = 0; i < 5; i++) {
			// a lookup right after the reload is asked for waits for it
			maps.startCacher(null);
			assertEquals(22, maps.getRevolutionNumber(inRev22));
			// Revolution 21 ends at revolution 22's start only once all maps are loaded, so this
			// loop waits for the reload to complete.
			while (!rev22Start.equals(maps.getRevInterval(21).getEnd())) {
				Thread.sleep(50);
			}
			Thread.sleep(200);
		}
	}

	private void checkSkyMapsOnly(FlightDynamics maps, SkyMap expected) {
		// Each bin of the expected map must have the same intervals in the served map, found by
		// the bin's RA and Dec indexes.
		SkyMap map = maps.getSkyMap(22);
		for (SkyBin[] row : expected.getSky()) {
			for (SkyBin bin : row) {
				assertEquals(text(Arrays.asList(bin.getVisibleIntervals())),
						text(Arrays.asList(map.getBin(bin.getRaIndex(), bin.getDecIndex()).getVisibleIntervals())));
			}
		}
		Interval rev22 = fd.getRevInterval(22);
		// Twelve hours into revolution 22 must map back to revolution 22.
		assertEquals(22, maps.getRevolutionNumber(new Date(rev22.getStart().getTime() + 12 * 3600 * 1000)));
		// the span of a revolution starts with its intervals
		assertEquals(rev22.getStart().getTime() - 21 * 3600 * 1000, maps.getRevInterval(21).getStart().getTime());
		// Revolutions 19 and 20, though inside the downloaded range, must raise 'No data
		// available'.
		for (int rev : new int[] { 19, 20 }) {
			try {
				maps.getSkyMap(rev);
				fail();
			} catch (FDException e) {
				assertEquals("No data available for revolution " + rev, e.getMessage());
			}
		}
		try {
			// Visibility is not computed in this mode; only sky maps are served.
			maps.calcVisibility(new Position(170, 0), 22);
			fail();
		} catch (FDException e) {
			assertTrue(e.getMessage().contains("not supported"));
		}
	}
}
