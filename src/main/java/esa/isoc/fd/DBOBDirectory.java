package esa.isoc.fd;

import esa.isoc.fd.lib.LIBDBOB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DBOB Directory.
 * 
 * Each instance provides information on one or more DBOBs.
 * 
 * The DBOBs are analysed on the first query, one after
 * another, as only one DBOB is opened at a time.
 * 
 * The only visible difference is that the first query will
 * be a bit on the slow side. After that, all operations
 * are simply returning precomputed data.
 *
 */
public class DBOBDirectory {
    
    private static Log log = LogFactory.getLog(DBOBDirectory.class);
    
    int[] versionNumbers = null;
    /**
     * Synchronized so that toString can iterate it under the list's own lock while initialization
     * adds entries.
     */
    private List<DBOB> dbobs = Collections.synchronizedList(new ArrayList<DBOB>());
    
    DBOBDirectory() {}
    
    /**
     * @param searchPath DBOB version numbers to analyse
     */
    public DBOBDirectory(int[] searchPath) {
        versionNumbers = Arrays.copyOf(searchPath, searchPath.length);
    }
    
    /**
     * Runs the analysis once: versionNumbers is cleared afterwards, so later calls return at once.
     * Versions whose DBOB cannot be opened are left out.
     */
    private synchronized void initDBOBInfo() {
        if (versionNumbers != null) {
            for (int version : versionNumbers) {
                DBOB info = analyseDBOB(version);
                if (info != null) {
                    dbobs.add(info);
                }
            }
            versionNumbers = null;
            log.info(toString());
        }
    }
    
    /**
     * Gets 10x10 DBOB version to cover a given revolution.
     * @param rev
     * @return version number, or -1 if none found
     */
    public int getVersion10x10(int rev) {
        initDBOBInfo();
        // Covering DBOBs keep the order of the search path, so the first match of the requested
        // bin size wins.
        List<DBOB> r = getCoveringDBOBs(rev);
        for (DBOB info : r) {
            if (info.isTenByTen()) {
                return info.version;
            }
        }
        return -1;
    }
    
    /**
     * Gets a 2x2 DBOB to cover a given revolution.
     * @param rev
     * @return version number, or -1 if none found
     */
    public int getVersion2x2(int rev) {
        initDBOBInfo();
        List<DBOB> r =getCoveringDBOBs(rev);
        for (DBOB info : r) {
            if (info.isTwoByTwo()) {
                return info.version;
            }
        }
        return -1;        
    }
    
    private List<DBOB> getCoveringDBOBs(int rev) {
        List<DBOB> r = new ArrayList<DBOB>();
        // Indexed access goes through the synchronized list, one call at a time.
        for (int i=0; i<dbobs.size(); i++) {
            DBOB info = dbobs.get(i);
            if (info.isRevolutionCovered(rev)) {
                r.add(info);
            }
        }
        return r;
    }
    
    /**
     * Returns null when the DBOB opens with neither bin size. The DBOB is closed again before
     * returning, even if analysis throws.
     */
    DBOB analyseDBOB(int version) {
        // open the DBOB, gather the following data: revolution range, bin size
        // try to open DBOB
        int[] binSizes = { LIBDBOB.TEN_BY_TEN, LIBDBOB.TWO_BY_TWO };
        // Tries 10 first, then 2; a failed open is ignored and the next size is tried.
        for (int sz : binSizes) {
            try {
                LIBDBOB.DBOPEN(sz, version);
                break;
            }
            catch(FDException fde) {
                // try the next bin size
            }
        }
        
        // Checked after the loop because a failed open only throws; this is the single test that
        // some size succeeded.
        if (!LIBDBOB.isOpen()) {
            return null;
        }
        
        DBOB info = new DBOB();
        info.version = version;
        try {
            // Order matters: findBinSize reads info.min, which findRevolutionRange sets.
            findRevolutionRange(info);
            findBinSize(info);
        }
        finally {
            LIBDBOB.DBCLOS();
        }
        
        return info;
    }

    private void findBinSize(DBOB info) {
        // Uses the first covered revolution; if no revolution was found this is -1.
        int rev = info.min;
        LIBDBOB.DBSETR(rev,1,1);
        double[] cr = LIBDBOB.DBGTCR(1,1);
        // Height and width come from coordinate differences of the current record, rounded to
        // whole units, e.g. 10.0 for a 10x10 DBOB.
        info.binHeight = Math.round(Math.abs(cr[7] - cr[1]));
        info.binWidth  = Math.round(Math.abs(cr[2] - cr[0]));
    }

    /**
     * Returns the first revolution found with data, or -1 if none; min and max stay -1 in that
     * case.
     */
    private int findRevolutionRange(DBOB info) {
        int maxRev = 2500;
        
        int r0 = maxRev, r1 = 0;
        
        // find the right interval size
        int rev = -1;
        // Coarse to fine search from 21 upward: steps of 100, then 10, then 1, stopping at the
        // first hit. Step 1 covers every revolution below 2500.
        for (int step=100; step>0 && rev<0; step/=10) {
            log.debug("Finding revs in open DBOB, step="+step);
            for (int r=21; r<maxRev; r+=step) {
                boolean found = openDBOBcontainsRevolution(r);
                if (found) {
                    rev = r;
                    break;
                }
            }
        }
        
        if (rev >= 0) {
            log.debug("Finding rev range around rev "+rev);
            int r = rev;
            // now find the exact range
            // find lowest possible rev, stepwise
            r0 = rev;
            r1 = rev;
            // Steps down by 50 while revolutions still have data; r ends on the first miss, or
            // below zero, which counts as a miss.
            while (r > 0) {
                r -= 50;
                boolean found = openDBOBcontainsRevolution(r);
                if (!found) {
                    break;
                }
                r0 = r;
            }
            // step up to the lowest covered rev, single revs
            while (r+1 != r0) {
                boolean found = openDBOBcontainsRevolution(r+1);
                if (found) {
                    r0 = r+1;
                }
                else {
                    r++;
                }
            }
    
            // now the upper bound, step-wise at first
            r = rev;
            // Same scheme upward: r ends on the first miss above rev, or at or beyond 2500.
            while (r < maxRev) {
                r += 50;
                boolean found = openDBOBcontainsRevolution(r);
                if (!found) {
                    break;
                }
                r1 = r;
            }
            // now step down to find the biggest possible rev
            while (r1+1 != r) {
                boolean found = openDBOBcontainsRevolution(r-1);
                if (found) {
                    r1 = r-1;
                }
                else {
                    r--;
                }
            }
    
            info.min = r0;
            info.max = r1;
        }
        return rev;
    }
    
    /**
     * Test to see if the currently opened DBOB (!!) contains data in the given revolution.
     * @param rev
     * @return true if the DBOB is opened and has data in the revolution, false otherwise
     */
    private boolean openDBOBcontainsRevolution(int rev) {
        if (rev < 0) {
            return false;
        }
        int nIntervals = 0;
        try {
            LIBDBOB.DBSKEY(LIBDBOB.RA_INDEX);
            LIBDBOB.DBSETR(rev, 1, 0);
            // read all records until error or some interval is seen
            while (nIntervals==0) {
                int[] cr = LIBDBOB.DBCURR();
                // Records are read until one has a non-zero interval count.
                nIntervals += cr[3];
                try {
                    LIBDBOB.DBNEXT();
                }
                catch(FDException fde) {
                    // Error code 8 ends the records; any other error makes the revolution count as
                    // not covered.
                    if (fde.getErrorCode()==8) {
                        break; // no further record
                    }
                    else {
                        throw fde; // rethrow
                    }
                }
            }
        }
        catch(FDException fde) {
            return false;
        }
        
        return nIntervals > 0;
    }
    
    
    static class DBOB {
        
        int version;
        double binWidth, binHeight;
        int min = -1, max = -1;
        
        boolean isRevolutionCovered(int rev) {
            return min <= rev && rev <= max;
        }
        
        int[] getRevolutionRange() { return new int[] { min, max }; }
        /**
         * A DBOB with no range found has size 0.
         */
        int getSize() { return max==-1 ? 0 : max-min+1; }
        
        boolean isTenByTen() { return isSquareOfSize(LIBDBOB.TEN_BY_TEN); }
        boolean isTwoByTwo() { return isSquareOfSize(LIBDBOB.TWO_BY_TWO); }
        
        private boolean isSquareOfSize(double edgeSize) {
            // Exact double comparison is enough because both values come from Math.round.
            return binWidth==binHeight && binWidth==edgeSize;
        }
        
        @Override
        public String toString() {
            return "DBOB version " + version 
                        + ", binSize=" + binWidth + "x" + binHeight 
                        + ", revs ["+min+", "+max+"]";
        }        
        
   }
    
    @Override
    public String toString() {
        String s = DBOBDirectory.class.getSimpleName();
        // versionNumbers is null only after initialization, so the list is complete here.
        if (versionNumbers == null) {
            s += ":";
            synchronized(dbobs) {
                for (DBOB info : dbobs) {
                    s += "\n\t" + info;
                }
            }
        }
        else {
            s += " - waiting for initialization " + Arrays.toString(versionNumbers);
        }
        return s;
    }
    
}
