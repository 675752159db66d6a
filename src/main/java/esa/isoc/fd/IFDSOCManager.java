package esa.isoc.fd;

public interface IFDSOCManager {
	
	/**
	 * 
	 * @return an instance of the object wrapper to the Flight Dynamics.
	 */
	public IFDSOC getIFDSOCInstance();
	
	/**
	 * The instance of the IFDSOC should be closed (destroyed).
	 */
	public void killBinary();
}
