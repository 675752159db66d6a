package esa.isoc.fd;

import esa.isoc.fd.sky.FDAttitude;
import esa.isoc.fd.sky.OrbitalState;
import esa.isoc.fd.sky.SkyMap;
import esa.isoc.util.sky.Interval;
import esa.isoc.util.sky.Position;

import java.util.Date;

public interface FlightDynamics {

	/*---------------------------------
	* Skymaps
	---------------------------------*/

		/**
		 * Returns a SkyMap of given revolution.
		 *
		 * @param revno
		 *            The revolution.
		 * @return The SkyMap of given revolution.
		 */
	SkyMap getSkyMap(final int revno);

	/**
	 * Overload taking an existing SkyMap as the request instead of a revolution number.
	 */
	SkyMap getSkyMap(final SkyMap aSkyMap);

	/*---------------------------------
	 * Transformations
	 ---------------------------------*/

	/**
	 * Calculates the roll angle for given parameters.
	 *
	 * @param ra
	 *            The right ascension of the target [rad].
	 * @param dec
	 *            The declination of the target [rad].
	 * @param posAngle
	 *            The position angle of the target in X,Z-plane [rad].
	 * @param time
	 *            The time side of satellite position used for calculation.
	 * @return The roll angle [rad].
	 */
	double calcRollAngle(final double ra, final double dec, final double posAngle, final Date time);

	/**
	 * Calculates the roll angle. If fdAtt do not contain time information, the
	 * actual time is used.
	 *
	 * @param att
	 *            The FDAttitude.
	 * @return The roll angle for given attitude [rad].
	 */
	double calcRollAngle(final FDAttitude att);

	/**
	 * Calculates the position angle for given roll angle of satellite and
	 * representation of target (given by right ascension and declination).
	 *
	 * @param ra
	 *            the right ascension of the target [rad].
	 * @param dec
	 *            the declination of the target [rad].
	 * @param rollAngle
	 *            the roll angle of the satellite [rad].
	 * @param time
	 *            the time.
	 * @return the position angle of the target in X,Z-plane (relative to
	 *         satellite north) [rad].
	 */
	double calcPosAngle(final double ra, final double dec, final double rollAngle, final Date time);

	/**
	 * Calculates the xz-position angle for given attitude. If attitude don't
	 * contain time information the actual time is used.
	 *
	 * @param att
	 *            The FDAttitude.
	 * @return the X,Z-position-angle.
	 */
	double calcPosAngle(final FDAttitude att);

	/**
	 * Calculates the xz-position of given FDAttitude.
	 *
	 * @param att The FDAttitude.
	 * @return The xz-position of given FDAttitude.
	 */
	Position[] convert2XZPosition(final FDAttitude att);

	/**
	 * Converts an xz-position to an FDAttitude.
	 *
	 * @param refTime
	 *            The reference time.
	 * @param xz
	 *            The xz-position.
	 * @return The FDAttitude depending on given xz-position.
	 */
	public FDAttitude convert2Attitude(final Date refTime, final double[] xz);

	/*---------------------------------
	 * Generators
	 ---------------------------------*/

	/**
	 * Returns the revolution number for given date.
	 *
	 * @param aDate
	 *            The date.
	 * @return The corresponding revolution.
	 */
	int getRevolutionNumber(final Date aDate);

	/**
	 * Returns a Interval of the given revolution that reflects the start and
	 * end of given revolution.
	 *
	 * @param revno
	 *            The revolution number.
	 * @return The Interval of the revolution.
	 */
	Interval getRevInterval(final int revno);

	/**
	 * The implementation is not fully defined. The method generates a slew path
	 * from given start attitude to given target.
	 *
	 * @param start
	 *            The start attitude.
	 * @param target
	 *            The target attitude.
	 * @return The slew-path from start to target.
	 */
	FlightDynamicsResult slewFrom(final FDAttitude start, final FDAttitude target);

	/**
	 * The implementation is not fully defined.
	 */
	FlightDynamicsResult dogLegSlew(final FDAttitude start, final FDAttitude target);

	/**
	 * Generates a raster dither pattern.
	 *
	 * @param centre The centre of the raster pattern.
	 * @param orientation The skew in the pattern, 0.0 = horizontal.
	 * @param startPoint Not used at the moment.
	 * @param numPoints Not used at the moment.
	 * @param rowCount Number of rows in the raster pattern.
	 * @param columnCount Number of columns in the raster pattern.
	 * @param length The length of the large (row) leg.
	 * @param orientationType	Orientation type: 0 = non-overlapping field of views are parallel
	 *               to the main leg (length), 1 = spots aligned perpendicular
	 *               to the spots distance.
	 * @return All slew paths of given pattern.
	 */
	FDAttitude[] generateRasterDitherPattern(final FDAttitude centre, final double orientation,
			final int startPoint, final int numPoints, final int rowCount, final int columnCount, final double length,
			final int orientationType);

	/**
	 * Variant of the raster pattern that takes a pole position instead of an orientation type.
	 */
	FDAttitude[] generateRasterDitherPattern(FDAttitude centre, double orientation, int startPoint, int numPoints,
			int rowCount, int colCount, double distance, Position pole);

	/**
	 * Generates a hexagonal dither pattern.
	 *
	 * @param centre The centre of the hexagonal pattern.
	 * @param startPoint	Determines which point of the six hexagonal points is the first.
	 * 					0 => the point that keeps distance to centre and moves satellite
	 * 						down the slope of the spacecraft Y-axis.
	 * 					1 => moves away from first point in clockwise order over
	 * 						the top of the spacecraft (tilted down in the
	 * 						direction of positive Z), 1 = 60 degrees etc.
	 * 						5 => last point before first has been reached.
	 * @param numPoints	Number of points in hexagonal pattern (7 - 6 + original).
	 * @param distance Distance from center point to points given in decimal degrees.
	 * @return	All slew paths of given pattern
	 */
	FDAttitude[] getHexDitherPattern(final FDAttitude centre, final int startPoint, final int numPoints,
			final double distance);

	/**
	 * Generates a GPS like dither pattern.
	 *
	 * @param patternNumber
	 *            The number of legs in the pattern.
	 * @param rollAngle
	 *            Roll angle the pattern should be initialized to.
	 * @param refTime
	 *            The time to use for calculations.
	 * @param startPoint
	 *            The last dither point visited.
	 * @param nPoints
	 *            The number of vertices + 1.
	 * @param phaseShift	The phase shift (in degrees) to add to the standard [0..360] range.
	 * @param inclination   The angle the dither line is rotated from the standard position.
	 * @param distance		angular distance between dither points [degree]
	 * @param legPnts		The number of points to generate on each dither leg.
	 * @return				All slew paths of given pattern
	 */
	FDAttitude[] getGPSDitherPattern(int patternNumber, double rollAngle, Date refTime, int startPoint, int nPoints,
			double phaseShift, double inclination, double distance, int legPnts);

	/*---------------------------------
	 * Calculations
	 ---------------------------------*/

	/**
	 * Calculates the intervals of given revolution the given position could be
	 * observed. For augmented source use method arguments - seasons will be handled automatically.
	 *
	 * @param target
	 *            The target to check the visibility.
	 * @param revo
	 *            The revolution to check.
	 * @return The Interval of given revolution where the target is visible.
	 * @see {@link #isRevolutionInEclipseSeason(int)}
	 */
	Interval[] calcVisibility(final Position target, final int revo);

	/**
	 * Calculates the intervals of given revolution the given position could be
	 * observed.
	 *
	 * @param target
	 *            The target to check the visibility.
	 * @param revo
	 *            The revolution to check.
	 * @param isInEclipse
	 *            determines during which intervals to search for the visibility
	 *            periods
	 * @return The Interval of given revolution where the target is visible.
	 */
	Interval[] calcVisibility(final Position target, final int revo, final boolean isInEclipse);


	/**
	 * To know which intervals use for Augmented source.
	 * @param revno
	 * @return boolean
	 */
	boolean isRevolutionInEclipseSeason(int revno);

        boolean isRevolutionInORBITA(int revno);

	/**
	 * Returns the orbital state at the given reference time.
	 */
	OrbitalState getOrbitalState(Date refTime);

	public double[] toQuaternion(FDAttitude attitude);

	public FDAttitude fromQuaternion(Date refTime, final double[] q);


}
