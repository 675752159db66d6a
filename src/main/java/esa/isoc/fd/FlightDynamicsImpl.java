/*
 * Exposes the RemoteFlightDynamics calls through the FlightDynamics interface without checked
 * exceptions. Each interface method wraps its remote call in a Callable and passes it to
 * callWithExceptionsHandled. That helper retries once with a fresh reference from
 * FDFactory.reconnect if the first attempt fails with ConnectException or NoSuchObjectException.
 * Other checked failures come back as RuntimeException, unwrapping a runtime cause when there is
 * one. The remote reference is the only state, and a reconnect replaces it through setFdRemote, so
 * later calls on the same instance use the new reference.
 */
package esa.isoc.fd;

import esa.isoc.fd.sky.FDAttitude;
import esa.isoc.fd.sky.OrbitalState;
import esa.isoc.fd.sky.SkyMap;
import esa.isoc.util.sky.Interval;
import esa.isoc.util.sky.Position;

import java.rmi.ConnectException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FlightDynamicsImpl implements FlightDynamics {

	private static final Log log = LogFactory.getLog(FlightDynamicsImpl.class);

	/**
	 * Replaced after each reconnect; every delegating method reads it at call time.
	 */
	private RemoteFlightDynamics fdRemote;

	public FlightDynamicsImpl(final RemoteFlightDynamics fdRemote) {
		super();
		this.fdRemote = fdRemote;
	}

	@Override
	public SkyMap getSkyMap(final int revno) {
		return callWithExceptionsHandled(new Callable<SkyMap>() {
			@Override
			public SkyMap call() throws Exception {
				// The anonymous Callable reads the outer fdRemote field when call runs, not when
				// it is built. That is why the retry after a reconnect reaches the new reference.
				return fdRemote.getSkyMap(revno);
			}
		});
	}

	@Override
	public SkyMap getSkyMap(final SkyMap skyMap) {
		return callWithExceptionsHandled(new Callable<SkyMap>() {
			@Override
			public SkyMap call() throws Exception {
				return fdRemote.getSkyMap(skyMap);
			}
		});
	}

	@Override
	public double calcRollAngle(final double ra, final double dec, final double posAngle, final Date time) {
		// The boxed result is unboxed on return, so a null from the remote side would surface here
		// as NullPointerException; the same holds for every primitive-returning method.
		return callWithExceptionsHandled(new Callable<Double>() {
			@Override
			public Double call() throws Exception {
				return fdRemote.calcRollAngle(ra, dec, posAngle, time);
			}
		});
	}

	@Override
	public double calcRollAngle(final FDAttitude att) {
		return callWithExceptionsHandled(new Callable<Double>() {
			@Override
			public Double call() throws Exception {
				return fdRemote.calcRollAngle(att);
			}
		});
	}

	@Override
	public double calcPosAngle(final double ra, final double dec, final double rollAngle, final Date time) {
		return callWithExceptionsHandled(new Callable<Double>() {
			@Override
			public Double call() throws Exception {
				return fdRemote.calcPosAngle(ra, dec, rollAngle, time);
			}
		});
	}

	@Override
	public double calcPosAngle(final FDAttitude att) {
		return callWithExceptionsHandled(new Callable<Double>() {
			@Override
			public Double call() throws Exception {
				return fdRemote.calcPosAngle(att);
			}
		});
	}

	@Override
	public Position[] convert2XZPosition(final FDAttitude att) {
		return callWithExceptionsHandled(new Callable<Position[]>() {
			@Override
			public Position[] call() throws Exception {
				return fdRemote.convert2XZPosition(att);
			}
		});
	}

	@Override
	public FDAttitude convert2Attitude(final Date refTime, final double[] xz) {
		return callWithExceptionsHandled(new Callable<FDAttitude>() {
			@Override
			public FDAttitude call() throws Exception {
				return fdRemote.convert2Attitude(refTime, xz);
			}
		});
	}

	@Override
	public int getRevolutionNumber(final Date aDate) {
		return callWithExceptionsHandled(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return fdRemote.getRevolutionNumber(aDate);
			}
		});
	}

	@Override
	public Interval getRevInterval(final int rev) {
		return callWithExceptionsHandled(new Callable<Interval>() {
			@Override
			public Interval call() throws Exception {
				return fdRemote.getRevInterval(rev);
			}
		});
	}

	@Override
	public FlightDynamicsResult slewFrom(final FDAttitude start, final FDAttitude target) {
		return callWithExceptionsHandled(new Callable<FlightDynamicsResult>() {
			@Override
			public FlightDynamicsResult call() throws Exception {
				return fdRemote.slewFrom(start, target);
			}
		});
	}

	@Override
	public FlightDynamicsResult dogLegSlew(final FDAttitude start, final FDAttitude target) {
		return callWithExceptionsHandled(new Callable<FlightDynamicsResult>() {
			@Override
			public FlightDynamicsResult call() throws Exception {
				return fdRemote.dogLegSlew(start, target);
			}
		});
	}

	@Override
	public FDAttitude[] generateRasterDitherPattern(final FDAttitude centre, final double orientation,
			final int startPoint, final int numPoints, final int rowCount, final int colCount, final double distance,
			final int orientationType) {
		return callWithExceptionsHandled(new Callable<FDAttitude[]>() {
			@Override
			public FDAttitude[] call() throws Exception {
				return fdRemote.generateRasterDitherPattern(centre, orientation, startPoint, numPoints, rowCount,
						colCount, distance, orientationType);
			}
		});
	}

	@Override
	public FDAttitude[] generateRasterDitherPattern(final FDAttitude centre, final double orientation,
			final int startPoint, final int numPoints, final int rowCount, final int colCount, final double distance,
			final Position pole) {
		return callWithExceptionsHandled(new Callable<FDAttitude[]>() {
			@Override
			public FDAttitude[] call() throws Exception {
				return fdRemote.generateRasterDitherPattern(centre, orientation, startPoint, numPoints, rowCount,
						colCount, distance, pole);
			}
		});
	}

	@Override
	public FDAttitude[] getHexDitherPattern(final FDAttitude centre, final int startPoint, final int numPoints,
			final double distance) {
		return callWithExceptionsHandled(new Callable<FDAttitude[]>() {
			@Override
			public FDAttitude[] call() throws Exception {
				return fdRemote.getHexDitherPattern(centre, startPoint, numPoints, distance);
			}
		});
	}

	@Override
	public FDAttitude[] getGPSDitherPattern(final int patternNumber, final double rollAngle, final Date refTime,
			final int startPoint, final int nPoints, final double phaseShift, final double inclination,
			final double distance, final int legPnts) {
		return callWithExceptionsHandled(new Callable<FDAttitude[]>() {
			@Override
			public FDAttitude[] call() throws Exception {
				return fdRemote.getGPSDitherPattern(patternNumber, rollAngle, refTime, startPoint, nPoints, phaseShift,
						inclination, distance, legPnts);
			}
		});
	}

	@Override
	public Interval[] calcVisibility(final Position target, final int revno) {
		return callWithExceptionsHandled(new Callable<Interval[]>() {
			@Override
			public Interval[] call() throws Exception {
				return fdRemote.calcVisibility(target, revno);
			}
		});
	}

	@Override
	public Interval[] calcVisibility(final Position target, final int revno, final boolean observing) {
		return callWithExceptionsHandled(new Callable<Interval[]>() {
			@Override
			public Interval[] call() throws Exception {
				return fdRemote.calcVisibility(target, revno, observing);
			}
		});
	}

	@Override
	public boolean isRevolutionInEclipseSeason(final int revno) {
		return callWithExceptionsHandled(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return fdRemote.isRevolutionInEclipseSeason(revno);
			}
		});
	}

        @Override
	public boolean isRevolutionInORBITA(final int revno) {
		return callWithExceptionsHandled(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return fdRemote.isRevolutionInORBITA(revno);
			}
		});
	}

	@Override
	public OrbitalState getOrbitalState(final Date refTime) {
		return callWithExceptionsHandled(new Callable<OrbitalState>() {
			@Override
			public OrbitalState call() throws Exception {
				return fdRemote.getOrbitalState(refTime);
			}
		});
	}

	@Override
	public FDAttitude fromQuaternion(final Date refTime, final double[] q) {
		return callWithExceptionsHandled(new Callable<FDAttitude>() {
			@Override
			public FDAttitude call() throws Exception {
				return fdRemote.fromQuaternion(refTime, q);
			}
		});
	}

	@Override
	public double[] toQuaternion(final FDAttitude attitude) {
		return callWithExceptionsHandled(new Callable<double[]>() {
			@Override
			public double[] call() throws Exception {
				return fdRemote.toQuaternion(attitude);
			}
		});
	}


	/**
	 * @return the fdRemote
	 */
	public RemoteFlightDynamics getFdRemote() {
		return fdRemote;
	}

	/**
	 * @param fdRemote
	 *          the fdRemote to set
	 */
	public void setFdRemote(final RemoteFlightDynamics fdRemote) {
		// Also called by callWithExceptionsHandled after a reconnect, which changes the target of
		// every later call through this instance.
		this.fdRemote = fdRemote;
	}

	/**
	 * Runs the callable at most twice, the second time only after a reconnect. It always either
	 * returns the result or throws an unchecked exception.
	 */
	private <T> T callWithExceptionsHandled(final Callable<T> callable) {
		try {
			// The inner try catches only the two reconnectable failures. Any other exception from
			// the first attempt goes straight to the outer handlers with no retry.
			try {
				return callable.call();
			} catch (final ConnectException e) {
				log.debug("Connect exception. Reconnect and try again.");
				// If reconnect itself throws, that exception reaches the outer handlers and no
				// retry happens.
				setFdRemote(FDFactory.reconnect());
			} catch (final NoSuchObjectException nsoe) {
				log.debug("No such object exception. Reconnect and try again.");
				setFdRemote(FDFactory.reconnect());
			}

			// Reached only after one of the two reconnect branches. A second failure of the same
			// kind is not retried and is wrapped by the outer catch.
			return callable.call();
		} catch (final RemoteException re) {
			// ConnectException and NoSuchObjectException are both RemoteExceptions, so a failure
			// on the retry also ends up here and is logged.
			log.error("Catching remote exception: " + re.getMessage(), re);
			// A runtime cause carried by the remote exception is rethrown as is, so callers see
			// its own type rather than a wrapper.
			if (re.getCause() instanceof RuntimeException) {
				throw (RuntimeException)re.getCause();
			} else {
				final RuntimeException rtExc = new RuntimeException(re);
				// The wrapper takes the remote exception's stack trace, so the trace shows the
				// failing call rather than this line.
				rtExc.setStackTrace(re.getStackTrace());
				throw rtExc;
			}
		} catch (final Exception e) {
			// Runtime exceptions from either attempt, or from reconnect, pass through unchanged
			// and unlogged. Only checked, non-remote exceptions are logged and wrapped below.
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			}

			log.error("Catching exception: " + e.getMessage(), e);
			final RuntimeException rtExc = new RuntimeException(e);
			rtExc.setStackTrace(e.getStackTrace());
			throw rtExc;
		}
	}
}
