package esa.isoc.fd.sky;

import java.io.Serializable;

/**
 * The state of the spacecraft at a time: its position (m) and the revolution number plus the
 * elapsed fraction of it.
 */
public class OrbitalState implements Serializable {

	static final long serialVersionUID = 1L;

	private double[] position;
	private double revolution;

	/**
	 * Only the position and the revolution are kept.
	 */
	public OrbitalState(int satelliteNumber, double[] position, double[] velocity, double revolution) {
		// The satellite number and the velocity are dropped. The position array is held as passed,
		// so later writes by the caller show here.
		this.position = position;
		this.revolution = revolution;
	}

	public double[] getStateVector() {
		return position;
	}

	public double getRevolution() {
		return revolution;
	}
}
