package esa.isoc.fd.sky;

import esa.isoc.fd.FDFactory;
import esa.isoc.util.sky.Attitude;
import esa.isoc.util.sky.Position;

import java.util.Date;

/**
 * An attitude at a reference time, given by its position and either its position angle or its
 * roll angle (degrees). The other angle is computed by the Flight Dynamics when first asked for.
 */
public class FDAttitude extends Attitude {

	static final long serialVersionUID = 1L;

	private Date refTime;
	/** the type of the angle that was given, the other one is derived */
	private int givenAngleType;

	/**
	 * Only the given angle is held. The other one stays null until its getter asks the Flight
	 * Dynamics.
	 */
	public FDAttitude(double ra, double dec, Date refTime, double angle, int angleType) {
		super(ra, dec);
		this.refTime = refTime;
		givenAngleType = angleType;
		setAngle(angleType, angle);
	}

	/**
	 * An attitude with roll angle 0.
	 */
	public FDAttitude(Position position, Date refTime) {
		this(position.getRa(), position.getDec(), refTime, 0, ROLL_ANGLE);
	}

	/**
	 * The copy gets its own Date. Any derived angle already held is copied along with the given
	 * one.
	 */
	public FDAttitude(FDAttitude other) {
		super(other);
		refTime = new Date(other.refTime.getTime());
		givenAngleType = other.givenAngleType;
	}

	public Date getRefTime() {
		return refTime;
	}

	/**
	 * The derived angle depends on the time, so it is computed again after a change.
	 */
	public void setRefTime(Date refTime) {
		this.refTime = refTime;
		// Only the derived angle is cleared. The given one stays and is not recomputed.
		setAngle(givenAngleType == ROLL_ANGLE ? POSITION_ANGLE : ROLL_ANGLE, null);
	}

	public double getPosAngle() {
		if (getAngle(POSITION_ANGLE) == null) {
			// Computed once for this reference time and held until the next setRefTime.
			setAngle(POSITION_ANGLE, FDFactory.getFlightDynamics().calcPosAngle(this));
		}
		return getAngle(POSITION_ANGLE);
	}

	public double getRollAngle() {
		if (getAngle(ROLL_ANGLE) == null) {
			// Computed once for this reference time and held until the next setRefTime.
			setAngle(ROLL_ANGLE, FDFactory.getFlightDynamics().calcRollAngle(this));
		}
		return getAngle(ROLL_ANGLE);
	}

	public double getPosAngleRad() {
		return Math.toRadians(getPosAngle());
	}

	public double getRollAngleRad() {
		return Math.toRadians(getRollAngle());
	}

	/**
	 * @return true if the position angle is known without asking the Flight Dynamics
	 */
	public boolean isPositionAngleValid() {
		return getAngle(POSITION_ANGLE) != null;
	}
}
