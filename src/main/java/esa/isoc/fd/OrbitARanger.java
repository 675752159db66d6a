package esa.isoc.fd;

import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns {first, last} of a run of revolutions that are in ORBITA, or null if the search failed;
 * the hooks start, step, success and failure do nothing unless a subclass overrides them.
 */
public class OrbitARanger implements Callable<int[]> {
	
	private static final Log log = LogFactory.getLog(OrbitARanger.class);
	
	private int startingValue = 1080;
	private int upperBound = 5000;
	
	private int[] range=null;
	
	@Override
	public int[] call() throws Exception {
		if (range==null) {
			calculateOrbitARevolutionRange();
		}
		return getRange();
	}
	
	private void internalStart() {
		range=null;
		start();
	}
	
	public void start() {
		
	}

	public void step() {
		
	}
	
	private void internalSuccess(int min, int max) {
		range=new int[]{min,max};
		this.success(min, max);
	}
	
	public void success(int min, int max) {
		
	}
	
	public void failure(Exception e) {
		
	}
	
	
	
	/**
	 * Finds the limits - lower and upper in wise sense - 
	 * of the maximum possible sequence of revolutions, during which the continuos ORBITA is available
	 */
	public void calculateOrbitARevolutionRange() {
		internalStart();
		try {
			int i=0;
			// Probes upward and downward from startingValue in steps of 9 until some revolution is
			// in ORBITA, and fails once the upward probe passes the upper bound.
			int	r=startingValue,b=0,	bias = 0;
			// probing for any ORBITA span:
			while (b==0){
				if (r+i > upperBound) {
					throw new FDException("No revolution in ORBITA up to "+upperBound);
				}
				// for "surely" positive revs
				if (isRevolutionInORBITA(r+i)==true) {
					b = (r+i);
				}
				// for "surely" negative revolutions
				// if base revs are repeatedly probed as negative,
				// they are biased upwards and probed
				if (isRevolutionInORBITA(r-i+bias)==true) {
					b = (r-i+bias);
				}
				i=i+9;
				// setup the bias						
				if ( (r-i+bias) < 1 ) bias = 2*i+33;
				step();
			}
			
			// let's search for lower bound
			int ui = 1;
			int ux = b;
			while((ux-ui)!=1){
				log.debug("lowerbound  ["+ui+","+ux+"]");
				int h=(ui+ux)/2;
				if(isRevolutionInORBITA(h)==true){
					ux=h;
				}
				else{
					ui=h;
				}
				step();
			}
			//from here, you can't go further up
			int li = ux;
			int lx = upperBound;
			if(li != lx){
				// let's search for upper bound
				while((lx-li)!=1){
					log.debug("upperbound ["+li+","+lx+"]");
					int h=(li+lx)/2;
					if(isRevolutionInORBITA(h)==true){
						li=h;
					}
					else{
						lx=h;
					}
					step();
				}
			} 
			log.info("revs in ORBITA :["+ux+","+li+"]");
			internalSuccess(ux, li);
		}catch (Exception e) {
			log.debug("exception",e);
			failure(e);
		}
	}
	
	/**
	 * Sets where to start the scan from to find the revolution range.
	 * Bounds are probably not calculated properly if the value is not in ORBITA
	 * @param startingValue
	 */
	public void setStartingValue(int startingValue) {
		this.startingValue=startingValue;
	}
	
	public void setUpperBound(int upperBound) {
		this.upperBound=upperBound;
	}
	
	protected boolean isRevolutionInORBITA(int revno) {
		return true;
	}

	public int[] getRange() {
		// A copy is returned so callers cannot alter the stored range.
		return range == null ? null:new int[]{range[0],range[1]};
	}
}
