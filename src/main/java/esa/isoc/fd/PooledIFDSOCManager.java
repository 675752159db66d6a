package esa.isoc.fd;

import esa.isoc.fd.lib.AbstractLib;
import esa.isoc.util.concurrent.NamingThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A connection pool manager that associates binary connections to Threads.
 * <p>
 * This implementation deals only with connections to Flight Dynamics OS modules that were initialized as Fortran
 * common blocks. CCINIT, ATTINI and SLINIT are called for each binary upon initialization.
 * </p>
 * <p>
 * This implementation relies on a ThreadLocal to fix Thread and binary assignments. As such, no method ending with
 * ToThread or FromThread should be called by clients of this class directly.
 * </p>
 */
public class PooledIFDSOCManager implements IFDSOCManager, ActivityMonitor.IdleTimeOutCallback
{
    /** This class' log channel. */
    static private Log log = LogFactory.getLog( PooledIFDSOCManager.class );

    /** The thread factory used to initiate FD. */
    private ThreadFactory threadFactory = new NamingThreadFactory( "fdInit", new ThreadFactory()
    {
        @Override
        public Thread newThread( Runnable r )
        {
            // Daemon threads, so a pending or stuck FD initialisation never keeps the JVM from
            // exiting.
            Thread t = Executors.defaultThreadFactory().newThread( r );
            t.setDaemon( true );
            return t;
        }
    } );

    /** The executor service that creates threads that start up FD. */
    private ExecutorService es = Executors.newFixedThreadPool( 10, threadFactory );

    /** The maximum number of binaries in this pool. */
    private int poolSize = 2;

    /**
     * The number of milliseconds each binary should be allowed to stay idle.
     * Defaults to the binary idle timeout.
     */
    private long allowIdleTime = IFDSOCImpl.FD_IDLE_TIMEOUT * 60L * 1000L;

    /** The index of the binary we should have assigned last time. */
    private AtomicInteger index = new AtomicInteger( 0 );

    /** The managed app server binaries. */
    protected IFDSOC[] binaries = null;

    /** Indicates whether the FD binaries are soon to be killed. */
    private volatile int deathRow = 0;

    /** A monitor on its way to kill FD. */
    private ActivityMonitor monitor = null;

    /**
     * The binary assigned to each thread.
     * <p>
     * This will be set using the assignBinaryToThread(IFDSOC) method.
     * </p>
     */
    ThreadLocal<IFDSOC> assignedBinaries = new ThreadLocal<IFDSOC>();

    /**
     * Returns an IFDSOC instance to be used by a thread.
     */
    @Override
    public IFDSOC getIFDSOCInstance()
    {
        // The first call on a thread picks a binary round robin. The thread keeps that binary
        // until releaseBinaryFromThread() is called.
        IFDSOC bin = assignedBinaries.get();

        if ( bin == null )
        {
            log.debug( "Unassigned!" );
            bin = assignBinaryToThread();
        }

        // indexForBinary returns poolSize for a binary outside the pool, so the log then shows
        // poolSize.
        log.debug( "Giving access to binary " + indexForBinary( bin ) );

        return bin;
    }

    /**
     * Returns the index of the binary in the pool.
     *
     * @param bin
     *            The IFDSOC instance to lookup
     * @return The index of the binary in the pool or poolSize if no instance was found
     */
    private int indexForBinary( IFDSOC bin )
    {
        // Compares by identity, not equals(), so only the exact instances created by the pool
        // match.
        for ( int i = 0; i < poolSize; i++ )
        {
            if ( bin == binaries[i] )
            {
                return i;
            }
        }
        // Out-of-range sentinel: callers treat any result below poolSize as a hit.
        return poolSize;
    }

    /**
     * Assigns the next binary of the pool, round robin, to the current thread.
     *
     * @return The IFDSOC instance to be used for the current thread.
     */
    public IFDSOC assignBinaryToThread()
    {
        // The counter is incremented before the modulo. With poolSize 2 the first thread gets
        // binary 1, then 0, then 1. The slot is chosen before the pool exists; the pool itself is
        // built lazily by the first assignment.
        int i = index.incrementAndGet() % poolSize;
        if ( binaries == null )
        {
            // initializePool is synchronized and rechecks for null, so concurrent first callers
            // build only one pool.
            initializePool( poolSize );
        }
        log.debug( "Assigning binary " + i + " out of " + poolSize + "." );
        return assignBinaryToThread( binaries[i] );
    }

    /**
     * Assigns the given bin to the current thread.
     *
     * @param bin
     *            The binary to assign to this thread.
     * @return The binary that has been assigned to the current thread.
     * @throws IllegalArgumentException
     *             If the given binary does not belong to the pool.
     */
    public IFDSOC assignBinaryToThread( IFDSOC bin )
    {
        // A direct caller must go through assignBinaryToThread() or initializePool first, because
        // this overload never builds the pool.
        if ( binaries == null )
        {
            throw new IllegalStateException( "Empty pool" );
        }

        if ( bin == null )
        {
            throw new IllegalArgumentException( "Cannot assign null binary." );
        }

        // Only instances created by this pool may be bound to a thread.
        int i = indexForBinary( bin );
        if ( i < poolSize )
        {
            assignedBinaries.set( bin );
            return bin;
        }
        else
        {
            throw new IllegalArgumentException( "Unmanaged binary" );
        }
    }

    /**
     * Lays out the internal datastructures to support the IFDSOC instances in the pool.
     *
     * @param size
     *            The desired pool size.
     */
    protected synchronized void initializePool( int size )
    {
        if ( binaries == null )
        {
            // A fresh ThreadLocal, so the pool starts with no thread bound to any binary.
            assignedBinaries = new ThreadLocal<IFDSOC>();
            // The runtime element type is IFDSOCImpl, so a createBinary override returning any
            // other IFDSOC type fails with ArrayStoreException.
            IFDSOC[] bins = new IFDSOCImpl[size];
            for ( int i = 0; i < size; i++ )
            {
                bins[i] = createBinary( i );
                // This only queues the init calls on the executor, so a binary can be handed out
                // before CCINIT, ATTINI and SLINIT have finished.
                initializeSingleBinary( bins[i] );
            }
            // The field is assigned only after every slot is filled, so a non-null binaries always
            // holds poolSize entries.
            binaries = bins;
        }
    }

    /**
     * Factory method to create an IFDSOCImpl.
     *
     * @param index
     *            The index of this bin in the array
     * @return The Fortran connector created.
     */
    protected IFDSOC createBinary( int index )
    {
        return new IFDSOCImpl();
    }

    /**
     * Closes all connections in this pool <b>but one</b>.
     *
     * @param bin
     *            The binary to spare from the purge
     */
    public void closeAllInPool( IFDSOC bin )
    {
        // Skips the close while an earlier close is still pending, i.e. until activityNotification
        // resets deathRow. Passing null spares no binary.
        if ( deathRow == 0 && binaries != null )
        {
            for ( int i = 0; i < poolSize; i++ )
            {
                if ( binaries[i] != bin )
                {
                    // A non-zero count is what makes the next activityNotification restart the
                    // pool.
                    deathRow++;
                    binaries[i].execute( IFDSOC.FD_EXIT_CMD );
                }
            }
        }
    }

    /**
     * Sets things free for the thread assigned to the calling thread.
     */
    public void releaseBinaryFromThread()
    {
        // Clears this thread's binding. On a reused thread, the next getIFDSOCInstance() then
        // picks a binary round robin again.
        assignedBinaries.remove();
    }

    /**
     * Interface method to kill the binaries; closes all binaries in the pool.
     */
    @Override
    public void killBinary()
    {
        // null matches no created binary, so every binary is sent the exit command.
        closeAllInPool( null );
    }

    /**
     * Sends the initializing block of requests to fd.
     *
     * @param fd
     *            The binary to be initialized.
     */
    protected void initializeSingleBinary( IFDSOC fd )
    {
        // Binaries that are not IFDSOCImpl get no Fortran init calls and are monitored at once.
        if ( fd instanceof IFDSOCImpl )
        {
            final IFDSOCImpl bin = ( IFDSOCImpl ) fd;
            es.submit( new Runnable()
            {
                @Override
                public void run()
                {
                    // Holds the binary's lock for the whole sequence, so these calls do not
                    // interleave with other code that synchronizes on the same binary.
                    synchronized ( bin )
                    {
                        AbstractLib.SubroutineCall ccInit = new AbstractLib.SubroutineCall();
                        ccInit.addCall( "CCINIT" );
                        AbstractLib.SubroutineCall attInit = new AbstractLib.SubroutineCall();
                        attInit.addCall( "ATTINI" );
                        AbstractLib.SubroutineCall slInit = new AbstractLib.SubroutineCall();
                        slInit.addCall( "SLINIT" );
                        slInit.addLabeledValue( "OUTFLG", false );
                        // All three calls run even if an earlier one fails. The IRET values are
                        // checked only afterwards.
                        ccInit.execute( bin );
                        attInit.execute( bin );
                        slInit.execute( bin );

                        // Only a binary whose three init calls all returned 0 gets the idle
                        // monitor. A failed one is logged and left unmonitored.
                        if ( ccInit.getInt( "IRET" ) == 0 && attInit.getInt( "IRET" ) == 0
                                && slInit.getInt( "IRET" ) == 0 )
                        {
                            setupMonitor( bin );
                        }
                        else
                        {
                            String returnValues = " return values: " + ccInit.getInt( "IRET" ) + "(CCINIT), "
                                    + attInit.getInt( "IRET" ) + "(ATTINI), " + slInit.getInt( "IRET" ) + "(SLINIT).";
                            log.warn( "Failed to start binary " + bin + returnValues );
                        }
                    }
                }
            } );
        }
        else
        {
            setupMonitor( fd );
        }
    }

    /**
     * Creates a monitor if necessary and assigns it to fd.
     *
     * @param fd
     *            The binary to monitor
     */
    protected synchronized void setupMonitor( ActivityMonitor.MonitoredActor fd )
    {
        // One monitor is shared by the whole pool. allowIdleTime is read only here, so later
        // changes do not reach an existing monitor.
        if ( monitor == null )
        {
            monitor = new ActivityMonitor( this );
            monitor.setMaxIdleTime( allowIdleTime );
        }
        if ( fd != null )
        {
            fd.setMonitor( monitor );
        }
    }

    /**
     * Implements md5 check.
     *
     * @param monitor
     *            the idle time monitor.
     * @return true if the data files changed and the pool was closed, false otherwise
     */
    @Override
    public boolean idleNotification( long idleTime, ActivityMonitor monitor )
    {
        // The first binary stands in for the pool's data files.
        IFDSOC bin = binaries[0];

        if ( bin instanceof IFDSOCImpl )
        {
            IFDSOCImpl fdImpl = ( IFDSOCImpl ) bin;

            // Checks only after more than 60000 ms (one minute) of idleness, and only while the
            // binary's getFD() is non-null.
            if ( idleTime > 60000 && fdImpl.getFD() != null )
            {
                String currentMD5 = fdImpl.getLiveDataFilesDigest();
                // A null digest counts as unchanged. Any other mismatch with the start-up digest
                // closes the whole pool.
                if ( currentMD5 != null && !currentMD5.equals( fdImpl.getDataFilesDigestAtStartUp() ) )
                {
                    log.warn( "'orbita' file was changed.\n" + "current MD5 = " + currentMD5 + "\n" + "at start up = "
                            + fdImpl.getDataFilesDigestAtStartUp() );
                    closeAllInPool( null );
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Closes all binaries in the pool if they are all idle.
     *
     * @param monitor
     *            The monitor responsible for the event
     * @return true if the pool was closed, false otherwise
     *
     * @see esa.isoc.fd.ActivityMonitor.IdleTimeOutCallback#timeOutNotification(esa.isoc.fd.ActivityMonitor)
     */
    @Override
    public boolean timeOutNotification( ActivityMonitor monitor )
    {
        boolean allIdle = true;

        // Binaries that are not IFDSOCImpl never prevent the close.
        for ( IFDSOC bin : binaries )
        {
            if ( bin instanceof IFDSOCImpl )
            {
                IFDSOCImpl fd = ( IFDSOCImpl ) bin;
                allIdle = allIdle && fd.isIdle();
            }
        }

        if ( allIdle )
        {
            log.debug( "Timeout, Closing " + binaries.length + " FD instance(s)" );
            closeAllInPool( null );
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void activityNotification( IFDSOC fd )
    {
        // Reset before the restart loop, so only the first activity after a close wakes the pool.
        if ( deathRow > 0 )
        {
            deathRow = 0;
            log.info( "Waking up the entire pool" );
            for ( int i = 0; i < poolSize; i++ )
            {
                IFDSOC bin = binaries[i];
                if ( bin instanceof IFDSOCImpl )
                {
                    IFDSOCImpl fdi = ( IFDSOCImpl ) bin;
                    // Skips the binary that reported the activity and any binary whose getFD() is
                    // non-null.
                    if ( fdi != fd && fdi.getFD() == null )
                    {
                        initializeSingleBinary( bin );
                    }
                }
            }
        }
    }

    // --- accessors and mutators ---

    /**
     * Adjust the size of the pool.
     *
     * @param poolSize
     *            the desired pool size
     * @throws IllegalStateException
     *             If the pool is already intialized
     * @throws IllegalArgumentException
     *             If the pool size is smaller than 1
     */
    public void setPoolSize( int poolSize )
    {
        // The size is fixed once the pool exists, because the array length and the round-robin
        // modulo both rely on it.
        if ( binaries != null )
        {
            throw new IllegalStateException( "Cannot adjust poolSize when pool is alive" );
        }

        if ( poolSize < 1 )
        {
            throw new IllegalArgumentException( "poolSize must be greater than 0" );
        }

        this.poolSize = poolSize;
    }

    /**
     * Adjust the time each binary should be allowed to stay idle.
     *
     * @param allowIdleTime
     *            the allowIdleTime to set.
     */
    public void setAllowIdleTime( long allowIdleTime )
    {
        // Has effect only before setupMonitor creates the shared monitor.
        this.allowIdleTime = allowIdleTime;
    }
}
