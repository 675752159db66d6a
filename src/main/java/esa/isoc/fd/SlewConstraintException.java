/*
 * A checked exception with an optional detail message and no state of its own.
 */
package esa.isoc.fd;

public class SlewConstraintException extends Exception {
	
	public SlewConstraintException() {
	}
	
	public SlewConstraintException ( String errMsg ){
		super ( errMsg );
	}
}
