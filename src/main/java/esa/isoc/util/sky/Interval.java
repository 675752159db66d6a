package esa.isoc.util.sky;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A time interval from start (included) to end (excluded).
 */
public class Interval implements Cloneable, Serializable {

	static final long serialVersionUID = 1L;

	private Date start;
	private Date end;

	public Interval(Date start, Date end) {
		// Copied, so later changes to the caller's Date objects do not move this interval.
		this.start = new Date(start.getTime());
		this.end = new Date(end.getTime());
	}

	/**
	 * @param startEnd the start and the end date
	 */
	public Interval(Date[] startEnd) {
		this(startEnd[0], startEnd[1]);
	}

	public Interval(Interval other) {
		this(other.start, other.end);
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

	public int getDurationSeconds() {
		// Truncates toward zero, e.g. 1999 ms gives 1. The int overflows beyond about 68 years.
		return (int) ((end.getTime() - start.getTime()) / 1000);
	}

	public boolean contains(Date date) {
		return !date.before(start) && date.before(end);
	}

	/**
	 * @return true if this interval ends before the other one starts
	 */
	public boolean isBeforeInterval(Interval other) {
		// Touching intervals count as before, since the end is excluded: [1,3) is before [3,5).
		return !end.after(other.start);
	}

	public boolean overlapsWith(Interval other) {
		// Touching intervals do not overlap. An interval with start equal to end overlaps nothing.
		return start.before(other.end) && other.start.before(end);
	}

	@Override
	public Object clone() {
		try {
			// The dates are copied so the clone shares no mutable state.
			Interval copy = (Interval) super.clone();
			copy.start = new Date(start.getTime());
			copy.end = new Date(end.getTime());
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	/**
	 * @return the intersections of every interval of a with every interval of b, in time order
	 */
	public static Interval[] findCommonIntervals(Interval[] a, Interval[] b) {
		List<Interval> common = new ArrayList<Interval>();
		for (Interval x : a) {
			for (Interval y : b) {
				// Takes the later start and the earlier end, e.g. [1,5) and [3,8) give [3,5).
				// Empty results are dropped.
				Date s = x.start.after(y.start) ? x.start : y.start;
				Date e = x.end.before(y.end) ? x.end : y.end;
				if (s.before(e)) {
					common.add(new Interval(s, e));
				}
			}
		}
		// Sorted by start only. Overlaps within a or within b can give overlapping results.
		IntervalMath.sortByStartTime(common);
		return common.toArray(new Interval[common.size()]);
	}

	@Override
	public String toString() {
		return "[" + start + " - " + end + "]";
	}
}
