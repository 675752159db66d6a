/*
 * Holds what a slew routine returns, in one of four shapes chosen by constructor: constraint flags
 * only, a full slew, slew timing only, or error attitudes only. The full and timing constructors
 * chain to the constraint one for return code, time and flags, then add what that one lacks.
 * Anything a shape doesn't set keeps its default (zero numbers, false closedloop, zero-filled
 * arrays), so every getter can be called on any result.
 */
package esa.isoc.fd.lib;

/**
 * The outcome of a slew routine: return code, the time (MJD2000) and, depending on the routine,
 * duration, rates, the lower and upper error attitudes (X ra, X dec, Z ra, Z dec) and the sun,
 * earth and moon constraint flags. The slew amplitudes and the routine name are not kept.
 */
public class SlewResult {

	private int returnCode;
	private double mjd2000;
	private double slewDuration;
	private double accelerationTime;
	private double rateMax;
	private boolean closedloop;
	/**
	 * Indexes 0 to 3 are read by the getters below; the 4-element default keeps those getters from
	 * failing when a constructor never sets the attitudes.
	 */
	private double[] under = new double[4];
	private double[] over = new double[4];
	/**
	 * One slot per flag number: the constructor puts sun1 in sun[0], sun2 in sun[1] and sun3 in
	 * sun[2], and likewise for earth and moon.
	 */
	private int[] sun = new int[3];
	private int[] earth = new int[3];
	private int[] moon = new int[3];

	/** constraint violation */
	public SlewResult(int returnCode, double mjd2000, int sun1, int earth1, int moon1, int sun2, int earth2,
			int moon2, int sun3, int earth3, int moon3, String routine) {
		this.returnCode = returnCode;
		this.mjd2000 = mjd2000;
		// The arguments arrive interleaved as sun, earth, moon for each flag number and are
		// regrouped by body here.
		sun = new int[] { sun1, sun2, sun3 };
		earth = new int[] { earth1, earth2, earth3 };
		moon = new int[] { moon1, moon2, moon3 };
	}

	/** full slew */
	public SlewResult(int returnCode, double mjd2000, double slewDuration, double accelerationTime, double rateMax,
			double amplitude1, double amplitude2, double amplitude3, double uRaX, double uDecX, double uRaZ,
			double uDecZ, double oRaX, double oDecX, double oRaZ, double oDecZ, boolean closedloop, int sun1,
			int earth1, int moon1, int sun2, int earth2, int moon2, int sun3, int earth3, int moon3, String routine) {
		// Delegating first sets the return code, the time and all nine flags; the lines below then
		// fill the timing and both attitudes.
		this(returnCode, mjd2000, sun1, earth1, moon1, sun2, earth2, moon2, sun3, earth3, moon3, routine);
		this.slewDuration = slewDuration;
		this.accelerationTime = accelerationTime;
		this.rateMax = rateMax;
		this.closedloop = closedloop;
		under = new double[] { uRaX, uDecX, uRaZ, uDecZ };
		over = new double[] { oRaX, oDecX, oRaZ, oDecZ };
	}

	/** slew time only */
	public SlewResult(int returnCode, double mjd2000, double slewDuration, double accelerationTime, double rateMax,
			double angle, boolean closedloop, int sun, int earth, int moon, String routine) {
		// Only the first flag of each body is given; the second and third are set to 0, so
		// getSunConstraintTwo() and the like return 0 for this shape.
		this(returnCode, mjd2000, sun, earth, moon, 0, 0, 0, 0, 0, 0, routine);
		this.slewDuration = slewDuration;
		this.accelerationTime = accelerationTime;
		this.rateMax = rateMax;
		this.closedloop = closedloop;
	}

	/** error (or intermediate) attitudes */
	public SlewResult(int returnCode, double mjd2000, double uRaX, double uDecX, double uRaZ, double uDecZ,
			double oRaX, double oDecX, double oRaZ, double oDecZ, String routine) {
		// No chaining here: duration, rates and closedloop stay 0 and false, and the constraint
		// arrays stay at their zero-filled defaults.
		this.returnCode = returnCode;
		this.mjd2000 = mjd2000;
		under = new double[] { uRaX, uDecX, uRaZ, uDecZ };
		over = new double[] { oRaX, oDecX, oRaZ, oDecZ };
	}

	public int getReturnCode() { return returnCode; }
	public double getMJD2000() { return mjd2000; }
	public double getSlewDuration() { return slewDuration; }
	public double getAccelerationTime() { return accelerationTime; }
	public double getRateMax() { return rateMax; }
	public boolean isClosedloop() { return closedloop; }

	public double getUnderRaX() { return under[0]; }
	public double getUnderDecX() { return under[1]; }
	public double getUnderRaZ() { return under[2]; }
	public double getUnderDecZ() { return under[3]; }
	public double getOverRaX() { return over[0]; }
	public double getOverDecX() { return over[1]; }
	public double getOverRaZ() { return over[2]; }
	public double getOverDecZ() { return over[3]; }

	public int getSunConstraintOne() { return sun[0]; }
	public int getSunConstraintTwo() { return sun[1]; }
	public int getSunConstraintThree() { return sun[2]; }
	public int getEarthConstraintOne() { return earth[0]; }
	public int getEarthConstraintTwo() { return earth[1]; }
	public int getEarthConstraintThree() { return earth[2]; }
	public int getMoonConstraintOne() { return moon[0]; }
	public int getMoonConstraintTwo() { return moon[1]; }
	public int getMoonConstraintThree() { return moon[2]; }
}
