/*
 * Keeps one process-wide FlightDynamics in static state, built by whichever initialize variant was
 * called last: wrapping a given remote object, looking one up over RMI from host and port,
 * wrapping an in-process sky-map implementation, or reading host and port from Settings first.
 * getFlightDynamics and reconnect throw IllegalStateException until one of these has set fd. The
 * RMI lookup in connect is retried up to maxTries times, pausing sleep milliseconds after each
 * failure.
 */
package esa.isoc.fd;

import esa.isoc.util.properties.Settings;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Use this class to manage access to the Flight Dynamics.
 *
 */
public class FDFactory {
    
    private static Log log = LogFactory.getLog( FDFactory.class.getName() );
    
    private static FlightDynamics fd;
    private static String host;
    private static int    port;
    
    /**
     * With the defaults, connect makes 50 attempts and sleeps 5000 ms after each failed one, so it
     * waits about 250 s before giving up.
     */
    private static int maxTries = 50;
    private static int sleep = 5 * 1000;
    
    /**
     * Accesses the only instance of the Flight Dynamics Impl.
     * 
     * @return FlightDynamics
     */
    public static FlightDynamics getFlightDynamics() {
        if (fd == null) 
        {
            log.error( "FDFactory not initialized" );
            throw new IllegalStateException("FDFactory not initialized!");
        }
        return fd; 
    }
    
    public static boolean isInitialized() { return fd!=null; }
    
    /**
     * Initialize FlightDynamics with supplied Objects.
     * 
     * @param fdRemote
     */
    public static void initialize( RemoteFlightDynamics fdRemote )
    {
        // host and port are left as they were, so a later reconnect uses whatever values were last
        // set.
        fd = new FlightDynamicsImpl( fdRemote );
    }
    
    /**
     * Initialize a RemoteFlightDynamics object with the supplied parameters.
     * 
     * @param fdHost
     * @param fdPort
     */
    public static void initialize ( String fdHost, int fdPort )
    {
        // Stored before connecting because connect, and any later reconnect, read the static
        // fields.
        host = fdHost;
        port = fdPort;
        
        try
        {
            fd = new FlightDynamicsImpl( connect() );
        }
        catch (Exception e)
        {
            // Any failure, including running out of retries, is rethrown unchecked, and fd keeps
            // its previous value.
            throw new RuntimeException(e);
        }
    }

    /**
     * Initialize an in-process Flight Dynamics implementation
	 * which serves sky maps from the given data files.
     * @param skyMapDataFiles sky map data files
     */
	public static void initializeInProcessSkyMapsOnly(Collection<String> skyMapDataFiles) {
		// Fixed values are recorded here even though no lookup is made.
		host = "localhost";
		port = 9999;

		SkyMapsOnlyFlightDynamicsImpl fdImpl = new SkyMapsOnlyFlightDynamicsImpl();
		fdImpl.setSkymapFilenames( skyMapDataFiles );
		fdImpl.initializeInBackground();

		fd = new FlightDynamicsImpl(fdImpl);
	}
   
    /**
     * Initialize a RemoteFlightDynamics object with the configuration from the Settings.
     * 
     * The names of the special properties which will be used are: fd.host, fd.port
     */
    public static void initialize () 
    {
        Settings props = Settings.getInstance();
        // These locals shadow the static fields; the static host and port are only set inside
        // initialize(host, port).
        String host = props.getProperty("fd.host");
        try
        {
            int port = Integer.parseInt( props.getProperty("fd.port") );
            initialize(host, port);
        }
        catch (NumberFormatException e)
        {
            // A missing or non-numeric fd.port is only logged, so fd stays unchanged and
            // isInitialized may still return false.
            log.error( "Number format exception trying to read FD port number from properties file: " + e.getMessage() );
        }
    }
    
	/**
	 * Use to connect to Remote Flight Dynamics
     * @return RemoteFlightDynamics
	 */
	public static RemoteFlightDynamics reconnect()
	{
		// Returns a fresh remote object but does not replace fd; the caller must decide what to do
		// with it.
		if (fd == null) 
		{
			log.error( "FDFactory not initialized" );
			throw new IllegalStateException("FDFactory not initialized!");
		}
		try
		{
            return connect();
		}
		catch (MalformedURLException e)
		{
			throw new RuntimeException(e);
		}
	}
    
    private static RemoteFlightDynamics connect () throws MalformedURLException 
    {
        RemoteFlightDynamics remoteFD = null;

        // Only RemoteException and NotBoundException lead to another attempt;
        // MalformedURLException propagates at once.
        int t = 1;
        while (t <= getMaxTries())
        {
            try
            {
                if (log.isInfoEnabled())
                    log.info( "Trying to connect to Flight Dynamics server '" + host + ":" + port + "' (" + t + "/" + getMaxTries() + ")...");
                remoteFD = (RemoteFlightDynamics)Naming.lookup("rmi://"+host+":"+port+"/"+ FDServer.NAME );
                if (log.isInfoEnabled())
                    log.info("Connected to Flight Dynamics server '" + host + ":" + port + "'.");
                return remoteFD;
            }
            catch (RemoteException e)
            {
                if (log.isWarnEnabled())
                    log.warn( "Unable to connect to Flight Dynamics server (" + e.getMessage() + "). Make sure the server is running.");
            } 
            catch (NotBoundException e) 
            {
                if (log.isWarnEnabled())
                    log.warn( "Unable to connect to Flight Dynamics server (" + e.getMessage() + "). Make sure the server is running.");
            }

            ++t;
            try
            {
                // The pause also follows the final failed attempt; an interrupt during it aborts
                // the loop as a RuntimeException.
                Thread.sleep( getSleep() );
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
        
        String msg = "Unable to connect to Flight Dynamics after " + maxTries + " attemps.";
        log.error(msg);
        throw new RuntimeException(msg);
    }
    
    public static String getHost()
    {
        return host;
    }

    public static void setHost( String host )
    {
        FDFactory.host = host;
    }

 
    public static int getMaxTries()
    {
        return maxTries;
    }

    public static void setMaxTries( int maxTries )
    {
        FDFactory.maxTries = maxTries;
    }

    public static int getPort()
    {
        return port;
    }

    public static void setPort( int port )
    {
        FDFactory.port = port;
    }

    public static int getSleep()
    {
        return sleep;
    }

    public static void setSleep( int sleep )
    {
        FDFactory.sleep = sleep;
    }
}
