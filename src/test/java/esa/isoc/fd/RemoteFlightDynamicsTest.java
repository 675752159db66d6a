/*
 * Exercises a FlightDynamics client against one test server started once for the class. It checks
 * revolution and visibility lookups, angle and attitude conversions, slews, dither patterns,
 * eclipse seasons, orbital state and error reporting. Most checks compare positions by angular
 * distance through the distance helper, not by coordinates, so results that differ only by
 * rounding or by a 360 degree wrap in RA still pass. Dates are built in GMT by the date helper,
 * and NOON is the shared reference time.
 */
package esa.isoc.fd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import esa.isoc.fd.sky.FDAttitude;
import esa.isoc.fd.sky.OrbitalState;
import esa.isoc.util.GMTDateFormat;
import esa.isoc.util.sky.Interval;
import esa.isoc.util.sky.Matrix;
import esa.isoc.util.sky.Position;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The calculation jobs at a client of the suite's server (RemoteFlightDynamicsImpl and the
 * stand-in binary). Revolution 1080 is 2026-12-15, inside the orbit data (revolutions 1001-1400);
 * the sun is then near RA 263, Dec -23, so (170, 0) is visible and (100, 20) is not.
 */
public class RemoteFlightDynamicsTest {

	/**
	 * Set once in connect() and shared by every test, so tests must not depend on each other's
	 * calls.
	 */
	static FlightDynamics fd;
	/**
	 * Lies inside revolution 1080, as the first test checks.
	 */
	static final Date NOON = date("2026-12-15 12:00:00");
	static final Position VISIBLE = new Position(170, 0), INVISIBLE = new Position(100, 20);

	@BeforeClass
	public static void connect() {
		fd = TestServer.start();
	}

	/**
	 * Parses in GMT so expected dates don't depend on the machine's zone; the checked exception
	 * becomes unchecked so the helper can initialise static fields.
	 */
	static Date date(String s) {
		try {
			return new GMTDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** angular distance in degrees */
	static double distance(Position a, Position b) {
		double[] u = Matrix.getUnitVector(a), v = Matrix.getUnitVector(b);
		// Math.min clamps a dot product that rounding pushes just above 1, where acos would give
		// NaN, so two equal positions give 0 degrees.
		return Math.toDegrees(Math.acos(Math.min(1, u[0] * v[0] + u[1] * v[1] + u[2] * v[2])));
	}

	/**
	 * An attitude given by its position angle at NOON; its roll angle is computed only when asked
	 * for.
	 */
	static FDAttitude withPosAngle(Position p, double posAngle) {
		return new FDAttitude(p.getRa(), p.getDec(), NOON, posAngle, FDAttitude.POSITION_ANGLE);
	}

	@Test
	public void revolutionOfADateAndIntervalOfARevolution() {
		// Revolution 1080 spans exactly one day, midnight to midnight; the end is excluded from an
		// Interval, so it already belongs to 1081.
		assertEquals(1080, fd.getRevolutionNumber(NOON));
		Interval rev = fd.getRevInterval(1080);
		assertEquals(date("2026-12-15 00:00:00"), rev.getStart());
		assertEquals(date("2026-12-16 00:00:00"), rev.getEnd());
		assertEquals(1081, fd.getRevolutionNumber(rev.getEnd()));
	}

	@Test
	public void visibilityOfAPositionInARevolution() {
		Interval[] observing = fd.calcVisibility(VISIBLE, 1080);
		assertEquals(1, observing.length);
		// the first 3 hours of a revolution are the communication period
		assertEquals(date("2026-12-15 03:00:00"), observing[0].getStart());
		assertEquals(date("2026-12-16 00:00:00"), observing[0].getEnd());
		// With false the window starts at the revolution start, 00:00, not at 03:00.
		assertEquals(date("2026-12-15 00:00:00"), fd.calcVisibility(VISIBLE, 1080, false)[0].getStart());
		// A position that is never visible yields an empty array, not null.
		assertEquals(0, fd.calcVisibility(INVISIBLE, 1080).length);
	}

	@Test
	public void orbitDataCoversRevolutions1001To1400() {
		assertTrue(fd.isRevolutionInORBITA(1080));
		assertTrue(fd.isRevolutionInORBITA(1001));
		assertTrue(fd.isRevolutionInORBITA(1400));
		// The range bounds 1001 and 1400 are both inclusive, so only the neighbours outside fail.
		assertFalse(fd.isRevolutionInORBITA(1000));
		assertFalse(fd.isRevolutionInORBITA(1401));
	}

	@Test
	public void rollAndPositionAngleAreEachOthersInverse() {
		double roll = fd.calcRollAngle(withPosAngle(VISIBLE, 30));
		// Roll computed from position angle 30 must map back to 30; both the attitude and the
		// separate ra, dec, angle, date overloads are checked.
		assertEquals(30, fd.calcPosAngle(VISIBLE.getRa(), VISIBLE.getDec(), roll, NOON), 1e-6);
		assertEquals(roll, fd.calcRollAngle(VISIBLE.getRa(), VISIBLE.getDec(), 30, NOON), 1e-9);
		// an attitude asks the Flight Dynamics for the angle it was not given
		FDAttitude byRoll = new FDAttitude(VISIBLE.getRa(), VISIBLE.getDec(), NOON, roll, FDAttitude.ROLL_ANGLE);
		assertEquals(30, byRoll.getPosAngle(), 1e-6);
		assertEquals(roll, withPosAngle(VISIBLE, 30).getRollAngle(), 1e-9);
	}

	@Test
	public void xzAxesAndBack() {
		FDAttitude att = new FDAttitude(VISIBLE.getRa(), VISIBLE.getDec(), NOON, 25, FDAttitude.ROLL_ANGLE);
		// xz[0] is the pointing itself, and xz[1] must lie 90 degrees from it.
		Position[] xz = fd.convert2XZPosition(att);
		assertEquals(0, distance(VISIBLE, xz[0]), 1e-5);
		assertEquals(90, distance(xz[0], xz[1]), 1e-6);
		// convert2Attitude takes X ra, X dec, Z ra, Z dec in radians, hence the Rad getters.
		FDAttitude back = fd.convert2Attitude(NOON, new double[] { xz[0].getRaRad(), xz[0].getDecRad(), xz[1].getRaRad(), xz[1].getDecRad() });
		assertEquals(0, distance(VISIBLE, back), 1e-5);
		assertEquals(25, back.getRollAngle(), 1e-6);
		assertEquals(NOON, back.getRefTime());
	}

	@Test
	public void quaternionAndBack() {
		double[] q = fd.toQuaternion(withPosAngle(VISIBLE, 40));
		// A rotation quaternion must have unit norm.
		assertEquals(1, q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3], 1e-9);
		FDAttitude back = fd.fromQuaternion(NOON, q);
		assertEquals(0, distance(VISIBLE, back), 1e-5);
		assertEquals(40, back.getPosAngle(), 1e-6);
		// an attitude given by its roll goes through the time dependent conversion
		FDAttitude byRoll = new FDAttitude(VISIBLE.getRa(), VISIBLE.getDec(), NOON, 15, FDAttitude.ROLL_ANGLE);
		// Both quaternions must match, so a roll-given attitude converts as if its derived
		// position angle had been given.
		assertArrayEquals(fd.toQuaternion(withPosAngle(VISIBLE, fd.calcPosAngle(byRoll))), fd.toQuaternion(byRoll), 1e-9);
	}

	@Test
	public void slewBetweenVisibleAttitudes() {
		// This constructor sets roll 0, so both attitudes share one roll.
		FDAttitude start = new FDAttitude(VISIBLE, NOON);
		FDAttitude target = new FDAttitude(new Position(185, 10), NOON);
		FlightDynamicsResult r = fd.slewFrom(start, target);
		assertFalse(r.isSlewConstrained());
		FlightDynamicsResult.SlewResult slew = r.slewResult;
		// About 18 degrees here, so the lower bound below is about 18 / (7/60) + 59, roughly 213
		// s.
		double angle = distance(start, target);
		// at most 7 degrees a minute, 60 s to reach it: at least the pointing change takes
		assertTrue(slew.getDuration() >= angle / (7 / 60.0) + 60 - 1);
		assertEquals(60, slew.getAccelerationTime(), 1e-9);
		// 7 degrees a minute is 7/60 degrees a second, reported in radians per second, about
		// 0.00204.
		assertEquals(Math.toRadians(7 / 60.0), slew.getRateMax(), 1e-9);
		// The target attitude's reference time is NOON moved on by the slew duration in seconds.
		assertEquals(NOON.getTime() + slew.getDuration() * 1000L, slew.getTargetAttitude().getRefTime().getTime());
		// Both error attitudes must coincide with the target within 1e-5 degrees.
		assertEquals(0, distance(target, slew.getUnderErrAttitude()), 1e-5);
		assertEquals(0, distance(target, slew.getHighErrAttitude()), 1e-5);
	}

	@Test
	public void slewToATargetAgainstTheSunGivesTheConstraintError() {
		FlightDynamicsResult r = fd.slewFrom(new FDAttitude(VISIBLE, NOON), new FDAttitude(INVISIBLE, NOON));
		assertTrue(r.isSlewConstrained());
		// A constrained slew carries no slewResult; the details come only through slewError.
		assertNull(r.slewResult);
		assertEquals(FlightDynamicsResult.SlewError.VALID_START_INVALID_TARGET, r.slewError.getNominalSunConstriant());
		assertEquals(FlightDynamicsResult.SlewError.NO_CONSTRAINT, r.slewError.getNominalEarthConstriant());
	}

	@Test
	public void dogLegGoesThroughTwoIntermediateAttitudes() {
		FDAttitude start = new FDAttitude(VISIBLE, NOON), target = new FDAttitude(new Position(200, 30), NOON);
		FlightDynamicsResult.DogLegSlewResult dog = fd.dogLegSlew(start, target).doglegSlewResult;
		double total = distance(start, target);
		// The two intermediate attitudes cut the way into three equal parts.
		assertEquals(total / 3, distance(start, dog.getOptionOne()), 1e-4);
		assertEquals(total / 3, distance(dog.getOptionOne(), dog.getOptionTwo()), 1e-4);
		assertEquals(total / 3, distance(dog.getOptionTwo(), target), 1e-4);
	}

	@Test
	public void rasterPatternsOfEachOrientationAndPole() {
		FDAttitude centre = withPosAngle(VISIBLE, 30);
		FDAttitude[][] odd = new FDAttitude[4][];
		for (int type = 0; type < 3; type++) {
			// The checks below show 9 points of a 3 by 3 grid, 0.1 degree apart, starting at point
			// 1, for each of types 0 to 2.
			odd[type] = fd.generateRasterDitherPattern(centre, 30, 1, 9, 3, 3, 0.1, type);
		}
		// The same grid, oriented by a pole position instead of a type number.
		odd[3] = fd.generateRasterDitherPattern(centre, 30, 1, 9, 3, 3, 0.1, new Position(80, 60));
		for (FDAttitude[] points : odd) {
			assertEquals(9, points.length);
			// The middle point of 9, index 4, is the centre itself.
			assertEquals(0, distance(centre, points[4]), 1e-5);
			for (int i = 1; i < 9; i++) {
				double step = distance(points[i - 1], points[i]);
				// along a row, or to the next row at its turning point
				assertEquals(0.1, step, 1e-3);
			}
		}
		// Type 2 and the pole variant must start somewhere other than type 0.
		assertTrue(distance(odd[0][0], odd[2][0]) > 1e-3);
		assertTrue(distance(odd[0][0], odd[3][0]) > 1e-3);

		// an even grid is taken from the points between those of a finer grid
		FDAttitude[] even = fd.generateRasterDitherPattern(centre, 30, 1, 4, 2, 2, 0.1, 0);
		assertEquals(4, even.length);
		for (FDAttitude p : even) {
			// Each point of a 2 by 2 grid with step 0.1 sits half a step away on both axes:
			// sqrt(0.05² + 0.05²), about 0.0707 degrees.
			assertEquals(0.05 * Math.sqrt(2), distance(centre, p), 1e-4);
		}
		// even[1] follows even[0] along the row, and even[3] lies one step from even[0] on the
		// next row.
		assertEquals(0.1, distance(even[0], even[1]), 1e-4);
		assertEquals(0.1, distance(even[0], even[3]), 1e-4);
		// continuing past the end of the grid walks it back
		FDAttitude[] walk = fd.generateRasterDitherPattern(centre, 30, 1, 6, 2, 2, 0.1, 0);
		// Points 5 and 6 go back over points 3 and 2.
		assertEquals(0, distance(walk[4], even[2]), 1e-5);
		assertEquals(0, distance(walk[5], even[1]), 1e-5);
		// the walk is 1 2 3 4 3 2 1 2 3 4 3 2 1 ...: point 7 ends the way back, point 11 is on
		// the second way back
		FDAttitude[] fromEnd = fd.generateRasterDitherPattern(centre, 30, 7, 3, 2, 2, 0.1, 0);
		FDAttitude[] fromThird = fd.generateRasterDitherPattern(centre, 30, 11, 4, 2, 2, 0.1, 0);
		// Walk positions 7, 8, 9 are grid points 1, 2, 3, hence indexes 0, 1, 2; positions 11 to
		// 14 are 3, 2, 1, 2, hence 2, 1, 0, 1.
		int[] endPoints = { 0, 1, 2 }, thirdPoints = { 2, 1, 0, 1 };
		for (int i = 0; i < 4; i++) {
			if (i < 3) {
				assertEquals(0, distance(fromEnd[i], even[endPoints[i]]), 1e-5);
			}
			assertEquals(0, distance(fromThird[i], even[thirdPoints[i]]), 1e-5);
		}
	}

	@Test
	public void hexagonPattern() {
		FDAttitude centre = withPosAngle(VISIBLE, 30);
		// Six points on a ring of radius 0.2, each 0.2 from the next, make a regular hexagon, and
		// the seventh is the centre.
		FDAttitude[] hex = fd.getHexDitherPattern(centre, 1, 7, 0.2);
		assertEquals(7, hex.length);
		for (int i = 0; i < 6; i++) {
			assertEquals(0.2, distance(centre, hex[i]), 1e-4);
			assertEquals(0.2, distance(hex[i], hex[(i + 1) % 6]), 1e-4);
		}
		assertEquals(0, distance(centre, hex[6]), 1e-5);
		// the start point is taken modulo 7
		FDAttitude[] shifted = fd.getHexDitherPattern(centre, 10, 2, 0.2);
		// 10 modulo 7 is 3, so the shifted pattern starts at hex[2], the third point.
		assertEquals(0, distance(hex[2], shifted[0]), 1e-5);
		assertEquals(0, distance(hex[3], shifted[1]), 1e-5);
	}

	@Test
	public void gpsPatternStartsAtTheGalacticCentre() {
		// Five points at 0.2 degree steps, three to a leg before the next leg starts.
		FDAttitude[] gps = fd.getGPSDitherPattern(1, 0, NOON, 1, 5, 0.5, 10, 0.2, 3);
		assertEquals(5, gps.length);
		assertEquals(0, distance(new Position(266.404996, -28.936172), gps[0]), 1e-5);
		assertEquals(0.2, distance(gps[0], gps[1]), 1e-6);
		assertEquals(0.2, distance(gps[1], gps[2]), 1e-6);
		// the next leg starts one step further in longitude
		assertEquals(0.2, distance(gps[0], gps[3]), 1e-6);
		FDAttitude[] second = fd.getGPSDitherPattern(2, 0, NOON, 1, 1, 0.5, 10, 0.2, 3);
		// Changing the first argument from 1 to 2 moves the start 0.5 degrees.
		assertEquals(0.5, distance(gps[0], second[0]), 1e-6);
	}

	@Test
	public void eclipseSeasonsFromTheEclipseFile() {
		// eclipse on 2025/03/15 (revolution 440), rev 439 and 441 are in its season too
		assertTrue(fd.isRevolutionInEclipseSeason(440));
		assertTrue(fd.isRevolutionInEclipseSeason(441));
		// One revolution on each side of 440 is in the season, so 442 is outside it.
		assertFalse(fd.isRevolutionInEclipseSeason(442));
		assertFalse(fd.isRevolutionInEclipseSeason(300));
	}

	@Test
	public void orbitalState() {
		OrbitalState state = fd.getOrbitalState(NOON);
		double[] p = state.getStateVector();
		// Distance from the origin about 1.5e9 m, within 1 km.
		assertEquals(1.5e9, Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]), 1e3);
		// Noon is 12 hours into a 24 hour revolution, so 1080 plus 0.5.
		assertEquals(1080.5, state.getRevolution(), 1e-6);
	}

	@Test
	public void perigeeEvaluationByFDEqualsTheDirectOneInTheServer() {
		AttitudeForPerigeeEvaluation byFD = AttitudeForPerigeeEvaluation.evaluate(NOON, VISIBLE, fd);
		AttitudeForPerigeeEvaluation direct = AttitudeForPerigeeEvaluation.evaluate(NOON, VISIBLE);
		assertEquals(1080, byFD.getRevolution());
		assertEquals(1080, direct.getRevolution());
		// Both evaluations must agree within 1e-9 radians, and the angle must lie strictly between
		// 0 and pi.
		assertEquals(direct.getEarthMinusZAxisAngle(), byFD.getEarthMinusZAxisAngle(), 1e-9);
		assertTrue(byFD.getEarthMinusZAxisAngle() > 0 && byFD.getEarthMinusZAxisAngle() < Math.PI);
	}

	@Test
	public void errorsOfTheBinarySurfaceAsFDException() {
		// Each message must start with its expected prefix; i picks the call in the switch below.
		String[] expected = { "DATREV: MJDATE is too early", "REVDAT: MJDATE is too late", "CCHKCN: Revolution index too early",
				"ORBITA: MJDATE is too early", "DDTGPS: Invalid number of pointings" };
		for (int i = 0; i < expected.length; i++) {
			try {
				switch (i) {
				// A date before the orbit data starts.
				case 0: fd.getRevolutionNumber(date("2020-01-01 00:00:00")); break;
				// Revolution 5000 lies past the orbit data.
				case 1: fd.getRevInterval(5000); break;
				// Revolution 500 lies before revolution 1001, where the orbit data starts.
				case 2: fd.calcVisibility(VISIBLE, 500); break;
				case 3: fd.getOrbitalState(date("2025-01-01 00:00:00")); break;
				// The same call as in the GPS test but with 0 pointings instead of 5.
				default: fd.getGPSDitherPattern(1, 0, NOON, 1, 0, 0.5, 10, 0.2, 3);
				}
				// fail throws an AssertionError, not an FDException, so the catch below does not
				// swallow it.
				fail("no error for " + expected[i]);
			} catch (FDException e) {
				assertNotNull(e.getMessage());
				assertTrue(e.getMessage(), e.getMessage().startsWith(expected[i]));
			}
		}
	}
}
