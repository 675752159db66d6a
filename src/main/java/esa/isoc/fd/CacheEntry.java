package esa.isoc.fd;

import esa.isoc.fd.sky.SkyMap;
import esa.isoc.util.concurrent.NamingThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *         This class maintains concurrent SkyMap cache entries. A CacheEntry has
 *         an underlying SkyMap which may be retrieved from a DBOB file (<i>the
 *         DBOB entry</i>) or generated from scratch (<i>the OrbitA entry</i>).
 * 
 *         Both methods are executed asynchronously and the preferred OrbitA
 *         result is limited with a timeout upon {@link #getSkyMap} execution.
 *         The missing <i>preferred</i> result is consumed subsequently if there
 *         is no DBOB result.
 * 
 *         The OrbitA entry is limited to {@link #orbitaPoolSize} threads
 *         running at the lowest priority. If the OrbitA entry has not delivered
 *         after a certain time (currently 2 seconds), the DBOB entry is
 *         created too.
 * 
 */
class CacheEntry {

	private static final Log log = LogFactory.getLog(CacheEntry.class);

	/** Number of threads for the OrbitA computations */
	public static int orbitaPoolSize = 1;

	private static final long DEFAULT_TIMEOUT = 3000L; // milliseconds

	/**
	 * Unbounded pool: each DBOB entry gets its own thread.
	 */
	private static ExecutorService dbobs = Executors
	.newCachedThreadPool(new NamingThreadFactory("cacheEntry-dbob"));

	/**
	 * Replaced by stopTheWorkers, so submissions always go to the current pool.
	 */
	private static ExecutorService orbitas = createOrbitaThreadPool();

	private int revno;

	private volatile SkyMap dbobMap;

	private volatile SkyMap orbitaMap;

	private volatile Throwable orbitaThrowable = null;

	private volatile Throwable dbobThrowable = null;

	private Future<SkyMap> orbitaFuture;

	private Future<SkyMap> dbobFuture;

	/** OrbitA immediate constructor */
	public CacheEntry(SkyMap map) {
		this.orbitaMap = map;
		revno = map.getRevolution();
	}

	/** asynchronous contructor only DBOB */
	public CacheEntry(int revno, Callable<SkyMap> dbob) {
		this.revno = revno;
		dbobFuture = dbobs.submit(dbob);
	}

	/** asynchronous contructor DBOB with OrbitA as backup */
	public CacheEntry(int revno, Callable<SkyMap> dbob,
			final Callable<SkyMap> orbita) {
		this.revno = revno;
		// OrbitA is submitted first so the DBOB job below can wait on its future.
		orbitaFuture = orbitas.submit(orbita);
		// during initialization the orbitaFuture will be copied into a final
		// variable for the dbob job
		final Future<SkyMap> future = this.orbitaFuture;
		dbobFuture = dbobs.submit(new Callable<SkyMap>() {
			public SkyMap call() throws Exception {
				try {
					// wait to see whether we have a result from OrbitA quickly
					// or not
					future.get(2, TimeUnit.SECONDS);
					// OrbitA has won, it's over now
					return null;
				} catch (TimeoutException toe) {
					// no OrbitA result after timeout: produce DBOB
					SkyMap out = dbob.call();
					return out;
				} catch (ExecutionException ee) {
					// just proceed, the caller of getSkyMap() will do what
					// e.g. throwable resp. exception-specific action
					return null;
				}
			}
		});
	}

	public boolean hasMap() {
		return dbobMap != null || orbitaMap != null;
	}

	/**
	 * Resolves the one result from the OrbitA future in preference and from
	 * DBOB if there is nothing within the default timeout.
	 * <p>
	 * <i>This method will block (ignoring the timeout for the DBOB
	 * future)!</i>
	 */
	public SkyMap getSkyMap() throws FDException {
		return this.getSkyMap(DEFAULT_TIMEOUT);
	}

	/**
	 * Resolves the one result from the OrbitA future in preference and from
	 * DBOB if there is nothing within the given timeout. Without a DBOB result
	 * it finally waits for OrbitA.
	 */
	public SkyMap getSkyMap(long timeoutMillis) throws FDException {
		SkyMap map = null;
		// With the default 3000 ms timeout and the 2 s wait in the DBOB job, DBOB usually has
		// started before this gives up on OrbitA.
		if ((map = getOrbitAMap(timeoutMillis)) != null) {
			return map;
		}

		// waited too long for orbita, does DBOB better exist?
		if ((map = getDBOBMap()) != null) {
			return map;
		}

		// Hmm, but now wait forevah to get OrbitA, if there's really nothingelse
		if ((map = getOrbitAMap(-1)) != null) {
			return map;
		}

		// Neither source produced a map: the DBOB failure is reported now; a failure that is
		// neither an FDException nor a RuntimeException is only logged.
		if (dbobThrowable != null)
			throwRuntimeOrFD(dbobThrowable);
		return null;
	}

	/**
	 * Waits for the DBOB result; returns null if there is none, keeping a
	 * failure for {@link #getSkyMap(long)} to report.
	 */
	private SkyMap getDBOBMap() {
		// this value may be obtained in the meantime, use it!
		if (dbobMap != null)
			return dbobMap;

		Future<SkyMap> future = dbobFuture;
		if (future != null) {
			try {
				dbobMap = future.get();
				// Clearing the future makes later calls return the stored map, or null with the
				// failure kept.
				dbobFuture = null;
				return dbobMap;
			} catch (ExecutionException ee) {
				dbobThrowable = ee.getCause();
				dbobFuture = null;
				return null;
			} catch (InterruptedException ie) {
				// Interruption returns null without restoring the interrupt flag; the future is
				// kept for a later try.
				return null;
			}
		}
		return null;
	}

	private SkyMap getOrbitAMap(long millis) {
		// this value may be obtained in the meantime, use it!
		if (orbitaMap != null)
			return orbitaMap;

		Future<SkyMap> future = orbitaFuture;
		if (future != null) {
			try {
				if (millis >= 0) {
					orbitaMap = future.get(millis, TimeUnit.MILLISECONDS);
				} else {
					orbitaMap = future.get();
				}
				orbitaFuture = null;
				// if OrbitA successful, no further uses of DBOB
				dbobFuture = null;
				dbobMap = null;
				return orbitaMap;
			} catch (ExecutionException ee) {
				orbitaFuture = null;
				orbitaThrowable = ee.getCause();
				log.error("Something went wrong for revolution" + this.revno
						+ " and a Throwable is due: "
						+ orbitaThrowable.getMessage(), orbitaThrowable);
				// Non-runtime causes fall through to return null after logging.
				throwRuntimeOrFD(orbitaThrowable);
				return null;
			} catch (InterruptedException ie) {
				return null;
			} catch (TimeoutException toe) {
				// Timeout keeps the future so the next call can wait again.
				return null;
			}
		}
		if (orbitaThrowable != null)
			throwRuntimeOrFD(orbitaThrowable);
		return null;
	}

	private void throwRuntimeOrFD(Throwable t) throws FDException,
			RuntimeException {
		if (t instanceof FDException) {
			throw (FDException) t;
		} else if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		} else {
			log.debug(
					"Revolution " + revno + " SkyMap yields Throwable: " + t, t);
		}
	}

	public int getRevolutionNumber() {
		return this.revno;
	}

	/** Stops the running OrbitA workers and replaces their pool */
	static void stopTheWorkers() {
		// The old pool is swapped out before shutdown so new entries never land on a stopped
		// executor; running tasks are interrupted.
		ExecutorService toBeStopped = orbitas;
		orbitas = createOrbitaThreadPool();
		toBeStopped.shutdownNow();
	}

	private static ExecutorService createOrbitaThreadPool() {
		// Pool size is read at creation, so changes to orbitaPoolSize apply only to pools made
		// afterwards.
		ExecutorService orbitaThreadPool = Executors.newFixedThreadPool(
				orbitaPoolSize, new NamingThreadFactory("cacheEntry-orbi",
						new ThreadFactory() {
							public Thread newThread(Runnable r) {
								Thread orbiter = Executors.defaultThreadFactory().newThread(r);
								orbiter.setPriority(Thread.MIN_PRIORITY);
								return orbiter;
							}
						}));
		return orbitaThreadPool;
	}
}
