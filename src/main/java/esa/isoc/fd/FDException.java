/*
 * Unchecked exception that can carry a numeric return code; getErrorCode gives -1 when only a
 * message was supplied, otherwise the code passed in.
 */
package esa.isoc.fd;

public class FDException extends RuntimeException {
    
    private int errorCode = -1;
    
    public FDException(String message) {
        super(message);
    }
    
    public FDException(int iret) {
        super("Return code: "+iret);
        errorCode = iret;
    }
    
    public FDException(String message, int iret) {
        super(message+" (code: "+iret+")");
        errorCode = iret;
    }
    
    public int getErrorCode() {
        return errorCode;
    }
}
