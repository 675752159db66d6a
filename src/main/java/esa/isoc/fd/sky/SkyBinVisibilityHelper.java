package esa.isoc.fd.sky;

import esa.isoc.fd.FlightDynamics;
import esa.isoc.fd.lib.LIBDBOB;
import esa.isoc.util.sky.BinInterval;
import esa.isoc.util.sky.Interval;
import esa.isoc.util.sky.IntervalMath;
import esa.isoc.util.sky.Position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The SkyBinVisibilityHelper class encapsulates the necessary steps
 * to find out on which intervals the corners and centre points of a sky bin
 * are visible.
 * <p/>
 * The SkyBinVisibilityHelper can be configured to return or omit intervals
 * during which a sky bin is only 'partially visible'.
 */
public class SkyBinVisibilityHelper {
  private static final Log log = LogFactory.getLog(SkyBinVisibilityHelper.class);
  protected FlightDynamics fd;
  private boolean includePartiallyVisibleIntervals;

  /**
   * This leaves fd null. setFlightDynamics must be called before any visibility is computed, or
   * calcVisibility throws NullPointerException.
   */
  protected SkyBinVisibilityHelper() {
  }

  public SkyBinVisibilityHelper(boolean includePartiallyVisibleIntervals) {
    this.includePartiallyVisibleIntervals = includePartiallyVisibleIntervals;
  }

  /**
   * Populates the visibility interval of the supplied bin for the given revolution
   * from BOS to EOS. Adds partial visibility intervals if configured to do so.
   */
  public void populateVisibility(SkyBin bin, int revno) {
    populateVisibility(bin, revno, true);
  }
  public void populateVisibility(SkyBin bin, int revno, boolean observing) {
    // The bin is sampled only at its four corners and centre. It counts as fully visible while all
    // five points are visible.
    Interval vis[][] = new Interval[5][];
    vis[0] = calcVisibility(bin.getTopLeftCorner(), revno, observing);
    vis[1] = calcVisibility(bin.getTopRightCorner(), revno, observing);
    vis[2] = calcVisibility(bin.getBottomLeftCorner(), revno, observing);
    vis[3] = calcVisibility(bin.getBottomRightCorner(), revno, observing);
    vis[4] = calcVisibility(bin.getCentrePoint(), revno, observing);

    // Each step narrows the result to the times seen from every point handled so far.
    Interval[] common = Interval.findCommonIntervals(vis[0], vis[1]);
    common = Interval.findCommonIntervals(common, vis[2]);
    common = Interval.findCommonIntervals(common, vis[3]);
    common = Interval.findCommonIntervals(common, vis[4]);

    List<BinInterval> binIntList = new ArrayList<BinInterval>();
    for (int i = 0; i < common.length; i++) {
      Interval interval = common[i];
      // Fully visible intervals carry 1 in this field, and partial ones carry 2 below.
      BinInterval bInt = new BinInterval(revno, interval.getStart(), interval.getEnd(), LIBDBOB.TYPE_FULLY_UNCONSTRAINED, interval.getDurationSeconds(), 0.0);
      binIntList.add(bInt);
    }
    // intervals during which only some of the sampled points are visible
    List<Interval> partial = computePartiallyVisible(common,vis);
    if (!partial.isEmpty()) {
      int dur=0;
      for(Interval iv: partial) {
        dur+=iv.getDurationSeconds();
        BinInterval bInt = new BinInterval(revno, iv.getStart(), iv.getEnd(), LIBDBOB.TYPE_PARTIALLY_UNCONSTRAINED, iv.getDurationSeconds(), 0.0);
        // The partial duration is summed even when the intervals are left out, so the debug log
        // can report what was dropped.
        if (includePartiallyVisibleIntervals) binIntList.add(bInt);
      }
      if (includePartiallyVisibleIntervals) {
        log.debug("[rev "+revno+"] Added "+dur+"s of partial visibility to SkyBin "+bin.getId());
        // Partial intervals were appended after the fully visible ones, so the list is sorted by
        // start time again.
        IntervalMath.sortByStartTime(binIntList);

      } else {
        log.debug("[rev "+revno+"] SkyBin "+bin.getId()+": we could add the following partially (wrt to bin) visibilities (duration "+dur+"s): "+partial);
      }
    }
    // The bin's intervals are always replaced, with an empty array when nothing is visible.
    bin.setVisibleIntervals(binIntList.toArray(new BinInterval[binIntList.size()]));
  }

  /**
   * returns a list of intervals for which a bin is only partially visible.
   */
  private List<Interval> computePartiallyVisible(Interval[] common, Interval[][] vis) {
    List<Interval> v = new LinkedList<Interval>();
    for (Interval[] vi : vis) v.addAll(Arrays.asList(vi));
    List<Interval> k = new LinkedList<Interval>();
    // The visibility of all five points is merged into disjoint intervals, then every fully
    // visible interval is cut out. One subtraction can split an interval in two, hence the list.
    for (Interval interval : IntervalMath.mergeAll(v)) {
      List<Interval> tl = Collections.singletonList(interval);
      for (Interval ci : common) {
        List<Interval> r = new LinkedList<Interval>();
        for (Interval t : tl) {
          r.addAll(IntervalMath.subtract(t, ci));
        }
        tl = r;
      }
      k.addAll(tl);
    }
    return k;
  }

  /**
   * Computes the visibility intervals of a single position using the flight dynamics.
   */
  protected Interval[] calcVisibility(Position target, int revno, boolean observing) {
    return fd.calcVisibility(target, revno, observing);
  }

  /**
   * Sets the flight dynamics used to compute visibilities.
   */
  public SkyBinVisibilityHelper setFlightDynamics(FlightDynamics fd) {
    this.fd = fd;
    return this;
  }

  /**
   * Sets whether the retrieved visibility intervals will include intervals
   * during which a sky bin is 'only partially visible'.
   *
   * @param includePartiallyVisibleIntervals true if intervals during which a sky bin is 'only partially
   *                                         visible' should be included
   */
  public void setIncludePartiallyVisibleIntervals(boolean includePartiallyVisibleIntervals) {
    this.includePartiallyVisibleIntervals = includePartiallyVisibleIntervals;
  }
}
