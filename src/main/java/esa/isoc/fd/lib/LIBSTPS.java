package esa.isoc.fd.lib;

import esa.isoc.fd.FDException;

/**
 * Static wrapper around the slew prediction routines. SLINIT has to run before the other calls,
 * and every call holds the binary mutex for its full build, execute and read sequence.
 */
public class LIBSTPS extends AbstractLib {    

    /**
     * Written only by SLINIT inside the mutex and read only through isInitialized under the same
     * mutex.
     */
    static boolean s_initialized = false;
    /**
     * Always passed as false to the OUTFLG logical argument of SLINIT, SLEWTM, SLWTIM, SLWERR and
     * SLWDOG.
     */
    static final boolean OUTFLG = false;

    /**
     * IRET values shared by SLEWTM and SLWTIM: 0 is a clean slew, 1 is a warning with the full
     * result still read, and 8 is a constraint violation.
     */
    public static final int SLEWOK         = 0;
    public static final int SLEWWARN       = 1;
    public static final int SLEWCONSTRAINT = 8;

    /**
     * Passed as the ISTAT input of SLEWTM and SLWTIM; it is always 0.
     */
    static final int ISTAT = 0;

    /**
     * Only static methods exist, so the class is never instantiated.
     */
    private LIBSTPS() { }

    /**
     * Initialize the libstps library. You have to call this before using any of
     * the other methods. The libstps library keeps some global data, this data
     * may  be updated with the <code>outflg</code> option.
     *
     * @throws FDException
     *             if no data files can be found or an error occurred
     *             libstps-side.
     */
    public static void SLINIT() {
        synchronized (getBinaryMutex()) {
            // argument list "ISTAT = SLINIT(OUTFLG)"
            addCall("SLINIT");

            addType("L"); addlabel("OUTFLG");
            addValue(format(OUTFLG));

            execute();

            int iret = getInt("IRET");
            // Marked as initialized even when an error code is returned
            s_initialized = true;
            
            // Because the flag is set before this check, isInitialized() reports that SLINIT was
            // attempted, not that it succeeded; after a failed SLINIT it still returns true.
            if (iret != 0) {
                // Any code other than 1 keeps this default text; the numeric code still goes into
                // the exception.
                String msg = "Uknown return code";
                switch(iret) {
                case 1: msg = "Failed. Error reading internal files."; break;
                }
                throw new FDException("SLINIT: "+msg, iret);
            }
        }
    }


    public static boolean isInitialized() {
        // The read is taken under the same mutex that SLINIT writes under, so a value set on
        // another thread is seen here.
        synchronized (getBinaryMutex()) {
            return s_initialized;
        }
    }
    

    /**
     * @param mjdate
     *            time [.days]
     * @param sQ
     *            array with 4 elements, start quaternion J2000 [.deg]
     * @param tQ
     *            array with 4 elements, target quaternion J2000 [.deg]
     * @return the slew result
     */
    public static SlewResult SLEWTM(double mjdate, double[] sQ, double[] tQ) {
        // Both arrays need at least four elements, in the order of the eight-argument overload.
        // Java monitors are reentrant, so taking the mutex again in that overload does not block.
        synchronized (getBinaryMutex()) {
            return SLEWTM(
                          mjdate,
                          sQ[0], sQ[1], sQ[2], sQ[3],
                          tQ[0], tQ[1], tQ[2], tQ[3]
                          );
        }
    }

    /**
     * Predict Slewing manoeuvre, computes the slewing profile for a user
     * defined initial and final spacecraft inertial spacecraft attitudes.
     *
     * The returned result has an input consisting of four doubles to represent
     * the J2000 attitude. This attitude is to be represent in quaternions.
     *
     * The function should be called by calling slinit first.
     *
     * @param mjdate
     *            time [.days]
     * @param irax
     *            start quaternion J2000 [.deg]
     * @param idecx
     *            start quaternion J2000 [.deg]
     * @param iraz
     *            start quaternion J2000 [.deg]
     * @param idecz
     *            start quaternion J2000 [.deg]
     * @param trax
     *            target quaternion J2000 [.deg]
     * @param tdecx
     *            target quaternion J2000 [.deg]
     * @param traz
     *            target quaternion J2000 [.deg]
     * @param tdecz
     *            target quaternion J2000 [.deg]
     * @return the slew result.
     */
    public static SlewResult SLEWTM(
                                    double mjdate,
                                    double irax, double idecx, double iraz, double idecz,
                                    double trax, double tdecx, double traz, double tdecz
                                    ) {
        synchronized (getBinaryMutex()) {
            // argument list "SLEWTM(MJDATE,STATT,FIATT,ISTAT,&SLWDUR,&ACCTIM,
            //                       &MAXRAT,&SLWAM,LOATT,HIATT,CLOSESLW,
            //                       &ICSUN,&ICEARTH,&ICMOON,IRET)"

            addCall("SLEWTM");

            addType("D"); addlabel("MJDATE");  // days
            addValue(format(mjdate));

            addType("D"); addlabel("STATT(1)"); // deg
            addValue(format(irax));

            addType("D"); addlabel("STATT(2)"); // deg
            addValue(format(idecx));

            addType("D"); addlabel("STATT(3)"); // deg
            addValue(format(iraz));

            addType("D"); addlabel("STATT(4)"); // deg
            addValue(format(idecz));

            addType("D"); addlabel("FIATT(1)"); // deg
            addValue(format(trax));

            addType("D"); addlabel("FIATT(2)"); // deg
            addValue(format(tdecx));

            addType("D"); addlabel("FIATT(3)"); // deg
            addValue(format(traz));

            addType("D"); addlabel("FIATT(4)"); // deg
            addValue(format(tdecz));

            // ISTAT and OUTFLG follow the attitudes; both are constants of this class.
            addType("I"); addlabel("ISTAT");
            addValue(format(ISTAT));

            addType("L"); addlabel("OUTFLG");
            addValue(format(OUTFLG));

            execute();

            int iret = getInt("IRET");
            
            // A constraint violation is returned, not thrown. Only the Sun, Earth and Moon flags
            // are read; duration, rates and bound attitudes are not part of this result.
            if(iret == SLEWCONSTRAINT) {
                // Angle violated
                int icSun1 = getInt("ICSUN(1)");
                int icEarth1 = getInt("ICEAR(1)");
                int icMoon1 = getInt("ICMON(1)");

                int icSun2 = getInt("ICSUN(2)");
                int icEarth2 = getInt("ICEAR(2)");
                int icMoon2 = getInt("ICMON(2)");

                int icSun3 = getInt("ICSUN(3)");
                int icEarth3 = getInt("ICEAR(3)");
                int icMoon3 = getInt("ICMON(3)");
                
                return new SlewResult(iret, mjdate, icSun1, icEarth1, icMoon1,
                icSun2, icEarth2, icMoon2, icSun3, icEarth3, icMoon3, "SLEWTM");
            }
            else if (iret != SLEWOK && iret != SLEWWARN) {
                String msg = null;
                switch (iret) {
                case 2: msg = "Unable to open/load required data file(s) internal to the slew prediction software";
                    break;
                case 3: msg = "Initialisation not properly done."; break;
                case 4: msg = "Start attitude not correctly defined"; break;
                case 5: msg = "Target attitude not correctly defined"; break;
                case 7: msg = "Invalid mission status"; break;
                case 9:
                    msg = "Manoeuvre interval outside of range of internal data files";
                    break;
                // Codes not listed, including 6, get this generic text; the code itself is kept in
                // the exception.
                default: msg = "Uknown return code"; break;
                }
                throw new FDException("SLEWTM: " + msg, iret);
            }
           
            // Reached only for IRET 0 or SLEWWARN, so all output labels are expected to be filled.
            double slwDur = getDouble("SLWDUR");
            double accTime = getDouble("ACCTIM");
            double maxrate = getDouble("MAXRAT");
            double slwAmp1 = getDouble("SLWAM(1)");
            double slwAmp2 = getDouble("SLWAM(2)");
            double slwAmp3 = getDouble("SLWAM(3)");

            double uRaX = getDouble("LOATT(1)");
            double uDecX = getDouble("LOATT(2)");
            double uRaZ = getDouble("LOATT(3)");
            double uDecZ = getDouble("LOATT(4)");

            double oRaX = getDouble("HIATT(1)");
            double oDecX = getDouble("HIATT(2)");
            double oRaZ = getDouble("HIATT(3)");
            double oDecZ = getDouble("HIATT(4)");

            boolean clLoop = getBool("CLOSESLW");

            int icSun1 = getInt("ICSUN(1)");
            int icEarth1 = getInt("ICEAR(1)");
            int icMoon1 = getInt("ICMON(1)");

            int icSun2 = getInt("ICSUN(2)");
            int icEarth2 = getInt("ICEAR(2)");
            int icMoon2 = getInt("ICMON(2)");

            int icSun3 = getInt("ICSUN(3)");
            int icEarth3 = getInt("ICEAR(3)");
            int icMoon3 = getInt("ICMON(3)");

            // Both the lower and upper bound attitudes and the three sets of constraint flags come
            // from this one SLEWTM call.
            return new SlewResult(iret, mjdate, slwDur, accTime, maxrate,
                                  slwAmp1, slwAmp2, slwAmp3, uRaX, uDecX,
                                  uRaZ, uDecZ, oRaX, oDecX, oRaZ, oDecZ,
                                  clLoop, icSun1, icEarth1, icMoon1, icSun2,
                                  icEarth2, icMoon2, icSun3, icEarth3, icMoon3, "SLEWTM");
        }
    }

    /**
     * Predict Slewing manoeuvre, computes the slewing profile for a user
     * defined initial and final spacecraft inertial spacecraft attitudes around
     * a specified axis.
     *
     * The returned result has an input consisting of four doubles to represent
     * the J2000 attitude. This attitude is to be represent in quaternions.
     *
     * @param mjdate
     *            time [.days]
     * @param irax
     *            start quaternion J2000 [.deg]
     * @param idecx
     *            start quaternion J2000 [.deg]
     * @param iraz
     *            start quaternion J2000 [.deg]
     * @param idecz
     *            start quaternion J2000 [.deg]
     * @param trax
     *            target quaternion J2000 [.deg]
     * @param tdecx
     *            target quaternion J2000 [.deg]
     * @param traz
     *            target quaternion J2000 [.deg]
     * @param tdecz
     *            target quaternion J2000 [.deg]
     * @return the slew result.
     */
    public static SlewResult SLWTIM(double mjdate, double irax, double idecx,
            double iraz, double idecz, double trax, double tdecx, double traz,
            double tdecz) {

        synchronized (getBinaryMutex()) {
            // argument list "FD$SLWTIM,MJDATE,STATT,FIATT,ISTAT,
            //                LIB$AXIS,LIB$ANGLE,SLWDUR,ACCR,MAXRAT,IRET")"
            addCall("SLWTIM");

            // days
            addType("D");
            addlabel("MJDATE");
            addValue(format(mjdate));

            // deg
            addType("D");
            addlabel("STATT(1)");
            addValue(format(irax));

            // deg
            addType("D");
            addlabel("STATT(2)");
            addValue(format(idecx));

            // deg
            addType("D");
            addlabel("STATT(3)");
            addValue(format(iraz));

            // deg
            addType("D");
            addlabel("STATT(4)");
            addValue(format(idecz));

            // deg
            addType("D");
            addlabel("FIATT(1)");
            addValue(format(trax));

            // deg
            addType("D");
            addlabel("FIATT(2)");
            addValue(format(tdecx));

            // deg
            addType("D");
            addlabel("FIATT(3)");
            addValue(format(traz));

            // deg
            addType("D");
            addlabel("FIATT(4)");
            addValue(format(tdecz));

            addType("I");
            addlabel("ISTAT");
            addValue(format(ISTAT));

            addType("L");
            addlabel("OUTFLG");
            addValue(format(OUTFLG));

            execute();

            int error = getInt("IRET");

            // Codes 0, 1 (warning) and 8 (constraint) all fall through to read the full result.
            // SLEWTM handles 8 differently and returns only the constraint flags for it.
            if (error != SLEWOK && error != SLEWWARN && error != SLEWCONSTRAINT) {
                String msg = null;

                String ERROR_2 = "unable to open/read required data file(s) internal to the slew prediction software";
                String ERROR_3 = "initialisation no properly done";

                String ERROR_4 = "start attitude not correctly defined";

                String ERROR_5 = "target attitude not correctly defined";

                String ERROR_7 = "invalid mission status";

                String ERROR_9 = "manoeuvre interval outside range of internal data files";
                switch (error) {
                case 2:
                    msg = ERROR_2;
                    break;

                case 3:
                    msg = ERROR_3;
                    break;

                case 4:
                    msg = ERROR_4;
                    break;

                case 5:
                    msg = ERROR_5;
                    break;

                case 7:
                    msg = ERROR_7;
                    break;

                case 9:
                    msg = ERROR_9;
                    break;

                default:
                    msg = "Unknown error code";
                    break;
                }

                // The message prefix is "SLEWTIM", not the routine name SLWTIM, which matters when
                // searching logs.
                throw new FDException("SLEWTIM: " + msg, error);
            }

            double slwDur = getDouble("SLWDUR");
            double accTime = getDouble("ACCTIM");
            double maxrate = getDouble("MAXRAT");
            // This routine returns a single slew angle under SLWANG, and unindexed ICSUN, ICEART
            // and ICMOON flags, instead of the three-element arrays read by SLEWTM.
            double slwAmp1 = getDouble("SLWANG");
            
            boolean clLoop = getBool("CLOSESLW");
            
            int icSun1 = getInt("ICSUN");
            int icEarth1 = getInt("ICEART");
            int icMoon1 = getInt("ICMOON");
            
            return new SlewResult(error, mjdate, slwDur, accTime, maxrate,
                    slwAmp1, clLoop, icSun1, icEarth1, icMoon1, "SLWTIM");            
        }
    }
    
    /**
     * Test the computed slew path for earth and sun constraint 
     * violations by sampling along the trajectory each minute .
     *
     * This call should be performed after a SLEWTM call.
     *
     * @param mjdate
     *            time [.days]
     * @param irax
     *            start quaternion J2000 [.deg]
     * @param idecx
     *            start quaternion J2000 [.deg]
     * @param iraz
     *            start quaternion J2000 [.deg]
     * @param idecz
     *            start quaternion J2000 [.deg]
     * @param trax
     *            target quaternion J2000 [.deg]
     * @param tdecx
     *            target quaternion J2000 [.deg]
     * @param traz
     *            target quaternion J2000 [.deg]
     * @param tdecz
     *            target quaternion J2000 [.deg]
     * @return the CLOSESLW flag
     */
    public static boolean SLWCSL(double mjdate,
                                 double irax, double idecx, double iraz, double idecz,
                                 double trax, double tdecx, double traz, double tdecz
                                 ) {
        synchronized (getBinaryMutex()) {
            // Unlike the other slew calls, no ISTAT or OUTFLG argument is passed here.
            addCall("SLWCSL");
            addType("D"); addlabel("MJDATE");
            addValue(format(mjdate));

            addType("D"); addlabel("STATT(1)");
            addValue(format(irax));

            addType("D"); addlabel("STATT(2)");
            addValue(format(idecx));

            addType("D"); addlabel("STATT(3)");
            addValue(format(iraz));

            addType("D"); addlabel("STATT(4)");
            addValue(format(idecz));

            addType("D"); addlabel("FIATT(1)");
            addValue(format(trax));

            addType("D"); addlabel("FIATT(2)");
            addValue(format(tdecx));

            addType("D"); addlabel("FIATT(3)");
            addValue(format(traz));

            addType("D"); addlabel("FIATT(4)");
            addValue(format(tdecz));

            execute();

            int error = getInt("IRET");

            // Any non-zero IRET throws with only the routine name as message, since no
            // code-to-text mapping exists for SLWCSL.
            if (error != 0) {
                throw new FDException("SLWCSL", error);
            }

            boolean clLoop = getBool("CLOSESLW");

            return clLoop;
        }
    }

    /**
     * Compute the uncertainty cone of the sequence of slew quaternions,
     * centered on the start attitude produced after a call to SLEWTM.
     *
     * @param mjdate
     *            time
     * @param irax
     *            start quaternion J2000 [.deg]
     * @param idecx
     *            start quaternion J2000 [.deg]
     * @param iraz
     *            start quaternion J2000 [.deg]
     * @param idecz
     *            start quaternion J2000 [.deg]
     * @param trax
     *            target quaternion J2000 [.deg]
     * @param tdecx
     *            target quaternion J2000 [.deg]
     * @param traz
     *            target quaternion J2000 [.deg]
     * @param tdecz
     *            target quaternion J2000 [.deg]
     * @return the result
     */
    public static SlewResult SLWERR(double mjdate,
                                    double irax, double idecx, double iraz, double idecz,
                                    double trax, double tdecx, double traz, double tdecz
                                    ) {
        synchronized (getBinaryMutex()) {
            addCall("SLWERR");

            addType("D"); addlabel("MJDATE");
            addValue(format(mjdate));

            addType("D"); addlabel("STATT(1)");
            addValue(format(irax));

            addType("D"); addlabel("STATT(2)");
            addValue(format(idecx));

            addType("D"); addlabel("STATT(3)");
            addValue(format(iraz));

            addType("D"); addlabel("STATT(4)");
            addValue(format(idecz));

            addType("D"); addlabel("FIATT(1)");
            addValue(format(trax));

            addType("D"); addlabel("FIATT(2)");
            addValue(format(tdecx));

            addType("D"); addlabel("FIATT(3)");
            addValue(format(traz));

            addType("D"); addlabel("FIATT(4)");
            addValue(format(tdecz));

            addType("L"); addlabel("OUTFLG");
            addValue(format(OUTFLG));

            execute();

            int iret = getInt("IRET");

            // These codes do not mean what they mean in SLEWTM: here 1 is a sun-file error, not a
            // warning, so every non-zero code throws.
            if (iret != SLEWOK) {
                String msg = null;
                switch (iret) {
                case 1:
                    msg = "Unable to access sun file";
                    break;
                case 2:
                    msg = "Start attitude not correctly defined";
                    break;
                case 3:
                    msg = "Target attitude not correctly defined";
                    break;
                case 4:
                    msg = "Error in computation of upper bound attitude";
                    break;
                case 5:
                    msg = "Error in computation of lower bound attitude";
                    break;
                default:
                    msg = "Uknown return code";
                    break;
                }

                throw new FDException("SLWERR: " + msg, iret);
            }

            // LOATT and HIATT are the lower and upper bound attitudes, as the messages for codes 4
            // and 5 show. Their order in the constructor call must match the SlewResult
            // parameters.
            double uRaX = getDouble("LOATT(1)");
            double uDecX = getDouble("LOATT(2)");
            double uRaZ = getDouble("LOATT(3)");
            double uDecZ = getDouble("LOATT(4)");

            double oRaX = getDouble("HIATT(1)");
            double oDecX = getDouble("HIATT(2)");
            double oRaZ = getDouble("HIATT(3)");
            double oDecZ = getDouble("HIATT(4)");

            return new SlewResult(iret, mjdate,
                                  uRaX, uDecX, uRaZ, uDecZ,
                                  oRaX, oDecX, oRaZ, oDecZ,
                                  "SLWERR");
        }
    }

    /**
     * Computation of quaternions to command the spacecraft performing a
     * 'two-dog-leg' slew manoeuvre, including slowdown to intermediate zero
     * steady state.
     *
     * The intermediate attituse has been calculated with: specified pitch and
     * roll rotation angles, ordering the new slew path accordingly and
     * preventing the spacecraft Z-axis from passing through the sun.
     *
     * @param mjdate
     *            time [.days]
     * @param sQ
     *            start quaternion J2000 [.deg]
     * @param tQ
     *            target quaternion J2000 [.deg]
     * @return the result.
     */
    public static SlewResult SLWDOG(double mjdate, double[] sQ, double[] tQ) {
        synchronized (getBinaryMutex()) {

            // Same array rules as the SLEWTM array overload: four elements each, and the reentrant
            // mutex is taken twice.
            return SLWDOG(mjdate, sQ[0], sQ[1], sQ[2], sQ[3],
                                tQ[0], tQ[1], tQ[2], tQ[3]);
        }
    }

    /**
     * Computation of quaternions to command the spacecraft performing a
     * 'two-dog-leg' slew manoeuvre, including slowdown to intermediate zero
     * steady state.
     *
     * The intermediate attituse has been calculated with: specified pitch and
     * roll rotation angles, ordering the new slew path accordingly and
     * preventing the spacecraft Z-axis from passing through the sun.
     *
     * @param mjdate
     *            time
     * @param irax
     *            start quaternion J2000 [.deg]
     * @param idecx
     *            start quaternion J2000 [.deg]
     * @param iraz
     *            start quaternion J2000 [.deg]
     * @param idecz
     *            start quaternion J2000 [.deg]
     * @param trax
     *            target quaternion J2000 [.deg]
     * @param tdecx
     *            target quaternion J2000 [.deg]
     * @param traz
     *            target quaternion J2000 [.deg]
     * @param tdecz
     *            target quaternion J2000 [.deg]
     * @return the result
     */
    public static SlewResult SLWDOG(
                                    double mjdate,
                                    double irax, double idecx, double iraz, double idecz,
                                    double trax, double tdecx, double traz, double tdecz
                                    ) {

        synchronized (getBinaryMutex()) {
            addCall("SLWDOG");

            addType("D"); addlabel("MJDATE");
            addValue(format(mjdate));

            addType("D"); addlabel("STATT(1)");
            addValue(format(irax));

            addType("D"); addlabel("STATT(2)");
            addValue(format(idecx));

            addType("D"); addlabel("STATT(3)");
            addValue(format(iraz));

            addType("D"); addlabel("STATT(4)");
            addValue(format(idecz));

            addType("D"); addlabel("FIATT(1)");
            addValue(format(trax));

            addType("D"); addlabel("FIATT(2)");
            addValue(format(tdecx));

            addType("D"); addlabel("FIATT(3)");
            addValue(format(traz));

            addType("D"); addlabel("FIATT(4)");
            addValue(format(tdecz));

            addType("L"); addlabel("OUTFLG");
            addValue(format(OUTFLG));

            execute();

            int iret = getInt("IRET");
            
            // As in SLWERR, code 1 is an error here rather than a warning. Codes 4 to 7 belong to
            // the first slew decomposition and 8 to 11 to the second, which is why the messages
            // repeat in pairs.
            if (iret != SLEWOK) {
                String msg = null;
                switch (iret) {
                case 1:
                    msg = "Unable to access sun file";
                    break;
                case 2:
                    msg = "Start attitude not correctly defined";
                    break;
                case 3:
                    msg = "Target attitude not correctly defined";
                    break;
                case 4:
                    msg = "Invalid argument to arc sine function to compute pitch rotation";
                    break;
                case 5:
                    msg = "Invalid argument to arc sine function to compute roll rotation";
                    break;
                case 6:
                    msg = "Suspect solution for first slew decomposition obtained";
                    break;
                case 7:
                    msg = "Error in computation of intermediate attitude";
                    break;
                case 8:
                    msg = "Invalid argument to arc sine function to compute pitch rotation";
                    break;
                case 9:
                    msg = "Invalid argument to arc sine function to compute roll rotation";
                    break;
                case 10:
                    msg = "Suspect solution for second slew decomposition obtained";
                    break;
                case 11:
                    msg = "Error in computation of intermediate attitude";
                    break;
                default:
                    // Codes outside 1 to 11 get this generic text; the numeric code is still
                    // carried by the exception.
                    msg = "Uknown return code";
                    break;
                }

                // The message prefix is "SLEWDOG", not the routine name SLWDOG.
                throw new FDException("SLEWDOG: " + msg, iret);
            }

            // The first digit of INTATT selects the component (1 to 4) and the second digit
            // selects intermediate attitude 1 or 2. The SLWERR constructor is reused, so the first
            // intermediate attitude takes the slots SLWERR fills from LOATT and the second takes
            // those filled from HIATT.
            double uRaX = getDouble("INTATT11");
            double uDecX = getDouble("INTATT21");
            double uRaZ = getDouble("INTATT31");
            double uDecZ = getDouble("INTATT41");

            double oRaX = getDouble("INTATT12");
            double oDecX = getDouble("INTATT22");
            double oRaZ = getDouble("INTATT32");
            double oDecZ = getDouble("INTATT42");

            return new SlewResult(iret, mjdate,
                                  uRaX, uDecX, uRaZ, uDecZ,
                                  oRaX, oDecX, oRaZ, oDecZ,
                                  "SLWDOG");
        }
    }
}
