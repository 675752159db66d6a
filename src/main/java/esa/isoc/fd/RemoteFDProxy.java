/*
 * Forwards every flight-dynamics call unchanged to a RemoteFlightDynamics delegate, each inside a
 * try/finally whose finally step clears the calling thread's binary assignment in an optional
 * PooledIFDSOCManager. The ServiceEntrance operations go through a second reference to the same
 * delegate, which is set only when the delegate also implements that interface. Of those
 * operations only isRevolutionInORBITA takes the release step. A delegate must be set, through the
 * public constructor or setDelegate, before any call is made. A pool can be attached with
 * setBinaryPool; without one the release step does nothing, and killBinary forwards to the
 * delegate instead of closing pool binaries.
 */
package esa.isoc.fd;

import esa.isoc.fd.sky.FDAttitude;
import esa.isoc.fd.sky.OrbitalState;
import esa.isoc.fd.sky.SkyMap;
import esa.isoc.util.sky.Interval;
import esa.isoc.util.sky.Position;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;

/**
 * RemoteFDProxy
 * <p>
 * A remote proxy delegating to an object implementing RemoteFlightDynamics interface. Every call is surrounded by a
 * an assignment to a binary and then releasing it from there.
 *
 * @see RemoteFlightDynamics
 */
public class RemoteFDProxy implements RemoteFlightDynamics, ServiceEntrance
{
    /** delegate for all method calls */
    private RemoteFlightDynamics delegate;

    /**
     * If delegate implements ServiceEntrance, this will be initialized with delegate, <code>null</code> otherwise.
     */
    private ServiceEntrance se;

    /**
     * Binary pool.
     * <p>If non null, methods must release binary from current thread at the end of the method.</p>
     */
    private PooledIFDSOCManager binaryPool;

    /**
     * Standard constructor.
     */
    RemoteFDProxy()
    {
    // nothing to do, but you must take delegate
    }

    /**
     * @param delegate
     */
    public RemoteFDProxy( RemoteFlightDynamics delegate )
    {
        // Goes through setDelegate so that se is derived from the same object as delegate.
        setDelegate( delegate );
    }

    /**
     * @param delegate
     *            the delegate to set
     */
    public void setDelegate( RemoteFlightDynamics delegate )
    {
        this.delegate = delegate;

        // This test decides whether the ServiceEntrance methods can work: a delegate that is only
        // a RemoteFlightDynamics leaves se null, and every method below that calls se then throws
        // NullPointerException.
        if ( delegate instanceof ServiceEntrance )
        {
            se = ( ServiceEntrance ) delegate;
        }
        else
        {
            // Reset explicitly so that swapping a ServiceEntrance delegate for a plain one cannot
            // leave calls routed to the previous object.
            se = null;
        }
    }

    /**
     * @return the delegate
     */
    public RemoteFlightDynamics getDelegate()
    {
        return delegate;
    }

    /**
     * Releases the binary assigned to the current thread, if a binary pool is set.
     *
     * @see PooledIFDSOCManager#releaseBinaryFromThread()
     */
    protected void releaseBinary( IFDSOC binary )
    {
        // The binary argument is not consulted. Release works on the calling thread's ThreadLocal
        // entry in the pool, and the next getIFDSOCInstance on this thread assigns a binary again,
        // round robin. With a pool size of 2 and the counter at 0, the next assignment takes 1 % 2
        // = binary 1 and the one after takes 2 % 2 = binary 0.
        if ( binaryPool != null )
        {
            binaryPool.releaseBinaryFromThread();
        }
    }

    /**
     * Assigns a binary
     * <p>
     * No binary is assigned here; this always returns <code>null</code>.
     * </p>
     */
    protected IFDSOC assignBinary()
    {
        // Since this returns null, every wrapper in this class hands null to releaseBinary, which
        // ignores it anyway. An override in a subclass would have its result passed to
        // releaseBinary in each finally step.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see esa.isoc.fd.RemoteFlightDynamics#calcPosAngle(double, double, double, java.util.Date)
     */
    @Override
    public double calcPosAngle( double ra, double dec, double rollAngle, Date time ) throws RemoteException
    {
        // Initialised to null so the finally step has a defined value even if assignBinary throws
        // before returning.
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            // The delegate's result is computed before the finally step runs, so release happens
            // only after the call has returned or thrown, including on RemoteException.
            return delegate.calcPosAngle( ra, dec, rollAngle, time );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    /*
     * (non-Javadoc)
     * @see esa.isoc.fd.RemoteFlightDynamics#calcPosAngle(esa.isoc.fd.sky.FDAttitude)
     */
    @Override
    public double calcPosAngle( FDAttitude att ) throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            return delegate.calcPosAngle( att );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    /*
     * (non-Javadoc)
     * @see esa.isoc.fd.RemoteFlightDynamics#calcRollAngle(double, double, double, java.util.Date)
     */
    @Override
    public double calcRollAngle( double ra, double dec, double posAngle, Date time ) throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            return delegate.calcRollAngle( ra, dec, posAngle, time );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    /*
     * (non-Javadoc)
     * @see esa.isoc.fd.RemoteFlightDynamics#calcRollAngle(esa.isoc.fd.sky.FDAttitude)
     */
    @Override
    public double calcRollAngle( FDAttitude att ) throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            return delegate.calcRollAngle( att );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    /*
     * (non-Javadoc)
     * @see esa.isoc.fd.RemoteFlightDynamics#calcVisibility(esa.isoc.util.sky.Position, int, boolean)
     */
    @Override
    public Interval[] calcVisibility( Position target, int revno, boolean observing ) throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            // The proxy's observing flag is passed as the interface's withEclipse argument, which
            // the interface documents as excluding eclipse intervals.
            return delegate.calcVisibility( target, revno, observing );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    /*
     * (non-Javadoc)
     * @see esa.isoc.fd.RemoteFlightDynamics#calcVisibility(esa.isoc.util.sky.Position, int)
     */
    @Override
    public Interval[] calcVisibility( Position target, int revno ) throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            return delegate.calcVisibility( target, revno );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    /*
     * (non-Javadoc)
     * @see esa.isoc.fd.RemoteFlightDynamics#convert2Attitude(java.util.Date, double[])
     */
    @Override
    public FDAttitude convert2Attitude( Date refTime, double[] xz ) throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            // xz is forwarded as the interface's z argument; the proxy does not check the array's
            // length or contents.
            return delegate.convert2Attitude( refTime, xz );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    /*
     * (non-Javadoc)
     * @see esa.isoc.fd.RemoteFlightDynamics#convert2XZPosition(esa.isoc.fd.sky.FDAttitude)
     */
    @Override
    public Position[] convert2XZPosition( FDAttitude att ) throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            return delegate.convert2XZPosition( att );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    /*
     * (non-Javadoc)
     * @see esa.isoc.fd.RemoteFlightDynamics#dogLegSlew(esa.isoc.fd.sky.FDAttitude, esa.isoc.fd.sky.FDAttitude)
     */
    @Override
    public FlightDynamicsResult dogLegSlew( FDAttitude start, FDAttitude target ) throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            return delegate.dogLegSlew( start, target );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * esa.isoc.fd.RemoteFlightDynamics#generateRasterDitherPattern(esa.isoc.fd.sky.FDAttitude, double, int, int, int,
     * int, double, int)
     */
    @Override
    public FDAttitude[] generateRasterDitherPattern( FDAttitude centre, double orientation, int startPoint,
            int numPoints, int rowCount, int colCount, double distance, int orientationType ) throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            // The two raster overloads differ only in their last argument, an orientation type
            // code here and a pole Position below, and both forward all eight arguments in
            // declaration order.
            return delegate.generateRasterDitherPattern( centre, orientation, startPoint, numPoints, rowCount, colCount,
                    distance, orientationType );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * esa.isoc.fd.RemoteFlightDynamics#generateRasterDitherPattern(esa.isoc.fd.sky.FDAttitude, double, int, int, int,
     * int, double, esa.isoc.util.sky.Position)
     */
    @Override
    public FDAttitude[] generateRasterDitherPattern( FDAttitude centre, double orientation, int startPoint,
            int numPoints, int rowCount, int colCount, double distance, Position pole ) throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            return delegate.generateRasterDitherPattern( centre, orientation, startPoint, numPoints, rowCount, colCount,
                    distance, pole );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * esa.isoc.fd.RemoteFlightDynamics#getGPSDitherPattern(int, double, java.util.Date, int, int, double, double, double
     * , int)
     */
    @Override
    public FDAttitude[] getGPSDitherPattern( int patternNumber, double rollAngle, Date refTime, int startPoint,
            int nPoints, double phaseShift, double inclination, double distance, int legPnts ) throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            // All nine arguments are forwarded in declaration order; legPnts is the interface's
            // nLegpnts.
            return delegate.getGPSDitherPattern( patternNumber, rollAngle, refTime, startPoint, nPoints, phaseShift,
                    inclination, distance, legPnts );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    /*
     * (non-Javadoc)
     * @see esa.isoc.fd.RemoteFlightDynamics#getHexDitherPattern(esa.isoc.fd.sky.FDAttitude, int, int, double)
     */
    @Override
    public FDAttitude[] getHexDitherPattern( FDAttitude centre, int startPoint, int numPoints, double distance )
            throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            return delegate.getHexDitherPattern( centre, startPoint, numPoints, distance );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    /*
     * (non-Javadoc)
     * @see esa.isoc.fd.RemoteFlightDynamics#getRevInterval(int)
     */
    @Override
    public Interval getRevInterval( int rev ) throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            return delegate.getRevInterval( rev );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    /*
     * (non-Javadoc)
     * @see esa.isoc.fd.RemoteFlightDynamics#getRevolutionNumber(java.util.Date)
     */
    @Override
    public int getRevolutionNumber( Date aDate ) throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            return delegate.getRevolutionNumber( aDate );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    /*
     * (non-Javadoc)
     * @see esa.isoc.fd.RemoteFlightDynamics#getSkyMap(int)
     */
    @Override
    public SkyMap getSkyMap( int revno ) throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            return delegate.getSkyMap( revno );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    /*
     * (non-Javadoc)
     * @see esa.isoc.fd.RemoteFlightDynamics#getSkyMap(esa.isoc.fd.sky.SkyMap)
     */
    @Override
    public SkyMap getSkyMap( SkyMap map ) throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            return delegate.getSkyMap( map );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    /*
     * (non-Javadoc)
     * @see esa.isoc.fd.RemoteFlightDynamics#isRevolutionInEclipseSeason(int)
     */
    @Override
    public boolean isRevolutionInEclipseSeason( int revno ) throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            return delegate.isRevolutionInEclipseSeason( revno );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    /*
     * (non-Javadoc)
     * @see esa.isoc.fd.RemoteFlightDynamics#fromQuaternion(java.util.Date, double[])
     */
    @Override
    public FDAttitude fromQuaternion( Date refTime, double[] q ) throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            return delegate.fromQuaternion( refTime, q );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    /*
     * (non-Javadoc)
     * @see esa.isoc.fd.RemoteFlightDynamics#toQuaternion(esa.isoc.fd.sky.FDAttitude)
     */
    @Override
    public double[] toQuaternion( FDAttitude attitude ) throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            return delegate.toQuaternion( attitude );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    /*
     * (non-Javadoc)
     * @see esa.isoc.fd.RemoteFlightDynamics#slewFrom(esa.isoc.fd.sky.FDAttitude, esa.isoc.fd.sky.FDAttitude)
     */
    @Override
    public FlightDynamicsResult slewFrom( FDAttitude start, FDAttitude target ) throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            return delegate.slewFrom( start, target );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    @Override
    public void clearCache() throws RemoteException
    {
        // The cache, logging and lifecycle methods from here on call se without the release step,
        // so they leave any pool assignment held by the calling thread in place.
        se.clearCache();
    }

    @Override
    public void clearCache( String cacheName ) throws RemoteException
    {
        se.clearCache( cacheName );
    }

    @Override
    public void closeSocketAppender( String host, int port ) throws RemoteException
    {
        se.closeSocketAppender( host, port );
    }

    @Override
    public void createSocketAppender( String host, int port ) throws RemoteException
    {
        se.createSocketAppender( host, port );
    }

    @Override
    public Collection getCacheNames() throws RemoteException
    {
        // Returns the delegate's collection as is; the raw Collection type here matches the
        // interface's Collection<String>.
        return se.getCacheNames();
    }

    @Override
    public String getProperty( String key ) throws RemoteException
    {
        return se.getProperty( key );
    }

    @Override
    public String getVersion() throws RemoteException
    {
        return se.getVersion();
    }

    /* (non-Javadoc)
     * @see esa.isoc.fd.ServiceEntrance#isRevolutionInORBITA(int)
     */
    @Override
    public boolean isRevolutionInORBITA( int revno ) throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            // This method calls se rather than delegate, although RemoteFlightDynamics also
            // declares it, so it needs a delegate that implements ServiceEntrance. Unlike the
            // other se calls, it is wrapped in the release step.
            return se.isRevolutionInORBITA( revno );
        }
        finally
        {
            releaseBinary( binary );
        }
    }


    @Override
    public OrbitalState getOrbitalState( Date refTime ) throws RemoteException
    {
        IFDSOC binary = null;
        try
        {
            binary = assignBinary();
            // Goes through delegate with the same release step as the other flight-dynamics calls.
            return delegate.getOrbitalState( refTime );
        }
        finally
        {
            releaseBinary( binary );
        }
    }

    @Override
    public void killBinary() throws RemoteException
    {
        // Which object is shut down depends on whether a pool is attached, not on the delegate.
        if ( binaryPool == null )
        {
            se.killBinary();
        }
        else
        {
            // Passing null spares no binary, because closeAllInPool compares each entry against
            // null. With a pool of 2, both binaries receive FD_EXIT_CMD and deathRow rises to 2.
            // Nothing is sent while deathRow is non-zero or before the pool has been initialised;
            // the pool's activityNotification resets deathRow and re-initialises the binaries that
            // were closed.
            binaryPool.closeAllInPool( null );
        }
    }

    @Override
    public void startCacher( Properties properties ) throws RemoteException
    {
        // The properties are forwarded as given, with no defaults added.
        se.startCacher( properties );
    }

    @Override
    public void stop() throws RemoteException
    {
        // Forwards the exit request to se, even when a binary pool is attached.
        se.stop();
    }

    @Override
    public void stopCacher() throws RemoteException
    {
        se.stopCacher();
    }

    /**
     * @param binaryPool the binaryPool to set
     */
    public void setBinaryPool( PooledIFDSOCManager binaryPool )
    {
        // Can be set or replaced at any time. A null value makes the release step a no-op and
        // sends killBinary to se.
        this.binaryPool = binaryPool;
    }
}
