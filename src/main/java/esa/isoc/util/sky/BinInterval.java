package esa.isoc.util.sky;

import java.util.Date;

/**
 * A visibility interval of a sky bin in a revolution.
 */
public class BinInterval extends Interval {

	static final long serialVersionUID = 1L;

	private int revno;
	private int type;
	/**
	 * Stored as given, not derived from start and end.
	 */
	private int duration;
	private double saa;

	/**
	 * @param type 1 fully unconstrained, 2 partially
	 * @param duration in seconds
	 * @param saa the sun aspect angle in degrees
	 */
	public BinInterval(int revno, Date start, Date end, int type, int duration, double saa) {
		super(start, end);
		this.revno = revno;
		this.type = type;
		this.duration = duration;
		this.saa = saa;
	}

	public BinInterval(BinInterval other) {
		// The Interval constructor copies the dates, so the two intervals share none.
		this(other.revno, other.getStart(), other.getEnd(), other.type, other.duration, other.saa);
	}

	public boolean isFullyUnconstrained() {
		return type == 1;
	}

	public int getDuration() {
		return duration;
	}

	public int getRevno() {
		return revno;
	}

	public int getType() {
		return type;
	}

	public double getSaa() {
		return saa;
	}
}
