package esa.isoc.fd;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Information summary on a used cache. 
 */
public class CacheInfo {

	private final static Log log = LogFactory.getLog(CacheInfo.class);
	
	private String name;
	private Map<?,?> cache;
	private String dataFileDigest;
	private volatile String recentDigest;
	private long recent = 0;
	
	public CacheInfo(String name, Map<?,?> cache) {
		this.name = name;
		this.cache = cache;
	}
	
	public String getDataFileDigest() {
		return dataFileDigest;
	}
	
	public void setDataFileDigest(String dataFileDigest) {
		this.dataFileDigest = dataFileDigest;
		log.debug("'"+this.name+"' digest set to "+dataFileDigest);
	}
	
	public String getName() {
		return name;
	}
	
	public Map<?,?> getCache() {
		return cache;
	}

	/**
	 * Retrieve current digest or null if not set recently. The recency period is
	 * currently exactly 5 minutes (=300.000 milliseconds). 
	 * 
	 * @see #setRecentDigest(String)
	 */
	public synchronized String getRecentDigest() {
		// Zero means never set or already expired.
		if (recent != 0) {
			long now = System.currentTimeMillis();
			// Digest expires 300000 ms, 5 minutes, after the last set; e.g. set at t=0 and read at
			// t=300001 clears it.
			if (now - recent > 300000) {
				recentDigest = null;
				recent = 0;
			}
		}
		return recentDigest;
	}
	
	/**
	 * set current digest and recent timestamp. The {@link #getRecentDigest()} method
	 * will return null if more than 5 minutes has expired since the last call of this
	 * method.
	 * 
	 * @see #getRecentDigest()
	 */
	public synchronized void setRecentDigest(String recentDigest) {
		this.recent = System.currentTimeMillis();
		this.recentDigest = recentDigest;
	}
}
