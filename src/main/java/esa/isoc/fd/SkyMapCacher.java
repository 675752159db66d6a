/*
 * Runs a low-priority background thread that pre-fetches sky maps from a RemoteFlightDynamics
 * server around the current revolution. The constructor takes the starting revolution, the range
 * firstRev..lastRev and a start delay in minutes from the properties. startCacher registers a
 * cacher in a shared list and starts its thread. The thread's run waits out the delay, may clear
 * the server's sky-map cache, then calls cachePivot to fetch revolutions alternately below and
 * above the start. stopCachers sets the quit flag on every registered cacher, and run removes its
 * cacher from the list when it ends.
 */
package esa.isoc.fd;

import esa.isoc.util.ClasspathProperties;
import esa.isoc.util.Formatter;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SkyMapCacher implements Runnable
{
    public static final String CLEAR_BEFORE_START_PROPERTY_KEY = "cacher.clearskybincachebeforestart";
    public static final String DELAY_PROPERTY_KEY = "cacher.delay";
    public static final String GOFORWARD_PROPERTY_KEY = "cacher.goforward";
    public static final String GOBACK_PROPERTY_KEY = "cacher.goback";
    public static final String STARTING_REVOLUTION_PROPERTY_KEY = "cacher.startingRevolution";

    public static String propertiesFile = "cacher.properties";
    /**
     * Shared by all cachers: startCacher adds to it and run's finally block removes from it.
     * stopCachers iterates it while holding the Vector's own lock, so concurrent adds and removes
     * wait until it finishes.
     */
    private static List<SkyMapCacher> Cachers = new Vector<SkyMapCacher>();
    private static AtomicInteger cacherCounter = new AtomicInteger();
    private RemoteFlightDynamics fd;
    private int currentRev = 0;
    /**
     * The lowest revolution number locally cached.
     */
    private int firstRev = 0;
    /**
     * The highest revolution the local cache knows about. -1 means forever.
     */
    private int lastRev = 0;
    private int delay;
    private boolean clearSkyBinCacheBeforeStart = false;
    /**
     * Written by setQuit from other threads and polled by the cacher thread; volatile makes a stop
     * request visible to those loops.
     */
    private volatile boolean quit = false;
    private static Log log = LogFactory.getLog(SkyMapCacher.class);
    
    /**
     * @param remote the connection to the remote FlightDynamics server
     */
    public SkyMapCacher(RemoteFlightDynamics remote)
    {
        this(remote, ClasspathProperties.getInstance(propertiesFile).getProperties());
    }
    /**
     * @param remote the connection to the remote FlightDynamics server
     */
    public SkyMapCacher(RemoteFlightDynamics remote, Properties props)
    {
        fd = remote;
        // An unparsable or negative starting revolution becomes 0, which the next step treats as
        // unset.
        if (props.containsKey(STARTING_REVOLUTION_PROPERTY_KEY)) {
            try { 
                currentRev = Integer.parseInt(props.getProperty(STARTING_REVOLUTION_PROPERTY_KEY));
                if (currentRev < 0) currentRev = 0; 
            } 
            catch (NumberFormatException nfe) { currentRev = 0; }
            catch (NullPointerException npe) { currentRev = 0; }
        }
        // With no usable property, the revolution for the current time is asked from the server.
        // If that fails, currentRev stays 0 and the logged message shows 0.
        if (currentRev == 0) {
            String failureMessage = "Error determining current revolution (today's date not in revno file?). Using {currentRev} as current revolution.";
            try { currentRev = fd.getRevolutionNumber(Calendar.getInstance().getTime()); }
            catch (RemoteException e)  { log.info(failureMessage.replaceAll("\\{currentRev\\}", String.valueOf(currentRev)), e); }
            catch (FDException fde)    { log.info(failureMessage.replaceAll("\\{currentRev\\}", String.valueOf(currentRev)), fde); }
        }
        // A missing or non-numeric go-back or go-forward value throws from parseInt and aborts
        // construction.
        int goBack = Integer.parseInt(props.getProperty(GOBACK_PROPERTY_KEY));
        int goForward = Integer.parseInt(props.getProperty(GOFORWARD_PROPERTY_KEY));
        // A plain integer is taken as minutes. Otherwise the text goes to DelayCalculator, whose
        // result is converted from milliseconds to minutes. If that also rejects it, the original
        // NumberFormatException is rethrown.
        try { delay = Integer.parseInt(props.getProperty(DELAY_PROPERTY_KEY)); }
        catch (NumberFormatException nfe) { 
            try { delay = (int)(new DelayCalculator(props.getProperty(DELAY_PROPERTY_KEY)).calculateDelay()/1000/60); }
            catch (IllegalArgumentException iae) { throw nfe; }
        }
        clearSkyBinCacheBeforeStart = Boolean.valueOf(props.getProperty(CLEAR_BEFORE_START_PROPERTY_KEY));
        if (goBack < 0) {
            // A negative go-back starts from revolution 21.
            firstRev = 21;
        } else {
            // Example: currentRev 500 and goBack 30 give firstRev 470; a goBack larger than
            // currentRev clamps to 0.
            firstRev = currentRev - goBack;
            if (firstRev < 0) { firstRev = 0; }
        }
        if (goForward < 0) {
            // A negative go-forward means no upper limit.
            lastRev = -1;
        } else {
            lastRev = currentRev + goForward;
        }
        log.info ("Initialized.");
    }
    
    public void run()
    {
        try {
            // delay is in minutes, so 90 sets the start 5,400,000 ms from now and is logged as
            // 1:30 hours.
            long tStart = System.currentTimeMillis()+(delay*60*1000);
            String msg = "Starting ";
            if (delay == 0) { msg += "immediately"; }
            else { msg += "in " + ((delay < 60)? (delay + " minutes") : (delay/60 + ":" + Formatter.padLeft((delay%60) + "", 2, '0') + " hours")); }
            msg += ", caching revolutions " + firstRev;
            if (lastRev < 0)  { msg += " until the Orbit data runs out."; }
            else              { msg += " to " + lastRev + "."; }
            if (clearSkyBinCacheBeforeStart) { msg += " Clearing cache before starting."; }
            log.info(msg);
            try {
                // Polls every 100 ms rather than sleeping once, so a quit request ends the wait
                // within one tick.
                while (tStart > System.currentTimeMillis() && !quit) {
                    Thread.sleep(100);
                    if (quit) { log.info("Quiting from delayed cacher, on request"); }
                }
            } catch (InterruptedException e) {
                log.info("Caching thread interrupted while waiting to get started: "+e.getMessage());
                return;
            }
            
            if (!quit) {
                if (clearSkyBinCacheBeforeStart) { 
                    // With any other implementation the clear request is skipped without a
                    // message. A RemoteException while clearing is logged at debug level and
                    // caching continues.
                    if (fd instanceof ServiceEntrance) {
                        try { ((ServiceEntrance)fd).clearCache(RemoteFlightDynamicsImpl.SKY_MAP_CACHE); } catch (RemoteException re) { log.debug("Ignoring", re); }
                    }
                }
                else { log.info("Not clearing caches"); }
                
                log.info("Start caching.");
                cachePivot(currentRev);
            }
            log.info("Cacher finished.");
        } finally {
            // Runs on every exit, including the interrupted wait and a RuntimeException from
            // cachePivot, so a finished cacher always leaves the registry.
            Cachers.remove(this);
        }
    }
    /**
     * Downloads sky maps starting from the given revolution, alternating
     * between the next lower and the next higher revolution. When a side
     * fails with an FDException, that side stops; caching ends when both
     * sides are done.
     * 
     * @return the last revolution cached
     */
    private int cachePivot(int start)
    {
        // M is one past the top revolution. A lastRev of -1, or any value below firstRev, makes M
        // Integer.MAX_VALUE, so the upward side then stops only on an FDException.
        int N = firstRev, M = (lastRev>=firstRev)? (lastRev+1) : Integer.MAX_VALUE;
        // k is one above the next revolution to fetch downward, and l is the next one upward. Both
        // start at n+1, so the first downward fetch is n itself. A start below N pivots at the
        // midpoint: N 21 and M 121 give n 71.
        int n = (start < N)? N+(M-N)/2 : start, k = n+1, l = n+1;
        // start at n, go down to N and up to M-1
        // k==N && l==M ends it
        try {
            while(k != N || l != M) {
                if (quit) { log.info("Quiting on request"); break; }
                if (k != N && !quit) {
                    log.info("Getting SkyMap for revolution " + (k-1));
                    try {
                        fd.getSkyMap(k-1);
                        k--;  // decrement currentMin
                        n = k;
                        log.info("Got SkyMap for revolution " + n);
                    } catch (FDException e) {
                        log.info("Catching FDException. Normally this means that Flight Dynamics has no more orbit data.");
                        log.info("Exception message: " + e.getMessage());
                        // A failure raises the lower bound to k, which makes k == N and stops that
                        // side.
                        N = k;
                    }
                }
                if (l != M && !quit) {
                    log.info("Getting SkyMap for revolution " + l);
                    try {
                        fd.getSkyMap(l);
                        n = l;
                        l++;
                        log.info("Got SkyMap for revolution " + n);
                    } catch (FDException e) {
                        log.info("Catching FDException. Normally this means that Flight Dynamics has no more orbit data.");
                        log.info("Exception message: " + e.getMessage());
                        // Likewise, the upper bound drops to l, which ends the upward fetches.
                        M = l;
                    }
                }
                // Lets other threads run between each pair of fetches.
                Thread.yield();
            }
        } catch (RemoteException re) {
            log.error("Catching remote exception: "+re.getMessage()+"\nRethrowing it as RuntimeException.", re);
            RuntimeException rte = new RuntimeException(re);
            // Keeps the remote stack trace on the wrapper. The exception escapes run, whose
            // finally block still deregisters the cacher.
            rte.setStackTrace(re.getStackTrace());
            throw rte;
        }
        log.info("Revolutions "+k+" to "+(l-1)+" have been successfully cached.");
        // n is whichever revolution was fetched last, from either side; run ignores this value.
        return n;        
    }
    public void setQuit(boolean flag) {
        if (flag) {
            if (!quit) { log.info("Quit request accepted"); }
            else       { log.info("Quit request already pending"); }
        } else { 
            if (quit)  { log.info("Quit request cancelled"); }
            else       { log.info("No pending quit requests cancelled"); }
        }
        // Setting false cancels a pending request, but it does not restart a cacher whose loop has
        // already exited.
        quit = flag;
    }
    public static void stopCachers() {
        synchronized(Cachers) {
            for (Iterator<SkyMapCacher> i = Cachers.iterator(); i.hasNext();) {
                i.next().setQuit(true);
            }
        }
    }
    public static void startCacher(SkyMapCacher c) {
        if (c == null) throw new NullPointerException("Attempt to start a null SkyMapCacher.");
        log.info("Starting SkyMapCacher.");
        Cachers.add(c);
        // Each thread gets a distinct name from the shared atomic counter, such as cacher-1 or
        // cacher-2.
        Thread cacher = new Thread(c, "cacher-"+cacherCounter.incrementAndGet());
        cacher.setPriority(Thread.MIN_PRIORITY);
        cacher.start();
        log.info("SkyMapCacher started");
    }
}
