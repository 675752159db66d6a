package esa.isoc.fd.sky;

import esa.isoc.fd.FDFactory;
import esa.isoc.fd.FlightDynamics;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class collects data about all the bins of a sky map. This class
 * contains a limited number of methods as a defense to the large 
 * quantity of data it contains.
 */
public class SkyMap implements Cloneable, Serializable {

	// the REVNO
	private int m_revno;
	// the sky map data
	private SkyBin[][] m_sky;

	/**
	 * Changing this value makes SkyMaps serialized earlier unreadable by Java serialization.
	 */
	static final long serialVersionUID = 1; 
	/**
	 * This is the number of RA bins per dec row.
	 * The rows are indexed by Dec + 9, i.e. the Dec row -9 corresponds to RA_BINS_PER_DEC_ROW[0] 
	 */
	public static final int[] RA_BINS_PER_DEC_ROW = new int[]{1, 6, 12, 18, 23, 28, 31, 34, 35, 36, 35, 34,
                                                                   31, 28, 23, 18, 12, 6, 1};

    /**
     *
     * public constructor for a SkyMap without a revolution number (-1). By setting the boolean flag,
     * the returned object can be EMPTY or POPULATED via the call to FD; since the revolution
     * number is negative, FD is never contacted and the map stays empty.
     * <br>
     * @param empty - if true, returns an Empty Sky Map, otherwise calls to FD
     */
	public SkyMap(boolean empty)  {

		this(-1, empty);

	}

    /**
     * Constructor for SkyMap. The SkyMap is created for the given REVNO
     * and is POPULATED via the call to FD (<code>empty = false</code>).<br>
     * <br>
     * @param revno the REVNO for which to get the sky map
     *
     */
	public SkyMap(int revno)  {

		this(revno, false);

	}

    /**
     * Extended version of the constructor that can return an EMPTY skyMap object
     * rather than a POPULATED one.
     * <br>
     * @param revno - the REVNO for which to get the sky map
     * @param empty - if set to true, does not contact FlighDynamics for populate the map,
     */
    public SkyMap(int revno, boolean empty)  {

		m_revno = revno;
		// There are 19 rows for Dec indices -9..9, and row i holds Dec index i - 9. The counts
		// must match SkyBin's table, which is indexed by the absolute Dec index.
		m_sky = new SkyBin[19][];
		for (int i = 0; i < RA_BINS_PER_DEC_ROW.length; i++) {
			m_sky[i] = new SkyBin[RA_BINS_PER_DEC_ROW[i]];
		}
		
		for (int di = -9; di <= 9; di++) {
			for (int ri = 0; ri < RA_BINS_PER_DEC_ROW[di + 9]; ri++) {
				// Array slots start at 0 while RA indices start at 1. The full map has 412 bins.
				m_sky[di + 9][ri] = new SkyBin(ri + 1, di);
			}
		}

        // A negative revolution never contacts flight dynamics. Otherwise this map, with its empty
        // bins, is passed to FD, and the bins built above are replaced by the array FD returns.
        if(!empty && m_revno >=0) {
            FlightDynamics fd = FDFactory.getFlightDynamics();
		    m_sky = fd.getSkyMap(this).getSky();
        }
		
	}

	/**
	 * Returns a sky bin specified by the ra and dec indices.
	 * 
	 * @param raIdx
	 *            the right ascension index
	 * @param decIdx
	 *            the declination index
	 * @throws IllegalArgumentException
	 *             is thrown if the indices are out of range
	 */
	public SkyBin getBin(int raIdx, int decIdx) {

		if ((decIdx < -9) || (decIdx > 9)) {
			throw new IllegalArgumentException(
					"Declination index out of range: " + decIdx);
		}

		// The row length is read from m_sky, which may be the array supplied by flight dynamics.
		int max = m_sky[decIdx + 9].length;

		if ((raIdx < 1) || (raIdx > max)) {
			throw new IllegalArgumentException(
					"Right ascension index " + raIdx + " out of range");
		}

		return (m_sky[decIdx + 9][raIdx - 1]);

	}

    /**
     * Returns a sky bin specifie by the ra and dec coordinates.
     * 
     * @param ra the right ascension in degrees
     * @param dec the declination in degrees
     */
    public SkyBin getBin(double ra, double dec) {
        
        // A Dec beyond 95 or -95 degrees gives index 10 or -10. That fails inside
        // SkyBin.getRaIndex with ArrayIndexOutOfBoundsException rather than with the range check
        // here.
        return getBin(SkyBin.getRaIndex(ra, dec), SkyBin.getDecIndex(dec));
        
    }

	/**
	 * Returns the sky bin data of this sky map.
	 */
	public SkyBin[][] getSky() {
		// The internal array is returned, so changes to it alter this map.
		return (m_sky);
	}

	/**
	 * Returns the revolution number of this sky map.
	 */
	public int getRevolution() {
		return (m_revno);
	}

	/**
	 * Returns an array of visual bins with a minimum visible
	 * duration of minDur. Note that the SkyBin objects returned
	 * are clones of the SkyBins in the sky map.
	 * 
	 * @param minDur
	 *            the minimum duration that a bin is visible for
	 */
	public SkyBin[] getVisualBins(int minDur) {
		ArrayList vbins = new ArrayList();
		for (int i = 0; i < m_sky.length; i++) {
			for (int j = 0; j < m_sky[i].length; j++) {
				int dur = m_sky[i][j].getVisibleDuration(minDur);
				// Durations already exclude intervals shorter than minDur, so a bin needs at least
				// minDur seconds from qualifying intervals. With minDur 0, every bin is returned,
				// even one without intervals.
				if (dur >= minDur)
					vbins.add(m_sky[i][j].clone());
			}
		}
		SkyBin[] res = new SkyBin[vbins.size()];
		vbins.toArray(res);
		return (res);
	}

}
