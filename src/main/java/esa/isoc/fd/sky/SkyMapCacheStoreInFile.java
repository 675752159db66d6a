/*
 * Keeps a cache of SkyMap objects as a gzip-compressed XML file in a directory, using the executor
 * es for both directions. store turns every map into text in parallel, writes the pieces newest
 * revolution first inside one list element, then deletes every other file matching namePattern.
 * load picks the most recently modified matching file, cuts its text into skyMap fragments, parses
 * each fragment on the pool into a shared synchronized map, and waits until every submitted task
 * has finished. namePrefix and namePattern are set together by setNamePrefix, and the constructor
 * relies on that.
 */
package esa.isoc.fd.sky;

import esa.isoc.util.PatternFileFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Encapsulates reading and writing of a compressed XML file of SkyMap objects.
 *
 * Does not check whether the input file has been explicitly compressed with gzip.
 * In detail:
 * - Call load/store to read/write a SkyMapCachePersister.
 * This class supports writing to a file and reading from a file.
 * - Files are compressed with gzip.
 * - Only the newest file is used when loading the cache.
 * Stores a list of SkyMap objects.
 */
public class SkyMapCacheStoreInFile extends BaseSkyMapPersistence implements SkyMapCachePersister, ThreadFactory {
  public SkyMapCacheStoreInFile() {
    // Setting the prefix also derives namePattern, so a new instance matches names like
    // ISOC-skymap-cache_123.zip.
    setNamePrefix(DEFAULT_FILE_PREFIX);
  }

  public static final String DEFAULT_FILE_PREFIX = "ISOC-skymap-cache_";
  
  private static final Log log = LogFactory.getLog(SkyMapCacheStoreInFile.class);

  protected String directoryName = System.getProperty("java.io.tmpdir");
  protected String namePrefix;
  protected String namePattern;
  /**
   * Up to 16 worker threads, all created by newThread below and therefore daemon threads; shared
   * by write and read.
   */
  protected ExecutorService es = Executors.newFixedThreadPool(16,this);

  /**
   * Returns null when no file is found; after an IOException it returns whatever maps were already
   * parsed into m, possibly none.
   */
  @Override public Map<Integer, SkyMap> load() {
    File inFile = findStoredContent();
    Map<Integer, SkyMap> m = null;
    if(inFile != null && inFile.exists()) {
      m = createMap();
      try {
        log.debug("Reading file '"+inFile.getPath()+"'...");
        FileInputStream in = new FileInputStream(inFile);
        Reader reader;
        try {
          // The GZIPInputStream constructor reads the header and throws if the file is not gzip
          // data, so the raw stream is closed here before rethrowing.
          reader = new InputStreamReader(new GZIPInputStream(in));
        } catch (IOException e) {
          in.close();
          throw e;
        }
        try {
          read(reader,m);
        } finally {
          reader.close();
        }
      } catch (FileNotFoundException e) {
        // ignore
        log.debug("Ignoring "+e.getMessage(),e);
      } catch (IOException e) {
        log.debug("Problems reading "+inFile.getPath(), e);
      }
    }
    return m;
  }

  protected Map<Integer, SkyMap> createMap() {
    // sorting is performed during write
    return new HashMap<Integer,SkyMap>();
  }

  /**
   * Lists the stored content and returns the one
   * modified more recently.
   * @return null if no stored content is found
   */
  protected File findStoredContent() {
    // listFiles yields null when the directory is missing or cannot be listed.
    File[] listed = new File(directoryName).listFiles(new PatternFileFilter(namePattern));
    if (listed == null) {
      return null; // the directory does not exist or cannot be listed
    }
    Collection<File> fs = Arrays.asList(listed);
    File r = null;
    for (File f : fs) {
      if(r != null) {
        // Only a strictly newer file replaces the current pick, so with equal timestamps the first
        // one listed wins.
        if(f.lastModified() <= r.lastModified()) {
          continue;
        }
      }
      r = f;
    }
    return r;
  }

  public void store(Map<Integer, SkyMap> m) {
    File outFile = null;
    try {
      // createTempFile gives a unique name that starts with namePrefix and ends in .zip, so the
      // file matches namePattern.
      outFile = createOutputFile();
      log.debug("Writing file '"+outFile.getPath()+"'");
      GZIPOutputStream zos = new GZIPOutputStream(new FileOutputStream(outFile));
      Writer writer = new OutputStreamWriter(zos);
      try {
        write(writer,m);
      } finally {
        writer.close();
      }
      // Older cache files are removed only after the new file was fully written and closed.
      eraseOthers(outFile);
    } catch (IOException e) {
      log.error("Could not store cache",e);
      if (outFile != null) {
        outFile.delete(); // a partial file would be the newest and be loaded next
      }
    }
  }

  /**
   * Creates a temporary file in the directory specified by directoryName
   * with extension .zip and prefix given by namePrefix.
   */
  protected File createOutputFile() throws IOException {
    return File.createTempFile(namePrefix, ".zip", new File(directoryName));
  }

  /**
   * Cleans up the current cache directory erasing files that match namePattern.
   * @param justCreatedFile the file that just has been stored and must be kept
   */
  public void eraseOthers(File justCreatedFile) {
    // Every matching file except the one just written is removed, including files left by other
    // runs in the same directory.
    Collection<File> fs = Arrays.asList(new File(directoryName).listFiles(new PatternFileFilter(namePattern)));
    for (File f : fs) {
      if(!f.equals(justCreatedFile)) {
        try {
          f.delete();
        } catch (Exception e) {
          // ignore
          log.debug("Catching exception during clean up of "+f.getPath(), e);
        }
      }
    }
  }

  void write(Writer writer, Map<Integer, SkyMap> m) throws IOException {
    // Sort the skymaps by revolution (decreasing order)
    List<SkyMap> l = new ArrayList<SkyMap>(m.size());
    // Copies the values while holding m's monitor, so code that locks the same map cannot change
    // it during the copy.
    synchronized (m) {l.addAll(m.values());}
    Collections.sort(l, new Comparator<SkyMap>() {
      public int compare(SkyMap m1, SkyMap m2) {
        // Descending by revolution: maps for revolutions 5 and 9 come out as 9, then 5.
        return m2.getRevolution()-m1.getRevolution();
      }
    });
    int minRev=Integer.MAX_VALUE;
    int maxRev=Integer.MIN_VALUE;
    Collection<Future<String>> jobs = new LinkedList<Future<String>>();
    for (SkyMap sky : l) {
      int r=sky.getRevolution();
      if(r<minRev) minRev=r;
      if(r>maxRev) maxRev=r;
      final SkyMap lsm = sky;
      // Futures are kept in sorted order, so the text is written in that order even though the
      // maps are turned into strings in parallel.
      jobs.add(es.submit(new Callable<String>() {
        public String call() throws Exception {
          return getSkyMapAsString(lsm);
        }
      }));
    }
    writer.append("<?xml version=\"1.0\" ?>\n");
    // For an empty map no loop pass runs, so minRev is written as Integer.MAX_VALUE and maxRev as
    // Integer.MIN_VALUE.
    writer.append("<list formatVersion=\"3\"  minRev=\""+minRev+"\" maxRev=\""+maxRev+"\" >\n");
    try {
      for(Future<String> f: jobs) {
        // get blocks until that map's text is ready; on an exception the rest are skipped, but the
        // closing tag is still written.
        writer.write(f.get());
      }
    } catch (InterruptedException e) {
      log.warn("Ignoring:"+e.getMessage(),e);
    } catch (ExecutionException e) {
      log.error("Stopped writing more maps:"+e.getMessage(),e);
    }
    writer.append("</list>\n");
  }

  void read(Reader reader, final Map<Integer, SkyMap> m) throws IOException {
    String formatVersion=null;
    long lineCount=0;
    long mapStartLine=0;
    BufferedReader br = new BufferedReader(reader);
    StringBuilder sb = null;
    AtomicInteger jobsReady = new AtomicInteger();
    int jobsStarted=0;
    Map<Integer,SkyMap> local = Collections.synchronizedMap(m);
    // Reading stops as soon as ready reports no buffered input, not only at end of stream.
    while (br.ready()) {
      String line = br.readLine();
      lineCount++;
      if(line == null) break;
      // Outside a map, a line may open a new skyMap or carry the formatVersion attribute of the
      // list header.
      if(sb==null) {
        if(line.contains("<skyMap")) {
         mapStartLine=lineCount;
         sb = new StringBuilder();
        }
        if(line.matches(".*formatVersion\\s*=\\s*['\"].*['\"].*")) {
          formatVersion=parseFormatVersion(line);
          warnBeforeVersion3(formatVersion);
        }
      }
      if(sb!=null) {
        // Lines are joined without separators, so one buffer spans from the opening skyMap line to
        // the first line with a closing tag.
        sb.append(line);
        if(line.contains("</skyMap")) {
          // assume well formatted XML and no <skyMap inside a skyMap
          String remainder = sb.toString();
          String part=null;
          while(remainder != null) {
            // A closing line can also open the next map, e.g. ...</skyMap><skyMap ...; the buffer
            // is then cut at the next opening tag after the first closing tag.
            int indexNext = remainder.indexOf("<skyMap",remainder.indexOf("</skyMap"));
            if (indexNext>0){
              part = remainder.substring(0,indexNext);
              remainder = remainder.substring(indexNext);
            } else {
              // no further map in the buffer: submit the rest
              part=remainder;
              remainder=null;
            }
            // Each fragment is parsed on the pool; the fragment's start and end line numbers are
            // passed along only for error messages.
            es.submit(new ParseAndAddTask(mapStartLine,lineCount,part,local, jobsReady));
            jobsStarted++;
          }
          sb = null;
        }
      }
    }

    if(jobsStarted>0) {
      try {
        // Polls every 200 ms until every task has counted itself done; tasks count in finally, so
        // failed parses count too.
        while(jobsStarted!=jobsReady.get()) {
          log.debug("Waiting for "+ (jobsStarted-jobsReady.get())+" to finish");
          Thread.sleep(200);
        }
      } catch (InterruptedException e) {
        // ignore
        log.debug("Ignoring exception",e);
      }
    }
  }

  public void warnBeforeVersion3(String formatVersion) {
    if (formatVersion == null) return;
    log.debug("Format version "+formatVersion);
    try {
      double v=Double.parseDouble(formatVersion);
      // Only versions below 3.0 trigger the warning; a version that is not a number is silently
      // skipped.
      if (v<3.0) { log.warn("Reading SkyMaps that suffer from SPR 1297: only partially visible intervals are considered fully unconstrained."); }
    }
    catch (NumberFormatException e) {}
  }

  String parseFormatVersion(String line) {
    // Captures the non-whitespace text between the quotes, e.g. formatVersion="3" gives "3".
    Matcher m = Pattern.compile(".*formatVersion\\s*=\\s*['\"](\\S*)['\"].*").matcher(line);
    return m.matches()?m.group(1):null;
  }

  /**
   * Parses one skyMap fragment and puts the result into the shared map keyed by revolution; a
   * later map with the same revolution replaces an earlier one.
   */
  private static class ParseAndAddTask implements Runnable {
    String skyMapString;
    Map<Integer,SkyMap> store;
    long startLine;
    long endLine;
    AtomicInteger incrementWhenReady;

    public ParseAndAddTask(long startLine, long endLine, String input, Map<Integer, SkyMap> result, AtomicInteger jobsCounter) {
      this.startLine = startLine;
      this.endLine = endLine;
      store = result;
      skyMapString = input;
      incrementWhenReady = jobsCounter;
    }

    public void run() {
      try {
        SkyMap sky = skyMapFromString(skyMapString);
        if (sky!=null) {
          store.put(sky.getRevolution(), sky);
         }
      } catch (ParseException e) {
        log.error("Could not parse skymap at lines "+startLine+" - "+endLine+": "+e.getMessage(),e);
      } finally {
        if(incrementWhenReady != null) incrementWhenReady.incrementAndGet();
      }
    }
  };

  public void setDirectoryName(String directoryName) {
    this.directoryName = directoryName;
  }

  public void setNamePrefix(String namePrefix) {
    this.namePrefix = namePrefix;
    // With the default prefix the pattern becomes ISOC-skymap-cache_.*\.zip.
    this.namePattern = namePrefix + ".*\\.zip";
  }

  public String getNamePrefix() {
    return namePrefix;
  }

  public void setNamePattern(String namePattern) {
    this.namePattern = namePattern;
  }

  public String getNamePattern() {
    return namePattern;
  }
  public Thread newThread(Runnable r) {
    Thread t=Executors.defaultThreadFactory().newThread(r);
    // Daemon threads let the JVM exit while the pool is still alive.
    t.setDaemon(true);
    return t;
  }
}
