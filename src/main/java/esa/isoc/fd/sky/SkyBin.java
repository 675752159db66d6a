package esa.isoc.fd.sky;

import esa.isoc.util.sky.BinInterval;
import esa.isoc.util.sky.Position;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * One SkyBin is a small rectangular area on the sky, for which there is
 * in the sky map an interval when the bin is visible.
 * The Dec index is bound to the range -9..9.
 * <p/>
 * A bin is identified by integer RA and Dec indices, which are what
 * <i>getRaIndex, getDecIndex</i> and <i>getQueryString</i> return,
 * rather than the actual interval coordinates.
 */
public class SkyBin implements Cloneable, Serializable {

  // array containing the number of bins per Dec row 
  private static final int[] RA_BINS_PER_DEC_ROW = new int[]{36, 35, 34, 31, 28, 23, 18, 12, 6, 1};
  private int m_raInd;
  private int m_decInd;
  private BinInterval[] m_interval;
  private String m_id;
  /**
   * Each index is printed with exactly two integer digits, so RA 5 and Dec -3 give the id
   * "05/-03". Indices reach at most 36, so no digit is dropped.
   */
  private static DecimalFormat s_df = new DecimalFormat("#0");

  // define the DecimalFormat used later 
  static {
    s_df.setMinimumIntegerDigits(2);
    s_df.setMaximumIntegerDigits(2);
  }

  /**
   * Creates a sky bin from its RA and Dec indices.
   */
  public SkyBin(int raIndex, int decIndex) {

    m_raInd = raIndex;
    m_decInd = decIndex;
    m_id = s_df.format(m_raInd) + "/" + s_df.format(m_decInd) ;

  }

  /**
   * Creates the sky bin containing the given coordinates.
   */
  public SkyBin(double ra, double dec) {
    // The RA index depends on the Dec row, because rows nearer the poles hold fewer bins.
    this(getRaIndex(ra, dec), getDecIndex(dec));
  }

  /**
   * Copy constructor, used by clone.
   */
  private SkyBin(SkyBin other) {

    m_raInd = other.getRaIndex();
    m_decInd = other.getDecIndex();
    m_id = s_df.format(m_raInd)+ "/" + s_df.format(m_decInd);
    // Only the array is copied. The BinInterval objects in it are shared with the original.
    if (other.getVisibleIntervals() != null)
      setVisibleIntervals(other.getVisibleIntervals().clone());
  }

  /**
   * Returns the index of the ra interval.
   */
  public int getRaIndex() {
    return (m_raInd);
  }

  /**
   * Returns the index of the dec interval.
   */
  public int getDecIndex() {
    return (m_decInd);
  }

  /**
   * Gets the visible intervals.
   */
  public BinInterval[] getVisibleIntervals() {
    return (m_interval);
  }

  /**
   * Sets the visible intervals.
   */
  public void setVisibleIntervals(BinInterval[] intervals) {
    m_interval = intervals;
  }

  /**
   * Returns the top left corner of the interval. The x cordinate is gotten
   * by subtracting half of the interval x size from the centre point.
   * The y cordinate is gotten by adding half of the interval y size
   * from the centre point.
   */
  public Position getTopLeftCorner() {

    Position pos = getCentrePoint();
    Position binsize = getBinSize();
    double ra = pos.getRa() - (binsize.getRa() / 2);
    // A negative left edge is clamped to a small positive RA, so a corner never drops below 0.
    pos.setRa(ra < 0 ? 0.00001 : ra);
    pos.setDec(pos.getDec() + (binsize.getDec() / 2));
    return pos;

  }

  /**
   * Returns the top right corner of the interval. The x cordinate is gotten
   * by adding half of the interval x size to the centre point.
   * The y cordinate is gotten by adding half of the interval y size
   * to the centre point.
   */
  public Position getTopRightCorner() {

    Position pos = getCentrePoint();
    Position binsize = getBinSize();
    double ra = pos.getRa() + (binsize.getRa() / 2);
    // An edge reaching 360 is pulled back to 359.9964, which equals the polar bin width 360 *
    // 0.99999. For example, bin 36 of the equator row has centre 355 and right edge 360.
    pos.setRa(ra >= 360.0 ? 359.9964 : ra);
    pos.setDec(pos.getDec() + (binsize.getDec() / 2));
    return pos;

  }

  /**
   * Returns the bottom right corner of the interval. The x cordinate is gotten
   * by adding half of the interval x size to the centre point.
   * The y cordinate is gotten by subtracting half of the interval y size
   * from the centre point.
   */
  public Position getBottomRightCorner() {

    Position pos = getCentrePoint();
    Position binsize = getBinSize();
    double ra = pos.getRa() + (binsize.getRa() / 2);
    pos.setRa(ra >= 360.0 ? 359.9964 : ra);
    pos.setDec(pos.getDec() - (binsize.getDec() / 2));
    return pos;

  }

  /**
   * Returns the bottom left corner of the interval. The x cordinate is gotten
   * by subtracting half of the interval x size to the centre point.
   * The y cordinate is gotten by subtracting half of the interval y size
   * from the centre point.
   */
  public Position getBottomLeftCorner() {

    Position pos = getCentrePoint();
    Position binsize = getBinSize();
    double ra = pos.getRa() - (binsize.getRa() / 2);
    pos.setRa(ra < 0 ? 0.00001 : ra);
    pos.setDec(pos.getDec() - (binsize.getDec() / 2));
    return pos;

  }

  /**
   * Returns the centre point of the sky bin.
   */
  public Position getCentrePoint() {

    Position binsize = getBinSize();
    double binsize_ra = binsize.getRa();
    // RA indices start at 1. On the equator row (10 degree bins), index 1 is centred on 5 and
    // index 36 on 355.
    double ra = binsize_ra * (m_raInd - 1) +  binsize_ra / 2.0;
    double binsize_dec = binsize.getDec();
    // Rows are centred on multiples of 10 degrees, e.g. index 3 is centred on 30 and spans 25 to
    // 35.
    double dec = m_decInd * binsize_dec;
    // The polar rows are only 5 degrees high, from 85 to 90, so their centres are at 87.5 and
    // -87.5.
    if (m_decInd == 9) dec = 85.0 + (binsize_dec / 2.0);
    if (m_decInd ==-9) dec = -85.0 - (binsize_dec / 2.0);
    return new Position(ra, dec);

  }

  /**
   * Returns the size of the sky bin.
   */
  public Position getBinSize() {
    return (getBinSize(m_raInd, m_decInd));
  }

  // returns the size of the sky bin
  private static Position getBinSize(int indRa, int indDec) {
    final int DEC_BIN_SIZE = 10;
    // The table is indexed by the absolute Dec index, so both hemispheres share it. An index
    // outside -9..9 throws ArrayIndexOutOfBoundsException.
    int nbins_ra = RA_BINS_PER_DEC_ROW[Math.abs(indDec)];
    double ra_size = 360.0 / nbins_ra;
    double dec_size;
    if (Math.abs(indDec) == 9) dec_size = 5.0;
    else dec_size = DEC_BIN_SIZE;
    // keep a single-bin row just below the full circle
    if (ra_size >= 360.0) ra_size *= 0.99999; 
    return (new Position(ra_size, dec_size));

  }

  /**
   * Returns the duration of visibility of the SkyBin for time intervals
   * with a minimum duration of min (seconds).
   */
  public int getVisibleDuration(int min) {
    // Only fully unconstrained intervals lasting at least min seconds count. A bin with no
    // intervals gives 0.
    if ((m_interval == null) || (m_interval.length == 0)) {
      return 0;
    } else {
      int dur = 0;
      for (int i = 0; i < m_interval.length; i++) {
        if ((m_interval[i].isFullyUnconstrained()) && (m_interval[i].getDuration() >= min))
          dur += m_interval[i].getDuration();
      }
      return dur;

    }
  }

  /**
   * Returns the declination index for the given coordinate.
   */
  public static int getDecIndex(double dec) {
    final double DEC_BIN_SIZE = 10.0;
    if (dec > 0.0) {
      // Dec is floored, then rounded to the nearest multiple of 10 with halves going up: 14.9
      // gives 1, 15.0 gives 2, and 85 or more gives 9.
      return (int) Math.floor((Math.floor(dec) + DEC_BIN_SIZE / 2.0) / DEC_BIN_SIZE);
    } else {
      // Zero and negative Dec mirror this with the ceiling: 0 gives 0, -5 gives -1, -85 gives -9.
      // Because the floor comes first, -4.5 gives -1 while 4.5 gives 0.
      return (int) Math.ceil((Math.floor(dec) - DEC_BIN_SIZE / 2.0) / DEC_BIN_SIZE);
    }
  }

  /**
   * Returns the right ascension index for the given coordinate.
   */
  public static int getRaIndex(double ra, double dec) {
    int decIdx = getDecIndex(dec);
    int binsOnRow = RA_BINS_PER_DEC_ROW[Math.abs(decIdx)];
    // Bins on a row are equally wide and numbered from 1, so at Dec 0 (36 bins) RA 355 gives 36.
    double raIdx = Math.floor(ra / (360.0 / binsOnRow)) + 1.0;
    // an index beyond the number of bins on the row wraps to the first bin
    if (raIdx > binsOnRow) raIdx = 1.0;
    return ((int) raIdx);
  }

  /**
   * Returns the full dec interval range.
   */
  public static int[] getDecIndexRange() {
    return (new int[]{-9, 9});
  }

  /**
   * Returns the full right ascension interval range for
   * the given dec index.
   */
  public static int[] getRaIndexRange(int dec) {
    // RA indices run from 1 to the row's bin count, e.g. 1..36 at Dec 0 and 1..1 at Dec 9 or -9.
    return (new int[]{1, RA_BINS_PER_DEC_ROW[Math.abs(dec)]});
  }

  /**
   * Deep copy of SkyBin
   */
  @Override
  public Object clone() {

    return new SkyBin(this);

  }

  @Override
  public boolean equals(Object obj) {

    if (obj == this) return true;
    if (obj != null && (obj instanceof SkyBin)) {

      SkyBin ob = (SkyBin) obj;
      if ((m_raInd == ob.getRaIndex()) && (m_decInd == ob.getDecIndex()) &&
              Arrays.equals(m_interval, ob.getVisibleIntervals()))
        return true;
      else return false;

    } else return false;

  }

  @Override
  public int hashCode() {
    return 31 * m_raInd + m_decInd;
  }

  @Override
  public String toString() {
    return Integer.toString(m_raInd) + ", "
            + Integer.toString(m_decInd);
  }

  /**
   * Gets a string representing the skybin, it can be used to query FD for that bin
   */
  public String getQueryString() {
    return Integer.toString(m_raInd) + "||" + Integer.toString(m_decInd);
  }

  /**
   * Gets an identifier of the form RA/DEC built from the two-digit indices.
   * */
  public String getId() {
      return m_id;
  }
}
