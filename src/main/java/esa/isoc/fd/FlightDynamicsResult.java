/*
 * Wraps one outcome of a flight dynamics slew check in one of three result kinds: a constraint
 * error with per-body values and a return code, a computed slew with duration, rates and error
 * attitudes, or a dog-leg slew with two alternative attitudes. Each static factory calls a private
 * constructor that builds the matching nested subclass and stores it in the field for that kind,
 * leaving the other two fields null. Callers tell the kinds apart by which field is non-null, and
 * the nested object carries the start and target attitudes.
 */
package esa.isoc.fd;

import esa.isoc.fd.sky.FDAttitude;

import java.io.Serializable;

public class FlightDynamicsResult implements Serializable {
	
	/**
	 * Within this class these are set only by the nested subclass constructors, so on a wrapper
	 * returned by a factory they stay null and the attitudes must be read from the nested result.
	 */
	protected FDAttitude start;
	protected FDAttitude target;
	
	/**
	 * A factory sets exactly one of these three fields; the other two stay null.
	 */
	public SlewError slewError = null;
	public SlewResult slewResult = null;
	public DogLegSlewResult doglegSlewResult = null;
	
    static final long serialVersionUID = 1L;
	
	
	protected FlightDynamicsResult() {
		//a default constructor
	}
	
	/**
	 * The private constructors differ only in their parameter lists, so each factory below reaches
	 * its constructor through the argument types.
	 */
	private FlightDynamicsResult(FDAttitude start, FDAttitude target, int[] sun, int[] earth, int[] moon, int iret) {
		slewError = new SlewError(start, target, sun, earth, moon, iret);
	}
	
	/**
	 * sun, earth and moon are each read at indexes 0 to 2 by SlewError, so each needs at least three
	 * entries.
	 */
	public static FlightDynamicsResult slewError(FDAttitude start, FDAttitude target, int[] sun, int[] earth, int[] moon, int iret) {
		return new FlightDynamicsResult(start, target, sun, earth, moon, iret);
	}
	
	private FlightDynamicsResult(FDAttitude start, FDAttitude target, int duration, double accTime, double rateMax, FDAttitude loErr, FDAttitude hiErr, boolean closedLoop) {
		slewResult = new SlewResult(start, target, duration, accTime, rateMax, loErr, hiErr, closedLoop);
	}
	/**
	 * Returns a wrapper whose slewResult holds the computed slew, while slewError and
	 * doglegSlewResult stay null.
	 */
	public static FlightDynamicsResult slewResult(FDAttitude start, FDAttitude target, int duration, double accTime, double rateMax, FDAttitude loErr, FDAttitude hiErr, boolean closedLoop) {
		return new FlightDynamicsResult(start, target, duration, accTime, rateMax, loErr, hiErr, closedLoop);
	}
	
	private FlightDynamicsResult(FDAttitude start, FDAttitude target, FDAttitude option1, FDAttitude option2) {
		doglegSlewResult = new DogLegSlewResult(start,target,option1,option2);
	}
	
	/**
	 * Returns a wrapper whose doglegSlewResult holds both alternative attitudes, as option one and
	 * option two.
	 */
	public static FlightDynamicsResult DogLegSlewResult(FDAttitude start, FDAttitude target, FDAttitude option1, FDAttitude option2) {
		return new FlightDynamicsResult(start, target, option1, option2);
	}
	
	/**
	 * Returns null on a wrapper built by a factory, because only the nested result had start
	 * assigned.
	 */
	public FDAttitude getStartAttitude() {
		return start;
	}
	
	public FDAttitude getTargetAttitude() {
		return target;
	}
	
	/**
	 * False for slew and dog-leg results, since slewError is null; for a slew error it is true
	 * only when the return code is 8, not for other failures such as 4 or 5.
	 */
	public boolean isSlewConstrained() {
		return slewError != null && slewError.getReturnCode() == SlewError.CONSTRAINT_VIOLATION;
	}
	
	
	/**
	 * Wrapper class for CFDS DogLeg result 
	 * This class wraps both availble solutions
	 */
	public class DogLegSlewResult extends FlightDynamicsResult {
		
		private FDAttitude m_option1;
		private FDAttitude m_option2;
		
		static final long serialVersionUID = 1L;
		
		/**
		 * The nested subclasses are inner classes, so each instance is created through the
		 * enclosing wrapper and keeps a reference to it; the inherited start and target are filled
		 * in here.
		 */
		protected DogLegSlewResult(FDAttitude start, FDAttitude target, FDAttitude option1, FDAttitude option2) {
			this.start = start;
			this.target = target;
			m_option1 = option1;
			m_option2 = option2;
		}
		
		public FDAttitude getOptionOne() {
			return m_option1;
		}
		public FDAttitude getOptionTwo() {
			return m_option2;
		}
	}
	
	/**
	 * Wrapper class for CFDS slew result 
	 * This class wraps the slew result data
	 */
	public class SlewResult extends FlightDynamicsResult {
		
		private int m_duration;
		private double m_accTime;
		private double m_rateMax;
		private FDAttitude m_loErr;
		private FDAttitude m_hiErr;
		private boolean m_clLoop;
		
          static final long serialVersionUID = 1L;
		
		/**
		 * Stores every value as given, with no range check on duration, acceleration time or rate.
		 */
		protected SlewResult(FDAttitude start, FDAttitude target, int duration, double accTime, double rateMax, FDAttitude loErr, FDAttitude hiErr, boolean closedLoop) {
			this.start = start;
			this.target = target;
			m_duration = duration;
			m_accTime = accTime;
			m_rateMax = rateMax;
			m_loErr = loErr;
			m_hiErr = hiErr;
			m_clLoop = closedLoop;
		}
		
		public int getDuration() {
			return m_duration;
		}
		
		public double getAccelerationTime() {
			return m_accTime;
		}
		
		public double getRateMax() {
			return m_rateMax;
		}
		
		public FDAttitude getUnderErrAttitude() {
			return m_loErr;
		}
		
		public FDAttitude getHighErrAttitude() {
			return m_hiErr;
		}
		
		public boolean isClosedloop() {
			return m_clLoop;
		}
	
	}
	
	

   /**
	 * Wrapper class for CFDS slew error result 
	 * This class is wrapping slew error data
	 * 
	 */
	public class SlewError extends FlightDynamicsResult {
		
		/**
		 * These fields hold the caller's sun, earth and moon arrays themselves, not copies, so
		 * later changes to those arrays show through the getters; each array is read at index 0
		 * (nominal), 1 (worst under) and 2 (worst over).
		 */
		private int[] m_Un;
		private int[] m_Ov;
		private int[] m_Nm;
		private int m_iret;
		
		/**
		 * These are the return codes compared with getReturnCode; isSlewConstrained tests only
		 * CONSTRAINT_VIOLATION.
		 */
		public static final int SUBROUTINE_SUCCESFULL = 0;
		public static final int WARNING_SLEW_RATE_REDUCED = 1;
		public static final int CAN_NOT_OPEN_DATAFILES = 2;
		public static final int INIT_ERROR = 3;
		public static final int START_ATTITUDE_WRONG = 4;
		public static final int TARGET_ATTITUDE_WRONG = 5;
		public static final int UNKNOWN_ERROR = 6;
		public static final int INVALID_MISSION_STATUS = 7;
		/**
		 * iret=8 represents a slew error due to constraint violation
		 */
		public static final int CONSTRAINT_VIOLATION = 8;
		
		public static final int MANOEUVRE_OUTSIDE_DATAFILES = 9;
		
		/**
		 * This second set of codes starts again at 0, so its values overlap the return codes above
		 * and a number alone does not tell which set it belongs to.
		 */
		public static final int NO_CONSTRAINT = 0;
		public static final int INVALID_START_VALID_TARGET = 1;
		public static final int VALID_START_INVALID_TARGET = 2;
		public static final int BOTH_INVALID = 3;
		public static final int SUN_CONSTRAINT = 4;
		/**
		 * Constraint was not checked during the slew check
		 */
		public static final int CONSTRAINT_NOT_CHECKED_DUE_TO_OTHER = 5; 
		
        static final long serialVersionUID = 1L;
		
		/**
		 * 
		 * @param start
		 * @param target
		 * @param sun sun constraints (nominal, worst under, worst over)
		 * @param earth earth constraints (nominal, worst under, worst over)
		 * @param moon moon constraints (nominal, worst under, worst over)
		 * @param iret return code
		 */
		protected SlewError(FDAttitude start, FDAttitude target, int[] sun, int[] earth, int[] moon, int iret) {
			this.start = start;
			this.target = target;
			m_Un = sun;
			m_Ov = earth;
			m_Nm = moon;
			m_iret = iret;
		}//SlewError
		
		/**
		 * Each getter indexes the stored array directly, so a null array throws
		 * NullPointerException, and an array shorter than the index read throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public int getNominalSunConstriant() {
			return m_Un[0];
		}
		
		public int getWorstUnderSunConstriant() {
			return m_Un[1];
		}
		
		public int getWorstOverSunConstriant() {
			return m_Un[2];
		}
		
		public int getNominalEarthConstriant() {
			return m_Ov[0];
		}
		
		public int getWorstUnderEarthConstriant() {
			return m_Ov[1];
		}
		
		public int getWorstOverEarthConstriant() {
			return m_Ov[2];
		}
		
		
		public int getNominalMoonConstriant() {
			return m_Nm[0];
		}
		
		public int getWorstUnderMoonConstriant() {
			return m_Nm[1];
		}
		
		public int getWorstOverMoonConstriant() {
			return m_Nm[2];
		}

		public int getReturnCode() {
			return m_iret;
		}
		
		@Override
		public String toString() {
			// Prints sun, moon, then earth, each as index 0, then 2, then 1, so for sun {3, 1, 5}
			// the first line is "Sun:Nm=3,Ov=5,Un=1"; because every entry is read, any array
			// shorter than three makes toString throw.
			StringBuilder rslt = new StringBuilder();
			rslt.append("Sun:").append("Nm=").append(getNominalSunConstriant())
			.append(",Ov=").append(getWorstOverSunConstriant())
			.append(",Un=").append(getWorstUnderSunConstriant()).append("\n");
			
			rslt.append("Moon:").append("Nm=").append(getNominalMoonConstriant())
			.append(",Ov=").append(getWorstOverMoonConstriant())
			.append(",Un=").append(getWorstUnderMoonConstriant()).append("\n");
			
			rslt.append("Earth:").append("Nm=").append(getNominalEarthConstriant())
			.append(",Ov=").append(getWorstOverEarthConstriant())
			.append(",Un=").append(getWorstUnderEarthConstriant());
			
			return rslt.toString();
		}
		
	}
}
