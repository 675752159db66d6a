/*
 * Sorts, merges and subtracts intervals; mergeAll depends on sortByStartTime putting its copy of
 * the input in start order.
 */
package esa.isoc.util.sky;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Set operations on intervals.
 */
public class IntervalMath {

	private IntervalMath() {
	}

	public static <T extends Interval> void sortByStartTime(List<T> intervals) {
		Collections.sort(intervals, new Comparator<Interval>() {
			public int compare(Interval a, Interval b) {
				return a.getStart().compareTo(b.getStart());
			}
		});
	}

	/**
	 * @return the union of the intervals as disjoint intervals in time order
	 */
	public static List<Interval> mergeAll(Collection<? extends Interval> intervals) {
		List<Interval> sorted = new ArrayList<Interval>(intervals);
		sortByStartTime(sorted);
		List<Interval> merged = new ArrayList<Interval>();
		Interval last = null;
		for (Interval i : sorted) {
			// Touching intervals merge too, because an end equal to the next start is not before
			// it: [1,3), [2,5), [5,6) become [1,6).
			if (last != null && !last.getEnd().before(i.getStart())) {
				// An interval lying inside the last merged one changes nothing.
				if (i.getEnd().after(last.getEnd())) {
					last = new Interval(last.getStart(), i.getEnd());
					merged.set(merged.size() - 1, last);
				}
			} else {
				// A copy, so the caller's intervals are never modified.
				last = new Interval(i);
				merged.add(last);
			}
		}
		return merged;
	}

	/**
	 * @return the parts of a outside b: none, one or two intervals
	 */
	public static List<Interval> subtract(Interval a, Interval b) {
		List<Interval> rest = new ArrayList<Interval>(2);
		// overlapsWith is strict, so an interval that only touches b comes back whole.
		if (!a.overlapsWith(b)) {
			rest.add(new Interval(a));
			return rest;
		}
		// For a = [0,10) and b = [3,5) this adds [0,3) and the next step adds [5,10); if b covers
		// a, nothing is added.
		if (a.getStart().before(b.getStart())) {
			rest.add(new Interval(a.getStart(), b.getStart()));
		}
		if (b.getEnd().before(a.getEnd())) {
			rest.add(new Interval(b.getEnd(), a.getEnd()));
		}
		return rest;
	}
}
