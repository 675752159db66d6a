package esa.isoc.fd.lib;

import esa.isoc.fd.FDException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class is an interface to specific LIBORB routines.
 */
public class LIBORB_INT extends AbstractLib {
    /** Index of the revolution start in the array returned from REVDAT. */
    public static final int REV_START = 0;
    /** Index of the revolution end in the array returned from REVDAT. */
    public static final int REV_END   = 1;

    /**
     * Only static methods exist, so the class is never instantiated.
     */
    private LIBORB_INT() { }

    /**
     * Executes JD2000 for the specified Date, and returns the MJDate.
     *
     * @param time
     *            the date to convert to MJDate
     */
    public static double JD2000(Date time) {
        // Arguments are built up by a series of static calls and results are read back by label.
        // The whole build, execute and read sequence is held under one lock so that calls from
        // other threads cannot interleave with it.
        synchronized (getBinaryMutex()) {
            // A pattern-less SimpleDateFormat uses the JVM default time zone, so the fields passed
            // below are local wall-clock values. The same Date gives a different MJDate under a
            // different default zone.
            SimpleDateFormat sdf = new SimpleDateFormat();

            addCall("JD2000");

            // argument list "MJDATE = JD2000(YEAR,MONTH,DAY,HOUR,MINUTE,SECOND)"
            addType("I"); addlabel("YEAR");
            sdf.applyPattern("yyyy");
            addValue(sdf.format(time));

            addType("I"); addlabel("MONTH");
            sdf.applyPattern("MM");
            addValue(sdf.format(time));

            addType("I"); addlabel("DAY");
            sdf.applyPattern("dd");
            addValue(sdf.format(time));

            addType("I"); addlabel("HOUR");
            sdf.applyPattern("HH");
            addValue(sdf.format(time));

            addType("I"); addlabel("MINUTE");
            sdf.applyPattern("mm");
            addValue(sdf.format(time));

            // SECOND is the only double argument, since it keeps the sub-second part; the other
            // fields go as integers.
            addType("D"); addlabel("SECOND");
            sdf.applyPattern("ss.SSS");
            addValue(sdf.format(time));

            execute();

            // MJDATE is read back by label after execute; it is the routine's only output here.
            return getDouble("MJDATE");
        }
    }

    /**
     * Executes DJ2000 for the specified MJDate, and returns the Date.
     */
    public static Date DJ2000(double mjd) {
        synchronized (getBinaryMutex()) {
            addCall("DJ2000");

            addType("D"); addlabel("MJDATE");
            addValue(format(mjd));

            execute();

            DecimalFormat df = new DecimalFormat("0000", DecimalFormatSymbols.getInstance(Locale.ROOT));
            StringBuffer d = new StringBuffer();
            d.append(getInt("YEAR")); d.append("/");
            // Month, day, hour and minute are zero-padded to two digits, for example 3 becomes
            // "03". The year was appended as a plain integer above.
            df.applyPattern("00");
            d.append(df.format(getInt("MONTH"))); d.append("/");
            d.append(df.format(getInt("DAY"))); d.append(" ");
            d.append(df.format(getInt("HOUR"))); d.append(":");
            d.append(df.format(getInt("MINUTE"))); d.append(":");

            // The built string must match the pattern on the next parse exactly, so separators and
            // field widths here have to stay in step with that pattern.
            df.applyPattern("00.000");
            d.append(df.format(getDouble("SECOND")));

            // Parsing also uses the default time zone, matching JD2000, so a round trip through
            // both methods is consistent only while the default zone stays unchanged.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            try {
                return sdf.parse(d.toString());
            } catch (ParseException e) {
                // ParseException is wrapped as an unchecked exception, so callers of DJ2000 do not
                // need to declare it.
                throw new RuntimeException("Can't parse " + d.toString() + " to a valid Date");
            }
        }
    }

    /**
     * Executes DATREV for the specified MJDate, and return the
     * corresponding revolution number.
     *
     * @param mjd
     *            the Mission Julian Date.
     */
    public static int DATREV(double mjd) {
        synchronized (getBinaryMutex()) {
            addCall("DATREV");

            addType("D"); addlabel("MJDATE");
            addValue(format(mjd));

            // argument list DATREV(LIB$RVNFIL,MJDATE,ULINE,REV,IRET)
            // Return variables defined ULINE,REV,IRET

            execute();

            // Any non-zero IRET aborts with FDException carrying the numeric code. A code without
            // a case below leaves no text, but the code itself is still passed on.
            int iret = getInt("IRET");
            if (iret != 0) {
                String msg = null;
                switch(iret) {
                case 1: msg = "MJDATE is too early (outside the interval for which orbit information is available"; break;
                case 2: msg = "MJDATE is too late (outside the interval for which orbit information is available"; break;
                case 4: msg = "'FILE-UNIT' out of range [<1]"; break;
                case 6: msg = "Read error from revolution number file"; break;
                case 7: msg = "Revolution number file content is inconsistent"; break;
                }
                throw new FDException("DATREV: "+msg, iret);
            }

            return getInt("REV");
        }
    }

    /**
     * Executes DATREV for the specified Date, and return the
     * corresponding revolution number.
     *
     * @param date
     *            the date, converted to MJDate first.
     */
    public static int DATREV(Date date) {
        // This runs two separate library calls, each taking the mutex on its own, so the
        // conversion and the revolution lookup are not one atomic step.
        double mjd = JD2000(date);

        return DATREV(mjd);
    }

    /**
     * Executes REVDAT for the specified revolution. Returns starttime and
     * endtime of that particular revolution(MJDate).
     *
     * @param revNum
     *            the revolution number to compute MJDate for.
     * @return mjd[REV_START] start of the revolution as MJDate [REV_END] end of
     *         the revolution as MJDate.
     */
    public static double[] REVDAT(int revNum) {
        synchronized (getBinaryMutex()) {
            addCall("REVDAT");

            addType("I"); addlabel("REV");
            addValue(format(revNum));

            // argument list REVDAT(LIB$RVNFIL,REV,ULINE,TS,TE,IRET)
            //
            // Return variables defined ULINE,TS,TE,IRET
            //
            // TS  = MJD revolution start       [.d]
            // TE  = MJD revolution end         [.d]
            // REV = revolution number
            // IRET= return code

            execute();

            // The same return-code handling as DATREV applies; TS and TE are read only after IRET
            // is zero.
            int iret = getInt("IRET");
            if (iret != 0) {
                String msg = null;
                switch(iret) {
                case 1: msg = "MJDATE is too early (outside the interval for which orbit information is available"; break;
                case 2: msg = "MJDATE is too late (outside the interval for which orbit information is available"; break;
                case 4: msg = "'FILE-UNIT' out of range [<1]"; break;
                case 6: msg = "Read error from revolution number file"; break;
                case 7: msg = "Revolution number file content is inconsistent"; break;
                }
                throw new FDException("REVDAT: "+msg, iret);
            }

            double revStart = getDouble("TS");
            double revEnd = getDouble("TE");

            // Callers must index with REV_START and REV_END; the order of these two assignments
            // does not matter.
            double[] mjd = new double[2];
            mjd[REV_END] = revEnd;
            mjd[REV_START] = revStart;

            return mjd;
        }
    }

    /**
     * Execute a call to the LIB routine ORBITA. This routine calculate a
     * satellite orbit position and velocity vector using a cubic polynomial
     * interpolator for the positions and velocities in compressed orbits.
     * Alternatively also a satellite antenna direction in the ECR frame can be
     * calculated, by adding the constant vector ANTENN, defined in the file
     * $SPAS$<SATNAME>SSPBOL.COM.
     *
     * @param mjd
     *            Modified Julian Date of the calculation [.DAYS], from which
     *            also the calculated revolution number can be derived.
     * @param code
     *            Integer code, which determines which type of satellite
     *            position and/or velocity is to be calculated
     *            <ul>
     *            <li><b>0</b> calculate satellite position and velocity vector
     *            <li><b>1</b> calculate satellite antenna direction (AXP VMS
     *            only) <li><b>2</b> calculate both satellite position and velocity
     *            vector and antenna direction (AXP VMS only)
     *            </ul>
     * @return an 8 element array: result[0] satellite numeric identifier
     *         (integer type), result[1..3] satellite X, Y, Z coordinates [m],
     *         result[4..6] satellite VX, VY, VZ velocity vector components
     *         [m/s], result[7] time duration in revolutions since the last
     *         known revolution border [.revolutions]
     * @throws FDException
     *             on execution errors.
     */
    public static double[] ORBITA(double mjd, int code) {
        synchronized (getBinaryMutex()) {

            addCall("ORBITA");

            addType("D"); addlabel("MJDATE");
            addValue(format(mjd));

            // Only SATNUM, X and DREV are read back, so the antenna vector produced for codes 1
            // and 2 never reaches the caller.
            addType("I"); addlabel("CODE");
            addValue(format(code));

            // argument list ORBITA(LIB$RVNFIL,LIB$ORBFIL,MJDATE,LIB$VSATPVCT,
            //                      CODE,SATNUM,X,LIB$VANTVCT,DREV,ITAB,ILOG,IRET)
            // Return variables defined SATNUM,X,LIB$VANTVCT,DREV,ULINE,IRET

            // MJDATE = time for which position and/or antenna vector is
            // computed [.d]
            // LIB$VSATPVCT= satellite position and velocity vector
            // (input and output)
            // CODE = integer code, which determines which type of satellite
            // position and/or velocity is to be calculated
            // 0 = calculate satellite position and velocity vector
            // 1 = calculate satellite antenna direction (VMS only)
            // 2 = calculate both satellite position and velocity vector
            // and antenna direction (VMS only)
            //
            // SATNUM = satellite identifier
            // X = satellite position vector [.m]
            // LIB$VANTVCT = satellite antenna vector [.m]
            // DREV = time since last revolution border [.revolutions]

            execute();

            // The array is filled only on success; when IRET is non-zero nothing is returned and
            // FDException is thrown instead.
            double[] result = new double[8];
            int iret = getInt("IRET");
            if (iret != 0) {
                String msg = null;
                switch(iret) {
                case 1: msg = "MJDATE is too early (outside the interval for which orbit information is available"; break;
                case 2: msg = "MJDATE is too late (outside the interval for which orbit information is available"; break;
                case 3: msg = "Wrong value of 'CODE'"; break;
                case 4: msg = "'FILE-UNIT' out of range [<1]"; break;
                case 6: msg = "Read error from compressed orbit file"; break;
                case 7: msg = "Compressed orbit file content is inconsistent"; break;
                }
                throw new FDException("ORBITA: "+msg, iret);
            }

            // Get results.
            result[0] = getInt("SATNUM");
            // X(1) to X(3) are the position in metres and X(4) to X(6) the velocity in metres per
            // second, which gives result[1..3] and result[4..6].
            result[1] = getDouble("X(1)");
            result[2] = getDouble("X(2)");
            result[3] = getDouble("X(3)");
            result[4] = getDouble("X(4)");
            result[5] = getDouble("X(5)");
            result[6] = getDouble("X(6)");
            result[7] = getDouble("DREV");

            return result;
        }
    }

    /**
     * Execute a call to the LIB routine GJ2EFS Transformation of a J2000 frame
     * position vector at the specified epoch into its equivalent vector in EFS
     * coordinates.
     *
     * @param mjd
     *            Modified Julian Date [.DAYS]
     * @param xj1
     *            J2000 position vector X component [m]
     * @param xj2
     *            J2000 position vector Y component [m]
     * @param xj3
     *            J2000 position vector Z component [m]
     * @return an xEFS - array of 3 elements EFS position vector components. [m]
     * @throws FDException
     *             on execution errors.
     */
    public static double[] GJEFS(double mjd, double xj1, double xj2, double xj3) {
        synchronized (getBinaryMutex()) {

            // The Java method is named GJEFS but the routine called is GJ2EFS.
            addCall("GJ2EFS");

            addType("D"); addlabel("MJDATE");
            addValue(format(mjd));

            // The J2000 vector goes in under the labels X(1) to X(3), and the EFS result is read
            // from XEFS(1) to XEFS(3).
            addType("D"); addlabel("X(1)");
            addValue(format(xj1));

            addType("D"); addlabel("X(2)");
            addValue(format(xj2));

            addType("D"); addlabel("X(3)");
            addValue(format(xj3));

            // argument list GJ2EFS(MJDATE,X,XEFS)
            // Return variables defined XEFS

            execute();

            double[] result = new double[3];
            result[0] = getDouble("XEFS(1)");
            result[1] = getDouble("XEFS(2)");
            result[2] = getDouble("XEFS(3)");

            return result;
        }
    }

    /**
     * Execute a call to the LIB routine GEOLAT. To transform Earth Fixed
     * Coordinates (satellite) into geographical longitude, latitude and height.
     *
     * @param xj1
     *            satellite position vector X component; 'EF Cartesian Earth
     *            orbital frame' [m]
     * @param xj2
     *            satellite position vector Y component [m]
     * @param xj3
     *            satellite position vector Z component [m]
     * @return a double array containing 3 elements: result[0] satellite
     *         longitude [.degrees], result[1] satellite latitude [.degrees],
     *         result[2] satellite altitude [.m]
     * @throws FDException
     *             on execution errors.
     */
    public static double[] GEOLAT(double xj1, double xj2, double xj3) {
        // Unlike the routines above, no IRET is read here; the three values are returned as the
        // routine leaves them.
        synchronized (getBinaryMutex()) {
            addCall("GEOLAT");

            // argument list GEOLAT(XEFS,LONG,LAT)
            // Return variables defined LONG,LAT
            addType("D"); addlabel("XEFS(1)");
            addValue(format(xj1));

            addType("D"); addlabel("XEFS(2)");
            addValue(format(xj2));

            addType("D"); addlabel("XEFS(3)");
            addValue(format(xj3));

            execute();

            double[] result = new double[3];
            result[0] = getDouble("LONG");
            result[1] = getDouble("LAT");
            // HEIGHT is read in addition to the LONG and LAT named in the argument-list comment,
            // and it fills result[2].
            result[2] = getDouble("HEIGHT");

            return result;
        }
    }

}
