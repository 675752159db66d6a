package esa.isoc.fd.lib;

import esa.isoc.fd.FDException;
import esa.isoc.fd.sky.FDAttitude;
import esa.isoc.util.ISOCCalendar;
import esa.isoc.util.sky.Position;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 
 Wrapper for the subroutines of the flight dynamics CCHK library.
 It holds static functions that pass their arguments to the library as labelled values
 and read the labelled results back.
 
 */
public class LIBCCHK extends AbstractLib {

	/**
	 * Written only by CCINIT, once the library has returned IRET 0.
	 */
	static boolean s_initialized = false;

	/**
	 * All members are static, so the class is never instantiated.
	 */
	private LIBCCHK() {
		// prevent instantiation 
	}

	private static Log log = LogFactory.getLog(LIBCCHK.class.getName());

	/** Initialises the library, so that this module can then be used.
	 *  Marks the module as initialised on success. */
	static public void CCINIT() {
		// Library initialisation runs under the shared binary mutex, so two threads cannot
		// initialise at once. The flag is set only after IRET is 0, so a failed initialisation
		// leaves it false.
		synchronized (getBinaryMutex()) {
			addCall("CCINIT");
			execute();
			int iret = getInt("IRET");
			if (iret != 0) {
				throw new FDException("CCINIT: " + getReturnMessage(iret), iret);
			}
			s_initialized = true;
		}
	}

	public static boolean isInitialized() {
		// The flag is read under the same mutex that guards its update in CCINIT.
		synchronized (getBinaryMutex()) {
			return s_initialized;
		}
	}

	/** calculates the value of the roll angle from position, time and positionangle
	 * @param year The year, e.g. 2009
	 * @param month The month, 1..12
	 * @param day The day, 1..31
	 * @param hour The hour, 0..23
	 * @param minute The minute, 0..59
	 * @param second The second, 0..59
	 * @param ra The right ascension
	 * @param dec The declination
	 * @param posangle The position angle
	 * @return roll angle
	 *  */
	public static double CCROLL(int year, int month, int day, int hour, int minute, int second, double ra, double dec, double posangle) {
		addCall("CCROLL");
		addType("I");
		addlabel("TIME(1)");
		addValue(format(year));
		addType("I");
		addlabel("TIME(2)");
		addValue(format(month));
		addType("I");
		addlabel("TIME(3)");
		addValue(format(day));
		addType("I");
		addlabel("TIME(4)");
		addValue(format(hour));
		addType("I");
		addlabel("TIME(5)");
		addValue(format(minute));
		addType("I");
		addlabel("TIME(6)");
		addValue(format(second));
		addType("D");
		addlabel("RA");
		addValue(format(ra));
		addType("D");
		addlabel("DEC");
		addValue(format(dec));
		addType("D");
		addlabel("POSANG");
		addValue(format(posangle));
		execute();
		// IRET is checked before any result label is read. A nonzero code becomes an FDException
		// carrying both the code and its text.
		int iret = getInt("IRET");
		if (iret != 0) {
			throw new FDException("CCROLL: " + getReturnMessage(iret), iret);
		}
		// The 0.0 default is never returned: either the parse succeeds or an exception is thrown.
		double roll = 0.0;
		try {
			roll = getDouble("ROLL");
		} catch (NumberFormatException e) {
			log.info("NumberFormatException trying to get value for label ROLL. Normally happens after error in subroutine call.");
			FDException fde = new FDException("CCROLL: Error parsing Flight Dynamics output (NumberFormatException).");
			fde.initCause(e);
			throw fde;
		}
		return roll;
	}

	/** calculates the value of the roll angle from position, time and positionangle
	 * @param date The date and time
	 * @param ra The right ascension
	 * @param dec The declination
	 * @param posangle The position angle
	 * @return roll angle
	 *  */
	public static double CCROLL(Date date, double ra, double dec, double posangle) {
		// The date is split by formatting it as a fixed fourteen-digit string in the default time
		// zone and cutting it by position. For example, "20090315142307" gives 2009, 3, 15, 14, 23
		// and 7. The month comes out 1..12 because the pattern is "MM".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String s = sdf.format(date);
		int yy = Integer.parseInt(s.substring(0, 4));
		int MM = Integer.parseInt(s.substring(4, 6));
		int d = Integer.parseInt(s.substring(6, 8));
		int h = Integer.parseInt(s.substring(8, 10));
		int m = Integer.parseInt(s.substring(10, 12));
		int ss = Integer.parseInt(s.substring(12));
		return CCROLL(yy, MM, d, h, m, ss, ra, dec, posangle);
	}

	/** calculates the value of the position angle from roll angle, time, and ra,dec
	 * @param year The year, e.g. 2009
	 * @param month The month, 1..12
	 * @param day The day, 1..31
	 * @param hour The hour, 0..23
	 * @param minute The minute, 0..59
	 * @param second The second, 0..59
	 * @param ra The right ascension
	 * @param dec The declination
	 * @param rollangle The roll angle
	 * @return position angle.
	 *  */
	public static double CCPOSA(int year, int month, int day, int hour, int minute, int second, double ra, double dec, double rollangle) {
		addCall("CCPOSA");
		addType("I");
		addlabel("TIME(1)");
		addValue(format(year));
		addType("I");
		addlabel("TIME(2)");
		addValue(format(month));
		addType("I");
		addlabel("TIME(3)");
		addValue(format(day));
		addType("I");
		addlabel("TIME(4)");
		addValue(format(hour));
		addType("I");
		addlabel("TIME(5)");
		addValue(format(minute));
		addType("I");
		addlabel("TIME(6)");
		addValue(format(second));
		addType("D");
		addlabel("RA");
		addValue(format(ra));
		addType("D");
		addlabel("DEC");
		addValue(format(dec));
		addType("D");
		addlabel("ROLL");
		addValue(format(rollangle));
		execute();
		int iret = getInt("IRET");
		if (iret != 0) {
			throw new FDException("CCPOSA: " + getReturnMessage(iret), iret);
		}
		// The 0.0 default is never returned: either the parse succeeds or an exception is thrown.
		double pos = 0.0;
		try {
			pos = getDouble("POSANG");
		} catch (NumberFormatException e) {
			log.info("Label POSANG not found -- yielded NumberFormatException. Normally means error occurred during subroutine call.");
			FDException fde = new FDException("CCPOSA: Number format exception parsing Flight Dynamics output");
			fde.initCause(e);
			throw fde;
		}
		return pos;
	}

	/** calculates the value of the position angle from roll angle, time, and ra,dec
	 * @param date The date and time
	 * @param ra The right ascension
	 * @param dec The declination
	 * @param rollangle The roll angle
	 * @return position angle
	 *  */
	public static double CCPOSA(Date date, double ra, double dec, double rollangle) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String s = sdf.format(date);
		int yy = Integer.parseInt(s.substring(0, 4));
		int MM = Integer.parseInt(s.substring(4, 6));
		int d = Integer.parseInt(s.substring(6, 8));
		int h = Integer.parseInt(s.substring(8, 10));
		int m = Integer.parseInt(s.substring(10, 12));
		int ss = Integer.parseInt(s.substring(12));
		return CCPOSA(yy, MM, d, h, m, ss, ra, dec, rollangle);
	}

	/** determines in how many intervals ObsWin is partitioned for a given point on the sky.
	 @param revno The revolution number
	 @param ra The right ascension, in radians
	 @param dec The declination, in radians
	 @param roll The roll angle, in radians
	 @param obser Compute intervals for observation or for exclusion
	 @return The number of visibility windows */
	public static int CCHKCN(int revno, double ra, double dec, double roll, boolean obser) {
		// This call builds its own SubroutineCall object and reads IRET and NINTS from that same
		// object, not from the shared call state used by the other wrappers.
		SubroutineCall call = new SubroutineCall();
		call.addCall("CCHKCN");
		call.addType("I");
		call.addlabel("IREV");
		call.addValue(format(revno));
		call.addType("D");
		call.addlabel("RA");
		call.addValue(format(ra));
		call.addType("D");
		call.addlabel("DEC");
		call.addValue(format(dec));
		call.addType("D");
		call.addlabel("ROLL");
		call.addValue(format(roll));
		// A boolean is sent with type "L", next to "I" for integers and "D" for doubles. Each
		// value is preceded by its type and its label.
		call.addType("L");
		call.addlabel("OBSER");
		call.addValue(format(obser));
		execute(call);
		int iret = call.getInt("IRET");
		if (iret != 0) {
			throw new FDException("CCHKCN: " + getReturnMessage(iret), iret);
		}
		// The count returned here bounds the interval numbers that can be passed on to CCGTIN.
		int nints = call.getInt("NINTS");
		return nints;
	}

	/** determines in how many intervals ObsWin is partitioned for a given point on the sky.
	 @param revno The revolution number
	 @param obser Compute intervals for observation or for exclusion
	 @param target The position; its ra,dec are passed in radians with a roll angle of 0
	 @return The number of visibility windows */
	public static int CCHKCN(Position target, int revno, boolean obser) {
		double ra = target.getRaRad();
		double dec = target.getDecRad();
		// The roll angle is fixed at 0 for this overload, so only the position's RA and DEC in
		// radians vary.
		double roll = 0.0;
		return CCHKCN(revno, ra, dec, roll, obser);
	}

	/**
	 * Takes a visibility window number (as obtained through CCHKCN), and returns the visibility start
	 * and end dates as an array of integers, in this format:
	 * <ul>
	 * <li> [0] year <li> [1] month (1-12) <li> [2] day <li> [3] hour <li> [4] minute 
	 * <li> [5] second <li> [6] end visibility year <li> [7] month <li> [8] day 
	 * <li> [9] hour <li> [10] minute <li> [11] second
	 * </ul>
	 * @param intval The index number of the visibility interval
	 * @return [12] array containing 12 element containing the values above
	 * */
	static int[] CCGTIN_RAW(int intval) {
		SubroutineCall call = new SubroutineCall();
		call.addCall("CCGTIN");
		// A single labelled value is enough here; the interval number is the only input.
		call.addLabeledValue("INTVAL", intval);
		execute(call);
		int iret = call.getInt("IRET");
		if (iret != 0) {
			throw new FDException("CCGTIN: " + getReturnMessage(iret), iret);
		}
		// The layout is fixed: indices 0..5 hold the start date and 6..11 the end date, each as
		// year, month, day, hour, minute, second.
		int[] res = new int[12];
		try {
			res[0] = call.getInt("START(1)");
			res[1] = call.getInt("START(2)");
			res[2] = call.getInt("START(3)");
			res[3] = call.getInt("START(4)");
			res[4] = call.getInt("START(5)");
			res[5] = call.getInt("START(6)");
			res[6] = call.getInt("END(1)");
			res[7] = call.getInt("END(2)");
			res[8] = call.getInt("END(3)");
			res[9] = call.getInt("END(4)");
			res[10] = call.getInt("END(5)");
			res[11] = call.getInt("END(6)");
		} catch (NumberFormatException e) {
			log.info("NumberFormatException trying to get value for label. Normally happens after error in subroutine call.");
			FDException fde = new FDException("CCGTIN: Error parsing Flight Dynamics output (NumberFormatException).");
			fde.initCause(e);
			throw fde;
		}
		return res;
	}

	/**
	 * Takes a visibility window number (as obtained through CCHKCN), and returns the visibility start
	 * and end dates.
	 * @param intval The index number of the visibility interval
	 * @return an array of 2 dates, start and end date.
	 * */
	public static Date[] CCGTIN(int intval) {
		ISOCCalendar myCal = new ISOCCalendar();
		int[] res = CCGTIN_RAW(intval);
		Date[] interval = new Date[2];
		// Calendar months count from zero, so the 1..12 month returned by the library is lowered
		// by one. For example, START(2) = 3 becomes 2, which is March.
		myCal.set(res[0], res[1] - 1, res[2], res[3], res[4], res[5]);
		interval[0] = myCal.getTime();
		// The same calendar object is reused for the end date, and set overwrites every field that
		// carries a value. The start Date has already been taken, so reuse does not change it.
		myCal.set(res[6], res[7] - 1, res[8], res[9], res[10], res[11]);
		interval[1] = myCal.getTime();
		return interval;
	}

	/**
	 * DETERMINES THE ORIENTATION OF A SELECTED EVENLY SPACED GRID OF POINTINGS
	 * FOR A HEXAGONAL STARE PATTERN CENTERED AT A SELECTED BASE ATTITUDE
	 *
	 * @param ra
	 * @param dec
	 * @param roll
	 * @param year
	 * @param month
	 * @param day
	 * @param hour
	 * @param minute
	 * @param second
	 * @param distpt
	 * @param startp
	 * @param numpts
	 * @return [numpts][3] array containing the ra, dec, position angle for each point in the pattern.
	 */
	static double[][] DDTHEX(double ra, double dec, double roll, int year, int month, int day, int hour, int minute, int second,
			double distpt, int startp, int numpts) {
		addCall("DDTHEX");
		addType("D");
		addlabel("RA1X");
		addValue(format(ra));
		addType("D");
		addlabel("DEC1X");
		addValue(format(dec));
		addType("D");
		addlabel("ROLL");
		addValue(format(roll));
		addType("I");
		addlabel("REFTI(1)");
		addValue(format(year));
		addType("I");
		addlabel("REFTI(2)");
		addValue(format(month));
		addType("I");
		addlabel("REFTI(3)");
		addValue(format(day));
		addType("I");
		addlabel("REFTI(4)");
		addValue(format(hour));
		addType("I");
		addlabel("REFTI(5)");
		addValue(format(minute));
		addType("I");
		addlabel("REFTI(6)");
		addValue(format(second));
		addType("D");
		addlabel("DISTPT");
		addValue(format(distpt));
		addType("I");
		addlabel("STARTP");
		addValue(format(startp));
		addType("I");
		addlabel("NUMPTS");
		addValue(format(numpts));
		execute();
		// The array is sized from the requested numpts, not from anything the library reports.
		// Every one of the numpts labelled triples must therefore be present, or the loop below
		// throws.
		double[][] res = new double[numpts][];
		// The pattern "0000" pads the index to the four digits used in the output labels.
		DecimalFormat df = new DecimalFormat("0000");
		// The return code is checked only after the result array has been allocated. A nonzero
		// code throws before any point is read.
		int iret = getInt("IRET");
		if (iret != 0) {
			throw new FDException("DDTHEX: " + getReturnMessage(iret), iret);
		}
		try {
			for (int i = 1; i <= numpts; i++) {
				double[] att = new double[3];
				// Output labels carry a four-digit, zero-padded, 1-based index. For example, i = 7
				// reads "RA(0007)", "DC(0007)" and "PA(0007)" and stores them at res[6].
				String n = df.format(i);
				att[0] = getDouble("RA(" + n + ")");
				att[1] = getDouble("DC(" + n + ")");
				att[2] = getDouble("PA(" + n + ")");
				res[i - 1] = att;
			}
		} catch (NumberFormatException e) {
			// Parse failures are logged as errors here because IRET was 0. The thrown exception
			// carries the message of the parse failure, not the exception as its cause.
			log.error("NumberFormatException trying to get value for label, shouldn't happen with return code 0 (was "+iret+"). Msg: " + e.getMessage(), e);
			throw new FDException("DDTHEX: Error parsing Flight Dynamics output (NumberFormatException: " + e.getMessage() + ").");
		}
		return res;

	}

	/**
	 * DETERMINES THE ORIENTATION OF A SELECTED EVENLY SPACED GRID OF POINTINGS
	 * FOR A HEXAGONAL STARE PATTERN CENTERED AT A SELECTED BASE ATTITUDE
	 *
	 * @param center The start attitude
	 * @param startPoint The first point to be calculated
	 * @param nOfPoints The number of points to be calculated
	 * @param distance The distance between two following points, in degrees
	 * @return An array of <b>nOfPoints</b> attitudes.
	 */
	public static FDAttitude[] DDTHEX(FDAttitude center, int startPoint, int nOfPoints, double distance) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String s = sdf.format(center.getRefTime());
		int yy = Integer.parseInt(s.substring(0, 4));
		int MM = Integer.parseInt(s.substring(4, 6));
		int d = Integer.parseInt(s.substring(6, 8));
		int h = Integer.parseInt(s.substring(8, 10));
		int m = Integer.parseInt(s.substring(10, 12));
		int ss = Integer.parseInt(s.substring(12));
		// The distance is given in degrees and converted to radians for DISTPT. The centre
		// attitude is passed in radians. Each returned point keeps the centre's reference time.
		double[][] pts = DDTHEX(center.getRaRad(), center.getDecRad(), center.getRollAngleRad(), yy, MM, d, h, m, ss, Math.toRadians(distance), startPoint, nOfPoints);
		FDAttitude[] hp = new FDAttitude[pts.length];
		for (int i = 0; i < hp.length; i++) {
			// Each returned angle is converted to degrees and passed through scale with 7 before
			// the attitude is built with a position angle.
			double ra = scale(Math.toDegrees(pts[i][0]) % 360, 7);
			double dec = scale(Math.toDegrees(pts[i][1]), 7);
			double pos = scale(Math.toDegrees(pts[i][2]), 7);
			FDAttitude a = new FDAttitude(ra, dec, center.getRefTime(), pos, FDAttitude.POSITION_ANGLE);
			hp[i] = a;
		}
		return hp;
	}

	/**
	 * Convert position angle to rotation pole posiion
	 * @param ra position ra
	 * @param dec position dec
	 * @param posang pposition angle
	 * @return [2] with rapol and decpol
	 */
	public static double[] DDTP2P(double ra, double dec, double posang) {
		addCall("DDTP2P");
		addType("D");
		addlabel("RACNT");
		addValue(format(ra));
		addType("D");
		addlabel("DECCNT");
		addValue(format(dec));
		addType("D");
		addlabel("POSANG");
		addValue(format(posang));
		execute();
		int iret = getInt("IRET");
		if (iret != 0) {
			throw new FDException("DDTP2P: " + getReturnMessage(iret), iret);
		}
		try {
			// RAPOL and DECPOL are returned in that order, as a two-element array.
			double rapol = getDouble("RAPOL");
			double decpol = getDouble("DECPOL");
			return new double[] {rapol,decpol};
		} catch (NumberFormatException e) {
			log.error("NumberFormatException trying to get value for label, shouldn't happen with return code 0 (was "+iret+"). Msg: " + e.getMessage(), e);
			throw new FDException("DDTP2P: Error parsing Flight Dynamics output (NumberFormatException: " + e.getMessage() + ").");
		}

	}
	/**
	 * Determines the orientation of a selected evenly spaced grid of pointings
	 * for a raster pattern starting at a selected base attitude and stepping
	 * about a rotation pole.
	 *
     * @param racnt R.A. of begin point in rad.
     * @param deccnt DEC of begin point in rad.
     * @param rapol R.A. of rotation pole in rad.
     * @param decpol DEC of rotation pole in rad.
     * @param roll ROLL ANGLE at begin point in rad.
     * @param year
     * @param month
     * @param day
     * @param hour
     * @param minute
     * @param second
     * @param nhoriz No. of points in the horizontal axis of the raster.
     * @param nverti No. of points in the vertical axis of the raster.
     * @param distpt Step size in rad.
     * @param startp Start raster point within a pattern.
     * @param numpts Number of raster points to calculate.
     * @return [numpts][3] containing RA,DEC,position angle
	 */
	static double[][] DDTRAS(double racnt, double deccnt,double rapol,double decpol,double roll, int year, int month, int day, int hour, int minute, int second,
			int nhoriz,int nverti,double distpt, int startp, int numpts) {
		addCall("DDTRAS");
		addType("D");
		addlabel("RACNT");
		addValue(format(racnt));
		addType("D");
		addlabel("DECCNT");
		addValue(format(deccnt));
		addType("D");
		addlabel("RAPOL");
		addValue(format(rapol));
		addType("D");
		addlabel("DECPOL");
		addValue(format(decpol));
		addType("D");
		addlabel("ROLL");
		addValue(format(roll));
		addType("I");
		addlabel("REFTI(1)");
		addValue(format(year));
		addType("I");
		addlabel("REFTI(2)");
		addValue(format(month));
		addType("I");
		addlabel("REFTI(3)");
		addValue(format(day));
		addType("I");
		addlabel("REFTI(4)");
		addValue(format(hour));
		addType("I");
		addlabel("REFTI(5)");
		addValue(format(minute));
		addType("I");
		addlabel("REFTI(6)");
		addValue(format(second));
		addType("I");
		addlabel("NHORIZ");
		addValue(format(nhoriz));
		addType("I");
		addlabel("NVERTI");
		addValue(format(nverti));
		addType("D");
		addlabel("DISTPT");
		addValue(format(distpt));
		addType("I");
		addlabel("STARTP");
		addValue(format(startp));
		addType("I");
		addlabel("NUMPTS");
		addValue(format(numpts));
		execute();
		double[][] res = new double[numpts][];
		DecimalFormat df = new DecimalFormat("0000");
		int iret = getInt("IRET");
		if (iret != 0) {
			throw new FDException("DDTRAS: " + getReturnMessage(iret), iret);
		}
		// This loop has no handler for parse failures, so a NumberFormatException from getDouble
		// reaches the caller unwrapped.
		for (int i = 1; i <= numpts; i++) {
			double[] att = new double[3];
			String n = df.format(i);
			att[0] = getDouble("RA(" + n + ")");
			att[1] = getDouble("DC(" + n + ")");
			att[2] = getDouble("PA(" + n + ")");
			res[i - 1] = att;
		}
		return res;
	}

	/**
	 * DDTRAS DETERMINES THE ORIENTATION OF A SELECTED EVENLY SPACED GRID OF POINTINGS
	 * FOR A RASTER PATTERN STARTING AT A SELECTED BASE ATTITUDE
	 *
	 * @param center The start attitude
	 * @param pole The pole of the rotation
	 * @param nHorizontal Number of points in the horizontal axis
	 * @param nVertical Number of points in the vertical axis
	 * @param startPoint The point from which to start generate the list.
	 * @param nOfPoints The number of points to generate
	 * @param distance The angular distance between two following points, in degrees
	 * @return An array of <b>nOfPoints</b> attitudes.
	 */
	public static FDAttitude[] DDTRAS(FDAttitude center, Position pole,int nHorizontal,int nVertical,int startPoint, int nOfPoints, double distance) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String s = sdf.format(center.getRefTime());
		int yy = Integer.parseInt(s.substring(0, 4));
		int MM = Integer.parseInt(s.substring(4, 6));
		int d = Integer.parseInt(s.substring(6, 8));
		int h = Integer.parseInt(s.substring(8, 10));
		int m = Integer.parseInt(s.substring(10, 12));
		int ss = Integer.parseInt(s.substring(12));
		double[][] pts = DDTRAS(center.getRaRad(), center.getDecRad(),pole.getRaRad(),pole.getDecRad(), center.getRollAngleRad(), yy, MM, d, h, m, ss, nHorizontal,nVertical,Math.toRadians(distance), startPoint, nOfPoints);
		FDAttitude[] hp = new FDAttitude[pts.length];
		for (int i = 0; i < hp.length; i++) {
			// Unlike the hexagon variant, only the position angle goes through scale here. RA and
			// DEC are converted without it.
			double ra = Math.toDegrees(pts[i][0]) % 360;
			double dec = Math.toDegrees(pts[i][1]);
			double pos = scale(Math.toDegrees(pts[i][2]), 7);
			FDAttitude a = new FDAttitude(ra, dec, center.getRefTime(), pos, FDAttitude.POSITION_ANGLE);
			hp[i] = a;
		}
		return hp;
	}
	
	/**
	 * DETERMINES THE ORIENTATION OF A SELECTED EVENLY SPACED GRID OF POINTINGS
	 * FOR A GPS-LINE SCAN PATTERN CENTERED AT A SELECTED GALACTIC CENTER
	 * DIRECTION WITH POINTINGS ALONG LINES IN THE GALACTIC PLANE.
	 *
	 * @param ragc
	 * @param decgc
	 * @param ragp
	 * @param decgp
	 * @param roll
	 * @param year
	 * @param month
	 * @param day
	 * @param hour
	 * @param minute
	 * @param second
	 * @param gplon
	 * @param inclin
	 * @param stpsiz
	 * @param numstp
	 * @param startp
	 * @param numpts
	 * @return [numpts][3] array containing the ra, dec, position angle for each point in the pattern.
	 */
	static double[][] DDTGPS(double ragc, double decgc, double ragp, double decgp, double roll, int year, int month, int day, int hour, int minute, int second, double gplon,
			double inclin, double stpsiz, int numstp, int startp, int numpts) {
		addCall("DDTGPS");
		addType("D");
		addlabel("RAGC");
		addValue(format(ragc));
		addType("D");
		addlabel("DECGC");
		addValue(format(decgc));
		addType("D");
		addlabel("RAGP");
		addValue(format(ragp));
		addType("D");
		addlabel("DECGP");
		addValue(format(decgp));
		addType("D");
		addlabel("ROLL");
		addValue(format(roll));
		addType("I");
		addlabel("REFTI(1)");
		addValue(format(year));
		addType("I");
		addlabel("REFTI(2)");
		addValue(format(month));
		addType("I");
		addlabel("REFTI(3)");
		addValue(format(day));
		addType("I");
		addlabel("REFTI(4)");
		addValue(format(hour));
		addType("I");
		addlabel("REFTI(5)");
		addValue(format(minute));
		addType("I");
		addlabel("REFTI(6)");
		addValue(format(second));
		addType("D");
		addlabel("GPLON1");
		addValue(format(gplon));
		addType("D");
		addlabel("INCLIN");
		addValue(format(inclin));
		addType("D");
		addlabel("STPSIZ");
		addValue(format(stpsiz));
		addType("I");
		addlabel("NUMSTP");
		addValue(format(numstp));
		addType("I");
		addlabel("STARTP");
		addValue(format(startp));
		addType("I");
		addlabel("NUMPTS");
		addValue(format(numpts));
		execute();
		double[][] res = new double[numpts][];
		DecimalFormat df = new DecimalFormat("0000");
		int iret = getInt("IRET");
		if (iret != 0) {
			throw new FDException("DDTGPS: " + getReturnMessage(iret), iret);
		}
		// This loop has no handler for parse failures, so a NumberFormatException from getDouble
		// reaches the caller unwrapped.
		for (int i = 1; i <= numpts; i++) {
			double[] att = new double[3];
			String n = df.format(i);
			att[0] = getDouble("RA(" + n + ")");
			att[1] = getDouble("DC(" + n + ")");
			att[2] = getDouble("PA(" + n + ")");
			res[i - 1] = att;
		}
		return res;

	}

	/**
	 * DETERMINES THE ORIENTATION OF A SELECTED EVENLY SPACED GRID OF POINTINGS
	 * FOR A GPS-LINE SCAN PATTERN
	 *
	 * @param galacticCentre The position to use as the galactic centre
	 * @param galacticPole The position to use as the north galactic pole
	 * @param rollAngle The roll angle, in degrees
	 * @param refTime The reference date for the roll angle
	 * @param startPoint The first point made available in the output array
	 * @param nPoints The number of points made available in the output array
	 * @param patternNumber The pattern number, starting at 1; the line longitude is shifted by (patternNumber - 1) * phaseShift
	 * @param phaseShift The phase shift between two GPS lines, in degrees
	 * @param inclination The inclination for the GPS lines, relatively the Galactic plane, in degrees
	 * @param distance The angular distance between two points of the same line, in degrees
	 * @param legPoints The length of the scanning leg
	 * @return An array of the requested scan points
	 */
	public static FDAttitude[] DDTGPS(Position galacticCentre, Position galacticPole, double rollAngle, Date refTime, int startPoint, int nPoints, int patternNumber, double phaseShift,
			double inclination, double distance, int legPoints) {
		double ragc = galacticCentre.getRaRad();
		double decgc = galacticCentre.getDecRad();
		double ragp = galacticPole.getRaRad();
		double decgp = galacticPole.getDecRad();
		// The roll, inclination and step size arrive in degrees and are converted to radians. The
		// galactic centre and pole positions are read directly in radians.
		double roll = Math.toRadians(rollAngle);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String s = sdf.format(refTime);
		int year = Integer.parseInt(s.substring(0, 4));
		int month = Integer.parseInt(s.substring(4, 6));
		int day = Integer.parseInt(s.substring(6, 8));
		int hour = Integer.parseInt(s.substring(8, 10));
		int minute = Integer.parseInt(s.substring(10, 12));
		int second = Integer.parseInt(s.substring(12));
		// The line longitude moves by phaseShift degrees for each pattern after the first, and
		// wraps at 360 before the conversion to radians. For example, patternNumber 4 with
		// phaseShift 150 gives 450, which becomes 90. Java's % keeps the sign, so patternNumber 0
		// with phaseShift 150 stays at -150.
		double gplon = (patternNumber - 1) * phaseShift;
		gplon %= 360;
		gplon = Math.toRadians(gplon);
		double inclin = Math.toRadians(inclination);
		double stpsiz = Math.toRadians(distance);
		// The leg length is passed as NUMSTP, and startPoint and nPoints select which points of
		// the pattern come back. The result has exactly nPoints rows.
		double[][] ratt = DDTGPS(ragc, decgc, ragp, decgp, roll, year, month, day, hour, minute, second, gplon, inclin, stpsiz, legPoints, startPoint, nPoints);
		FDAttitude[] att = new FDAttitude[ratt.length];
		for (int i = 0; i < att.length; i++) {
			// Here the value is wrapped at 360 after conversion to degrees. The result keeps the
			// sign of the converted value.
			double ra = Math.toDegrees(ratt[i][0]) % 360;
			double dec = Math.toDegrees(ratt[i][1]);
			double posAng = Math.toDegrees(ratt[i][2]);
			att[i] = new FDAttitude(ra, dec, refTime, posAng, FDAttitude.POSITION_ANGLE);
		}
		return att;
	}

	/**
	 * Maps library return codes to text for exception messages. Codes 16 to 19, and any code above
	 * 20, fall through to "Unknown return code".
	 */
	private static String getReturnMessage(int ret) {
		switch (ret) {
		case 0:
			return "Successful call";
		case 1:
			return "Initialisation failed";
		case 2:
			return "Unable to open the requested input file(s)";
		case 3:
			return "Invalid right ascension specified for the attitude";
		case 4:
			return "Invalid declination specified for the attitude";
		case 5:
			return "Invalid position angle specified for the attitude";
		case 6:
			return "Invalid roll angle specified for the attitude";
		case 7:
			return "Invalid interval specified";
		case 8:
			return "Revolution index too early for the available orbit information";
		case 9:
			return "Revolution index too late for the available orbit information";
		case 10:
			return "Time too early for the available orbit information";
		case 11:
			return "Time too late for the available orbit information";
		case 12:
			return "Invalid number for first pointing";
		case 13:
			return "Invalid number of pointings";
		case 14:
			return "Invalid number of legs";
		case 15:
			return "Not enough space in output arrays";

		case 20:
			return "Cannot convert RA-DEC-POS to pole RA-DEC";
			
		default:
			return "Unknown return code";
		}
	}

}
