package esa.isoc.fd;

import esa.isoc.fd.sky.SkyMap;
import esa.isoc.fd.sky.SkyMapCacheStoreInFile;
import esa.isoc.util.FileMgr;

import java.io.File;
import java.io.IOException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class to get all skymaps between two rev numbers.
 */
public class SkyMapsDownloader {
    
    private static final Log log = LogFactory.getLog(SkyMapsDownloader.class);

    /**
     * Used just to produce output files like the cacher does.
     */
    private static class SkyMapsFileCreator extends SkyMapCacheStoreInFile
    {
        File dest;
        public SkyMapsFileCreator (File dest) {
            this.dest = dest;
        }
        public void eraseOthers(File justCreatedFile) { /* does not do this */  }
        protected File createOutputFile() throws IOException
        {
            return dest;
        }
    }
    FlightDynamics fd;

    /**
     * @param fd the implementation of the service that will be used to fetch the maps.
     */
    public SkyMapsDownloader(FlightDynamics fd) {
        this.fd = fd;
    }

    /**
     * @param rfd The remote proxy that will be used to fetch the information.
     */
    public SkyMapsDownloader(RemoteFlightDynamics rfd) {
        this(new FlightDynamicsImpl(rfd));
    }
    /**
     * Fetches skymaps for each revolution in the indicated range from the
     * FlightDynamics service, building a file with all of them.
     * @return the output file
     * @throws IOException
     */
    public File download(int start, int end, String outputFilename) throws IOException
    {
        log.info("Downloading maps...");
        Map<Integer, SkyMap> maps = new HashMap<Integer, SkyMap>();
        // Revolutions with no map are skipped and logged. An empty range, or one with no maps,
        // still writes an output file.
        for (int rev = start; rev <= end; rev++) {
            try {
                SkyMap skyMap = fd.getSkyMap(rev);
                // Keyed by the map's own revolution, so a map that reports a duplicate revolution
                // replaces the earlier one.
                maps.put(skyMap.getRevolution(), skyMap);
            } catch (FDException fde) {
                log.debug("No map for rev "+rev+" because of "+fde.getMessage());
            }
        }
        // Builds the archive in a temp file first, so the named output file is only written once
        // the archive is complete.
        File tempOut = File.createTempFile("smdl-", ".zip");
        SkyMapsFileCreator store = new SkyMapsFileCreator(tempOut);
        store.store(maps);
        File out = new File(outputFilename);
        // renameTo can fail, for example across file systems. In that case the file is copied and
        // the temp file is removed.
        if (!tempOut.renameTo(out)) { 
            FileMgr.copy(tempOut, out);
            tempOut.delete();
        }
        log.info("Download complete, see "+outputFilename);
        return out;
    }

    /**
     * Main method.
     * Usage: java esa.isoc.fd.SkyMapsDownloader (host) (port) (startrev) (endrev) (outfile)
     * @throws NotBoundException 
     */
    public static void main(String[] args) throws NotBoundException, IOException
    {
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        // Looks up the RMI binding named "FDServer" on the given host and port. Missing or
        // malformed arguments end with an exception.
        RemoteFlightDynamics remoteFD = (RemoteFlightDynamics) Naming.lookup("rmi://"+host+":"+port+"/"+FDServer.NAME);
        int start = Integer.parseInt(args[2]);
        int end = Integer.parseInt(args[3]);
        String out = args[4];
        new SkyMapsDownloader(remoteFD).download(start, end, out);
    }
}
