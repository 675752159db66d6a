/*
 * Adds and removes log4j socket appenders on the root logger, keyed by host and port, and also
 * exits the JVM and reports the software version. Both appender methods build names with
 * createAppenderId, so a close can find what a create installed.
 */
package esa.isoc.fd;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Appender;
import org.apache.log4j.AsyncAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.net.SocketAppender;

class ServiceEntranceHelper
{
    private static final Log log = LogFactory.getLog( ServiceEntranceHelper.class );


    public void closeSocketAppender( String host, int port )
    {
        // Tries the async wrapper's name first, then the inner socket appender's name with the
        // socket- prefix. For host h and port 4560 these are FDCC-h:4560 and socket-FDCC-h:4560.
        String appenderId = createAppenderId( host, port );
        Appender appender = Logger.getRootLogger().getAppender( appenderId );

        if ( appender == null )
        {
            appender = Logger.getRootLogger().getAppender( "socket-" + appenderId );
        }

        if ( appender != null )
        {
            appender.close();
            Logger.getRootLogger().removeAppender( appender );
        }
        else
        {
            log.warn( "Could not find an appender named '" + appenderId + "' in the logger hierarchy!" );
        }
    }


    public void createSocketAppender( final String host, final int port )
    {
        SocketAppender socketAppender = new SocketAppender();
        socketAppender.setRemoteHost( host );
        socketAppender.setPort( port );
        socketAppender.setName( "socket-" + createAppenderId( host, port ) );
        // In log4j the delay is in milliseconds, so a lost connection is retried after 10 ms.
        socketAppender.setReconnectionDelay( 10 );

        AsyncAppender async = new AsyncAppender();
        async.addAppender( socketAppender );
        async.setName( createAppenderId( host, port ) );
        // Non-blocking, so when the async buffer is full, events are dropped rather than stalling
        // the thread that logs.
        async.setBlocking( false );

        Logger.getRootLogger().addAppender( async );

        // Options are activated only after the wrapper is attached to the root logger.
        async.activateOptions();
        socketAppender.activateOptions();

        log.info( "Log4J appender for " + host + ":" + port + " installed." );
    }


    String createAppenderId( String host, int port )
    {
        return "FDCC-" + host + ":" + port;
    }


    public void shutdownVM( int status )
    {
        try
        {
            log.warn( "Shutdown now!" );
            System.exit( status );
        }
        catch ( SecurityException securityException )
        {
            // Reached when a security manager denies the exit; the error is logged and the method
            // returns normally.
            log.error( "Could not exit virtual machine: " + securityException.getMessage(), securityException );
        }
    }


    public String getVersion()
    {
        String softwareVersion = FDProperties.getInstance().getProperty( "software.version" );
        // Falls back to a fixed string when FDProperties has no software.version entry.
        return softwareVersion != null ? softwareVersion : "3.4+";
    }
}
