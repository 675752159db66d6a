package esa.isoc.util.sky;

/**
 * A position with angles about it, held by angle type.
 */
public class Attitude extends Position {

	static final long serialVersionUID = 1L;

	public static final int POSITION_ANGLE = 0;
	public static final int ROLL_ANGLE = 1;

	/**
	 * Indexed by POSITION_ANGLE or ROLL_ANGLE. Any other type throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Double[] angles = new Double[2];

	public Attitude(double ra, double dec) {
		super(ra, dec);
	}

	public Attitude(Attitude other) {
		super(other);
		// Double is immutable, so the cloned array makes the two attitudes independent.
		angles = other.angles.clone();
	}

	/**
	 * @return the angle of the given type in degrees, or null when it is not held
	 */
	public Double getAngle(int angleType) {
		return angles[angleType];
	}

	public void setAngle(int angleType, Double angle) {
		angles[angleType] = angle;
	}
}
