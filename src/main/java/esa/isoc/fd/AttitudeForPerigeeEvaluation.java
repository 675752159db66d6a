/*
 * Computes, for a pointing given as right ascension and declination at a reference time, the angle
 * between the attitude's rotated z axis and an orbital state vector, plus the revolution number
 * that comes with that state. The static evaluate methods pick one of two subclasses, and each
 * subclass's constructor fills attitude, angle and revolution before it returns.
 * AttitudeForPerigeeEvaluationDirectToLib gets both the quaternion and the state from library
 * routines. AttitudeForPerigeeEvaluationByFD asks a FlightDynamics instance and reuses states from
 * a shared static cache.
 */
package esa.isoc.fd;

import esa.isoc.fd.lib.LIBCON_ATT;
import esa.isoc.fd.lib.LIBORB_INT;
import esa.isoc.fd.sky.FDAttitude;
import esa.isoc.fd.sky.OrbitalState;
import esa.isoc.util.sky.Position;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AttitudeForPerigeeEvaluation {

	/**
	 * Keyed by Date.getTime() in milliseconds and shared by every instance, so a state is fetched
	 * from FlightDynamics only once per exact reference time; only the ByFD path reads or writes
	 * it.
	 */
	private static Map<Long, OrbitalState> earthVectorCache = new ConcurrentHashMap<Long, OrbitalState>();

	Double earthMinusZAxisAngle;

	FDAttitude attitude;
	
	int revolution;

	public static class AttitudeForPerigeeEvaluationDirectToLib extends
			AttitudeForPerigeeEvaluation {

		AttitudeForPerigeeEvaluationDirectToLib() {
			super();
		}

		public AttitudeForPerigeeEvaluationDirectToLib(Date refTime,
				Position pos) {
			super();
			this.attitude = new FDAttitude(pos, refTime);
			this.earthMinusZAxisAngle = computeAngle();
		}

		/**
		 * Also sets revolution from element 7, so computeAngle fills revolution as a side effect;
		 * the returned vector is elements 1 to 3.
		 */
		double[] getEarthVector(double mjd) {
			double[] state = LIBORB_INT.ORBITA(mjd, 3);
			revolution = (int)state[7];
			return new double[] { state[1], state[2], state[3] };
		}

		double[] getPerigeeAttitudeQuaternion(double mjd, double ra, double dec) {
			// Right ascension and declination arrive in degrees and are converted to radians here.
			return LIBCON_ATT.RDRO2Q(mjd, Math.toRadians(ra),
					Math.toRadians(dec), 0);
		}

		double angle(Date time, double ra, double dec) {
			return angle(LIBORB_INT.JD2000(time), ra, dec);
		}

		double angle(double mjd, double ra, double dec) {
			return angle(getPerigeeAttitudeQuaternion(mjd, ra, dec),
					getEarthVector(mjd));
		}

		private double computeAngle() {
			return angle(attitude.getRefTime(), attitude.getRa(),
					attitude.getDec());
		}

	}

	public static class AttitudeForPerigeeEvaluationByFD extends
			AttitudeForPerigeeEvaluation {

		AttitudeForPerigeeEvaluationByFD(Date refTime, Position pos,
				FlightDynamics fd) {
			this(new FDAttitude(pos, refTime), fd);
		}

		public AttitudeForPerigeeEvaluationByFD(FDAttitude attitude,
				FlightDynamics fd) {
			this.attitude = new FDAttitude(attitude);
			OrbitalState state = getState(attitude.getRefTime(), fd);
			this.earthMinusZAxisAngle = angle(fd.toQuaternion(attitude), state
					.getStateVector());
			revolution = (int)state.getRevolution();
		}

		private OrbitalState getState(Date time, FlightDynamics fd) {
			OrbitalState s = getCachedState(time);
			if (s == null) {
				s = storeState(fd.getOrbitalState(time), time);
			}
			return s;
		}
	}

	private static OrbitalState getCachedState(Date time) {
		return earthVectorCache.get(time.getTime());
	}

	private static OrbitalState storeState(OrbitalState state, Date time) {
		earthVectorCache.put(time.getTime(), state);
		return state;
	}

	public static AttitudeForPerigeeEvaluation evaluate(Date refTime,
			Position pos) {
		return new AttitudeForPerigeeEvaluationDirectToLib(refTime, pos);
	}

	public static AttitudeForPerigeeEvaluation evaluate(Date refTime,
			Position pos, FlightDynamics fd) {
		return new AttitudeForPerigeeEvaluationByFD(refTime, pos, fd);
	}

	public static AttitudeForPerigeeEvaluation evaluate(FDAttitude attitude,
			FlightDynamics fd) {
		return new AttitudeForPerigeeEvaluationByFD(attitude, fd);
	}

	AttitudeForPerigeeEvaluation() {
	}

	/**
	 * Q is ordered x, y, z, w; (vx, vy, vz) is Q applied to the unit z axis, divided by the
	 * squared norm so an unnormalised Q still works. Example: Q = (0,0,0,1) gives v = (0,0,1), so
	 * Ve = (1,0,0) yields π/2 radians; a zero Ve yields NaN.
	 */
	protected double angle(double[] Q, double[] Ve) {
		double x = Q[0], y = Q[1], z = Q[2], w = Q[3];
		double m2 = w * w + x * x + y * y + z * z; // just in case
		double vx = (2 * (w * y + z * x)) / m2;
		double vy = (2 * (z * y - w * x)) / m2;
		double vz = (-2 * (x * x + y * y)) / m2 + 1;
		double ex = Ve[0], ey = Ve[1], ez = Ve[2];
		return Math
				.acos((ex * vx + ey * vy + ez * vz)
						/ Math.sqrt(ex * ex + ey * ey + ez * ez));
	}
	
	public String toString() {
		// Shows the previous and current revolution with the angle in degrees, e.g. revolution 12
		// prints "Perigee 11/12".
		return "Perigee "+(getRevolution()-1)+"/"+getRevolution()+", "+new Position(getAttitude()).toString()+" angle "+Math.toDegrees(getEarthMinusZAxisAngle());
	}

	/**
	 * Unboxing throws NullPointerException if no constructor set the angle.
	 */
	public double getEarthMinusZAxisAngle() {
		return earthMinusZAxisAngle;
	}

	public FDAttitude getAttitude() {
		return attitude;
	}

	public int getRevolution() {
		return revolution;
	}
}
