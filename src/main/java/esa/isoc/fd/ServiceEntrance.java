package esa.isoc.fd;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Properties;

/**
 * Administrative operations of a flight dynamics service, reachable over RMI. Every method may
 * throw RemoteException.
 */
public interface ServiceEntrance extends Remote
{

    /**
     * @return String - this services software version number
     */
    public String getVersion() throws RemoteException;

    /**
     * The no-argument form of clearCache(String name).
     */
    public void clearCache() throws RemoteException;

    /**
     * The given Properties configure the cacher; stopCacher() ends it.
     */
    public void startCacher( Properties conf ) throws RemoteException;

    public void stopCacher() throws RemoteException;

    /**
     * Ask the underlying implementation to restart the binary receiving from this ServiceEntrance.
     */
    public void killBinary() throws RemoteException;

    /**
     * Asks this service to exit.
     */
    public void stop() throws RemoteException;

    /**
     * Retrieves the given property from this services environment.
     *
     * @param key
     *            The key of the property to look up
     * @return The property's value, null if the lookup fails
     */
    public String getProperty( String key ) throws RemoteException;

    /**
     * Make this ServiceEntrance create a log socket appender directed to [host]:[port]
     *
     * @param host
     *            The host to connect to
     * @param port
     *            The port to use
     */
    public void createSocketAppender( String host, int port ) throws RemoteException;

    /**
     * Close the connection a previous call to createSocketAppender opened.
     *
     * @param host
     *            The host the connection is directed to
     * @param port
     *            The port the connection is directed to
     */
    public void closeSocketAppender( String host, int port ) throws RemoteException;

    /**
     * @param revno
     * @return true if ORBITA is enabled for the given revolution
     * @throws  RemoteException
     * @see IFDSOC#isRevolutionInORBITA(int)
     */
    public boolean isRevolutionInORBITA(int revno) throws RemoteException;

    /**
     * @param name
     *            The name of the cache to clear
     */
    public void clearCache( String name ) throws RemoteException;


    /**
     * Returned over RMI, so the collection and its strings are serialized to the caller.
     */
    Collection<String> getCacheNames() throws RemoteException;
}
