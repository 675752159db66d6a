/*
 * Checks interval arithmetic with times in whole seconds. It covers the pairwise intersections of
 * two arrays, in time order. It covers the merge of overlapping or touching intervals into a
 * disjoint union. It covers the subtraction of one interval from another.
 */
package esa.isoc.util.sky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class IntervalMathTest {

	/**
	 * Times are given in seconds and multiplied by 1000, since Date counts milliseconds.
	 */
	private static Interval iv(long start, long end) {
		return new Interval(new Date(start * 1000), new Date(end * 1000));
	}

	/**
	 * Flattens intervals to start, end, start, end and so on in seconds, so results compare with
	 * assertArrayEquals.
	 */
	private static long[] seconds(Interval... intervals) {
		long[] s = new long[intervals.length * 2];
		for (int i = 0; i < intervals.length; i++) {
			s[2 * i] = intervals[i].getStart().getTime() / 1000;
			s[2 * i + 1] = intervals[i].getEnd().getTime() / 1000;
		}
		return s;
	}

	@Test
	public void commonIntervalsAreAllPairwiseIntersectionsInTimeOrder() {
		Interval[] a = { iv(50, 100), iv(0, 20) };
		// 10..60 meets 0..20 in 10..20 and 50..100 in 50..60, and 90..200 meets 50..100 in
		// 90..100. The result must come sorted by start, whatever the order of the inputs.
		Interval[] b = { iv(10, 60), iv(90, 200), iv(20, 30) };
		// 20..30 only touches 0..20: no common time
		assertArrayEquals(new long[] { 10, 20, 50, 60, 90, 100 }, seconds(Interval.findCommonIntervals(a, b)));
		assertEquals(0, Interval.findCommonIntervals(a, new Interval[0]).length);
	}

	@Test
	public void mergeAllGivesTheDisjointUnion() {
		// 5..20 overlaps 0..10, and 20..30 touches 20, so all three join into 0..30. 42..45 lies
		// inside 40..50.
		List<Interval> merged = IntervalMath.mergeAll(Arrays.asList(iv(40, 50), iv(0, 10), iv(5, 20), iv(20, 30), iv(42, 45)));
		assertArrayEquals(new long[] { 0, 30, 40, 50 }, seconds(merged.toArray(new Interval[0])));
	}

	@Test
	public void subtractLeavesNoneOneOrTwoPieces() {
		// A hole in the middle leaves two pieces, and an overlap at the end leaves one. A touch at
		// 30 removes nothing, and full cover leaves none.
		assertArrayEquals(new long[] { 0, 10, 20, 30 }, seconds(IntervalMath.subtract(iv(0, 30), iv(10, 20)).toArray(new Interval[0])));
		assertArrayEquals(new long[] { 0, 10 }, seconds(IntervalMath.subtract(iv(0, 30), iv(10, 40)).toArray(new Interval[0])));
		assertArrayEquals(new long[] { 0, 30 }, seconds(IntervalMath.subtract(iv(0, 30), iv(30, 40)).toArray(new Interval[0])));
		assertEquals(0, IntervalMath.subtract(iv(10, 20), iv(0, 30)).size());
	}
}
