package esa.isoc.fd;

import esa.isoc.util.FileMgr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of a wrapper to run FORTRAN and output from command line
 *  
 */
public class IFDSOCImpl implements IFDSOC {

	/**
	 * The counter is not synchronized, so instances made at once on several threads may share a
	 * name.
	 */
	protected static Log log = LogFactory.getLog(IFDSOCImpl.class);

	private static int instanceCount = 0;

	public static final String PROPERTY_FD_COMMAND = "fd.command";
	public static final String PROPERTY_FD_INIT_TIMEOUT = "isocx.init.timeout";
	public static final String PROPERTY_FD_IDLE_TIMEOUT = "isocx.idle.timeout";
	private static final String PROPERTY_ASSERT_SPARC_SOLARIS = "isocx.assert.sparcSolaris";
	
	private static IFDSOCImpl s_instance;
	private Process m_fd;
	private StringBuffer m_resbuf;
	/**
	 * Volatile so a monitor thread can read it without holding the execute lock.
	 */
	private volatile boolean m_idle = true;
	
	private ActivityMonitor monitor;
	
	private String dataFilesDigestAtStartUp=null;
	
	
	/** here we define all streams necessary to communicate with FORTRAN */
    private BufferedOutputStream m_cmdWriter;
    private BufferedReader m_responseReader;
    private BufferedReader m_errorReader;
	private String name ="ifdsoc-"+instanceCount++;
	private String app;
   
	/**
	 * Both are in seconds and are overwritten from properties by every constructor, so the last
	 * instance built sets them for all.
	 */
	public static int INIT_TIMEOUT = 2;  //TODO: tune the default
	public static final int EXEC_TIMEOUT = 120; /* 2 mins */
	public static int FD_IDLE_TIMEOUT = 60;  //TODO: tune the default
	
	IFDSOCImpl()
	{
		this(FDProperties.getInstance().getProperty(PROPERTY_FD_COMMAND));
	}
	IFDSOCImpl(String fdCommand) {
		//check if we are on a solaris machine
		boolean assertSparcSolaris=true;
		try {
			// parseBoolean never throws; any value other than "true" turns the check off.
			assertSparcSolaris=Boolean.parseBoolean(FDProperties.getInstance().getProperty(PROPERTY_ASSERT_SPARC_SOLARIS, String.valueOf(assertSparcSolaris)));
		} catch (NumberFormatException nfe) {
			log.error("Illegal property value for "+PROPERTY_ASSERT_SPARC_SOLARIS);
		}
		if (assertSparcSolaris) {
			if (!System.getProperty("os.arch").startsWith("sparc"))
		        throw new RuntimeException("Processor architecture "+System.getProperty("os.arch")+" can't execute FD");
			if (System.getProperty("os.name").equalsIgnoreCase("SunOs")==false)
		        throw new RuntimeException("Incompatible OS. "+System.getProperty("os.name")+" can't execute FD");
		} else {
			log.warn("Skipping the SPARC/Solaris test (actual system: "+System.getProperty("os.arch")+"/"+System.getProperty("os.name")+")");
		}
		
		try {
			INIT_TIMEOUT=Integer.parseInt(FDProperties.getInstance().getProperty(PROPERTY_FD_INIT_TIMEOUT, String.valueOf(INIT_TIMEOUT)));
		} catch (NumberFormatException nfe) {
			log.error("Illegal property value for "+PROPERTY_FD_INIT_TIMEOUT);
		}
		try {
			FD_IDLE_TIMEOUT=Integer.parseInt(FDProperties.getInstance().getProperty(PROPERTY_FD_IDLE_TIMEOUT, String.valueOf(FD_IDLE_TIMEOUT)));
		} catch (NumberFormatException nfe) {
			log.error("Illegal property value for "+PROPERTY_FD_IDLE_TIMEOUT);
		}
		m_resbuf = new StringBuffer();
		
		app=fdCommand;
		log.debug("Awaiting first command ("+app +")...");
	}
	
	public static synchronized IFDSOCImpl getInstance()
	{
		if (null == s_instance)
			s_instance = new IFDSOCImpl();
		
		return s_instance;
	}
	
	/**
	 * 
	 * Executes the command (write-read).
	 * @param cmd The command
	 * @return The response
	 */
	public synchronized String execute(String cmd) {
		
		try
		{
			//first execute
			if (null == m_fd)
			{
				m_fd = initializeFD();
			} 
			log.debug("["+name+"]Executing command:\n"+cmd);
			
			if (cmd.equals(IFDSOC.FD_EXIT_CMD))
			{
				m_cmdWriter.write(cmd.getBytes());
			    m_cmdWriter.flush();
			    log.debug("["+name+"]Exit command found, stopping");
			    closeFD();
			    return "";
			}
			
			// clear previous result
			m_resbuf.delete(0, m_resbuf.length());
			
			// Marked busy before writing so the monitor does not treat a long computation as idle.
			m_idle=false;
			if (null!=monitor) {
				monitor.reportActivity(this);
			}
			
			m_cmdWriter.write(cmd.getBytes());
			m_cmdWriter.flush();
			
			// Counts 1 ms sleeps, so the real wait is at least 120 s and can run longer, because
			// each sleep may overshoot. An interrupt does not end the wait for the reply; it is
			// kept for the caller.
			int timeout = 0;
			int maxTimeout = EXEC_TIMEOUT*1000;
			boolean interrupted = false;
			while (false == m_responseReader.ready() && timeout < maxTimeout)
			{
				try
				{
					Thread.sleep(1);
					timeout++;
				}
				catch (InterruptedException e)
				{
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
			if (timeout<maxTimeout) {
				String line = null;
				// Reads until the end-block line; if the stream ends first, line is null, the
				// partial reply is replaced and the process closed below, so the next execute
				// starts it again.
				while((line = m_responseReader.readLine()) != null)
				{
					m_resbuf.append(line);
					m_resbuf.append("\n");
					if(line.startsWith(IFDSOC.FD_END_BLOCK))
						break;
				}	
	
				if(line==null){
					log.debug("["+name+"]Empty Stream");
					m_resbuf.delete(0, m_resbuf.length());
					m_resbuf.append("Unknown result; Empty stream");
				}
				boolean streamEnded = line==null;
				// Only lines already buffered on stderr are logged, so later error output can be
				// missed.
				while(m_errorReader.ready())
				{
					line = m_errorReader.readLine();
					if(line != null)
						log.warn("["+name+"]Err Stream: "+line);
				}
				if (streamEnded) {
					closeFD();
				}
			} else {
				log.info("["+name+"]Timeout after trying to execute:\n"+cmd);
				// The timeout text is appended and the process killed, so the next execute starts
				// it again.
				m_resbuf.append("["+Thread.currentThread().getName() +"] FD Timeout ("+maxTimeout+"ms), quitting "+getName()+"...");
				closeFD();
			}
		}
		catch(IOException e){
			log.error("Communication with "+ getName()+" failed.",e);
			m_resbuf.delete(0, m_resbuf.length());
			m_resbuf.append("["+name+"]IO Exception, quitting...");
			this.closeFD();
		} finally {
			m_idle=true;
		}
		String response;
		if (m_resbuf.length()==0) {
			response="";
		} else {
			response=m_resbuf.toString();
		}
		log.debug("["+name+"]Response:\n"+response);
		return response;
	}
	
	
	/**
	 * Clearing the digest here makes getDataFilesDigest fall back to a live digest until the next
	 * start.
	 */
	protected void closeFD(){
		try {
			log.debug("["+name+"]Stopping...");
			if(m_errorReader!=null) m_errorReader.close();
			if(m_responseReader!=null) m_responseReader.close();
		    if(m_cmdWriter!=null) m_cmdWriter.close();
		    if(m_fd!=null) m_fd.destroy();
		}catch (IOException e) {
			log.error("["+name+"]IOException during resource closure",e);
		} finally {
			m_fd=null;
		    dataFilesDigestAtStartUp=null;
		}
	}
	
	private Process initializeFD(){
		log.info("["+name+"]Initializing Flight Dynamics...");
		log.info("["+name+"]Flight Dynamics binary: "+app);
		// Taken before exec so the digest matches the files the binary loads.
		dataFilesDigestAtStartUp=getLiveDataFilesDigest();
		Runtime r = Runtime.getRuntime();
	    Process fd=null;
	    
	    try
	    {
			fd = r.exec(app);
            // input and error streams from the FD
		    m_cmdWriter = new BufferedOutputStream(fd.getOutputStream()) ;
		    m_responseReader = new BufferedReader(new InputStreamReader(new BufferedInputStream(fd.getInputStream())));
		    m_errorReader = new BufferedReader(new InputStreamReader(new BufferedInputStream(fd.getErrorStream())));
				    
			// wait for INIT reply (max INIT_TIMEOUT secs)
			int timeout = 0;
			int maxTime = INIT_TIMEOUT*1000;
			while (false == m_responseReader.ready() && timeout < maxTime)
			{
				try
				{
					Thread.sleep(1);
					timeout++;
				}
				catch (InterruptedException ie)
				{	
					log.debug(ie);
				}
			}
			
			if(timeout>=maxTime){
				log.error("["+name+"]FD Init timeout");
				fd.destroy();
				throw new RuntimeException("Timeout during FD init.");
			}
			String line = m_responseReader.readLine();
			
			if (null == line)
			{
				fd.destroy();
				throw new RuntimeException("Can't initialize, no response from FD.");
			}
			else if (line.equals(IFDSOC.FD_INIT_OK)==false)
			{
				log.debug("["+name+"]Init NOK: "+line);
				fd.destroy();
				throw new RuntimeException("Unexpected response from FD during init: "+line);
			}
			else
			{
				log.debug("["+name+"]Init OK. FD response: "+line);
			}
			
			// If initialization is successful - there should not be any error
			if (m_errorReader.ready())
			{
				line = m_errorReader.readLine();
				
				if (null != line)
				{
					log.error(line);
					fd.destroy();
					throw new RuntimeException("Can't initialize, Error: "+line);
				}
			}
			
		}	    
	    catch (IOException e)
	    {
	    	if (fd != null) fd.destroy();
	    	throw new RuntimeException("Can't initialize. IOException "+e.getMessage());
	    }
		
		// The process is returned without being stored in m_fd; execute stores it.
		if(null!=monitor){
			monitor.reportActivity(this);
		}

	    return fd;
	}

	public boolean isIdle() {
		return m_idle;
	}
	
	protected Process getFD() {
		return m_fd;
	}
	
	public static String getDigest(String fileName){
		return getDigest(FDProperties.getInstance().getProperty(PROPERTY_FD_COMMAND), fileName);
	}

	static String getDigest(String fdCommand, String fileName){
		//path check
		if (fdCommand==null) {
			return null;
		}
		File dataDir=new File(fdCommand).getAbsoluteFile();
		// Data files are looked for in "data" beside the directory that holds the command's
		// directory.
		dataDir=new File(dataDir.getParentFile().getParentFile(),"data");
		if (dataDir.exists() && fileName!=null ) {
			File dataFile=new File(dataDir,fileName);
			if (dataFile.exists() && dataFile.canRead()) {
				return FileMgr.MD5Digest(dataFile);				
			}
		}
		return null;
	}

	/**
	 * Get the MD5 digest value of the orbita data file
	 * @return the MD5 digest
	 */
	public static String getOrbitaDigest() {
		return getDigest("orbita");
	}
	
	/**
	 * Get the MD5 digest value of the eclip data file.
	 * 
	 * @return the MD5 digest value 
	 */
	public static String getEclipseDigest() {
		return getDigest("eclip");
	}
	
	/**
	 * Get the MD5 digest value of the revno data file
	 * @return the MD5 digest
	 */
	public static String getRevnoDigest() {
		return getDigest("revno");
	}
	/**
	 * Returns the mdigest from the time of low level FD initialisation.
	 * It is set as NULL after the FD is closed (killed)
	 * @return
	 */
	protected String getDataFilesDigestAtStartUp(){
		return dataFilesDigestAtStartUp;
	}
	
	@Override
	public String getDataFilesDigest(){
		return dataFilesDigestAtStartUp!=null?dataFilesDigestAtStartUp:getLiveDataFilesDigest();
	}

	@Override
	public String getLiveDataFilesDigest(){
		StringBuffer buf = new StringBuffer();
		buf.append("Orbita:"); buf.append(getDigest(app, "orbita"));
		buf.append(" Revno:"); buf.append(getDigest(app, "revno"));
		buf.append(" Eclipse:"); buf.append(getDigest(app, "eclip"));
		return  buf.toString();
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setMonitor(ActivityMonitor monitor) {
		this.monitor=monitor;
	}
	
	public String toString() {
		return name;
	}
	
	public static void main(String[] args) {
		getInstance();
	}
}
