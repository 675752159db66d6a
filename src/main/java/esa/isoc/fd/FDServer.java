/*
 * Starts the flight dynamics server. It forces the JVM default time zone to GMT and reads port and
 * pool settings from FDProperties. It then builds one RemoteFlightDynamics object, exports it over
 * RMI and binds the same stub under two names in a registry on the configured port. fd.poolSize
 * picks the mode: 0 gives a SkyMaps-only service, 2 or more a pooled manager behind a
 * RemoteFDProxy, and any other value a single IFDSOC installed on AbstractLib.binaryManager. Any
 * exception during startup is logged as fatal and main simply returns.
 */
package esa.isoc.fd;

import esa.isoc.fd.lib.AbstractLib;
import esa.isoc.util.ISOCLog4JUtilities;
import esa.isoc.util.concurrent.NamingThreadFactory;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FDServer {

	public static final String FD_SKYMAP_DBOB_PREVIEW_ENABLED_PROPERTY_KEY="fd.skymapDBOBPreviewEnabled";
	public static final String FD_SKYMAP_ORBITA_INCLUDE_PARTIAL_PROPERTY_KEY="fd.skymapORBITAIncludePartialVisibility";
	public static final String FD_CACHE_REFRESH_DELAY_PROPERTY_KEY="fd.cacheRefreshDelay";
	/**
	 * Colon-separated list of SkyMap data files; required when fd.poolSize is 0, otherwise startup
	 * fails with IllegalStateException.
	 */
	public static final String FD_SKYMAPS_DATAFILE_PROPERTY_KEY="fd.skyMaps.dataFile";

	private static Log log = LogFactory.getLog(FDServer.class);

	public static final String NAME = "FDServer";
	public static final String SERVICE_ENTRANCE_NAME = "serviceEntrance";
	/**
	 * Used when fd.port is unset. The registry always uses this port, and the exported object uses
	 * it too unless fd.listenerPort is set.
	 */
	public static final int DEFAULT_PORT = 1099;

	public static void main(final String[] args) {

		// Done first so that later default-zone date handling in this JVM, including anything
		// during startup, uses GMT.
		initializeTimeZoneToGMT();

		try {

			/*
			 * Use port given by property, or use the default.
			 */
			int port = DEFAULT_PORT;
			final String portStr = FDProperties.getInstance().getProperty("fd.port");

			if (portStr == null) {
				log.info("Property fd.port not set. Using default port.");
			} else {
				// A non-numeric value throws NumberFormatException, which the outer catch logs as
				// a fatal startup error.
				port = Integer.parseInt(portStr);
			}

			// Key/value pairs for ISOCLog4JUtilities.adaptAllAppenders; they are applied once with
			// host and port, and again after version is added.
			final Map<String, String> replacements = new HashMap<String, String>();
			replacements.put("host", System.getProperty("hostname", "unknownhost"));
			replacements.put("port", "" + port);
			ISOCLog4JUtilities.adaptAllAppenders(replacements);

			RemoteFlightDynamics remoteFD = null;
			final int poolSize = Integer.parseInt(FDProperties.getInstance().getProperty("fd.poolSize", "1"));

			final boolean skymapDBOBPreviewEnabled = Boolean.parseBoolean(FDProperties.getInstance()
					.getProperty(FD_SKYMAP_DBOB_PREVIEW_ENABLED_PROPERTY_KEY, "true"));
			final boolean skymapIncludePartialVisibility = Boolean.parseBoolean(FDProperties.getInstance()
					.getProperty(FD_SKYMAP_ORBITA_INCLUDE_PARTIAL_PROPERTY_KEY, "false"));
			// Zero means no explicit ORBITA worker count, so the pooled setup keeps or derives
			// CacheEntry.orbitaPoolSize itself.
			final int orbitaPoolSize = Integer.parseInt(FDProperties.getInstance().getProperty("fd.oribita.poolSize", "0"));

			// Example: poolSize 0 gives SkyMaps only, 1 a single IFDSOC, and 4 a pool of four with
			// eight sky-bin threads.
			if (poolSize == 0) {
				remoteFD = initializeSkyMapOnly();
			} else if (poolSize < 2) {
				remoteFD = initializeSingleIFDSOC(skymapDBOBPreviewEnabled, skymapIncludePartialVisibility);
			} else {
				remoteFD = initializeIFDSOCPool(poolSize, skymapDBOBPreviewEnabled, skymapIncludePartialVisibility,
						orbitaPoolSize);
			}

			// Each initializer's result must also implement ServiceEntrance, or this cast throws
			// ClassCastException and startup aborts before anything is bound.
			replacements.put("version", ((ServiceEntrance)remoteFD).getVersion());

			ISOCLog4JUtilities.adaptAllAppenders(replacements);

			// Defaults to the registry port, so by default the registry and the exported object
			// share one port.
			final int listenerPort = Integer.parseInt(FDProperties.getInstance().getProperty("fd.listenerPort", String.valueOf(port)));

			// createRemoteFDImpl unexported the object it built, so this export picks the listener
			// port; in pooled mode the proxy is what gets exported.
			final Remote stub = UnicastRemoteObject.exportObject(remoteFD, listenerPort);

			// rebind replaces any earlier binding, so restarting against a running registry
			// overwrites the old entries. Each getRegistry call may log the registry contents
			// again.
			getRegistry(port).rebind(NAME, stub);
			getRegistry(port).rebind(SERVICE_ENTRANCE_NAME, stub);

			log.info("Flight Dynamics registered.");

			// Reached only after both bindings succeeded; an earlier failure leaves FDFactory
			// uninitialized.
			FDFactory.initialize(remoteFD);

			// The cacher runs only in the two IFDSOC modes; the SkyMaps-only service loads its
			// files in the background instead.
			if (poolSize > 0) {
				SkyMapCacher.startCacher(new SkyMapCacher(remoteFD));
			}

		} catch (final Exception e) {
			log.fatal("Error while registering Flight Dynamics", e);
		}
	}

	public static void initializeTimeZoneToGMT() {
		/*
		 * Set up GMT timezone.
		 */
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		// Keeps the system property consistent with TimeZone.getDefault() for code that reads
		// user.timezone.
		System.setProperty("user.timezone", "GMT");
		log.debug("Default timezone: " + TimeZone.getDefault().getDisplayName());
	}

	/*
	 * Single IFDSOC instance - all pooling disabled.
	 */
	private static RemoteFlightDynamics initializeSingleIFDSOC(final boolean previewEnabled,
			final boolean partialVisibility) throws RemoteException {
		// Installed on the static AbstractLib field before the implementation is created, the same
		// order as in the pooled path.
		AbstractLib.binaryManager = new SingleInstanceIFDSOCManager();

		return createRemoteFDImpl(previewEnabled, partialVisibility);
	}

	/*
	 * No IFDSOC - just SkyMaps.
	 */
	private static RemoteFlightDynamics initializeSkyMapOnly() {
		final String s = FDProperties.getInstance().getProperty(FD_SKYMAPS_DATAFILE_PROPERTY_KEY);
		if (s == null) {
			throw new IllegalStateException(
					"Can't start SkyMaps only FDServer without specifying a datafile,check the "
							+ FD_SKYMAPS_DATAFILE_PROPERTY_KEY + " property value");
		}

		final SkyMapsOnlyFlightDynamicsImpl fd = new SkyMapsOnlyFlightDynamicsImpl();
		// For example, a value of a.dat:b.dat yields the two file names a.dat and b.dat.
		fd.setSkymapFilenames(Arrays.asList(s.split(":")));
		// Returns without waiting for the files to load, so registration proceeds while loading
		// continues.
		fd.initializeInBackground();
		return fd;
	}

	private static RemoteFlightDynamics initializeIFDSOCPool(final int poolSize, final boolean previewEnabled,
			final boolean partialVisibility, final int orbitaPoolSize) throws RemoteException {
		// When any IFDSOCImpl.PROPERTY_FD_COMMAND values are configured, a heterogeneous manager
		// is returned instead of the plain pool.
		final PooledIFDSOCManager pool = createPoolManager();
		pool.setPoolSize(poolSize);

		AbstractLib.binaryManager = pool;

		final RemoteFDProxy proxy = new RemoteFDProxy();

		proxy.setBinaryPool(pool);

		final RemoteFlightDynamicsImpl fd = createRemoteFDImpl(previewEnabled, partialVisibility);

		final ThreadFactory tf = new NamingThreadFactory("skyBinPopulation");

		/**
		 * Heuristics for pool sizes
		 *
		 */
		if (poolSize < 10) {

			// Below ten processes, the ORBITA worker count changes only when fd.oribita.poolSize
			// is set and differs from the current value. The running workers are stopped after
			// each such change.
			if ((orbitaPoolSize > 0) && (CacheEntry.orbitaPoolSize != orbitaPoolSize)) {
				CacheEntry.orbitaPoolSize = orbitaPoolSize;
				CacheEntry.stopTheWorkers();
			}

			// For example, poolSize 4 gives a fixed pool of 8 threads.
			fd.setSkyBinPopulationService(Executors.newFixedThreadPool(poolSize * 2, tf));

		} else {

			// Core size is 1 and the maximum is poolSize*2 above 50 and 100 otherwise (20 gives
			// 100, 60 gives 120); idle threads expire after 20 minutes. The SynchronousQueue holds
			// no tasks, so when every thread is busy CallerRunsPolicy runs the task on the
			// submitting thread instead of rejecting it.
			final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(1, poolSize > 50 ? poolSize * 2 : 100, 20,
					TimeUnit.MINUTES, new SynchronousQueue<Runnable>(), tf);

			threadPool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());

			fd.setSkyBinPopulationService(threadPool);

			// Example: poolSize 20 without an explicit value gives 20/16+1 = 2 ORBITA workers. In
			// this branch the workers are stopped unconditionally.
			CacheEntry.orbitaPoolSize = orbitaPoolSize > 0 ? orbitaPoolSize : (poolSize / 16) + 1;
			CacheEntry.stopTheWorkers();
		}

		// Stripes are the processes left after ORBITA workers, clamped to 2..18. Examples:
		// poolSize 20 with 2 workers gives min(18,18) = 18, and poolSize 3 with 2 workers gives
		// max(2,1) = 2.
		fd.getDbobConcurrencyHelper().setStandardStripeCount(
				Math.max(2, Math.min(poolSize - CacheEntry.orbitaPoolSize, 18)));

		// Callers reach the implementation only through this proxy, which also holds the binary
		// pool.
		proxy.setDelegate(fd);

		return proxy;
	}

	private static RemoteFlightDynamicsImpl createRemoteFDImpl(final boolean previewEnabled,
			final boolean partialVisibility) throws RemoteException {
		final RemoteFlightDynamicsImpl fd = new RemoteFlightDynamicsImpl();

		installCustomDelayCalculator(fd);

		fd.setPreviewEnabled(previewEnabled);

		fd.setIncludePartiallyVisibleIntervals(partialVisibility);
		// The constructed object comes back exported; unexporting it lets main export the chosen
		// object on the listener port.
		UnicastRemoteObject.unexportObject(fd, true);
		return fd;
	}

	private static PooledIFDSOCManager createPoolManager() {
		final List<String> commands = HetrogeneousPooledIFDSOCManager.getPropertyValues(IFDSOCImpl.PROPERTY_FD_COMMAND, FDProperties
				.getInstance().getProperties());
		// No configured commands means a plain, homogeneous pool.
		if (commands.size() == 0) {
			return new PooledIFDSOCManager();
		}

		final HetrogeneousPooledIFDSOCManager mgr = new HetrogeneousPooledIFDSOCManager();
		mgr.setCommands(commands);
		return mgr;
	}

	private static void installCustomDelayCalculator(final RemoteFlightDynamicsImpl rf) {

		final String s = FDProperties.getInstance().getProperty(FD_CACHE_REFRESH_DELAY_PROPERTY_KEY);
		if (s != null) {
			// DelayCalculator parses the raw property string. Without the property the
			// implementation keeps its own default, which the log message below gives as 90
			// minutes.
			rf.setCacherStartDelay(new DelayCalculator(s));
		}

		else {
			log.info("Using standard delay (90 minutes) before Skymap cache refresh after new ORBIT data is installed, override using the "
					+ FD_CACHE_REFRESH_DELAY_PROPERTY_KEY + " property.");
		}
	}

	/*
	 * Creates or gets the RMI registery to use.
	 */
	private static Registry getRegistry(final int port) throws RemoteException {
		Registry reg;
		try {
			// LocateRegistry.getRegistry only builds a local reference. The list call is what
			// fails when no registry is running, which sends control to the catch that creates one
			// in this JVM.
			reg = LocateRegistry.getRegistry(port);
			final String[] list = reg.list();
			if (log.isInfoEnabled()) {
				log.info("Using running RMI registry (port = " + port + ").");

				for (int i = 0; i < list.length; i++) {
					log.info(i + ": " + list[i]);
				}
			}
		} catch (final Exception e) {
			if (log.isInfoEnabled()) {
				log.info("Starting new RMI registry (port = " + port + ")...");
			}
			reg = LocateRegistry.createRegistry(port);
			if (log.isInfoEnabled()) {
				log.info("RMI registry started.");
			}
		}

		return reg;
	}

}
