/*
 * Serves sky-map visibility data and revolution timing from sky map files, while every other
 * flight dynamics calculation throws an FDException. A background thread runs initialize, which
 * loads each configured file into a fresh map. Each map stored for a new revolution also adds a
 * RevolutionInfo to a list sorted by revolution number; its span is the hull of the map's visible
 * intervals. makeEndsMeet then stretches consecutive spans until they touch. getSkyMap,
 * getRevInterval and getRevolutionNumber read that map and list, and while the volatile
 * initializing flag is set they wait on this object's monitor, woken by each added revolution and
 * by initializationComplete.
 */
package esa.isoc.fd;

import esa.isoc.fd.sky.FDAttitude;
import esa.isoc.fd.sky.OrbitalState;
import esa.isoc.fd.sky.SkyBin;
import esa.isoc.fd.sky.SkyMap;
import esa.isoc.fd.sky.SkyMapCacheStoreInFile;
import esa.isoc.util.sky.BinInterval;
import esa.isoc.util.sky.Interval;
import esa.isoc.util.sky.Position;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of FlightDynamics that only knows how to load and use sky maps;
 * all other calculation methods are unsupported.
 *
 */
public class SkyMapsOnlyFlightDynamicsImpl implements RemoteFlightDynamics, FlightDynamics, ServiceEntrance {
    private static final Log log = LogFactory.getLog(SkyMapsOnlyFlightDynamicsImpl.class);

    /**
     * Replaced by setSkymapFilenames; initialize loads one file name per entry, in list order.
     */
    private List<String> skymapFilenames = Arrays.asList(new String[] { null });

    /**
     * Kept sorted by ascending revolution number by addRevolution, which is the order every binary
     * search here relies on; startCacher empties it before a reload.
     */
    private List<RevolutionInfo> revolutions = new CopyOnWriteArrayList<RevolutionInfo>();
    /**
     * Swapped for a new map at the start of each initialize, so getSkyMap sees maps as soon as
     * they are stored.
     */
    private Map<Integer, SkyMap> skyMaps = new ConcurrentHashMap<Integer, SkyMap>();
    /**
     * Starts true, so a lookup made before any load waits until a load finishes; only
     * initializationComplete clears it.
     */
    private volatile boolean initializing = true;

    private ServiceEntranceHelper serviceEntranceHelper = new ServiceEntranceHelper();

    @Override
    public double calcPosAngle(double ra, double dec, double rollAngle, Date time) {
        // Every calculation other than sky maps and revolution lookups ends in an exception like
        // this one, naming the method that was called.
        throw newUnsupportedMethodException();
    }

    @Override
    public double calcPosAngle(FDAttitude att) {
        throw newUnsupportedMethodException();
    }

    @Override
    public double calcRollAngle(double ra, double dec, double posAngle, Date time) {
        throw newUnsupportedMethodException();
    }

    @Override
    public double calcRollAngle(FDAttitude att) {
        throw newUnsupportedMethodException();
    }

    @Override
    public Interval[] calcVisibility(Position target, int revno) {
        throw newUnsupportedMethodException();
    }

    @Override
    public Interval[] calcVisibility(Position target, int revno, boolean observing) {
        throw newUnsupportedMethodException();
    }

    @Override
    public FDAttitude convert2Attitude(Date refTime, double[] xz) {
        throw newUnsupportedMethodException();
    }

    @Override
    public Position[] convert2XZPosition(FDAttitude att) {
        throw newUnsupportedMethodException();
    }

    @Override
    public FlightDynamicsResult dogLegSlew(FDAttitude start, FDAttitude target) {
        throw newUnsupportedMethodException();
    }

    @Override
    public FDAttitude[] generateRasterDitherPattern(FDAttitude centre, double orientation, int startPoint,
            int numPoints, int rowCount, int colCount, double distance, int orientationType) {
        throw newUnsupportedMethodException();
    }

    @Override
    public FDAttitude[] generateRasterDitherPattern(FDAttitude centre, double orientation, int startPoint,
            int numPoints, int rowCount, int colCount, double distance, Position pole) {
        throw newUnsupportedMethodException();
    }

    @Override
    public FDAttitude[] getGPSDitherPattern(int patternNumber, double rollAngle, Date refTime, int startPoint,
            int nPoints, double phaseShift, double inclination, double distance, int legPnts) {
        throw newUnsupportedMethodException();
    }

    @Override
    public FDAttitude[] getHexDitherPattern(FDAttitude centre, int startPoint, int numPoints, double distance) {
        throw newUnsupportedMethodException();
    }

    @Override
    public OrbitalState getOrbitalState(Date refTime) {
        throw newUnsupportedMethodException();
    }

    @Override
    public double[] toQuaternion(FDAttitude attitude) {
        throw newUnsupportedMethodException();
    }

    @Override
    public FDAttitude fromQuaternion(Date refTime, double[] q) {
        throw newUnsupportedMethodException();
    }

    @Override
    public Interval getRevInterval(int rev) {
        log.debug("revolution " + rev);
        int i;
        // The key carries only a number because RevolutionInfo orders by number alone.
        RevolutionInfo key = new RevolutionInfo();
        key.number = rev;
        i = lookupRevolution(key, new Comparator<RevolutionInfo>() {
            @Override
            public int compare(RevolutionInfo o1, RevolutionInfo o2) {
                return o1.compareTo(o2);
            }
        });
        // A negative index means the revolution is absent once loading has finished, or the wait
        // was interrupted.
        if (i < 0)
            throw new FDException("Can't find revolution " + rev);
        // Returns a new Interval built from the stored span, not the stored span object.
        return new Interval(revolutions.get(i).span);
    }

    @Override
    public int getRevolutionNumber(Date aDate) {
        int i;

        log.debug("date " + aDate);
        RevolutionInfo key = new RevolutionInfo();
        // A zero-length interval at aDate, so the comparator below tests a single instant.
        key.span = new Interval(aDate, aDate);
        i = lookupRevolution(key, new Comparator<RevolutionInfo>() {
            @Override
            public int compare(RevolutionInfo o1, RevolutionInfo o2) {
                // Collections.binarySearch passes the list element as o1 and the key as o2. It
                // returns 0 when that revolution's span contains aDate, and -1 when the span lies
                // before it, so the search moves to later revolutions; otherwise 1. This finds the
                // right entry only if spans rise with revolution number.
                if (o1.span.contains(o2.span.getStart()))
                    return 0;
                else if (o1.span.isBeforeInterval(o2.span))
                    return -1;
                else
                    return 1;
            }
        });

        //test lower & upper edges
        if (i < 0) {
            // No span contains aDate, so first try the earliest revolution: for a first revolution
            // 40, a date 2 hours before its start gives 40 and one 10 hours before gives 39.
            i = inOrNeighboringRevolution(revolutions.get(0), aDate);
            // Revolution 0 does not exist, so a neighbour before revolution 1 is not found.
            if (i > 0) {
                log.debug("returning " + i);
                return i;
            }
        }
        if (i < 0) {
            // Then the same tolerance at the latest revolution: 30 hours after the end of
            // revolution 200 gives 201, a number with no entry in the list.
            i = inOrNeighboringRevolution(revolutions.get(revolutions.size() - 1), aDate);
            if (i > 0) {
                log.debug("returning " + i);
                return i;
            }
        }

        // Only an exact match from the search reaches the lookup below, because every fallback
        // either returned above or left i negative.
        if (i < 0)
            throw new FDException("Can't find revno for " + aDate);

        RevolutionInfo info = revolutions.get(i);
        log.debug("returning " + info.number);
        return info.number;
    }

    /**
     * Measures the whole hours between aDate and the nearer edge of info's span:
     * less than 4 hrs returns info.number,
     * otherwise less than 72 hrs returns info.number +/- 1 (-1 instead of a revolution 0),
     * otherwise (or if aDate lies well inside the span) returns -1.
     */
    private int inOrNeighboringRevolution(RevolutionInfo info, Date aDate) {
        // Whole hours from the nearer edge: under 4 gives the same revolution, 4 to 71 gives the
        // adjacent one (none before revolution 1), 72 or more gives -1.
        long hoursInPerigee = 4, hoursInFullRev = 72;
        Date dateA, dateB;
        int factor = 0;
        // Before the span, measure from aDate to the start and step back one revolution; otherwise
        // measure from the end to aDate and step forward.
        if (aDate.before(info.span.getStart())) {
            dateA = aDate;
            dateB = info.span.getStart();
            factor = -1;
        } else {
            dateA = info.span.getEnd();
            dateB = aDate;
            factor = 1;
        }
        // Integer division truncates toward zero, so a date up to 59 minutes before the end gives
        // 0 and counts as this revolution, while a date further inside gives a negative value.
        long diffHours = (dateB.getTime() - dateA.getTime()) / (60 * 60 * 1000);
        if (diffHours < 0)
            return -1;
        if (diffHours < hoursInPerigee)
            return info.number;
        if (diffHours < hoursInFullRev)
            return info.number + factor > 0 ? info.number + factor : -1;
        return -1;
    }

    @Override
    public SkyMap getSkyMap(int revno) {
        // The new SkyMap only defines which bins to fill; they are filled from the cached map for
        // that revolution.
        SkyMap out = new SkyMap(revno, true);
        return getSkyMap(out);
    }

    @Override
    public SkyMap getSkyMap(SkyMap out) {
        SkyMap map = null;
        int attempts = 0;

        // The first pass reads without waiting. Later passes wait for the next notifyAll from
        // addRevolution or initializationComplete, and the loop ends once a map is found or
        // loading is over.
        do {
            try {
                synchronized (this) {
                    if (attempts > 0 && initializing) {
                        if (attempts == 1)
                            log.info("Waiting for revolution " + out.getRevolution());
                        wait();
                    }
                }
                map = skyMaps.get(out.getRevolution());
                attempts++;
            } catch (InterruptedException e) {
                // An interrupt ends the loop with map still null, which leads to the exception
                // below.
                break;
            }
        } while (map == null && initializing);

        if (map != null) {
            log.debug("Got map for revolution " + out.getRevolution());
            // Reused for every bin and cleared after each one, so each bin receives only its own
            // intervals.
            List<BinInterval> lvi = new ArrayList<BinInterval>(36);
            for (SkyBin bins[] : out.getSky())
                for (SkyBin outBin : bins) {
                    // Bins are matched by their ra and dec indices, so out may ask for any subset
                    // of the cached grid; out gets new BinInterval objects built from the cached
                    // ones.
                    SkyBin bin = map.getBin(outBin.getRaIndex(), outBin.getDecIndex());
                    for (BinInterval vis : bin.getVisibleIntervals())
                        lvi.add(new BinInterval(vis));
                    outBin.setVisibleIntervals(lvi.toArray(new BinInterval[lvi.size()]));
                    lvi.clear();
                }

            return out;
        } else
            throw new FDException("No data available for revolution " + out.getRevolution());
    }

    @Override
    public boolean isRevolutionInEclipseSeason(int revno) {
        throw newUnsupportedMethodException();
    }

    @Override
    public FlightDynamicsResult slewFrom(FDAttitude start, FDAttitude target) {
        throw newUnsupportedMethodException();
    }

    protected FDException newUnsupportedMethodException() {
        String methodName = "[unknown]";
        try {
            // Element 0 is getStackTrace and element 1 is this helper, so element 2 is the method
            // that called it; if the trace is too short, the name stays [unknown].
            methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        } catch (RuntimeException rte) {
            log.debug("Ignoring RuntimeException in getting stack element 2", rte);
        }
        return new FDException("Method " + methodName + " not supported in " + this.getClass().getSimpleName() + ".");
    }

    /**
     * Load sky maps and build a list of the revolutions they cover.
     */
    void initialize() {
        try {
            log.debug("Initializing maps...");
            initializing = true;
            // Its put keeps the first map stored for a revolution and records the revolution range
            // only then, so a revolution found again later keeps the map loaded first.
            final Map<Integer, SkyMap> map = new ConcurrentHashMap<Integer, SkyMap>() {
                @Override
                public SkyMap put(Integer key, SkyMap value) {
                    SkyMap r = super.putIfAbsent(key, value);
                    if (r == null) {
                        updateRevolutionRange(value);
                        return value;
                    }
                    return r;
                }
            };
            // Published before loading, so readers waiting in getSkyMap find each map as soon as
            // it is stored.
            skyMaps = map;

            for (String skymapFilename : skymapFilenames) {
                loadSkyMaps(skymapFilename, map);
            }

            // Runs once, after all files are loaded, when the revolution list is complete.
            makeEndsMeet();
        } finally {
            // In a finally block, so waiting readers are released even when loading throws.
            initializationComplete();
        }
    }

    /**
     * Subclasses may override to provide additional definition.
     */
    protected void initializationComplete() {
        // The flag is cleared before notifying, so woken waiters see that loading is over and stop
        // after their next search; this body is what releases them.
        initializing = false;
        synchronized (this) {
            notifyAll();
        }

        int count = revolutions.size();
        int min = -1;
        int max = -1;
        if (count > 0) {
            min = revolutions.get(0).number;
            max = revolutions.get(count - 1).number;
        }
        // With exactly one revolution, the message leaves out the range.
        log.info("complete, " + count + " revolution" + (count == 1 ? "" : ("s [" + min + ", " + max + "]")));
    }

    /**
     * Trim the revolution interval datastructure so that it makes no holes.
     */
    protected void makeEndsMeet() {
        Interval prevSpan;
        RevolutionInfo prevInfo = null;

        // Only consecutive numbers are joined: if revolution 5 spans 10:00 to 20:00 and revolution
        // 6 starts at 22:00, revolution 5 becomes 10:00 to 22:00. Spans before a missing number,
        // and the last span, stay as they are.
        for (RevolutionInfo info : revolutions) {
            if (prevInfo != null && (prevInfo.number + 1 == info.number)) {
                prevSpan = new Interval(prevInfo.span.getStart(), info.span.getStart());
                prevInfo.span = prevSpan;
            }
            prevInfo = info;
        }
    }

    private void updateRevolutionRange(SkyMap skyMap) {
        // Starting from the extremes lets the first visible interval set both bounds.
        Date start = new Date(Long.MAX_VALUE);
        Date end = new Date(0);
        boolean hasData = false;

        /* The revolution span is the hull of all visible intervals in the map. */
        for (SkyBin[] bins : skyMap.getSky()) {
            for (SkyBin bin : bins) {
                BinInterval[] arr = bin.getVisibleIntervals();
                for (int i = 0, len = arr.length; i < len; i++) {
                    Interval vis = arr[i];
                    hasData = true;
                    if (start.getTime() > vis.getStart().getTime())
                        start = new Date(vis.getStart().getTime());
                    if (end.getTime() < vis.getEnd().getTime())
                        end = new Date(vis.getEnd().getTime());
                }
            }
        }

        // A map without any visible interval adds no revolution, so getSkyMap can still return it,
        // but it is never found by number or date.
        if (hasData)
            addRevolution(skyMap, start, end);
    }

    void addRevolution(SkyMap skyMap, Date start, Date end) {
        RevolutionInfo info = new RevolutionInfo();
        int i;

        info.number = skyMap.getRevolution();
        info.span = new Interval(start, end);
        // The search and the insert share one lock, so concurrent calls keep the list sorted; -(i
        // + 1) is the insertion point, e.g. -3 inserts at index 2.
        synchronized (revolutions) {
            i = Collections.binarySearch(revolutions, info);
            if (i < 0) {
                revolutions.add(-(i + 1), info);

                log.debug(info.toString());
            } else
                log.warn("Rev " + info.number + " was  in list already, huh!?");
        }

        // Wakes waiting lookups after each new revolution so they retry their search during
        // loading.
        synchronized (this) {
            notifyAll();
        }
    }

    void loadSkyMaps(String filename, final Map<Integer, SkyMap> map) {
        // Made absolute so getParent gives a directory even for a bare file name.
        File input = new File(filename).getAbsoluteFile();

        SkyMapCacheStoreInFile loader = new SkyMapCacheStoreInFile() {
            @Override
            protected Map<Integer, SkyMap> createMap() {
                // Hands the loader the map built by initialize instead of a new one.
                return map;
            }
        };
        loader.setDirectoryName(input.getParent());
        // Each dot gets a backslash, e.g. maps.ser becomes maps\.ser.
        loader.setNamePattern(input.getName().replaceAll("\\.", "\\\\."));
        loader.load();
    }

    private static class RevolutionInfo implements Comparable<RevolutionInfo> {
        int number;
        Interval span;

        @Override
        public String toString() {
            return "Revolution " + number + " " + span.toString();
        }

        @Override
        public int compareTo(RevolutionInfo o) {
            // Orders by number only and ignores span, so getRevInterval can search with a key that
            // has no span.
            return this.number - o.number;
        }
    }

    /**
     * Searches the revolutions, waiting while initialization is still running.
     *
     * @param key object to look for
     * @param cmp lookup comparator
     * @return the result of {@link Collections#binarySearch(List, Object, Comparator)}
     */
    public int lookupRevolution(RevolutionInfo key, Comparator<RevolutionInfo> cmp) {
        // Requires revolutions sorted in the order cmp defines. Returns the match index, or a
        // negative value once loading is over or an interrupt ended the wait.
        int i = -1;
        int attempts = 0;

        do {
            // Waits only after a failed first search and only while loading; like getSkyMap an
            // interrupt stops the waiting, and the interrupt is kept for the caller.
            if (attempts > 0 && initializing) {
                if (attempts == 1)
                    log.info("Waiting for initialization to finish...");
                synchronized (this) {
                    try {
                        // checked again under the lock, so the final notifyAll cannot be missed
                        if (initializing)
                            wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            attempts++;

            // Searching the live list on every attempt picks up revolutions added since the
            // previous one.
            i = Collections.binarySearch(revolutions, key, cmp);
        } while (i < 0 && initializing);

        return i;
    }

    public void setSkymapFilenames(Collection<String> skymapFilenames) {
        // Copied, so later changes to the caller's collection do not reach initialize; the new
        // names take effect on the next load.
        this.skymapFilenames = new LinkedList<String>(skymapFilenames);
    }

    @Override
    public void clearCache() throws RemoteException {
        log.info(this.getClass().getSimpleName() + " has no caches, nothing to clear.");
    }

    @Override
    public void clearCache(String cacheName) throws RemoteException {
        // The cache name is ignored.
        clearCache();
    }

    @Override
    public void closeSocketAppender(String host, int port) throws RemoteException {
        serviceEntranceHelper.closeSocketAppender(host, port);
    }

    @Override
    public void createSocketAppender(String host, int port) throws RemoteException {
        serviceEntranceHelper.createSocketAppender(host, port);
    }

    @Override
    public Collection<String> getCacheNames() throws RemoteException {
        // Always empty, since clearCache has nothing to clear.
        return Arrays.asList(new String[] {});
    }

    @Override
    public String getProperty(String key) throws RemoteException {
        return FDProperties.getInstance().getProperty(key);
    }

    @Override
    public String getVersion() throws RemoteException {
        return serviceEntranceHelper.getVersion() + "(skyMaps only)";
    }

    @Override
    public boolean isRevolutionInORBITA(int revno) {
        return false;
    }

    @Override
    public void killBinary() throws RemoteException {
        log.info(getClass().getSimpleName() + " is without a binary, nothing to stop.");
    }

    @Override
    public void startCacher(Properties properties) throws RemoteException {
        // Clearing the list before reloading; skyMaps is replaced only when the background thread
        // runs initialize(). Lookups wait from now on, not only once that thread has started.
        initializing = true;
        // The properties argument is not read.
        revolutions.clear();
        initializeInBackground();
    }

    @Override
    public void stop() throws RemoteException {
        serviceEntranceHelper.shutdownVM(0);
    }

    /**
     * Does nothing; a load started by startCacher keeps running.
     */
    @Override
    public void stopCacher() throws RemoteException {
    }

    public void initializeInBackground() {
        Thread initializer = new Thread(new Runnable() {
            @Override
            public void run() {
                SkyMapsOnlyFlightDynamicsImpl.this.initialize();
            }
        });
        // A daemon thread, so an unfinished load does not keep the JVM alive.
        initializer.setDaemon(true);
        initializer.setName("SkyMapsOnly-initializer");
        initializer.start();
    }


}
