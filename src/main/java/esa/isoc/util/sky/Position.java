package esa.isoc.util.sky;

import java.io.Serializable;

/**
 * A position on the sky: right ascension and declination, both in degrees.
 */
public class Position implements Serializable {

	static final long serialVersionUID = 1L;

	private double ra;
	private double dec;

	/**
	 * Stored as given, with no range check or normalisation.
	 */
	public Position(double ra, double dec) {
		this.ra = ra;
		this.dec = dec;
	}

	public Position(Position other) {
		this(other.ra, other.dec);
	}

	public double getRa() {
		return ra;
	}

	public void setRa(double ra) {
		this.ra = ra;
	}

	public double getDec() {
		return dec;
	}

	public void setDec(double dec) {
		this.dec = dec;
	}

	public double getRaRad() {
		return Math.toRadians(ra);
	}

	public double getDecRad() {
		return Math.toRadians(dec);
	}

	/**
	 * Distinct for every position, since it serves as a cache key.
	 */
	@Override
	public String toString() {
		return "(" + ra + ", " + dec + ")";
	}
}
