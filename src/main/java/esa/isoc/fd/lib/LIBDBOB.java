/*
 * Wraps a native DBOB sky-bin library as static calls. Each call builds a SubroutineCall, runs it
 * on the IFDSOC binary of the calling context, checks the returned IRET and reads named outputs. A
 * sequence starts with DBOPEN, which claims the single session allowed per binary, waiting on the
 * sessions map while another holds it, and stores the handle that every later call passes. DBCLOS
 * sends the close and releases the session, waking any waiters. In between, DBSKEY, DBSETR,
 * DBNEXT, DBPREV and DBCURR set the search key or move and read the current position, while
 * DBGTBN, DBGTCR and DBGTIN query bins, corners and intervals. A RelayExecutor lets other threads
 * issue DBGTIN on a session, with the binary calls run on the one thread that calls hostExecution.
 */
package esa.isoc.fd.lib;

import esa.isoc.fd.FDException;
import esa.isoc.fd.FDProperties;
import esa.isoc.fd.IFDSOC;
import esa.isoc.util.ISOCCalendar;
import esa.isoc.util.sky.BinInterval;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LIBDBOB extends AbstractLib {


	/**
	 * Bin sizes accepted by DBOPEN(int); each selects its own version property, and any other size
	 * is rejected with FDException.
	 */
	public static final int TWO_BY_TWO = 2;
	public static final int TEN_BY_TEN = 10;

	public static final int DBOB_TYPE = 0;

	public static final int REV_INDEX = 1;
	public static final int RA_INDEX = 2;
	public static final int DEC_INDEX = 3;

	public static final int TYPE_FULLY_UNCONSTRAINED = 1;
	public static final int TYPE_PARTIALLY_UNCONSTRAINED = 2;
	
    private static final Log log = LogFactory.getLog(LIBDBOB.class.getName());

	
	/**
	 * Session per binary; weak keys drop an entry once its binary is unreferenced. The map is not
	 * synchronized itself, so every access locks it, and it is also the monitor that startSession
	 * waits on and closeSession notifies.
	 */
	static Map<IFDSOC,DBOBSession> sessions=new WeakHashMap<IFDSOC, LIBDBOB.DBOBSession>();
	/**
	 * Binds each relay to the session it was created for, so DBGTIN_RAW can find that session from
	 * another thread; weak keys drop the entry once the relay is unreferenced.
	 */
	static Map<RelayExecutor,DBOBSession> sessionsForExecutors=Collections.synchronizedMap(new WeakHashMap<RelayExecutor, LIBDBOB.DBOBSession>());
	
	private LIBDBOB(){}
	
	/**
	 * Reads the version for the bin size from properties, e.g. size 10 uses fd.dbob.10x10.version,
	 * then opens with that version.
	 */
	public static boolean DBOPEN(int binSize){
		int version=-1;
		switch(binSize){
		case TWO_BY_TWO:
			version=parsePropertyToVersion("fd.dbob.2x2.version");
			break;
		case TEN_BY_TEN:
			version=parsePropertyToVersion("fd.dbob.10x10.version");
			break;
		default:
			throw new FDException("Unknown, unsupported bin size: "+binSize);
		}
		return DBOPEN(binSize,version);
	}

	/**
	 * Blocks until no other session holds the current binary, then sends DBOPEN with ITYPE fixed
	 * at 0 and keeps the returned HANDLE. Interruption while waiting becomes an FDException. Any
	 * failure of the call, whether thrown or a nonzero IRET, releases the session before the
	 * exception leaves, so callers waiting in startSession are not left blocked.
	 */
	public static boolean DBOPEN(int binSize, int version){
		int type=0;
		DBOBSession s=null;
		try {
			s=startSession();
		} catch (InterruptedException e) {
			FDException fde= new FDException("Could not start DBOB Session");
			fde.initCause(e);
			throw fde;
		}
		if(!s.open){

			s.binSize=binSize;
			s.version=version;
			
			SubroutineCall call=new SubroutineCall();
			call.addCall("DBOPEN");
			call.addType("I");
			call.addlabel("VERSON");
			call.addValue(format(s.version));

			call.addType("I");
			call.addlabel("BNSIZE");
			call.addValue(format(s.binSize));

			call.addType("I");
			call.addlabel("ITYPE");
			call.addValue(format(type));
			log.debug("["+s.getBinary()+"] Opening DBOB version "+s.version+" with bin size "+s.binSize+" and type "+type);
			int iret;
			try {
				call.execute(s.getBinary());
				iret=call.getInt("IRET");
			} catch (RuntimeException e) {
				closeSession(s);
				throw e;
			}

			if(iret!=0){
				closeSession(s);
				log.error("["+s.getBinary()+"] Open DBOB file returned: "+iret);
				throw new FDException("DBOPEN: "+getReturnMessage(iret),iret);
			}
			log.debug("["+s.getBinary()+"] DBOB opened.");
			s.handle=call.getInt("HANDLE");
			
			s.open=true;

		}
		return s.open;

	}
	
	/**
	 * Returns false both when the session exists but is not open and when the current binary has
	 * no session at all.
	 */
	public static boolean isOpen(){
		try{
			return getCurrentSession().open;
		}catch(IllegalStateException ise){
			return false;
		}
	}

	/**
	 * Throws FDException when the session is not open; with no session, the IllegalStateException
	 * from getCurrentSession propagates.
	 */
	public static int getHandle(){
		synchronized(getBinaryMutex()){
			if(! getCurrentSession().open){
				throw new FDException("DBOB is NOT open");
			}
			return getCurrentSession().handle;
		}
	}

	/**
	 * DBCLOS is sent only when the session is open, but the finally block releases the session
	 * whenever one exists, even when IRET is nonzero and FDException is thrown. With no session it
	 * returns quietly, and closeSession ignores the null.
	 */
	public static void DBCLOS(){
		DBOBSession s=null;
		try{
			s=getCurrentSession();
			if(s.open){
				SubroutineCall call=new SubroutineCall();
				call.addCall("DBCLOS");
				call.addType("I");
				call.addlabel("HANDLE");
				call.addValue(format(s.handle));
				call.execute(s.getBinary());
				int iret=call.getInt("IRET");
				if(iret!=0){
					throw new FDException("DBCLOS: "+getReturnMessage(iret),iret);
				}
				s.open=false;
				s.handle=-1;
			}
		}catch(IllegalStateException ise){
			return;
		}finally{
			closeSession(s);
		}
	}

	/**
	 * Converts degrees to radians (e.g. ra 180 becomes π) before asking for the bin indices.
	 * Returns {raIndex, decIndex}, or an empty array when the session is not open.
	 */
	public static int[] DBGTBN(double ra, double dec){
		return DBGTBN_RAD(Math.toRadians(ra), Math.toRadians(dec));
	}

	static int[] DBGTBN_RAD(double ra, double dec){
		DBOBSession s=getCurrentSession();
		if(s.open){
			SubroutineCall call=new SubroutineCall();
			call.addCall("DBGTBN");
			call.addType("I");
			call.addlabel("HANDLE");
			call.addValue(format(s.handle));
			call.addType("D");
			call.addlabel("RA");
			call.addValue(format(ra));
			call.addType("D");
			call.addlabel("DEC");
			call.addValue(format(dec));
			call.execute(s.getBinary());
			int iret=call.getInt("IRET");
			if(iret!=0){
				throw new FDException("DBGTBN: "+getReturnMessage(iret),iret);
			}
			int raidx=call.getInt("RAIND");
			int decidx=call.getInt("DECIND");
			return new int[]{raidx,decidx};
		}
		return new int[]{};
	}

	/**
	 * Converts each radian value from DBGTCR_RAD to degrees; an empty result stays empty.
	 */
	public static double[] DBGTCR(int raIdx, int decIdx){
		double[] radres=DBGTCR_RAD(raIdx,decIdx);
		double[] degres=new double[radres.length];
		for(int i=0;i<radres.length;i++){
			degres[i]=Math.toDegrees(radres[i]);
		}
		return degres;
	}

	static double[] DBGTCR_RAD(int raIdx, int decIdx){
		DBOBSession s=getCurrentSession();
		if(s.open){
			SubroutineCall call=new SubroutineCall();
			call.addCall("DBGTCR");
			call.addType("I");
			call.addlabel("HANDLE");
			call.addValue(format(s.handle));
			call.addType("I");
			call.addlabel("RAIND");
			call.addValue(format(raIdx));
			call.addType("I");
			call.addlabel("DECIND");
			call.addValue(format(decIdx));
			call.execute(s.getBinary());
			int iret=call.getInt("IRET");
			if(iret!=0){
				throw new FDException("DBGTCR: "+getReturnMessage(iret),iret);
			}

			double poina1=call.getDouble("POINA(1)");
			double poina2=call.getDouble("POINA(2)");
			double poinb1=call.getDouble("POINB(1)");
			double poinb2=call.getDouble("POINB(2)");
			double poinc1=call.getDouble("POINC(1)");
			double poinc2=call.getDouble("POINC(2)");
			double poind1=call.getDouble("POIND(1)");
			double poind2=call.getDouble("POIND(2)");

			double centr1=call.getDouble("CENTR(1)");
			double centr2=call.getDouble("CENTR(2)");
			// Ten values: the corner pairs in D, C, B, A order, then the centre pair, each pair as
			// component 1 then component 2.
			return new double[]{poind1,poind2,poinc1,poinc2,poinb1,poinb2,poina1,poina2,centr1,centr2};
		}
		return new double[]{};
	}

	/**
	 * Unlike the positioning calls, this throws when the session is not open instead of silently
	 * doing nothing.
	 */
	public static void DBSKEY(int keyType){
		DBOBSession s=getCurrentSession();
		if(s.open){
			SubroutineCall call=new SubroutineCall();
			call.addCall("DBSKEY");
			call.addType("I");
			call.addlabel("HANDLE");
			call.addValue(format(s.handle));
			call.addType("I");
			call.addlabel("KETYPE");
			call.addValue(format(keyType));
			call.execute(s.getBinary());
			int iret=call.getInt("IRET");
			if(iret!=0){
				if(iret==1)
					log.error("Set DBOB Search key gives return code 1: Open DBOB failed");
				else if(iret==7)
					log.error("Set DBOB Search key gives return code 7: Invalid search key");
				else
					log.error("Set DBOB Search key gives return code "+iret);
				throw new FDException("DBSKEY: "+getReturnMessage(iret),iret);
			}
		}else{
			String msg="Trying to set DBOB search key, but the DBOB file is not open";
			log.error(msg);
			throw new FDException(msg);
		}
	}

	/**
	 * Sets the current position from a revolution number and bin indices; when the session is not
	 * open, the call is skipped without error.
	 */
	public static void DBSETR(int revno, int raIdx, int decIdx){
		DBOBSession s=getCurrentSession();
		if(s.open){
			SubroutineCall call=new SubroutineCall();
			call.addCall("DBSETR");
			call.addType("I");
			call.addlabel("HANDLE");
			call.addValue(format(s.handle));
			call.addType("I");
			call.addlabel("IREV");
			call.addValue(format(revno));
			call.addType("I");
			call.addlabel("RAIND");
			call.addValue(format(raIdx));
			call.addType("I");
			call.addlabel("DECIND");
			call.addValue(format(decIdx));
			call.execute(s.getBinary());
			int iret=call.getInt("IRET");
			if(iret!=0){
				throw new FDException("DBSETR: "+getReturnMessage(iret),iret);
			}
		}
	}

	/**
	 * Steps the position forward; already being at the maximum comes back as IRET 8 and surfaces
	 * as FDException.
	 */
	public static void DBNEXT(){
		DBOBSession s=getCurrentSession();
		if(s.open){
			SubroutineCall call=new SubroutineCall();
			call.addCall("DBNEXT");
			call.addType("I");
			call.addlabel("HANDLE");
			call.addValue(format(s.handle));
			call.execute(s.getBinary());
			int iret=call.getInt("IRET");
			if(iret!=0){
				throw new FDException("DBNEXT: "+getReturnMessage(iret),iret);
			}
		}
	}

	/**
	 * Steps the position back; already being at the minimum comes back as IRET 9 and surfaces as
	 * FDException.
	 */
	public static void DBPREV(){
		DBOBSession s=getCurrentSession();
		if(s.open){
			SubroutineCall call=new SubroutineCall();
			call.addCall("DBPREV");
			call.addType("I");
			call.addlabel("HANDLE");
			call.addValue(format(s.handle));
			call.execute(s.getBinary());
			int iret=call.getInt("IRET");
			if(iret!=0){
				throw new FDException("DBPREV: "+getReturnMessage(iret),iret);
			}
		}
	}

	/**
	 * Returns {revno, raIdx, decIdx, nInter}, or an empty array when the session is not open.
	 */
	public static int[] DBCURR(){
		DBOBSession s=getCurrentSession();
		if(s.open){
			SubroutineCall call=new SubroutineCall();
			call.addCall("DBCURR");
			call.addType("I");
			call.addlabel("HANDLE");
			call.addValue(format(s.handle));
			call.execute(s.getBinary());
			int iret=call.getInt("IRET");
			if(iret!=0){
				throw new FDException("DBCURR: "+getReturnMessage(iret),iret);
			}
			int revno=call.getInt("IREV");
			int raIdx=call.getInt("RAIND");
			int decIdx=call.getInt("DECIND");
			int nInter=call.getInt("NINTER");
			return new int[]{revno,raIdx,decIdx,nInter};
		}
		return new int[0];
	}


	static double[] DBGTIN_RAW(int intval){
		return DBGTIN_RAW(intval,null);
	}
	
	/**
	 * With a relay, the session comes from sessionsForExecutors instead of the current binary, and
	 * the call is deferred so that the binary runs on the relay's host thread.
	 */
	static double[] DBGTIN_RAW(int intval,RelayExecutor re){
		DBOBSession s=null;
		// if no call reaches the relay, it must be told not to wait for this one
		boolean missedRelayExecutor=re!=null;
		try{
			if(re==null){
				s=getCurrentSession();
			}else{
				s=sessionsForExecutors.get(re);
			}
			if(s.open){
				SubroutineCall call=null;
				if(re==null){
					call=new SubroutineCall();
				}else{
					call=new DeferredExecSubroutineCall(re);
				}
				call.addCall("DBGTIN");
				call.addType("I");
				call.addlabel("HANDLE");
				call.addValue(format(s.handle));
				call.addType("I");
				call.addlabel("NINTER");
				call.addValue(format(intval));
				// the call reaches the relay as soon as it is executed, even when it then fails
				missedRelayExecutor=false;
				call.execute(s.getBinary());
				int iret=call.getInt("IRET");
				if(iret!=0){
					throw new FDException("DBGTIN: "+getReturnMessage(iret),iret);
				}
	
				int syear=call.getInt("START(1)");
				int smonth=call.getInt("START(2)");
				int sday=call.getInt("START(3)");
				int shour=call.getInt("START(4)");
				int smin=call.getInt("START(5)");
				int ssec=call.getInt("START(6)");
	
				int eyear=call.getInt("END(1)");
				int emonth=call.getInt("END(2)");
				int eday=call.getInt("END(3)");
				int ehour=call.getInt("END(4)");
				int emin=call.getInt("END(5)");
				int esec=call.getInt("END(6)");
	
				int dur=call.getInt("DURAT");
				int type=call.getInt("TYPE");
				double saa=call.getDouble("SAA");
	
				// Fifteen values: start year to second at 0–5, end at 6–11, then duration, type
				// and the SAA value, still in radians.
				return new double[]{syear,smonth,sday,shour,smin,ssec,
						eyear,emonth,eday,ehour,emin,esec,
						dur,type,saa};
			}
			return new double[]{};
		}finally{
			if(missedRelayExecutor){
				re.dontWaitForMe();
			}
		}
	}

	public static BinInterval DBGTIN(int intval, int revno) {
		return DBGTIN(intval,revno,null);
	}
	
	/**
	 * Returns null when the session is not open. Month fields are passed reduced by one, so a
	 * returned month 1 is set as 0, and the SAA value is converted to degrees.
	 */
	public static BinInterval DBGTIN(int intval, int revno,RelayExecutor re) {
		double[] raw=DBGTIN_RAW(intval,re);
		if(raw.length==0){
			return null;
		}
		ISOCCalendar cal=new ISOCCalendar();
		cal.set((int)raw[0],(int)raw[1]-1,(int)raw[2],(int)raw[3],(int)raw[4],(int)raw[5]);
		Date start=cal.getTime();
		cal.set((int)raw[6],(int)raw[7]-1,(int)raw[8],(int)raw[9],(int)raw[10],(int)raw[11]);
		Date end=cal.getTime();
		int dur=(int)raw[12];
		int type=(int)raw[13];
		double saa=Math.toDegrees(raw[14]);

		return new BinInterval( revno, start, end, type, dur, saa);
	}

	/**
	 * Maps IRET codes 0 to 14 to text for exception messages; any other code gets a generic
	 * unknown text.
	 */
	private static String getReturnMessage(int ret){

		switch(ret){
		case 0:
			return "Successful call";
		case 1:
			return "Initialisation failed";
		case 2:
			return "Unable to open required datafile(s) - software and datafiles internal to the DBOB access software";
		case 3:
			return "Invalid right ascension specified for the attitude";
		case 4:
			return "Invalid declination specified for the attitude";
		case 5:
			return "Invalid right ascension index specified for the attitude";
		case 6:
			return "Invalid declination index specified for the attitude";
		case 7:
			return "Invalid search key";
		case 8:
			return "An increment was requested while the current position was already at the maximum";
		case 9:
			return "An decrement was requested while the current position was already at the minimum";
		case 10:
			return "More than max_intervals are found in the DBOB. In this case the details for the first max_intervals are returned.";
		case 11:
			return "Revolution index too early for the available orbit information";
		case 12:
			return "Revolution index too late for the available orbit information";
		case 13:
			return "Bad luck";
		case 14:
			return "The interval number is too big (larger than the maximum number of intervals contained in the current record)";
		default:
			return "Uknown return code";
		}

	}
	
	/**
	 * State of one open-close cycle on a binary: the open flag, the handle (-1 when not open), and
	 * the bin size and version sent to DBOPEN. The owner is held weakly, so getBinary returns null
	 * once the binary is collected.
	 */
	public static class DBOBSession{
		private boolean open=false;
		private int handle=-1;
		private int binSize;
		private int version;
		private WeakReference<IFDSOC> owner;
		public DBOBSession(IFDSOC bin){
			owner=new WeakReference<IFDSOC>(bin);
		}
		IFDSOC getBinary(){
			return owner.get();
		}
	}
	
	// Runs submitted subroutine calls on the thread that calls hostExecution
	public static class RelayExecutor{
		
		/**
		 * Shared by all relays only to number them for toString.
		 */
		private static AtomicInteger counterForNames=new AtomicInteger();
		
		private int id=counterForNames.incrementAndGet();
		
		/**
		 * Tasks submitted from any thread wait here until the host thread polls them.
		 */
		private BlockingQueue<FutureTask<String>> taskList=new LinkedBlockingQueue<FutureTask<String>>();
		// number of callers that will never submit a task
		private AtomicInteger mia=new AtomicInteger(0);
		
		/**
		 * Queues the command and returns at once; it runs only when hostExecution takes it from
		 * the queue.
		 */
		Future<String> submit(Callable<String> command){
			FutureTask<String> f = new FutureTask<String> (command);
			taskList.add(f);
			return f;
		}
		
		/**
		 * Called for a caller that will submit nothing, so hostExecution can stop without that
		 * task.
		 */
		public void dontWaitForMe(){
			mia.incrementAndGet();
		}

		public int hostExecution(int toDo) throws InterruptedException{
			int expected=toDo;
			while(toDo!=mia.get()){
				FutureTask<String> task=taskList.poll(10, TimeUnit.MILLISECONDS);
				if(task!=null){
					task.run();
					toDo--;
				}
			}
			return expected-mia.get();
		}
		
		@Override
		public String toString() {
			return getClass().getSimpleName()+"-"+id;
		}
	}

	/**
	 * A SubroutineCall whose execution is handed to a RelayExecutor, while the thread calling
	 * execute waits for the result.
	 */
	public static class DeferredExecSubroutineCall extends SubroutineCall{

		RelayExecutor relay;
		
		public DeferredExecSubroutineCall(RelayExecutor relay) {
			super();
			this.relay=relay;
		}
		
		/**
		 * The qualified super call inside the Callable runs SubroutineCall's own execute, not this
		 * override, so the task does not resubmit itself. The caller waits up to five minutes. A
		 * RuntimeException from the task is rethrown as is, while other causes, interruption and
		 * timeout are wrapped. Running this on the relay's own host thread would wait on a task
		 * that only that thread can run, ending in the timeout.
		 */
		@Override
		protected String execute(final IFDSOC fd, final String commandText) {
			Future<String> f=relay.submit(new Callable<String>() {
				@Override
				public String call() throws Exception {
					return DeferredExecSubroutineCall.super.execute(fd, commandText);
				}
			});
			try {
				return f.get(5,TimeUnit.MINUTES);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			} catch (ExecutionException e) {
				if(e.getCause() instanceof RuntimeException){
					throw (RuntimeException)e.getCause();
				}
				throw new RuntimeException(e.getCause());
			} catch (TimeoutException te){
				throw new RuntimeException("Unsolved concurrency error, sorry - KxR",te);
			}
			
		}
		
	}
	
	/**
	 * Throws IllegalStateException when the current binary has no session.
	 */
	public static RelayExecutor createRelayExecutorForCurrentSession(){
		return createRelayExecutorForSession(getCurrentSession());
	}
	
	/**
	 * The relay is registered before it is returned, so any thread given it reaches this session
	 * in DBGTIN.
	 */
	protected static RelayExecutor createRelayExecutorForSession(DBOBSession session){
		RelayExecutor re=new RelayExecutor();
		sessionsForExecutors.put(re,session);
		return re;
	}

	/**
	 * Looks up the session of the binary that binaryManager gives for this context. A missing
	 * session throws IllegalStateException, which isOpen and DBCLOS catch.
	 */
	private static DBOBSession getCurrentSession(){
		IFDSOC binary= binaryManager.getIFDSOCInstance();
		DBOBSession session=null;
		synchronized(sessions){
			session=sessions.get(binary);
		}
		if(session==null){
			throw new IllegalStateException("No current DBOB session");
		}
		return session;
	}
	/**
	 * Waits on the sessions monitor while another session holds this binary, rechecking at least
	 * every 30 seconds. It then registers a new unopened session inside the same lock, so no other
	 * caller can claim the binary between the check and the put.
	 */
	private static DBOBSession startSession() throws InterruptedException {
		IFDSOC binary= binaryManager.getIFDSOCInstance();
		DBOBSession session=null;
		synchronized(sessions){
			do{
				session=sessions.get(binary);
				if(session!=null){
					log.debug("Waiting for active DBOB session with binary "+binary.toString()+" to finish...");
	
					sessions.wait(30000);
				}
				
			}while(session!=null);
			session=new DBOBSession(binary);
			sessions.put(binary,session);
		}
		return session;
	}
	/**
	 * Removes the session by its binary and wakes every thread waiting in startSession; a null
	 * session is ignored.
	 */
	private static void closeSession(DBOBSession session){
		if(session!=null){
			synchronized(sessions){
				sessions.remove(session.getBinary());
				sessions.notifyAll();
			}
			log.debug("["+session.getBinary()+"] DBOB session closed");
		}
	}

	/**
	 * Drops everything from the first colon before parsing, e.g. "2:extra" gives 2; a non-numeric
	 * remainder throws NumberFormatException.
	 */
	private static int parsePropertyToVersion(String key){
		return Integer.parseInt(FDProperties.getInstance().getProperty(key).replaceAll(":.*", ""));
	}

}
