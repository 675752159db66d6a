/*
 * Returns the shared object from IFDSOCImpl.getInstance() and, on the first request, attaches an
 * ActivityMonitor that calls back into this class. The idle callback sends FD_EXIT_CMD once idle
 * time exceeds 60000 and the live data-file digest differs from the one taken at startup. The
 * timeout callback sends it when the instance reports itself idle. Both callbacks need getFD() to
 * be non-null, and each returns true only when it sent the exit command.
 */
package esa.isoc.fd;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SingleInstanceIFDSOCManager implements IFDSOCManager, ActivityMonitor.IdleTimeOutCallback
{
    private static final Log log = LogFactory.getLog(SingleInstanceIFDSOCManager.class);
    
    protected ActivityMonitor monitor = null;
    
    @Override
    public IFDSOC getIFDSOCInstance() {
        IFDSOCImpl fd = IFDSOCImpl.getInstance();
        // This unlocked check only skips the synchronized call. setupMonitor checks again under
        // its lock, so two first callers still create a single monitor.
        if (monitor == null)
            setupMonitor(fd);
        return fd;
    }
    
    @Override
    public void killBinary() {
        IFDSOCImpl fdImpl = IFDSOCImpl.getInstance();
        fdImpl.execute(IFDSOC.FD_EXIT_CMD);
    }
    
    protected synchronized void setupMonitor(IFDSOCImpl fd) {
        if (monitor == null)
            monitor = new ActivityMonitor(this);
        fd.setMonitor(monitor);
    }
    @Override
    public boolean idleNotification(long idleTime, ActivityMonitor monitor) {
        IFDSOCImpl fdImpl = IFDSOCImpl.getInstance();
        if ((idleTime > 60000) && (fdImpl.getFD() != null)) {
            String currentMD5 = fdImpl.getLiveDataFilesDigest();
            if ((currentMD5 != null)&&(!currentMD5.equals(fdImpl.getDataFilesDigestAtStartUp()))) {
                log.warn("'orbita' file was changed.\ncurrent MD5 = " + currentMD5 + "\nat start up = " + fdImpl.getDataFilesDigestAtStartUp());
                fdImpl.execute(IFDSOC.FD_EXIT_CMD);
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean timeOutNotification(ActivityMonitor monitor) {
        IFDSOCImpl fdImpl = IFDSOCImpl.getInstance();
        if (fdImpl.isIdle() && fdImpl.getFD() != null) {
            log.debug("Timeout, Closing FD");
            fdImpl.execute(IFDSOC.FD_EXIT_CMD);
            return true;
        }
        return false;
    }
    @Override
    public void activityNotification(IFDSOC fd) {
        // Single instance: activity notifications are ignored.
    }

}
