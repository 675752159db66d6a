package esa.isoc.fd;

import esa.isoc.fd.lib.AbstractLib;
import esa.isoc.fd.lib.LIBDBOB;
import esa.isoc.fd.sky.SkyBin;
import esa.isoc.fd.sky.SkyMap;
import esa.isoc.util.concurrent.NamingThreadFactory;
import esa.isoc.util.sky.BinInterval;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A DBOB-only independent utility bean to shuffle DBOB-related work on
 * several threads.
 */
public class DBOBConcurrencyHelper {

	private final static Log log = LogFactory.getLog(DBOBConcurrencyHelper.class);

	/** Value used for selectStriping() */
	protected int standardStripeCount = 2;

	protected ExecutorService stripingExecutor = Executors
			.newCachedThreadPool(new NamingThreadFactory("dbobStripe"));

	protected ExecutorService intervalsExecutor = Executors
	.newCachedThreadPool(new NamingThreadFactory("dbobInterval"));

	/** > 0 enables striping, > 1 also the concurrent interval retrieval */
	protected int concurrencyLevel = 2;

	protected DBOBDirectory directory;

	public DBOBConcurrencyHelper() {
	}

	public DBOBConcurrencyHelper(int defaultStripeCount) {
		this(defaultStripeCount, Executors
				.newCachedThreadPool(new NamingThreadFactory("dbobStripe")));
	}

	public DBOBConcurrencyHelper(int defaultStripeCount, ExecutorService es) {
		this.standardStripeCount = defaultStripeCount;
		this.stripingExecutor = es;
	}

	/**
	 * Fills a map stripe with data from DBOB.
	 * 
	 * @return the stripe id
	 */
	protected int initializeSkyMapStripeFromDBOB(SkyMap map, int stripe,
			int stripes) {
		// Without a directory, or with version 0 or less, the default DBOB version opens.
		int v = directory == null ? 0 : directory.getVersion10x10(map.getRevolution());
		if (v > 0) {
			LIBDBOB.DBOPEN(LIBDBOB.TEN_BY_TEN, v);
		} else {
			LIBDBOB.DBOPEN(LIBDBOB.TEN_BY_TEN);
		}
		LIBDBOB.DBSKEY(LIBDBOB.RA_INDEX);
		// Declination index runs from -9 upward, row i mapping to i - 9; RA indices are 1-based.
		int raIdx = 1, decIdx = -9, maxBins = 0, revno = map.getRevolution();
		SkyBin[][] sky = map.getSky();
		try {
			for (int i = 0; i < sky.length; i++) { // for all dec declination
														// groups

				raIdx = 1;
				maxBins = SkyMap.RA_BINS_PER_DEC_ROW[i];
				decIdx = i - 9;
				// Each stripe takes every stripes-th declination row, e.g. 2 stripes gives stripe
				// 0 the even rows.
				if (i % stripes == stripe) {
					// The native DBOB cursor is shared, so a whole row is read under the global
					// binary mutex; leaving it would interleave cursors between stripes.
					synchronized (AbstractLib.getBinaryMutex()) {
						LIBDBOB.DBSETR(revno, raIdx, decIdx);
						do { // for all ra bins
							int[] cr = LIBDBOB.DBCURR();
							raIdx = cr[1];
							// Guards against another thread having moved the shared cursor; the
							// mismatch aborts the whole stripe.
							if (!(map.getRevolution() == cr[0] && raIdx == cr[1] && decIdx == cr[2])) {
								String msg = "Ra and Dec index not in sync.\nTrying to get info for revolution number "
										+ revno
										+ "\nQ: "
										+ revno
										+ ": "
										+ raIdx
										+ ", "
										+ decIdx
										+ " A: "
										+ cr[0]
										+ ": "
										+ cr[1]
										+ ", "
										+ cr[2];
								log.error("This indicates a thread synchronization problem: "
												+ msg);
								throw new FDException(msg);
							}
							BinInterval[] ivs = dbobGetIntervals(revno, cr[3]);
							SkyBin sb = sky[i][raIdx - 1];
							sb.setVisibleIntervals(ivs);
							// DBNEXT is skipped on the last bin so the cursor never moves past the
							// row.
							if (raIdx < maxBins) {
								LIBDBOB.DBNEXT();
							}
						} while (raIdx < maxBins);
					}
				}
			}
		} finally {
			// Closes on every path, including the sync failure.
			LIBDBOB.DBCLOS();
		}
		return stripe;
	}

	protected BinInterval[] dbobGetIntervals(int revno, int ninter) {
		if (concurrencyLevel > 1) {
			return dbobGetIntervalsConvoluted(revno, ninter);
		} else {
			return dbobGetIntervalsClassic(revno, ninter);
		}
	}

	protected BinInterval[] dbobGetIntervalsClassic(int revno, int ninter) {
		BinInterval[] ivs = new BinInterval[ninter];
		for (int i = 0; i < ninter; i++) {
			ivs[i] = LIBDBOB.DBGTIN(i + 1, revno);
		}
		return ivs;
	}

	protected BinInterval[] dbobGetIntervalsConvoluted(final int revno, final int ninter) {
		BinInterval[] ivs = new BinInterval[ninter];
		// Zero and one interval skip the relay executor and its threads.
		if (ninter == 0) {
			// nothing to retrieve
		} else if (ninter == 1) {
			ivs[0] = LIBDBOB.DBGTIN(1, revno);
		} else {
			final LIBDBOB.RelayExecutor re = LIBDBOB.createRelayExecutorForCurrentSession();
			List<Future<BinInterval>> fiv = new LinkedList<Future<BinInterval>>();
			for (int i = 0; i < ninter; i++) {
				// DBGTIN takes 1-based interval indices.
				final int binIndex = i+1; // use DO LOOP notation
				fiv.add(intervalsExecutor.submit(new Callable<BinInterval>() {
					public BinInterval call() throws Exception {
						return LIBDBOB.DBGTIN(binIndex, revno, re);
					}
				}));
			}
			try {
				// The calling thread hosts the relayed library calls, expecting ninter of them;
				// the futures are read only afterwards so they can complete.
				re.hostExecution(ninter);
				for (int i = 0; i < ninter; i++)
					ivs[i] = fiv.get(i).get();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			} catch (ExecutionException e) {
				// Assumes the cause is unchecked; a checked cause would give a ClassCastException.
				throw (RuntimeException) e.getCause();
			}
		}


		return ivs;
	}

	/**
	 * @return the number of stripes, where this map should be initialized, if
	 *         not already happened.
	 */
	int selectStriping() {
		return standardStripeCount;
	}

	public SkyMap getSkyMapStriped(SkyMap map) {
		return getSkyMapStriped(map, selectStriping());
	}

	/**
	 * Fills sky map with dbob data sequentially.
	 * 
	 * @return the same map
	 */
	public SkyMap getSkyMapPlain(SkyMap map) {
		initializeSkyMapStripeFromDBOB(map, 0, 1);
		return map;
	}

	/**
	 * Fills the supplied sky map with dbob data.
	 * 
	 * @return the same map
	 */
	public SkyMap getSkyMap(SkyMap map) {
		if (concurrencyLevel > 0) {
			return getSkyMapStriped(map);
		} else {
			return getSkyMapPlain(map);
		}
	}

	/**
	 * Will create a SkyMap initialized with information from the DBOB file
	 * 
	 * @param map
	 *            The SkyMap to initialized
	 * @param jobCount
	 *            The number of sub tasks which should be started concurrently to reload the map
	 * @return The same SkyMap which is supplied as input parameter
	 */
	public SkyMap getSkyMapStriped(final SkyMap map, int jobCount) {
		// Stripes beyond the row count get no rows and do nothing.
		if (jobCount > map.getSky().length) {
			log.warn("Ineffective striping: jobCount (" + jobCount + ") too high, max "+map.getSky().length);
		}
		Collection<Future<Integer>> stripes = new LinkedList<Future<Integer>>();
		for (int j = 0; j < jobCount; j++) {
			final int stripe = j;
			stripes.add(stripingExecutor.submit(new Callable<Integer>() {
				public Integer call() throws Exception {
					// release any cached binary resources which may be present
					// in the current threads so that they can be used by other
					// threads
					if (AbstractLib.binaryManager instanceof PooledIFDSOCManager) {
						((PooledIFDSOCManager) AbstractLib.binaryManager).releaseBinaryFromThread();
					}
					return initializeSkyMapStripeFromDBOB(map, stripe, jobCount);
				}
			}));
		}
		log.debug("Waiting for striped initialization to complete (#: "
				+ jobCount + ")");
		for (Future<Integer> job : stripes) {
			try {
				job.get();
			} catch (InterruptedException e) {
				// An interrupted wait leaves the map incomplete, so it is not returned.
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			} catch (ExecutionException e) {
				if (e.getCause() instanceof RuntimeException) {
					throw (RuntimeException) e.getCause();
				} else {
					throw new RuntimeException(e.getCause());
				}
			}
		}
		return map;
	}

	public void setConcurrencyLevel(int concurrencyLevel) {
		this.concurrencyLevel = concurrencyLevel;
	}

	public void setStandardStripeCount(int standardStripeCount) {
		this.standardStripeCount = standardStripeCount;
	}

	public void setExecutorService(ExecutorService es) {
		this.stripingExecutor = es;
	}
	
	public void setDirectory(DBOBDirectory directory) {
		this.directory = directory;
	}


}
