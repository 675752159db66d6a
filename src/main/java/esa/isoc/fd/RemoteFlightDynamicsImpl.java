/*
 * Answers flight-dynamics queries over RMI by wrapping calls to the LIBCCHK, LIBCON_ATT,
 * LIBORB_INT and LIBSTPS libraries with degree/radian conversion, thread pools and caching. Sky
 * maps, visibility intervals, revolution intervals and the ORBITA revolution range are kept in
 * maps registered by name in namedCaches. Each cached query first calls validateCache, which
 * compares the data-file digests recorded for that cache. On a mismatch it clears the cache or,
 * for sky maps, starts a background cacher. Sky maps are filled per sky bin from ORBITA visibility
 * on a fixed pool, or by the DBOB helper, and are wrapped in CacheEntry objects. They are stored
 * to a file every hour and reloaded by the constructor, which also initialises the libraries and
 * must therefore run before any query.
 */
package esa.isoc.fd;

import esa.isoc.fd.lib.AbstractLib;
import esa.isoc.fd.lib.LIBCCHK;
import esa.isoc.fd.lib.LIBCON_ATT;
import esa.isoc.fd.lib.LIBORB_INT;
import esa.isoc.fd.lib.LIBSTPS;
import esa.isoc.fd.lib.SlewResult;
import esa.isoc.fd.sky.FDAttitude;
import esa.isoc.fd.sky.OrbitalState;
import esa.isoc.fd.sky.SkyBin;
import esa.isoc.fd.sky.SkyBinVisibilityHelper;
import esa.isoc.fd.sky.SkyMap;
import esa.isoc.fd.sky.SkyMapCachePersister;
import esa.isoc.fd.sky.SkyMapCacheStoreInFile;
import esa.isoc.util.ClasspathProperties;
import esa.isoc.util.concurrent.NamingThreadFactory;
import esa.isoc.util.etc.InstrumentIds;
import esa.isoc.util.sky.Attitude;
import esa.isoc.util.sky.Interval;
import esa.isoc.util.sky.Matrix;
import esa.isoc.util.sky.Position;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Remote Flight Dynamics service: sky maps, visibility, slews, dither patterns and attitude conversions,
 * with caches that are validated against the digest of the data files.
 */
public class RemoteFlightDynamicsImpl extends UnicastRemoteObject implements RemoteFlightDynamics, InstrumentIds, ServiceEntrance {
    /**
     * These five names are the keys of namedCaches and the values callers pass to clearCache,
     * storeCache and readCache; validateCache also uses them to pick which cache to check.
     */
    static final String SKY_MAP_CACHE = "skyMap";
    static final String VISIBILITY_CACHE = "visibility";
    static final String ECLIPSE_CACHE = "eclipse";
    static final String REVDAT_CACHE = "revDates";
    static final String ORBITA_RANGE_CACHE = "orbitaRange";

    private static final Log log = LogFactory.getLog(RemoteFlightDynamicsImpl.class);
    
    /**
     * Cache of revolution number to skymap
     */
    @SuppressWarnings("unchecked")
    private final Map<Integer, CacheEntry> skyMapCache = new ConcurrentHashMap<Integer, CacheEntry>();
    /**
     * Read once in the constructor from fd.forceSkymapsFromDBOB; when true every new sky map is
     * built by the DBOB helper even for revolutions that ORBITA covers.
     */
    private boolean forceSkymapsFromDBOB;

    /**
     * Holds at most one entry, keyed by the ORBITA_RANGE_CACHE string itself, whose future yields
     * the revolution range; capacity 1 and concurrency level 1 match that single key.
     */
    @SuppressWarnings("unchecked")
    private final Map<Object, Future<int[]>> orbitaRangeCache = new ConcurrentHashMap<Object, Future<int[]>>(1,2f,1);
    /**
     * Visibility intervals keyed by target, revolution and observing flag
     */
    @SuppressWarnings("unchecked")
    private final Map<String, Interval[]> visibilityCache = new ConcurrentHashMap<String, Interval[]>();

    /**
     * The LinkedHashMap uses insertion order, so a lookup does not refresh an entry; the sixth
     * distinct revolution added evicts the one inserted earliest. Wrapping with synchronizedMap
     * makes put, get and clear safe across RMI threads.
     */
    @SuppressWarnings("unchecked")
    private Map<Integer,Interval> revolutionIntervalCache = Collections.synchronizedMap(new LinkedHashMap<Integer,Interval>() {
        @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<Integer, Interval> eldest) {
            return size() > 5; // keep only the 5 most recent revolutions
        }
    });

    /**
     * Filled only in the constructor and only read afterwards; each CacheInfo pairs a cache map
     * with the data-file digest it was built against and the most recently observed live digest.
     */
    @SuppressWarnings("unchecked")
    private final Map<String, CacheInfo> namedCaches = new HashMap<String, CacheInfo>();
    /**
     * Writes and reads sky maps on disk; set in the constructor with a file-name prefix that
     * includes the fd.port property, so services on different ports keep separate files.
     */
    private SkyMapCachePersister persister;

    /**
     * Computes DBOB sky maps; built with concurrency level 8, which the constructor replaces when
     * fd.dbob.concurrencyLevel is set.
     */
    private DBOBConcurrencyHelper dbob = new DBOBConcurrencyHelper(8);
    
    /**
     * Service populating the sky bins, see {@link #setSkyBinPopulationService}
     */
    private ExecutorService skyBinPopulationService = Executors.newFixedThreadPool(4, new NamingThreadFactory("skyBinPopulation"));
    
    // handles the higher level concurrent calculations
    private ExecutorService generalConcurrencyService = Executors.newCachedThreadPool(new NamingThreadFactory("fdConcurrency"));
    
    /**
     * Populates individual sky bins; the constructor subclasses it so every bin lookup goes
     * through the cached calcVisibility of this service.
     */
    private SkyBinVisibilityHelper skyBinVisibilityHelper;
    /**
     * Stays null if the eclipse file cannot be read at construction; isRevolutionInEclipseSeason
     * retries creating it on demand.
     */
    private EclipseMgr eclipseMgr;
    /**
     * Supplies the delay before a sky-map cacher started by validateSkyMapCache begins;
     * replaceable through setCacherStartDelay.
     */
    private DelayCalculator cacherStartDelay = new DelayCalculator();
    /**
     * Chooses between cacheWithDBOBpreview (true) and oldSkoolCache (false) when a new sky map is
     * cached.
     */
    private boolean previewEnabled = true;
    /**
     * Volatile so a second stop request from another thread sees the flag and only logs a warning.
     */
    private volatile boolean shutdownInProgress = false;
    /**
     * Live data-file digest for which a sky-map cacher was last launched; compared under the
     * SkyMapCacher class lock so the same change does not start a second cacher.
     */
    private volatile String liveDigestWhenCacherLaunched;

    private ServiceEntranceHelper serviceEntranceHelper = new ServiceEntranceHelper();

    /**
     * Instantiate a new remote FD service.
     * @throws java.rmi.RemoteException if the object cannot be exported
     */
    public RemoteFlightDynamicsImpl()
            throws RemoteException {
        super(); // Export on any anonymous port.
        // Registering each map under its name is what lets clearCache, getCacheNames and the
        // validators find it. The eclipse entry gets an empty map because clearing that cache is
        // delegated to eclipseMgr.
        namedCaches.put(VISIBILITY_CACHE, new CacheInfo(VISIBILITY_CACHE, visibilityCache));
        namedCaches.put(SKY_MAP_CACHE, new CacheInfo(SKY_MAP_CACHE, skyMapCache));
        namedCaches.put(ECLIPSE_CACHE, new CacheInfo(ECLIPSE_CACHE, new HashMap()));
        namedCaches.put(REVDAT_CACHE, new CacheInfo(REVDAT_CACHE, revolutionIntervalCache));
        namedCaches.put(ORBITA_RANGE_CACHE, new CacheInfo(ORBITA_RANGE_CACHE, orbitaRangeCache));

        // Each library is initialised only when it reports itself uninitialised, so a second
        // service instance in the same JVM does not repeat the init calls.
        if (!LIBCCHK.isInitialized()){
    	    LIBCCHK.CCINIT();
        }
	    if (!LIBCON_ATT.isInitialized()){
        	LIBCON_ATT.ATTINI();
	    }
       	if (!LIBSTPS.isInitialized()){
       	    LIBSTPS.SLINIT();
        }
        
        // A failure here is only logged so the service can still start; eclipse queries then retry
        // the construction themselves.
        try {
            eclipseMgr = new EclipseMgr();
        } catch (IOException ioe){
            log.error("Could not instantiate an eclipse manager", ioe);
        }
        
        // Overriding calcVisibility routes every bin calculation through this service's visibility
        // cache and its digest validation, rather than straight to the library.
        skyBinVisibilityHelper = new SkyBinVisibilityHelper(true) {
            protected Interval[] calcVisibility(Position target, int revno, boolean observing) {
                return RemoteFlightDynamicsImpl.this.calcVisibility(target, revno, observing);
            }
        };

        // Integer.valueOf throws NumberFormatException if the property is not a number, which
        // aborts construction.
        String dbobConcurrency = FDProperties.getInstance().getProperty("fd.dbob.concurrencyLevel");
        if (dbobConcurrency != null) dbob.setConcurrencyLevel(Integer.valueOf(dbobConcurrency));

        // Only a value containing ':' is treated as a search path; for example "10:20:30" becomes
        // a directory over versions 10, 20 and 30, while a single number keeps the helper's own
        // directory.
        String dbobSearchPath = FDProperties.getInstance().getProperty("fd.dbob.10x10.version");
        if (dbobSearchPath != null && dbobSearchPath.contains(":")){ // only a search path replaces the default directory
             dbob.setDirectory(createDBOBDirectory(dbobSearchPath));
        }

        String prop = FDProperties.getInstance().getProperty("fd.forceSkymapsFromDBOB");
        forceSkymapsFromDBOB = Boolean.valueOf(prop);

        // With fd.port unset the prefix contains the text "null", so the file name still differs
        // from the persister's default.
        String idForFiles = FDProperties.getInstance().getProperty("fd.port");
        SkyMapCacheStoreInFile p = new SkyMapCacheStoreInFile();
        p.setNamePrefix("port-" + idForFiles + '-' + p.getNamePrefix());
        persister = p;
        // Runs before the timer is scheduled, so maps restored from disk are in skyMapCache before
        // the first periodic store can overwrite the file.
        rematerializeCache();

        // The timer stores the sky-map cache 5 minutes after construction and then every hour.
        // Timer(String) starts a non-daemon thread, which keeps running until the JVM exits.
        Timer storeCache = new Timer("storeCache");
        storeCache.schedule(new TimerTask() {
            public void run() {
                storeCache(SKY_MAP_CACHE, null);
            }
        }, 300 * 1000 /* 5 min */, 3600 * 1000 /* 1 hour */);
    }

    /**
     * Return value can be null
     * @param dbobSearchPath in format 10:20:30
     * @return new DBOB directory
     */
    public static DBOBDirectory createDBOBDirectory(String dbobSearchPath) {
        // Returns null both for a null path and when any element fails to parse; in the parse case
        // the error is logged and no exception escapes.
        DBOBDirectory directory = null;
        if (dbobSearchPath != null) {
            // Splits on ':' and parses each piece in order, so "10:20:30" gives the array {10, 20,
            // 30}; an empty piece such as in "10::30" fails the parse.
            String[] vs = dbobSearchPath.split(":");
            int[] v = new int[vs.length];
            try {
                for (int i = 0; i < vs.length; i++)
                    v[i] = Integer.parseInt(vs[i]);
                // Built only after every element has parsed, so a partly parsed path never yields
                // a directory.
                directory = new DBOBDirectory(v);
            } catch (NumberFormatException e) {
                log.error("DBOB search path parse error", e);
            }
        }
        return directory;
    }

    private boolean rematerializeCache() {
        Map<Integer, SkyMap> fromFile = persister.load();
        if (fromFile != null) {
            // The minimum and maximum revolutions are found only for the log message; with a
            // non-null but empty result they stay at the integer extremes.
            int revMin = Integer.MAX_VALUE;
            int revMax = Integer.MIN_VALUE;
            for (SkyMap m : fromFile.values()) {
                if (m.getRevolution() < revMin)
                    revMin = m.getRevolution();
                if (m.getRevolution() > revMax)
                    revMax = m.getRevolution();
            }
            log.info("Restored " + fromFile.size() + " skymaps (" + revMin + '-' + revMax + ") and adding them to cache content.");
            // Restored maps are wrapped in ready CacheEntry objects and replace any entry already
            // cached for the same revolution.
            for (SkyMap m : fromFile.values()) {
                skyMapCache.put(m.getRevolution(), new CacheEntry(m));
            }
            return true;
        } else {
            log.debug("Persister was not able to retrieve any skymaps.");
            return false;
        }
    }

    // -- INTERFACE RemoteFlightDynamics ---

    public SkyMap getSkyMap(int revno) {
        // Validates the sky-map cache before the lookup, so a data-file change is noticed before a
        // stale map is served.
        Integer key = revno;
        validateCache(SKY_MAP_CACHE);
        if (skyMapCache.containsKey(key)) {
            log.info("Returning cached SkyMap for rev. " + key);
            return skyMapCache.get(key).getSkyMap();
        }
        // On a miss a fresh map for the revolution is created and handed to getSkyMap(SkyMap),
        // which repeats the cache check and then builds and caches it.
        SkyMap sky = new SkyMap(revno, true);
        log.info("Building new SkyMap");
        return getSkyMap(sky);
    }
    
    /**
     * @see RemoteFlightDynamics#isRevolutionInORBITA(int)
     */
    public boolean isRevolutionInORBITA(int revno) {
        validateCache(ORBITA_RANGE_CACHE);
        // The range search is started once and its future is shared by all later calls until the
        // cache is cleared. Cancelled or failed searches stay cached as well, because only a null
        // entry triggers a new submission.
        Future<int[]> future= orbitaRangeCache.get(ORBITA_RANGE_CACHE);
        // The range search runs OrbitARanger on the general pool, with each probe delegated to
        // isRevolutionInORBITARaw.
        if (future==null){
            future = generalConcurrencyService.submit(new OrbitARanger() {
                @Override
                protected boolean isRevolutionInORBITA(int revno) {
                    return isRevolutionInORBITARaw(revno);
                }
            });
            orbitaRangeCache.put(ORBITA_RANGE_CACHE, future);
        }
        try {
            // A caller waits at most 200 ms for the shared range; while the search is still
            // running each call falls back to a direct probe of the revolution.
            int[] range=future.get(200, TimeUnit.MILLISECONDS); // getting the range with timeout of 200ms
            // A null range means the search settled on no range, so every revolution is probed
            // directly instead of compared against bounds.
            if (range == null) // the search found no range
                return isRevolutionInORBITARaw(revno);
            return range[0] <= revno && revno <= range[1];
        } catch (InterruptedException e) {
            return false;
        } catch (ExecutionException e) {
            return false;
        } catch (TimeoutException e) {
            // For example, if the search is still running after 200 ms, revolution 500 is probed
            // directly instead of being compared with the cached bounds.
            return isRevolutionInORBITARaw(revno);
        }
    }
    
    /**
     * Checks VISIBILITY information for sky position where we certainly have data to see whether ORBITA data is available.
     * @param revno revolution number
     * @return true if ORBITA data is available for this revolution
     */
    public boolean isRevolutionInORBITARaw(int revno) {
        try {
            // The visibility calculation serves only as a probe: its intervals are discarded, and
            // only whether the library throws FDException decides the answer. Going through
            // calcVisibilityRaw keeps probes out of the visibility cache.
            calcVisibilityRaw(new Position(83, 22), revno, true);
            return true;
        } catch (FDException e) {
            log.debug("Caught FD exception: " + e.getMessage() + " -- assuming this means ORBITA data not avaible.", e);
            return false;
        }
    }

    public SkyMap getSkyMap(SkyMap map) {
        Integer key = map.getRevolution();
        validateCache(SKY_MAP_CACHE);
        if (skyMapCache.containsKey(key)) {
            log.info("Returning cached SkyMap for rev. " + key);
            return skyMapCache.get(key).getSkyMap();
        }
        // DBOB is used when it is forced by property or when the revolution lies outside the
        // ORBITA range, so the ORBITA check is skipped entirely when forced.
        boolean useDBOB = forceSkymapsFromDBOB || !isRevolutionInORBITA(map.getRevolution());
        log.info("Retrieving new SkyMap for rev. " + key);
        // The entry is stored before its map is read back, so other threads looking up the same
        // revolution find this entry from then on.
        skyMapCache.put(key, goCache(map, useDBOB));
        return skyMapCache.get(key).getSkyMap();
    }


    /**
     * Both paths return a CacheEntry for the given map; only previewEnabled decides which one is
     * used.
     */
    private CacheEntry goCache(SkyMap map, boolean dbobOnly) {
        return previewEnabled ? cacheWithDBOBpreview(map, dbobOnly) : oldSkoolCache(map, dbobOnly);
    }

    /**
     * Fills the map in the calling thread before wrapping it, so the caller blocks until the whole
     * map is computed.
     */
    CacheEntry oldSkoolCache(SkyMap map, boolean dbobOnly) {
        if (dbobOnly)
            dbob.getSkyMap(map); // blocking calc in calling thread
        else
            getSkyMapOnORBITA(map);
        return new CacheEntry(map);
    }

    /**
     * Defers the work to callables held by the CacheEntry instead of filling the map in the
     * calling thread. For DBOB-only revolutions there is one callable; otherwise there are two, a
     * DBOB one first and an ORBITA one second.
     */
    CacheEntry cacheWithDBOBpreview(SkyMap map, boolean dbobOnly) {
        CacheEntry ce = null;
        if (dbobOnly)
            ce = new CacheEntry(map.getRevolution(), new Callable<SkyMap>() {
                public SkyMap call() throws Exception {
                    dbob.getSkyMap(map);  // blocking in an executor thread
                    return map;
                }
            });
        else {
            // The revolution is copied into a final local so the DBOB callable can build its own
            // map without touching the caller's map.
            final int rev = map.getRevolution();
            ce = new CacheEntry(map.getRevolution(), new Callable<SkyMap>() {
                public SkyMap call() throws Exception {
                    // This separate map means the DBOB result and the ORBITA result never write
                    // into the same SkyMap instance.
                    SkyMap dbobMap = new SkyMap(rev, true);
                    dbob.getSkyMap(dbobMap);  // blocking in an executor thread
                    return dbobMap;
                }

            }, new Callable<SkyMap>() {
                // Fills the caller's own map from ORBITA visibility, the same work oldSkoolCache
                // does when DBOB is not used.
                public SkyMap call() throws Exception {
                    getSkyMapOnORBITA(map);  // blocking call in an executor thread
                    return map;
                }
            });
        }
        return ce;
    }
    
    private SkyMap getSkyMapOnORBITA(final SkyMap map) {
        // Rows are processed one after another; within a row every bin runs as a separate task on
        // skyBinPopulationService, and the next row starts only when this one is done.
        final SkyBin[][] sky = map.getSky();
        Integer key = new Integer(map.getRevolution());

        for (int i = 0; i < sky.length; i++) {
            log.info("[rev " + key + "] Working on Dec index " + i + " out of " + sky.length + "...");

            // One future per bin of the row, so the wait loop below can count how many bins were
            // populated without an exception.
            Future<?>[] f = new Future[sky[i].length];
            for (int j = 0; j < sky[i].length; j++) {
                final SkyBin bin = sky[i][j];
                final int revno = map.getRevolution();
                f[j] = skyBinPopulationService.submit(new Runnable() {
                    public void run() {
                        skyBinVisibilityHelper.populateVisibility(bin, revno);
                    }
                });
            }
            // wait for all bins of this row to be done
            
            int count = 0;
            // Each get blocks until that bin's task ends; an ExecutionException is logged with its
            // cause and an interrupt is ignored, and neither one counts as a success.
            for (Future<?> rf : f ){
                try {
                    rf.get();
                    count++; // successful task completion
                } catch (InterruptedException e){
                } catch (ExecutionException e){
                    log.warn("[rev " + key + "] populateVisibility() failed.", e.getCause());
                }
            }
            // The retry runs only when the row has more than one bin and at least one task failed;
            // for example 35 successes out of 36 bins leads to a one-second pause and a retry.
            if (f.length > 1 && count != f.length){
                log.info("Only " + count + " of " + f.length + " bins on this row were correctly initialized. Let's try once more.");
                try {
                	Thread.sleep(1000);
                } catch (InterruptedException e) {}

                // The retry runs sequentially in the calling thread, and only for bins whose
                // visible intervals are still null; a second failure propagates out of this
                // method.
                for (int j = 0; j < sky[i].length; j++) {
                    final SkyBin bin = sky[i][j];
                    final int revno = map.getRevolution();
                    if (bin.getVisibleIntervals() == null) {
                        log.info("[rev " + revno + "] " + bin.toString() + " failed, trying now");
                        skyBinVisibilityHelper.populateVisibility(bin, revno);
                    } else 
                        log.debug("[rev " + revno + "] " + bin.toString() + " initialized already");
                }
            }
        }
    
        return map;
    }

    public double calcRollAngle(double ra, double dec, double posAngle, Date time) {
        // The library works in radians while the interface uses degrees, so all three angles are
        // converted on the way in and the roll on the way out.
        double r = Math.toRadians(ra), d = Math.toRadians(dec), p = Math.toRadians(posAngle);
        double roll = LIBCCHK.CCROLL(time, r, d, p);
        return Math.toDegrees(roll);
    }

    public double calcRollAngle(FDAttitude att) {
        // Uses the attitude's position angle and reference time as inputs.
        return calcRollAngle(att.getRa(), att.getDec(), att.getAngle(Attitude.POSITION_ANGLE).doubleValue(), att.getRefTime());
    }

    public double calcPosAngle(double ra, double dec, double rollAngle, Date time) {
        double r = Math.toRadians(ra), d = Math.toRadians(dec), rl = Math.toRadians(rollAngle);
        double pos = LIBCCHK.CCPOSA(time, r, d, rl);
        return Math.toDegrees(pos);
    }

    public double calcPosAngle(FDAttitude att) {
        // Mirrors calcRollAngle(FDAttitude) but reads the roll angle and asks the library for the
        // position angle.
        return calcPosAngle(att.getRa(), att.getDec(), att.getAngle(Attitude.ROLL_ANGLE).doubleValue(), att.getRefTime());
    }

    // DATE-TO-REVOLUTION AND TIME CONVERSIONS ---

    public int getRevolutionNumber(Date aDate) {
        // Delegates directly to the library without caching.
        return LIBORB_INT.DATREV(aDate);
    }

    public Interval getRevInterval(int revno) {
        validateCache(REVDAT_CACHE);
        // The cache stores a copy of each computed interval and every hit returns a new copy, so
        // changes a caller makes never reach the cached Interval.
        Interval fromCache = revolutionIntervalCache.get(revno);
        if (fromCache == null) {
            Interval computed = getRevIntervalRaw(revno);
            // A copy goes into the cache, while the freshly computed instance is returned to the
            // caller.
            revolutionIntervalCache.put(revno, new Interval(computed));
            return computed;
        } else
            return new Interval(fromCache); // return clone because Interval is changeable
    }

    private Interval getRevIntervalRaw(int revno) {
        // REVDAT yields MJD values indexed by REV_START and REV_END; both are converted to Dates.
        double[] mjd = LIBORB_INT.REVDAT(revno);

        // start date converted concurrently with the end date
        Future<Date> start = futureDJ2000(generalConcurrencyService, mjd[LIBORB_INT.REV_START]);

        // The end date is converted in the calling thread while the pool converts the start, and
        // the result then waits on the start future.
        Date end = LIBORB_INT.DJ2000(mjd[LIBORB_INT.REV_END]);
        try {
            return new Interval(start.get(), end);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            // A failure inside the start conversion is rethrown as its original cause; the cast
            // assumes that cause is a RuntimeException.
            throw (RuntimeException) e.getCause();
        }
    }


    // ATTITUDE TO POSITION AND POSITION TO ATTITUDE

    public Position[] convert2XZPosition(FDAttitude att) {
        // The attitude's reference time is turned into an MJD2000 value because the roll-based
        // quaternion conversion depends on time.
        double mjd = LIBORB_INT.JD2000(att.getRefTime());
        double[] radXZ = toPosXPosZ(mjd, att);
        Position[] XZ = new Position[2];
        // The four radian values come back as X right ascension, X declination, Z right ascension
        // and Z declination; element 0 of the result is the X axis and element 1 is the Z axis, in
        // degrees.
        XZ[0] = new Position(Math.toDegrees(radXZ[0]), Math.toDegrees(radXZ[1]));
        XZ[1] = new Position(Math.toDegrees(radXZ[2]), Math.toDegrees(radXZ[3]));
        return XZ;
    }


    // private method adding MJD reference
    private double[] toPosXPosZ(double mjd, FDAttitude a) {
        // from radians to quaternion
        double q[] = LIBCON_ATT.RDRO2Q(mjd, a.getRaRad(), a.getDecRad(), a.getRollAngleRad());

        // from quaternion to X and Z axis (4 number array of XraRad,XdecRad,ZraRad,ZdecRad)
        return LIBCON_ATT.QUA2RD(q);
    }

    /**
     * The xz array must hold X right ascension, X declination, Z right ascension and Z declination
     * in radians, in that order.
     */
    public FDAttitude convert2Attitude(Date refTime, double xz[]) {
        double mjd = LIBORB_INT.JD2000(refTime);
        return toAttitude(refTime, mjd, xz);
    }

    // private method adding MJD reference
    private FDAttitude toAttitude(Date refTime, double mjd, double rax, double decx, double raz, double decz) {
        // Packs the four axis values into the order RD2QUA expects and delegates to the array
        // overload.
        double[] vector = { rax, decx, raz, decz };
        return toAttitude(refTime, mjd, vector);
    }

    /**
     * Goes from the two axes to a quaternion and then to right ascension, declination and roll,
     * which are returned in degrees as a roll-angle attitude. The reference time is copied into a
     * new Date, so the result does not share the caller's Date.
     */
    private FDAttitude toAttitude(Date refTime, double mjd, double[] vector) {
        // from the 2 axes to quaternion
        double[] q = LIBCON_ATT.RD2QUA(vector);

        // from quaternion to attitude, as defined by FD (RD and ROll)
        double[] a = LIBCON_ATT.Q2RDRO(mjd, q);

        // return desired attitude
        return new FDAttitude(Math.toDegrees(a[0] % 360), Math.toDegrees(a[1]), new Date(refTime.getTime()), Math.toDegrees(a[2]), FDAttitude.ROLL_ANGLE);
    }



    // slewing calculation

    private SlewResult calcSlewFrom(FDAttitude start, FDAttitude target) {
        // Start and target are converted on the general pool concurrently; each result has the MJD
        // of its conversion time appended as element 4.
        Future<double[]> fStartA = futureToPosXPosZ(generalConcurrencyService, start.getRefTime(), start);

        // the target attitude is converted 171 seconds after the start time
        Future<double[]> fTargetA = futureToPosXPosZ(generalConcurrencyService, new Date(start.getRefTime().getTime() + 171000L), target);

        try {
            double[] startA = fStartA.get();
            double[] targetA = fTargetA.get();
            // The MJD of the start conversion, element 4, is passed as the time reference for the
            // slew calculation.
            return LIBSTPS.SLEWTM(startA[4], startA, targetA);
        } catch(ExecutionException ee) {
            // Runtime failures from either conversion are rethrown unchanged; a checked cause, or
            // an interrupt while waiting, makes the method return null instead.
            if (ee.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ee.getCause();
            } else
                return null;
        } catch (InterruptedException ie) {
            return null;
        }
    }

    /**
     * Returns null when SLEWTM gives a return code other than OK, WARN or CONSTRAINT; constraint
     * violations produce an error result instead of a normal slew result.
     */
    public FlightDynamicsResult slewFrom(FDAttitude start, FDAttitude target) {
        FlightDynamicsResult res = null;
        SlewResult sr = calcSlewFrom(start, target);

        int iret = sr.getReturnCode();
        if (log.isDebugEnabled())
            log.debug("Slew result: " + iret);

    	// WARN is handled like OK, so a slew with a warning still yields a full slew result.
    	if ((iret == LIBSTPS.SLEWOK) || (iret == LIBSTPS.SLEWWARN)) {
            // Rounds the duration up to whole seconds; for example 12.3 seconds becomes 13, which
            // then moves the target time by 13000 ms.
            int slewDur = (int) Math.ceil(sr.getSlewDuration());
            // The "over" axes are converted on the pool while the "under" axes are converted in
            // the calling thread, and both use the MJD that SLEWTM reported.
            Future<FDAttitude> fOErr = futureToAttitude(generalConcurrencyService, start.getRefTime(), sr.getMJD2000(), sr.getOverRaX(), sr.getOverDecX(), sr.getOverRaZ(), sr.getOverDecZ());

            // The start reference time is used for both converted attitudes, not the arrival time.
            FDAttitude uErr = toAttitude(start.getRefTime(), sr.getMJD2000(), sr.getUnderRaX(), sr.getUnderDecX(), sr.getUnderRaZ(), sr.getUnderDecZ());
            
            FDAttitude oErr = null;
            try {
                oErr = fOErr.get();
            } catch (InterruptedException e) {
            } catch(ExecutionException e) {
                throw (RuntimeException) e.getCause();
            }
            // Changes the caller's target object, giving it a reference time equal to the start
            // time plus the rounded duration.
            target.setRefTime(new Date(start.getRefTime().getTime() + slewDur * 1000L));
            target.getPosAngle();
    	    res = FlightDynamicsResult.slewResult(start, target, slewDur, sr.getAccelerationTime(), sr.getRateMax(), uErr, oErr, sr.isClosedloop());
    	} else if (iret == LIBSTPS.SLEWCONSTRAINT) {
    		// slew violates sun, earth or moon constraints
        	int sun[]   = {  sr.getSunConstraintOne(),   sr.getSunConstraintTwo(),   sr.getSunConstraintThree()   },
        		earth[] = {  sr.getEarthConstraintOne(), sr.getEarthConstraintTwo(), sr.getEarthConstraintThree() },
        		moon[]  = {  sr.getMoonConstraintOne(),  sr.getMoonConstraintTwo(),  sr.getMoonConstraintThree()  };
        	
    		// Each constraint array holds three values read from the slew result for that body, in
    		// the order one, two, three.
    		res = FlightDynamicsResult.slewError(start, target, sun, earth, moon, iret);
    	} else
    	    log.error("Unrecognized return code from SLEWTM: " + iret);
    	
    	// res is still null here if the return code was not recognised.
    	return res;
    }

    /**
     * Wraps the six-argument toAttitude in a task so it can run on the given executor alongside a
     * conversion in the caller's thread.
     */
    private Future<FDAttitude> futureToAttitude(ExecutorService es, final Date refTime, final double mjd, final double rax, final double decx, final double raz, final double decz) {
        return es.submit(new Callable<FDAttitude>() {
            public FDAttitude call() throws Exception {
                return RemoteFlightDynamicsImpl.this.toAttitude(refTime, mjd, rax, decx, raz, decz);
            }
        });
    }
    
    /**
     * Same structure as calcSlewFrom, except the target is converted 17.1 seconds after the start
     * time and SLWDOG is called instead of SLEWTM.
     */
    private SlewResult calcDogLeg(FDAttitude start, FDAttitude target) {
        Future<double[]> fStartA = futureToPosXPosZ(generalConcurrencyService, start.getRefTime(), start);

        // 17 * 1000 + 100 equals 17100 ms, which is added to the start reference time.
        final long _17sec100ms = (17 * 1000 + 100);
        Future<double[]> fTargetA = futureToPosXPosZ(generalConcurrencyService, new Date(start.getRefTime().getTime() + _17sec100ms), target);
        
        try {
            double[] startA = fStartA.get();
            double[] targetA = fTargetA.get();
            // The start MJD in element 4 again supplies the time reference, as in calcSlewFrom.
            return LIBSTPS.SLWDOG(startA[4], startA, targetA);
        } catch(ExecutionException ee) {
            if (ee.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ee.getCause();
            } else
                return null;
        } catch (InterruptedException ie) {
            return null;
        }
    }

    /**
     * Converts the attitude to X and Z axes; the MJD2000 reference is appended as fifth element.
     */
    private Future<double[]> futureToPosXPosZ(ExecutorService es, final Date refTime, final FDAttitude attitude) {
        // The quaternion step uses the given refTime rather than the attitude's own time, which is
        // why the target can be converted at a shifted time.
        return es.submit(new Callable<double[]>() {
            public double[] call() throws Exception {
                double mjd = LIBORB_INT.JD2000(refTime);
                double[] q = RemoteFlightDynamicsImpl.this.toPosXPosZ(mjd, attitude);
                // Elements 0 to 3 are the X and Z axis angles in radians, and element 4 is the
                // MJD2000 used by the slew libraries.
                return new double[]{q[0], q[1], q[2], q[3], mjd};
            }
        });
    }

    /**
     * Lets the caller convert one MJD on the pool while it converts another itself, as
     * getRevIntervalRaw does.
     */
    private Future<Date> futureDJ2000(ExecutorService es, final double mjd) {
        return es.submit(new Callable<Date>() {
            public Date call() throws Exception {
                return LIBORB_INT.DJ2000(mjd);
            }
        });
    }

    /**
     * Unlike slewFrom, the return code is only logged and both options are always built from the
     * dog-leg result.
     */
    public FlightDynamicsResult dogLegSlew(FDAttitude start, FDAttitude target) {
        SlewResult dog = calcDogLeg(start, target);
        int iret = dog.getReturnCode();
        if (log.isDebugEnabled())
            log.debug("Slew result: " + iret);

        // Option two comes from the "over" axes on the pool and option one from the "under" axes
        // in the calling thread, both at the dog-leg MJD and the start reference time.
        Future<FDAttitude> fOption2 = futureToAttitude(generalConcurrencyService, start.getRefTime(), dog.getMJD2000(), dog.getOverRaX(), dog.getOverDecX(), dog.getOverRaZ(), dog.getOverDecZ());

        FDAttitude option1 = toAttitude(start.getRefTime(), dog.getMJD2000(), dog.getUnderRaX(), dog.getUnderDecX(), dog.getUnderRaZ(), dog.getUnderDecZ());
        FDAttitude option2 = null;
        try {
            option2 = fOption2.get();
        } catch (InterruptedException e) {
        } catch(ExecutionException e) {
            throw (RuntimeException) e.getCause();
        }

        // option2 stays null if the wait for it is interrupted.
        return FlightDynamicsResult.DogLegSlewResult(start, target, option1, option2);
    }

    /**
     * The result is the Z axis of the centre attitude rotated about its X axis by angle degrees;
     * for angle 0 the pole is the Z axis itself.
     */
    private Position getZAxisAlignedRasterPole(FDAttitude centre, double angle) {
        Position[] XZ = this.convert2XZPosition(centre);
        double[] xUV = Matrix.getUnitVector(centre);
        double[] zUV = Matrix.getUnitVector(XZ[1]);
        // The Y axis is the cross product of X and Z, completing the frame in which the rotation
        // is done.
        double[] yUV = Matrix.getCrossProduct(xUV, zUV);

        // the pole is the Z axis rotated about the X axis by the given angle

        double sinAngle = Math.sin(Math.toRadians(angle));
        double cosAngle = Math.cos(Math.toRadians(angle));
        double[] pole = new double[3];
        // Each component is Y·sin(angle) + Z·cos(angle); for example 90 degrees puts the pole on
        // the Y axis.
        for (int i = 0; i < 3; i++)
            pole[i] = yUV[i] * sinAngle + zUV[i] * cosAngle;
        // atan2 gives -180 to 180 degrees, and negative values are shifted by 360, so -30 becomes
        // 330 and right ascension falls in [0, 360).
        double raPol = Math.toDegrees(Math.atan2(pole[1], pole[0]));
        if (raPol < 0) {
            raPol = 360 + raPol;
        }
        // The declination is asin of the z component of the unit vector, so it lies between -90
        // and 90 degrees.
        double decPol = Math.toDegrees(Math.asin(pole[2]));

        return new Position(raPol, decPol);
    }

    /**
     * A fixed pole, independent of the centre and of the orientation argument.
     */
    private Position getGalacticPole() {
        return new Position(192.8595, 27.12825);
    }

    /**
     * Converts centre and orientation to radians for DDTP2P and returns the resulting pole in
     * degrees.
     */
    private Position getPoleFromOrientation(Position centre, double orientation) {
        double[] rp = LIBCCHK.DDTP2P(centre.getRaRad(), centre.getDecRad(), Math.toRadians(orientation));
        return new Position(Math.toDegrees(rp[0]), Math.toDegrees(rp[1]));
    }

    public FDAttitude[] generateRasterDitherPattern(FDAttitude centre, double orientation, int startPoint, int numPoints, int rowCount, int colCount,
            double distance, int orientationType) {
        Position pole;
        // Type 0 derives the pole from the orientation angle, type 1 rotates the centre's Z axis
        // by that angle, and type 2 uses the fixed galactic pole; any other value throws
        // FDException.
        switch (orientationType) {
            case 0 :
                pole = getPoleFromOrientation(centre, orientation);
                break;
            case 1 :
                pole = getZAxisAlignedRasterPole(centre, orientation);
                break;
            case 2 :
                pole = getGalacticPole();
                break;
            default :
                throw new FDException("Undefined orientation type: " + orientationType);
        }

        return generateRasterDitherPattern(centre, orientation, startPoint, numPoints, rowCount, colCount, distance, pole);
    }

    public FDAttitude[] generateRasterDitherPattern(FDAttitude centre, double orientation, int startPoint, int numPoints, int rowCount, int colCount,
            double distance, Position pole) {
        // Stays true only when both the row count and the column count are odd; DDTRAS then
        // produces the requested points directly.
        boolean oddPattern = true;
        FDAttitude[] result = null;

        // Both checks run before any library call, so invalid input never reaches DDTRAS.
        if (numPoints <= 0) {
            throw new IllegalArgumentException("0 or negative number of Points for raster dither pattern");
        }

        if (distance <= 0) {
            throw new IllegalArgumentException("Distance 0 or negative");
        }

        // calculate the internal parameters
        int rows, cols, startP, pointCount;
        // For example 3 rows by 3 columns uses DDTRAS with the caller's start point and count,
        // while 2 by 2 goes through the finer grid built below.
        if (rowCount % 2 != 0 && colCount % 2 != 0) {
            // odd pattern
            rows = rowCount;
            cols = colCount;
            startP = startPoint;
            pointCount = numPoints;
        } else {
            // An even dimension has no centre point, so the pattern is cut from a grid with 2n+1
            // rows and columns at half the spacing, which does have one.
            oddPattern = false;
            // With rowCount 2 and colCount 2 this gives a 5 by 5 grid of 25 points, all requested
            // from point 1.
            rows = 2 * rowCount + 1;
            cols = 2 * colCount + 1;
            // Halving the spacing means that taking every other grid point restores the requested
            // distance between pattern points.
            distance = distance / 2;
            startP = 1;
            pointCount = rows * cols;
        }

        // for other than odd patterns this is a finer grid the template is taken from
        FDAttitude[] tmp = LIBCCHK.DDTRAS(centre, pole, cols, rows, startP, pointCount, distance);
        FDAttitude[] template = null;

        if (oddPattern) {
            result = tmp;
        } else {
            // The template holds rowCount * colCount points taken from the odd rows and columns of
            // the fine grid, snaking so that even template rows run right to left and odd rows
            // left to right.
            template = new FDAttitude[rowCount * colCount];
            int point, newPoint = 0;

            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < colCount; j++) {
                    if (i % 2 == 0) {
                        // The fine-grid point number is 1-based. In a 5 by 5 grid, template row 0
                        // takes points 9 and 7, and template row 1 takes points 17 and 19, which
                        // are tmp[8], tmp[6], tmp[16] and tmp[18].
                        point = cols * (2 * i + 1) + (cols - (j * 2 + 1));
                    } else {
                        point = cols * (2 * i + 1) + (j * 2 + 1) + 1;
                    }
                    // we now have the point in the template
                    template[newPoint++] = tmp[point - 1];
                }
            }

            // now the start point has to be positioned in the template,
            // and, after that, we repeat the pattern
            int pts2End, effectiveSP, fullPtrns, ptsInLast, ptsInPtrn = rowCount * colCount;
            boolean lastPtrnFwd, firstPtrnFwd;

            // After the first pass the pattern bounces back and forth, sharing the turning point,
            // so each later pass adds ptsInPtrn - 1 new points. This block works out where
            // startPoint lands in that sequence and in which direction.
            if (startPoint <= ptsInPtrn) {
                pts2End = ptsInPtrn - startPoint + 1;
                firstPtrnFwd = true;
                effectiveSP = startPoint;
            } else {
                // For example, with 4 points per pattern and startPoint 6, the remainder is (6 -
                // 4) % 3 = 2, so the value becomes 4 - 2 = 2.
                pts2End = ((startPoint - ptsInPtrn) % (ptsInPtrn - 1)); // points to end of current pattern
                if (pts2End == 0) pts2End = 1; else
                    pts2End = (ptsInPtrn - pts2End);
                // determine direction for first pattern
                firstPtrnFwd = ((startPoint - ptsInPtrn - 1) / (ptsInPtrn - 1)) % 2 != 0;
                // In that example ((6 - 4 - 1) / 3) % 2 is 0, so the first pass runs backward from
                // effectiveSP 2, giving template[1] and then template[0].
                if (firstPtrnFwd) {
                    // forward
                    effectiveSP = ptsInPtrn - pts2End + 1;
                } else {
                    effectiveSP = pts2End;
                }
            }
            // Counts the whole passes after the first partial one and the leftover points. For
            // example, 4 points per pattern, startPoint 2 and numPoints 6 give pts2End 3, one full
            // pass and no leftover points.
            fullPtrns = (numPoints - pts2End) / (ptsInPtrn - 1);
            // The leftover count is whatever remains after the first partial pass and the full
            // passes.
            ptsInLast = numPoints - (pts2End + (fullPtrns * (ptsInPtrn - 1)));
            // Full passes alternate direction, so an even count leaves the last piece opposite to
            // the first pass and an odd count leaves it the same way.
            lastPtrnFwd = ((fullPtrns % 2) == 0) ? !firstPtrnFwd : firstPtrnFwd;

            result = new FDAttitude[numPoints];
            int k = 0;
            // Each pass skips the turning point already written by the previous pass, which is why
            // the return loops start at ptsInPtrn - 2 or at 1.
            if (firstPtrnFwd) {
                // first, possibly partial, pattern forward
                for (int i = (effectiveSP - 1); (i < ptsInPtrn) && (k < numPoints); i++) {
                    result[k++] = template[i];
                }

                // One iteration writes a backward pass and, if another full pass remains, a
                // forward pass, so the counter drops by two. In the 6-point example it writes
                // template[1..3] and then template[2], [1], [0].
                for (int fullPtrnCntr = fullPtrns; fullPtrnCntr > 0; fullPtrnCntr--) {
                    // go back
                    for (int i = ptsInPtrn - 2; i >= 0; i--) {
                        result[k++] = template[i];
                    }
                    // start next only when not last
                    if (--fullPtrnCntr > 0)
                        for (int i = 1; i < ptsInPtrn; i++) {
                            result[k++] = template[i];
                        }
                }
            } else {
                // execute back
                for (int i = effectiveSP - 1; i >= 0; i--)
                    result[k++] = template[i];
                // The mirror of the forward case: forward passes start at index 1 and backward
                // passes at ptsInPtrn - 2.
                for (int fullPtrnCntr = fullPtrns; fullPtrnCntr > 0; fullPtrnCntr--) {
                    // now go forward
                    for (int i = 1; i < ptsInPtrn; i++) {
                        result[k++] = template[i];
                    }
                    // start next only when not last
                    if (--fullPtrnCntr > 0)
                        for (int i = ptsInPtrn - 2; i >= 0; i--) {
                            result[k++] = template[i];
                        }
                }
            }
            // the last little piece from the template
            if (lastPtrnFwd) {
                // A forward leftover starts at template[1], because template[0] was the turning
                // point just written.
                for (int i = 0; i < ptsInLast; i++) {
                    result[k++] = template[i + 1];
                }
            } else {
                // A backward leftover starts at ptsInPtrn - 2, skipping the last template point
                // that ended the previous pass.
                for (int i = 0; i < ptsInLast; i++) {
                    result[k++] = template[ptsInPtrn - 2 - i];
                }
            }
        }

        return result;
    }

    public FDAttitude[] getHexDitherPattern(FDAttitude centre, int startPoint, int numPoints, double distance) {
        if (numPoints <= 0) {
            throw new IllegalArgumentException("0 or negative number of Points for HEX dither pattern");
        }

        if (distance <= 0) {
            throw new IllegalArgumentException("Distance 0 or negative");
        }

        // Seven more points than requested are asked for; only the first numPoints of the library
        // result are copied out.
        int pointCount = numPoints + 7;
        // correct the startPoint into the range 1..7
        startPoint = startPoint % 7;
        // The remainder maps 7 and 14 to 0, which is turned back into 7, so any positive start
        // falls in 1..7; for example 9 becomes 2.
        if (startPoint == 0)
            startPoint = 7;

        FDAttitude[] rawResult = LIBCCHK.DDTHEX(centre, startPoint, pointCount, distance);
        FDAttitude[] result = new FDAttitude[numPoints];

        // sub-copy of only requested number of points
        for (int i = 0; i < result.length; i++) {
            // Copies element by element from the start of the raw result, so the returned points
            // begin at the corrected start point.
            result[i] = rawResult[i];

        }
        return result;
    }

    public FDAttitude[] getGPSDitherPattern(int patternNumber, double rollAngle, Date refTime, int startPoint, int nPoints, double phaseShift,
            double inclination, double distance, int legPoints) {
        // galactic centre and galactic pole
        Position gc = new Position(266.404996, -28.936172);
        // Both fixed positions are handed to the library along with all of the caller's parameters
        // unchanged.
        Position gp = new Position(192.859481, 27.128251);

        return LIBCCHK.DDTGPS(gc, gp, rollAngle, refTime, startPoint, nPoints, patternNumber, phaseShift, inclination, distance, legPoints);
    }

    /**
     * Cached by target, revolution and observing flag after validating the visibility cache; a hit
     * returns element-wise clones, while a miss stores the new array and returns it to the caller.
     */
    public Interval[] calcVisibility(final Position target, final int revno, final boolean observing) {
        validateCache(VISIBILITY_CACHE);
        // The key joins the target's string form, the revolution number and '1' or '0' for the
        // observing flag with no separator.
        final String cacheKey = target.toString() + revno + (observing ? '1' : '0');
        if (visibilityCache.containsKey(cacheKey)) {
            log.debug("Retrieving visibility from cache for revno=" + revno + ", target=" + target + ", observing=" + observing);
            Interval[] fromCache = visibilityCache.get(cacheKey);
            // Every interval is cloned into a new array, so neither the array nor its elements
            // from the cache reach the caller.
            Interval[] clone = new Interval[fromCache.length];
            for (int i = 0; i < fromCache.length; i++)
                clone[i] = (Interval) fromCache[i].clone();
            // Returning clone because Interval is subject to modification and someone could modify the cache otherwise.
            return clone;
        } else {
            // Library exceptions propagate out of this call and nothing is cached for that key.
            Interval[] res = calcVisibilityRaw(target, revno, observing);
            visibilityCache.put(cacheKey, res);
            return res;
        }
    }
    
    private Interval[] calcVisibilityRaw(final Position target, final int revno, final boolean observing) {
        
        Interval[] res = null;
        // CCGTIN takes only an index, so it reads results left by the preceding CCHKCN call;
        // holding the binary mutex across both stops another thread's query from replacing them.
        synchronized (AbstractLib.getBinaryMutex()) {
            // CCHKCN returns the number of visibility periods, and CCGTIN fetches them one at a
            // time by 1-based index.
            int nPeriods = LIBCCHK.CCHKCN(target, revno, observing);
            res = new Interval[nPeriods];
            // Zero periods yield an empty array, not null.
            for (int i = 1; i <= nPeriods; i++)
                res[i - 1] = new Interval(LIBCCHK.CCGTIN(i));
        }

        return res;
    }
    
    /**
     * Defaults the observing flag to true.
     */
    public Interval[] calcVisibility(final Position target, final int revno) {
        return calcVisibility(target, revno, true);
    }

    /**
     * Checks the span from the start of revolution revno - 1 to the end of revolution revno + 1;
     * revolutions below 1 are rejected.
     */
    public boolean isRevolutionInEclipseSeason(int revno) throws RemoteException {
        if (revno < 1) {
            throw new IllegalArgumentException("Revolution number must be larger than 0 (was " + revno + ").");
        }
        // Retries the construction that failed in the constructor, so an eclipse file that appears
        // later can still be used.
        if (eclipseMgr == null) { // the eclipse file could not be read at start
            try {
                eclipseMgr = new EclipseMgr();
            } catch (IOException e) {
                throw new RemoteException("Error determining eclipse season", e);
            }
        }
        validateCache(ECLIPSE_CACHE);

        // For revolution 10 the window runs from the start of revolution 9 to the end of
        // revolution 11; for revolution 1 it runs from the start of 1 to the end of 2.
        int previousRevNo = revno - 1;
        if (previousRevNo == 0) {
            previousRevNo=1; // there is no rev 0
        }
        // Both intervals go through the cached getRevInterval, so repeated eclipse queries for
        // nearby revolutions reuse its recent entries.
        Interval previous = getRevInterval(previousRevNo);
        Interval next = getRevInterval(revno+1); // checking from the previous through the next revolution

        boolean flag = false;
        try {
            // I/O failures are logged and rethrown as RemoteException so RMI clients receive the
            // cause.
            flag = eclipseMgr.isIntervalInEclipseSeason(new Interval(previous.getStart(), next.getEnd()));
        } catch (IOException e) {
            log.error(e.getMessage(),e);
            throw new RemoteException("Error determining eclipse season",e);
        }

        return flag;
    }

    // UTILITY METHODS ---
    public OrbitalState getOrbitalState(Date refTime) {
        // ORBITA is asked for state at the MJD2000 of the reference time with argument 3.
        double mjd = LIBORB_INT.JD2000(refTime);
        double state[] = LIBORB_INT.ORBITA(mjd, 3);
        // Element 0 becomes the integer first field, elements 1 to 3 form the vector, the third
        // constructor argument is null, and element 7 is passed last; elements 4 to 6 are not
        // used.
        return new OrbitalState((int) state[0], new double[] { state[1], state[2], state[3] }, null, state[7]);
    }

    /**
     * Q2RDPZ gives right ascension, declination and position angle in radians; the result is a
     * position-angle attitude at the given reference time.
     */
    public FDAttitude fromQuaternion(Date refTime, double[] q) {
        double[] rdpz = LIBCON_ATT.Q2RDPZ(q);
        return new FDAttitude(Math.toDegrees(rdpz[0]), Math.toDegrees(rdpz[1]), refTime, Math.toDegrees(rdpz[2]), Attitude.POSITION_ANGLE);
    }

    public double[] toQuaternion(FDAttitude attitude) {
        // A valid position angle needs no time reference; otherwise the roll-based conversion
        // needs the MJD of the attitude's reference time.
        if (attitude.isPositionAngleValid())
            return LIBCON_ATT.RDPZ2Q(attitude.getRaRad(), attitude.getDecRad(), attitude.getPosAngleRad());
        else {
            double mjd = LIBORB_INT.JD2000(attitude.getRefTime());
            return LIBCON_ATT.RDRO2Q(mjd, attitude.getRaRad(), attitude.getDecRad(), attitude.getRollAngleRad());
        }
    }

    // CACHING METHODS ---
    private void validateCache(String name) {
        // Each validator acts only when its own name matches, or when the name is null, so a named
        // call checks one cache and null checks all four. The revolution-date cache has no
        // validator.
        validateVisibilityCache(name);
        validateSkyMapCache(name);
        validateEclipseCache(name);
        validateOrbitaCache(name);
    }

    /**
     * Will clear the contents of the named cache if a validation against the data files differs
     * from most recent validation of the same.
     * 
     * @param cacheName name of cache to validate
     * @param usingCache name of current cache operation, null for all
     * @return false if the cache was cleared, true otherwise
     * 
     * @see #clearCache(String)
     */
    private boolean validateNamedCacheClearOnMismatch(String cacheName, String usingCache) {
        // Used for the visibility and ORBITA-range caches; the sky-map and eclipse caches have
        // their own validators.
        boolean cacheInvalidated = false;

        // Does nothing unless this cache is the one being used or every cache is being checked.
        if (usingCache == null || cacheName.equals(usingCache)) {
            // check validity of data files digest against the digest recorded at
            // the last cache access
            CacheInfo info = namedCaches.get(cacheName);
            // The live digest is fetched from the files only the first time, under the CacheInfo
            // lock with a second check, so concurrent first callers read the files once. Later
            // calls reuse the stored value.
            String currentDigest = info.getRecentDigest();
            if (currentDigest == null) { // not validated yet
                synchronized (info) {
                    currentDigest = info.getRecentDigest();
                    if (currentDigest == null) { // no validation after synchronization
                        currentDigest = LIBCCHK.getLiveDataFilesDigest();
                        info.setRecentDigest(currentDigest);
                    } // else someone else is validating asynchronously for this cache already
                }
            } // else we are OK with the most recent validation
            // A null data-file digest, either initially or after clearCache, is refilled from the
            // library's current view.
            if (info.getDataFileDigest() == null)
                info.setDataFileDigest(LIBCCHK.getDataFilesDigest());

            // HEADS UP! the binaries are slow to notice changes in the dataFiles,
            // so it is OK if an inconsistency persists briefly.
            if (!info.getDataFileDigest().equals(currentDigest)) {
                // the dataFiles changed against the snapshot of them from when
                // the info cache was populated
                if (currentDigest.equals(LIBCCHK.getDataFilesDigest())) {
                    // the library agrees that the data has changed (it is slow to notice, as described above)
                    // we invalidate the cache
                    log.info("Cache '" + info.getName() + "' out of sync with dataFiles");
                    // clearCache resets the stored digest to null, so setting it on the next line
                    // must come after clearing, or the new digest would be lost.
                    clearCache(info.getName());
                    // Recording the library's digest now means later calls match and do not clear
                    // the cache again.
                    info.setDataFileDigest(LIBCCHK.getDataFilesDigest());
                    cacheInvalidated = true;
                } else { // the library is still giving stale results, which will soon pass
                    // The stored digest is left unchanged here, so a later call clears the cache
                    // once the library reports the new digest.
                    log.debug("Cache '" + info.getName() + "' out of sync with dataFiles");
                    log.debug("Library/binary still giving stale data...");
                }
            } // else all is well
        } // else we do not care about the cache the request is targeting

        // Returns false only when this call actually cleared the cache.
        return !cacheInvalidated;
    }

    /**
     * Compares the eclipse file checksum taken by the eclipse manager with the digest reported by
     * IFDSOCImpl, and clears the manager when they differ.
     */
    private void validateEclipseCache(String name) {
        if (name == null || ECLIPSE_CACHE.equals(name)) {
            // A null checksum means there is nothing to compare with, so validation stops here.
            String checksumAtStartup = eclipseMgr.getEclipseFileChecksum();
            if (checksumAtStartup == null) return; // nothing to be invalidated
            // check validity of the eclipse file digest against the digest recorded at
            // the last cache access
            CacheInfo info = namedCaches.get(ECLIPSE_CACHE);
            // The current eclipse digest is fetched once and reused afterwards, like the live
            // digests of the other caches.
            String currentDigest = info.getRecentDigest();
            if (currentDigest == null) { 
                currentDigest = IFDSOCImpl.getEclipseDigest();
                info.setRecentDigest(currentDigest);
            } 

            // The manager is cleared on every call while the two values differ, since neither
            // value is updated here.
            if (!checksumAtStartup.equals(currentDigest)) {
                eclipseMgr.clear();
            } // else nothing happened
        }
    }

    /**
     * Uses the shared named-cache check; its result is not used here.
     */
    private void validateVisibilityCache(String name) {
        validateNamedCacheClearOnMismatch(VISIBILITY_CACHE, name);
    }
    /**
     * A mismatch clears the stored range future, so the next isRevolutionInORBITA call submits a
     * new range search.
     */
    private void validateOrbitaCache(String name){
        validateNamedCacheClearOnMismatch(ORBITA_RANGE_CACHE, name);
    }



    /**
     * Unlike the other caches, the sky-map cache is not cleared here; a detected change starts a
     * SkyMapCacher configured to clear the cache and rebuild it.
     */
    private void validateSkyMapCache(String name) {
        if (name == null || SKY_MAP_CACHE.equals(name)) {
            // check validity of data files digest against the digest recorded at
            // the last cache access
            CacheInfo info = namedCaches.get(SKY_MAP_CACHE);
            // The live digest is read once without locking, and its stored value is then reused by
            // later calls.
            String currentDigest = info.getRecentDigest();
            if (currentDigest == null) { // not validated yet
                currentDigest = LIBCCHK.getLiveDataFilesDigest();
                info.setRecentDigest(currentDigest);
            } // else we are OK with the most recent validation
            // The stored data-file digest is filled from the library only when it is missing.
            if (info.getDataFileDigest() == null)
                info.setDataFileDigest(LIBCCHK.getDataFilesDigest());

            // on a change of the dataFiles a cacher is started that clears and repopulates the skymap cache
            if (!info.getDataFileDigest().equals(currentDigest)) {
                // The SkyMapCacher class lock serialises cacher starts across all service
                // instances in the JVM.
                synchronized (SkyMapCacher.class) {
                    // Only one cacher is launched per live digest; later requests with the same
                    // digest only log.
                    if (currentDigest.equals(liveDigestWhenCacherLaunched)) {
                        log.debug("A cacher is already running to refresh with new data...");
                    } else {
                        log.info("Cache '" + info.getName() + "' out of sync with dataFiles");
                        // Recorded before the cacher starts, so a concurrent request waiting on
                        // the lock sees it and does not launch another cacher.
                        liveDigestWhenCacherLaunched = currentDigest;
                        // Running cachers and CacheEntry workers are stopped first, so work based
                        // on the old data does not continue alongside the new cacher.
                        stopCacher();
                        Properties p = new Properties();
                        p.putAll(ClasspathProperties.getInstance(SkyMapCacher.propertiesFile).getProperties());
                        // The cacher's defaults from its classpath properties are copied, then the
                        // flag is added so the cache is cleared before repopulating.
                        p.put(SkyMapCacher.CLEAR_BEFORE_START_PROPERTY_KEY, "true");
                        // The delay is divided by 1000 and then by 60 with integer division, so a
                        // value of 180000 gives 3 and anything below 60000 gives 0.
                        long delay = cacherStartDelay.calculateDelay() / 1000 / 60;
                        p.put(SkyMapCacher.DELAY_PROPERTY_KEY, String.valueOf(delay));
                        startCacher(p);
                    }
                }

            } // else all is well
        } // else we do not care about the cache the request is targeting
    }

    /**
     * Clears the contents of all the caches
     * 
     * @see #validateNamedCacheClearOnMismatch(String, String)
     */
    public void clearCache() {
        // Goes through every registered name, including the eclipse entry, which clears the
        // eclipse manager.
        for (String name : namedCaches.keySet()) {
            clearCache(name);
        }
    }

    public void clearCache(String cacheName) {
        // Null and unknown names are ignored without error.
        if (cacheName != null && namedCaches.containsKey(cacheName)) {
            CacheInfo info = namedCaches.get(cacheName);
            // The eclipse entry's own map stays empty; its data lives in eclipseMgr, which may
            // still be null.
            if (ECLIPSE_CACHE.equals(cacheName)) {
                log.info("Clearing eclipse cache '" + info.getName() + "'.");
                if (eclipseMgr != null) eclipseMgr.clear();
            } else {
                log.info("Clearing " + info.getCache().size() + " entries from cache '" + info.getName() + "'.");
                // For the ORBITA-range cache this drops the shared future, so the next range query
                // starts a new search.
                info.getCache().clear();
            }

            // reset the data file digest
            info.setDataFileDigest(null); // for the next validation to catch
            // changes to dataFiles from earlier or unknown validations
        }
    }

    public Collection getCacheNames() {
        // Returns a sorted copy, so callers cannot change the registry and get names in
        // alphabetical order.
        Collection c = new TreeSet<String>();
        c.addAll(namedCaches.keySet());
        return c;
    }

    public String getVersion() {
        return serviceEntranceHelper.getVersion();
    }

    /**
    * @see ServiceEntrance#killBinary()
    */
    public void killBinary() {
        // Acts on the library binary shared by all users of AbstractLib in this JVM, not just this
        // service.
        AbstractLib.binaryManager.killBinary();
    }

    public void startCacher(Properties properties) {
        // The cacher receives this service and the given properties; starting and tracking it is
        // left to SkyMapCacher.
        SkyMapCacher.startCacher(new SkyMapCacher(this, properties));
    }

    public void stop() {
        log.info("Stop and exit on request.");
        // Always stores the sky-map cache before the JVM exits.
        shutdown(true);
    }

    /**
     * Store caches if requested and shut down the JVM.
     *
     * @param storeCacheBeforeExit whether the JVM should store caches before dying
     */
    protected void shutdown(boolean storeCacheBeforeExit) {
        // Only the first call does anything; later calls just log a warning.
        if (!shutdownInProgress) {
            shutdownInProgress = true;

            // The store and exit run on the pool so the RMI call can return; the finally block
            // means the VM shuts down even if storing throws.
            generalConcurrencyService.submit(new Runnable() {
                public void run() {
                    try {
                        if (storeCacheBeforeExit) storeCache(SKY_MAP_CACHE, null);
                    } finally {
                        // Exit status 0 is passed in both cases, whether or not the store
                        // succeeded.
                        serviceEntranceHelper.shutdownVM(0);
                    }
                }
            });
            // ExecutorService.shutdown still runs tasks already submitted, so the store-and-exit
            // task above still executes while new tasks are refused.
            generalConcurrencyService.shutdown();

            // Bin tasks already queued may still run; no new bin tasks are accepted.
            skyBinPopulationService.shutdown();
        } else
            log.warn("Shutting down already...");
    }

    public void stopCacher() {
        // stopping all workers associated with application
        SkyMapCacher.stopCachers();
        // Both calls are static, so they affect cachers and workers started from any service
        // instance in the JVM.
        CacheEntry.stopTheWorkers();
    }

    public String getProperty(String key) {
        return FDProperties.getInstance().getProperty(key);
    }

    // INNER METHODS: BEHAVIOR ONLY, NOT THE INTERFACE ---


    public boolean storeCache(String cacheName, String tag) {
        // Only the sky-map cache can be stored; any other name returns false without doing
        // anything.
        if (SKY_MAP_CACHE.equals(cacheName)) {
            Map<Integer, SkyMap> contents = new HashMap<Integer, SkyMap>();
            // The keys are copied first so iteration is not affected by concurrent inserts; an
            // entry removed in the meantime comes back as null and is skipped.
            List<Integer> revs = new LinkedList<Integer>(skyMapCache.keySet());
            for (Integer revno : revs) {
                CacheEntry entry = skyMapCache.get(revno);
                // Entries without a map are not stored.
                if (entry != null && entry.hasMap()) {
                    contents.put(revno, entry.getSkyMap());
                }
            }
            // Returns true only when at least one map was handed to the persister; an empty result
            // leaves the file untouched.
            if (contents.size() != 0) {
                log.debug("Storing skyMap contents (" + contents.size() + " maps)...");
                persister.store(contents);
                return true;
            }
        }
        return false;
    }

    public boolean readCache(String cacheName, String tag) {
        // Reloads from the persister into the live cache, replacing any entries for the same
        // revolutions.
        if (SKY_MAP_CACHE.equals(cacheName)) {
            return rematerializeCache();
        }
        return false;
    }

    public void setProperty(String key, String value) {
        FDProperties.getInstance().getProperties().setProperty(key, value); // does not propagate beyond this JVM
    }


    public void setSkyBinPopulationService(ExecutorService executionService) {
        // Rejects null so that getSkyMapOnORBITA always has a pool to submit to.
        if (executionService == null)
            throw new IllegalArgumentException("null is not an acceptable skyBinPopulationService");
        else
            skyBinPopulationService = executionService;
    }

    public void setGeneralConcurrencyService(ExecutorService generalConcurrencyService) {
        // Replaces the pool used for range searches, conversions and shutdown; the earlier pool is
        // not shut down here.
        if (generalConcurrencyService == null)
            throw new IllegalArgumentException("null is not an acceptable ConcurrencyService");
        else
            this.generalConcurrencyService = generalConcurrencyService;
    }

    public void setDBOBHelper(DBOBConcurrencyHelper dbob) {
        this.dbob = dbob;
    }
    
    
    public DBOBConcurrencyHelper getDbobConcurrencyHelper(){
        return dbob;
    }

    public void setCacherStartDelay(DelayCalculator cacherStartDelay) {
        this.cacherStartDelay = cacherStartDelay;
    }

    /**
     * Affects only sky maps cached after the change; existing CacheEntry objects keep whichever
     * kind they were built as.
     */
    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
    }
    
    /**
     * Changes the shared helper used for all later bin populations, but not bins that are already
     * populated.
     */
    public void setIncludePartiallyVisibleIntervals(boolean include){
        skyBinVisibilityHelper.setIncludePartiallyVisibleIntervals(include);
    }

    public void closeSocketAppender(String host, int port) throws RemoteException {
        serviceEntranceHelper.closeSocketAppender(host, port);
    }

    public void createSocketAppender(String host, int port) throws RemoteException {
        serviceEntranceHelper.createSocketAppender(host, port);
    }
}
