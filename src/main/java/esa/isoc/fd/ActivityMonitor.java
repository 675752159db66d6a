package esa.isoc.fd;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Monitors the activity of a MonitoredActor, and notifies an
 * IdleTimeOutCallback while the actor idles and once the activity's time
 * stamp is too old in reference to a maximum idle time. Resets when fed
 * with a new event for monitoring. Monitors by default every minute after an
 * initial delay of 30 seconds.
 */
public class ActivityMonitor {

	private final static Log log = LogFactory.getLog(ActivityMonitor.class);

	public static interface MonitoredActor {
		void setMonitor(ActivityMonitor monitor);
		
		boolean isIdle();
	}

	public static interface IdleTimeOutCallback {
		void activityNotification (IFDSOC fd);
		
		boolean idleNotification(long millis, ActivityMonitor monitor);

		boolean timeOutNotification(ActivityMonitor monitor);
	}

	/**
	 * Minutes from IFDSOCImpl.FD_IDLE_TIMEOUT converted to milliseconds; e.g. a value of 5 gives 5
	 * * 60 * 1000 = 300000.
	 */
	private long maxIdleTime = IFDSOCImpl.FD_IDLE_TIMEOUT * 60 * 1000; 

	protected IdleTimeOutCallback callback = null;

	protected volatile MonitoredActor lastFD = null;

	protected volatile long timestamp = System.currentTimeMillis();
	
	private volatile boolean timedOut = false;
	
	public ActivityMonitor() {
		this(30000L, 60000L);
	}

	protected ActivityMonitor(long delay, long period) {
		// A new daemon Timer thread is started per instance and is never cancelled here, so it
		// does not keep the JVM running.
		Timer t = new Timer("ActivityMonitor", true);
		t.schedule(new TimerTask() {

			@Override
			public void run() {
				ActivityMonitor.this.monitor();
			}
		}, delay, period);
		log.info("We're on it and monitoring");
	}

	public ActivityMonitor(IdleTimeOutCallback callback) {
		this();
		this.callback = callback;
	}

	public void reportActivity(IFDSOC fd) {
		// Clearing timedOut first lets the periodic check resume after a timeout.
		timedOut = false;
		lastFD = fd;
		timestamp = System.currentTimeMillis();
		if (callback != null) {
			callback.activityNotification(fd);
		}
	}

	/**
	 * Notifies the callback if the timestamp gets too old. The callback
	 * then performs the necessary actions and decides if a further call to the
	 * controlled object's clean up method is necessary.
	 * 
	 */
	protected void monitor() {
		// After a timeout the monitor stays silent until reportActivity or reset clears the flag.
		if (timedOut)
			return;
		// A null actor counts as idle, so the timeout still fires when nothing was ever reported
		// or the callback dropped the actor.
		if (lastFD == null || lastFD.isIdle()) {
			if (timeout()) {
				timedOut = true;
			} else
				idling(lastFD);
		}
	}

	protected void idling(MonitoredActor fd) {
		// The callback returning true drops the actor, which makes later checks treat it as idle
		// without asking it.
		if (callback != null && callback.idleNotification(System.currentTimeMillis() - timestamp, this)) {
			lastFD = null;
		}
	}

	protected boolean timeout() {
		if (System.currentTimeMillis() - timestamp > maxIdleTime) {
			if (callback != null && callback.timeOutNotification(this)) {
				lastFD = null;
			}
			// Returns true even without a callback, so monitor() marks the timeout only once.
			return true;
		}
		return false;
	}

	public void reset() {
		lastFD = null;
		timestamp = System.currentTimeMillis();
		timedOut = false;
	}

	public void setCallback(IdleTimeOutCallback callback) {
		this.callback = callback;
	}

	public void setMaxIdleTime(long maxIdleTime) {
		this.maxIdleTime = maxIdleTime;
	}

}
