package esa.isoc.fd.lib;

import esa.isoc.fd.FDException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static-only facade over the attitude routines of the shared binary; the private constructor
 * prevents instances. Each call queues a routine name and typed, labelled parameters through
 * AbstractLib, runs it, then reads IRET and the named outputs.
 */
public class LIBCON_ATT extends AbstractLib {

     /**
      * Written only by ATTINI and read through isInitialized, both under the binary mutex. Once
      * set it is never reset here, and a failed ATTINI leaves the previous value unchanged.
      */
     static boolean s_initialized = false;

     private LIBCON_ATT() {
     }
     
     private static Log log = LogFactory.getLog (LIBCON_ATT.class.getName());

    /**
     * Initializes the CONSTELLATION attitude library.
     * 
     * @throw  FDException if the library returns a non-zero return code
     */
    public static void ATTINI() {
    	// The whole queue-execute-read sequence holds the shared binary mutex, because the call
    	// buffer and output labels are common to every library class; interleaving two calls would
    	// mix their parameters or results.
    	synchronized(AbstractLib.getBinaryMutex()) {
    		addCall ("ATTINI");
    		execute ();
 		
    		// IRET 0 means success; every non-zero value is mapped to a message and thrown
    		// together with the raw code, so callers can still switch on the number.
    		int iret = getInt ("IRET");
    		if (iret != 0) {
    			StringBuffer message = new StringBuffer ("ATTINI: ");
    			switch (iret) {
    			    case 41:
    			    	message.append ("Environment variable empty");
    			    	break;
    			    case 42:  
    			    	message.append("Cannot open the OFDDB");
    			    	break;
    			    case 43:
    			    	message.append ("Cannot get the data-mode");
    			    	break;
    			    case 44:  
    			    	message.append("Cannot read the OFDDB");
    			    	break;
    			    default:
    			    	// Codes without their own case fall into bands: 1 to 20 and 21 to 40 get a
    			    	// shared message, and anything else, including negative values, is
    			    	// reported as unknown.
    			    	if (iret > 0 && iret <= 20) {
        			    	message.append ("Invalid instrument identifier");
    			    	} else if (iret > 20 && iret <= 40) {
        			    	message.append ("Invalid data in the datamode");
    			    	} else {
       				        message.append ("Unknown return code");
    			    	}
	    		}
    			// Throwing here skips the line that sets s_initialized, so the flag only becomes
    			// true after a clean return.
    			throw new FDException (message.toString(), iret);
    		}

    		// All is OK
    		s_initialized = true;
    	}
    }

    /**
     * <p>
     * <i>Returns the binary initialized state of this interface.</i>
     * </p> 
     * 
     * @return boolean value representing the init state.
     */
    public static boolean isInitialized () {
    	// Read under the same mutex that ATTINI holds when it sets the flag, so a caller never
    	// sees the flag while an initialization is still in progress.
    	synchronized(AbstractLib.getBinaryMutex()) {
    		return s_initialized;
    	}
    }
    
    /**
     * <p>
     * <i>Transform from reduction-mode to quaternion representation.</i>
     * </p> 
     * 
     * @param xzvector the X-axis right ascension and declination followed by the z-axis right ascension and declination (4 double values).
     *
     * @return double [] quaternion The attitude quaternion (4 double values).
     *
     * <p>
     * <i>Example: <br><br>
     * double [] q = target.RD2QUA (new double [] { 10.0, 20.0, 20.0, 20.0 });</i> 
     * </p> 
     * 
     * @throw  FDException
     */
    public static double [] RD2QUA (double [] xzvector) {
    	// Requires at least 4 elements; a shorter array throws ArrayIndexOutOfBoundsException
    	// before anything runs, and a null array throws NullPointerException. Extra elements are
    	// ignored.
    	synchronized(AbstractLib.getBinaryMutex()) {
    		// Initialize return value
    		double [] result = null;
    		
    	    addCall ("RD2QUA");

    	    // Parameter RAX
    	    addType ("D");
    	    addlabel ("RAX");
    	    // The order RAX, DECX, RAZ, DECZ matches the index order of xzvector, so element 2
    	    // must be the z-axis right ascension.
    	    addValue (format (xzvector [0]));
    	    
    	    // Parameter DECX
    	    addType ("D");
    	    addlabel ("DECX");
    	    addValue (format (xzvector [1]));
    	    
    	    // Parameter RAZ
    	    addType ("D");
    	    addlabel ("RAZ");
    	    addValue (format (xzvector [2]));
    	    
    	    // Parameter DECZ
    	    addType ("D");
    	    addlabel ("DECZ");
    	    addValue (format (xzvector [3]));
    	    
    	    // Get result
    	    execute();
    		int iret = getInt ("IRET");
    		if (iret != 0) {
    			String msg = null;
    			// Code 1 is the only specific failure here: the given X and z axes are not
    			// perpendicular. Every other non-zero code is reported as unknown.
    			if (iret == 1) {
        			msg = "X-axis and z-axis are not perpendicular";
    			} else {
    				msg = "Unknown error code";
    			}
    			throw new FDException ("RD2QUA: " + msg, iret);
    		} else {
    			// Get result
    			result = new double [4];
    			// A NumberFormatException from any output label is wrapped in an FDException with
    			// the original as cause, so callers only have to handle FDException. A partly
    			// filled array is never returned.
    			try {
    				result[0] = getDouble ("QATT(1)");
    				result[1] = getDouble ("QATT(2)");
    				result[2] = getDouble ("QATT(3)");
    				result[3] = getDouble ("QATT(4)");
    			} catch (NumberFormatException e) {
    				log.info ("NumberFormatException trying to get value for label."
						+ " Normally happens after error in subroutine call.");
    				FDException fdException = new
    					FDException ("RD2QUA: Error parsing Flight Dynamics output (NumberFormatException).");
    				fdException.initCause (e);
    				throw fdException;
    			}
    		}
    		return result;
    	}
    }

    /**
     * <p>
     * <i>Transform from quaternion to reduction-mode representation.</i>
     * </p> 
     * 
     * @param quaternion The attitude quaternion (4 double values).
     * 
     * @return double [] result Attitude X-axis and z-axis right ascension and declination. (4 double values)
     *
     * <p>
     * <i>Example: <br><br>
     * double [] q = new double [] { 1.76E+8,  2.0, 3.0, 4.0 };<br>
     * 
     * double [] result = target.QUA2RD (q); <br>
     * 
     * System.out.println ("RAX = " + result[0]); <br>
     * System.out.println ("DECX = " + result[1]);<br>
     * System.out.println ("RAZ = " + result[2]);<br>
     * System.out.println ("DECZ = " + result[3]);</i> 
     * </p> 
     * 
     * @throw  FDException
     */

    public static double [] QUA2RD (double [] quaternion) {
    	// Reads quaternion elements 0 to 3 into QATT(1) to QATT(4), so the Java index is the label
    	// index minus one. Fewer than 4 elements throws before the call is made.
    	synchronized(AbstractLib.getBinaryMutex()) {
    		// Initialize result variable
    		double [] result = null;

    		addCall ("QUA2RD");

    		// Parameter QATT(1)
    		addType ("D");
    		addlabel ("QATT(1)");
    		addValue (format (quaternion [0]));

    		// Parameter QATT(2) 
    		addType ("D");
    		addlabel ("QATT(2)");
    		addValue (format (quaternion [1]));
    		
    		// Parameter QATT(3)
    		addType ("D");
    		addlabel ("QATT(3)");
    		addValue (format (quaternion [2]));
    		
    		// Parameter QATT(4)
    		addType ("D");
    		addlabel ("QATT(4)");
    		addValue (format (quaternion [3]));
    		
    		execute();
    		// Code 1 means the quaternion has zero magnitude, for example {0, 0, 0, 0}.
    		int iret = getInt ("IRET");
    		if (iret != 0) {
    			String msg = null; 
    			if (iret == 1) {
    				msg = "Quaternion has zero magnitude";
    			} else {
    				msg = "Uknown error code";
    			}
    			throw new FDException ("QUA2RD: " + msg, iret);
    		}

    		// Get result 
            result = new double [4];
            
            // The output order RAX, DECX, RAZ, DECZ is the same as the input order of RD2QUA, so
            // the two methods take and return arrays laid out the same way.
            try {
            	result [0] = getDouble ("RAX");
            	result [1] = getDouble ("DECX");
            	result [2] = getDouble ("RAZ");
            	result [3] = getDouble ("DECZ");
            }
            catch (NumberFormatException e) {
            	log.info ("NumberFormatException trying to get value for label. "
            			+ "Normally happens after error in subroutine call.");
                FDException fdException = new
                	FDException ("QUA2RD: Error parsing Flight Dynamics output (NumberFormatException).");
                fdException.initCause (e);
                throw fdException;
            }
            
            // Return result
            return result;
    	}
    }

    /**
     * <p>
     * <i>Transform from rotation to quaternion representation.</i>
     * </p> 
     * 
     * @param mjd The Modified Julian Date
     * @param rax Attitude X-axis right ascension
     * @param decx Attitude X-axis declination
     * @param roll Roll angle
     * 
     * @return double[] quaternion The attitude quaternion (4 double values).
     *
     * <p>
     * <i>Example: <br><br>
     * double mjdate = 59924.7;<br>
     * double rax = 0.0; <br>
     * double decx = 0.0; <br>
     * double roll = 0.0; <br>
     * 
     * double [] qatt = target.RDRO2Q (mjdate, rax, decx, roll);</i> 
     * </p> 
     * 
     * @throw  FDException
     */
    public static double [] RDRO2Q (double mjd, double rax,
    		double decx, double roll) {
    	// MJDATE is passed because this conversion depends on the apparent sun direction at that
    	// date. The IRET codes 61 to 63 report a date outside the orbit or ephemerides file, or a
    	// corrupted solar ephemerides file.
    	synchronized(AbstractLib.getBinaryMutex()) {
    		// Initialize result
    		double [] result = null;
    		
    		addCall ("RDRO2Q");
    		
    		// Parameter MJDATE
    		addType ("D");
    		addlabel ("MJDATE");
    		addValue (format (mjd));
    		
    		// Parameter RAX 
    		addType ("D");
    		addlabel ("RAX");
    		addValue (format (rax));
    		
    		// Parameter DECX
    		addType ("D");
    		addlabel ("DECX");
    		addValue (format (decx));
    		
    		// Parameter ROLL
    		addType ("D");
    		addlabel ("ROLL");
    		addValue (format (roll));
    		
    		// Get result
    		execute ();
    		int iret = getInt ("IRET");
    		if (iret != 0) {
    			// There was an error. Determine message
    			String msg = null;
    			switch (iret) {
    				case 1 :
    					// Code 1 is raised when the X axis lines up with the sun direction,
    					// because the roll angle cannot be defined in that case.
    					msg = "X-axis and apparent sun direction are (anti-)parallel";
    					break;
    				
    				case 2 :
    					msg = "Quaternion has zero magnitude";
    					break;
    				case 61 :
    					msg = "Day is too early in orbit or ephemerides file";
    					break;
    				case 62 :
    					msg = "Day is too late in orbit or ephemerides file";
    					break;
    				case 63 :
    					msg = "Solar object ephemerides file is corrupted";
    					break;
    				default : 
    					msg = "Uknown error code";
    					break;
    			}
    			throw new FDException ("RDRO2Q: " + msg, iret);
    		} else {
    			result = new double [4];
    			
    			try {
    				result [0] = getDouble ("QATT(1)");
                    result [1] = getDouble ("QATT(2)");
                    result [2] = getDouble ("QATT(3)");
                    result [3] = getDouble ("QATT(4)");
                
    			} catch (NumberFormatException e) {
                    log.info ("NumberFormatException trying to read FD output");
                    FDException fdException = new
                    	FDException ("RDRO2Q: NumberFormatException parsing Flight Dynamics output");
                    fdException.initCause (e);
                    throw fdException;
    			}
    		}
    		return result;
    	}
    }

    /**
     * <p>
     * <i>Transform from quaternion to rotation representation.</i>
     * </p> 
     * 
     * @param mjd The Modified Julian Date
     * 
     * @param quaternion The attitude quaternion.
     * 
     * @return double[] result The attitude rotation: X-axis right ascension, X-axis declination and roll angle.
     * 
     * <p>
     * <i>Example: <br><br>
     * 	double mjdate = 59924.7; <br>
	 *  double [] q = new double [] { 1.76E+8,  2.0, 3.0, 4.0 };<br>
	 *  <br>
	 *  double [] result = target.Q2RDRO (mjdate, q); <br>
	 *  <br>
	 *  System.out.println ("RAX = " + result[0]);<br>
	 *  System.out.println ("DECX = " + result[1]);<br>
	 *  System.out.println ("ROLL = " + result[2]);</i> <br> 
     * </p> 
     * 
     * @throw  FDException
     */
    public static double [] Q2RDRO (double mjd, double [] quaternion) {
    	// This is the inverse of RDRO2Q and uses the same date-dependent error codes. The input is
    	// 4 quaternion values, while the result has only 3 elements: RAX, DECX and ROLL.
    	synchronized(AbstractLib.getBinaryMutex()) {
    		// Initialize result
    		double [] result = null;
    		
    		addCall ("Q2RDRO");
    		
    		// Parameter MJDATE
    		addType ("D");
    		addlabel ("MJDATE");
    		addValue (format (mjd));
    		
    		// Parameter QATT(1)
    		addType ("D");
    		addlabel ("QATT(1)");
    		addValue (format (quaternion [0]));
    		
    		// Parameter QATT(2)
    		addType ("D");
    		addlabel ("QATT(2)");
    		addValue (format (quaternion [1]));
    		
    		// Parameter QATT(3)
    		addType ("D");
    		addlabel ("QATT(3)");
    		addValue (format (quaternion [2]));
    		
    		// Parameter QATT(4)
    		addType ("D");
    		addlabel ("QATT(4)");
    		addValue (format (quaternion [3]));
    		
    		// Get result
    		execute ();
    		int iret = getInt ("IRET");
    		if (iret != 0) {
    			String msg = null;
    			switch (iret) {
    				case 1 :
    					msg = "X-axis and apparent sun direction are (anti-)parallel";
    					break;
    				case 2 :
    					msg = "Quaternion has zero magnitude";
    					break;
    				case 61 :
    					msg = "Day is too early in orbit or ephemerides file";
    					break;
    				case 62 :
    					msg = "Day is too late in orbit or ephemerides file";
    					break;
    				case 63 :
    					msg = "Solar object ephemerides file is corrupted";
    					break;
    				default :
    					msg = "Uknown return code";
    					break;
    			}
    			throw new FDException ("Q2RDRO: " + msg, iret);
    		} else {
    			// The result is sized 3, unlike the 4-element quaternion outputs, so callers must
    			// not read index 3.
    			result = new double [3];
    			try {
    				result [0] = getDouble ("RAX");
    				result [1] = getDouble ("DECX");
    				result [2] = getDouble ("ROLL");
    			} catch (NumberFormatException e) {
    				log.info ("NumberFormatException trying to get value for label RAX, DECX or ROLL."
    						+ " Normally happens after error in subroutine call.");
    				FDException fde = new FDException ("Q2RDRO: Error parsing Flight Dynamics output (NumberFormatException).");
    				fde.initCause (e);
    				throw fde;
    			}
    		}
    		return result;
    	}
    }

    /**
     * Transform from X-axis right ascension, declination and position angle to quaternion.
     * The instrument identifier is always 'Z1'.
     */
    public static double [] RDPZ2Q (double rax, double decx,
			double posang) {
    	// INSTID is always sent as the fixed value "Z1", so IRET 50 (invalid instrument
    	// identifier) can only come from the library rejecting that value.
    	synchronized(AbstractLib.getBinaryMutex()) {
    		// Initialize result
    		double [] result = null;
    		
    		addCall ("RDPZ2Q");
    		
    		// Parameter INSTID
    		addType ("C");
    		addlabel ("INSTID");
    		// Type "C" marks a character parameter, unlike the "D" double parameters. The value is
    		// sent as is, without going through format().
    		addValue("Z1");
    		
    		// Parameter RAX 
    		addType ("D");
    		addlabel ("RAX");
    		addValue (format (rax));
    		
    		// Parameter DECX
    		addType ("D");
    		addlabel ("DECX");
    		addValue (format (decx));
    		
    		// Parameter POSANG
    		addType ("D");
    		addlabel ("POSANG");
    		addValue (format (posang));
    		
    		// Get result
    		execute ();
    		int iret = getInt ("IRET");
    		if (iret != 0) {
    			// There was an error. Determine message
    			String msg = null;
    			switch (iret) {
    				case 1 :
    					msg = "Quaternion has zero magnitude";
    					break;
    				case 50 :
    					msg = "Instrument identified invalid";
    					break;
    				default : 
    					msg = "Uknown error code";
    					break;
    			}
    			throw new FDException ("RDPZ2Q: " + msg, iret);
    		} else {
    			result = new double [4];
    			
    			try {
    				result [0] = getDouble ("QATT(1)");
                    result [1] = getDouble ("QATT(2)");
                    result [2] = getDouble ("QATT(3)");
                    result [3] = getDouble ("QATT(4)");
                
    			} catch (NumberFormatException e) {
                    log.info ("NumberFormatException trying to get value for label."
    						+ " Normally happens after error in subroutine call.");
                    FDException fdException = new
                    FDException ("RDPZ2Q: Error parsing Flight Dynamics output (NumberFormatException).");
                    fdException.initCause (e);
                    throw fdException;
    			}
    		}
    		return result;
    	}
    }

    /**
     * Transform from quaternion to X-axis right ascension, declination and position angle.
     * The instrument identifier is always 'Z1'.
     */
    public static double [] Q2RDPZ (double [] quaternion) {
    	// This is the inverse of RDPZ2Q with the same fixed INSTID. It returns 3 values: RAX, DECX
    	// and POSANG.
    	synchronized(AbstractLib.getBinaryMutex()) {
	    	// Initialize result
			double [] result = null;
			
			addCall ("Q2RDPZ");
			
		    // Parameter INSTID
			addType ("C");
			addlabel ("INSTID");
			addValue("Z1");
			
			// Parameter QATT(1)
			addType ("D");
			addlabel ("QATT(1)");
			addValue (format (quaternion [0]));
			
			// Parameter QATT(2)
			addType ("D");
			addlabel ("QATT(2)");
			addValue (format (quaternion [1]));
			
			// Parameter QATT(3)
			addType ("D");
			addlabel ("QATT(3)");
			addValue (format (quaternion [2]));
			
			// Parameter QATT(4)
			addType ("D");
			addlabel ("QATT(4)");
			addValue (format (quaternion [3]));
			
			// Get result
			execute ();
			int iret = getInt ("IRET");
			if (iret != 0) {
				String msg = null;
				switch (iret) {
					case 1 :
						msg = "Quaternion has zero magnitude";
						break;
					case 50 :
						msg = "Instrument identifier invalid";
						break;
					default :
						msg = "Uknown return code";
						break;
				}
				throw new FDException ("Q2RDPZ: " + msg, iret);
			} else {
	    		// The result is sized 3, and POSANG is stored at index 2.
	    		result = new double [3];
	    		try {
	    			result [0] = getDouble ("RAX");
	    			result [1] = getDouble ("DECX");
	    			result [2] = getDouble ("POSANG");
	    		} catch (NumberFormatException e) {
					log.info ("NumberFormatException trying to get value for label RAX, DECX or POSANG."
							+ " Normally happens after error in subroutine call.");
					FDException fde = new FDException ("Q2RDPZ: Error parsing Flight Dynamics output (NumberFormatException).");
					fde.initCause (e);
					throw fde;
	    		}
			}
			return result;
    	}
    }
}
