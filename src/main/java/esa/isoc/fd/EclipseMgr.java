package esa.isoc.fd;

import esa.isoc.util.FileMgr;
import esa.isoc.util.GMTDateFormat;
import esa.isoc.util.sky.Interval;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Eclipse manager/data holder class. Upon instantiating, reads the data from
 * the file named by the isocx.eclip.filename property in the directory
 * given by the isocx.fdDataDir property.
 * 
 * Use clear() to force reinitialization of data.
 * 
 */
public class EclipseMgr {

  private static final Log log = LogFactory.getLog(EclipseMgr.class.getName());
    
  public static String PROPERTY_FD_DATA_DIR        = "isocx.fdDataDir";
  public static String PROPERTY_ECLIP_FILENAME     = "isocx.eclip.filename";
  
  private List<Interval> eclipseList;
  private String eclipseFileChecksum = null;
  private String eclipseFilePath;

  public EclipseMgr() throws IOException {
	// The data directory and file name come from fd.properties.
	this( FDProperties.getInstance().getProperty( PROPERTY_FD_DATA_DIR )
			+ File.separator + FDProperties.getInstance().getProperty( PROPERTY_ECLIP_FILENAME ) );
	}
  
  
  /**
   * Reads the data from the given file instead of the configured one.
   * @param pathToEclipseFile - path of the eclipse data file
   */
  protected EclipseMgr(String pathToEclipseFile) throws IOException
    {
	  eclipseFilePath = pathToEclipseFile;
      initialize();
    }
  
     
  /**
   * (Re-)initializes data from file.
   * Cares for synchronization on {@link EclipseMgr#eclipseList}.
   * When you need the data initialized or reinitialized, use {@link #getData()}.
   * @throws IOException if no data file could be found.
   */
  protected synchronized List<Interval> initialize() throws IOException {
      // Fails with IOException before reading, so a missing file never empties the cached list.
      File eclipseFile = new File( eclipseFilePath );
  
      if (!(eclipseFile.exists() && eclipseFile.canRead())) {
          String msg = "Can't open data file: " + eclipseFile;
        log.error(msg);
        throw new IOException(msg);
      }
      eclipseFileChecksum = FileMgr.MD5Digest( eclipseFile );
      // The cache is replaced only after the whole file was read, and the checksum is taken from
      // the same file.
      List<Interval> data = new CopyOnWriteArrayList<Interval>( readEclipseData( eclipseFile ) );
      return eclipseList = data;
  }

  /**
   * Returns a copy of all eclipse data as a list.
   * @throws IOException if an error occurs retrieving the data
   */
    public List<Interval> getData() throws IOException {
        // Reads the field once; clear may null it concurrently, and initialize reloads it then.
        List<Interval> data = eclipseList;
        if (data == null) {
            data = initialize();
        }
        // Callers get their own copy and cannot change the cache.
        return new LinkedList<Interval>(data);
  }

  /**
   * Has no effect when no data is loaded/initialized.
   * Cares for synchronization on {@link EclipseMgr#eclipseList}.
   */
  public synchronized void clear() {
      if (eclipseList != null) {
          log.info("Cleared cached data. Will reinitialize when needed.");
          // The next getData reads the file again.
          eclipseList = null;
      }
      else {
          log.debug("No data to clear.");
      }
  }

  public String getEclipseFileChecksum() { return eclipseFileChecksum; }

  /**
   * Reads the current eclipse data file.
   * 
   * The first 6 lines are header lines, which are logged and skipped.
   */
  private List<Interval> readEclipseData( File eclipseFile ) throws IOException
  {
    List<Interval> data = new ArrayList<Interval>();

    GMTDateFormat dateFormat = new GMTDateFormat( "yyyy/MM/dd HH:mm:ss" );

    BufferedReader reader = null;
    try
    {
      reader = new BufferedReader( new FileReader( eclipseFile ) );

      log.info( "Reading file: " + eclipseFile );
      final int NUMBER_OF_HEADER_LINES = 6;

      // skip header
      for (int i = 0; i < NUMBER_OF_HEADER_LINES; ++i)
        log.info( reader.readLine() );

      boolean endOfFile = false;
      List<String> tokens = new ArrayList<String>();

      Calendar cal = Calendar.getInstance();

      int lineNo = 1;
      while (true)
      {
        String line;
        line = reader.readLine();
        if (line == null)
          endOfFile = true;

        // Blank lines are skipped; the end-of-file pass only increments the line counter and
        // leaves the loop.
        if (!endOfFile && line.trim().length() > 0)
        {
          StringTokenizer st = new StringTokenizer( line );
          tokens.clear();
          while (st.hasMoreTokens())
            tokens.add( st.nextToken() );

          int dateCol = 2;
          int startTimeCol = 3;
          // The end time is the second-last token, so lines may have varying numbers of columns.
          int endTimeCol = tokens.size() - 2;

          try
          {
            Date startDate = dateFormat.parse( tokens.get( dateCol ) + " "
                    + tokens.get( startTimeCol ) );
            Date endDate = dateFormat.parse( tokens.get( dateCol ) + " "
                    + tokens.get( endTimeCol ) );

            // eclipse ends after midnight: move the end to the next day
            if (endDate.before( startDate ))
            {
              cal.setTime( endDate );
              cal.add( Calendar.DATE, 1 );
              endDate = cal.getTime();
            }

            data.add( new Interval( startDate, endDate ) );
          }
          catch (ParseException e)
          {
            log.error( "Error parsing eclipse date: " + e.getMessage() );
            log.debug( "Line " + lineNo + ": " + line );
            // lineNo counts data lines after the header.
            log.debug( e.getStackTrace() );
          }
          catch (IndexOutOfBoundsException e)
          {
            log.error( "Error parsing: " + e.getMessage(), e );
            log.debug( "Line " + lineNo + ": " + line );
            throw new IOException("Error parsing "+e);
          }
        }

        ++lineNo;

        if (endOfFile)
        {
          break;
        }

      }

    }
    catch (FileNotFoundException e)
    {
      log.error( "File not found: " + e.getMessage() );
      throw e;
    }
    finally
    {
      if (reader != null)
        reader.close();
    }

    log.info( "Finished reading. Read " + data.size() + " valid data records." );
    return data;
  }

  public boolean isIntervalInEclipseSeason(Interval interval) throws IOException {
      List<Interval> data = getData();
      for (Interval eclipse : data) {
          // Any overlap with one eclipse is enough.
          if (eclipse.overlapsWith( interval )) {
              return true;
          }
      }
      return false;
  }
}
