package esa.isoc.fd;

public interface IFDSOC extends ActivityMonitor.MonitoredActor{
	/**
	 * Exact first response line the binary must send once started.
	 */
	public static final String FD_INIT_OK = "M:READY   :";
	public static final String FD_EXIT_CMD = "S:EXIT    :";
	/**
	 * A response line starting with this ends the reply to one command.
	 */
	public static final String FD_END_BLOCK = "X:EndBlock:";
	
	/**
	 * Sends a command to FD
	 * @param cmd
	 * 			FD command
	 * @return 
	 * 		FD response
	 */
	public String execute(String cmd);
	
	/**
	 * Returns the data files digest (MD5) available at the start of the implementation
	 * @return A long string with the orbita, eclipse and revno digest spaces are used for separation.
	 */
	public String getDataFilesDigest();
	
	/**
	 * Returns a live data files digest (MD5) at the moment of call.
	 * Depends on implementation
	 * @return A long string with the orbita, eclipse and revno digest spaces are used for separation.
	 */
	public String getLiveDataFilesDigest();
	
}
