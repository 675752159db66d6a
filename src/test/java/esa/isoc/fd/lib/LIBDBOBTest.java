package esa.isoc.fd.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import esa.isoc.fd.ActivityMonitor;
import esa.isoc.fd.FDException;
import esa.isoc.fd.IFDSOC;
import esa.isoc.fd.IFDSOCManager;
import esa.isoc.util.sky.BinInterval;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * DBOB sessions and the relay of interval calls when the binary's reply cannot be read (as
 * IFDSOCImpl gives it when the binary's output ends): a binary of this test thread answers.
 */
public class LIBDBOBTest {

	/**
	 * Every call except DBOPEN and DBCLOS gets this reply, which LIBDBOB cannot parse, so DBOPEN
	 * and each interval call must fail.
	 */
	static final String NO_REPLY = "Unknown result; Empty stream";

	static class Binary implements IFDSOC {
		volatile String dbopen = NO_REPLY;

		public String execute(String cmd) {
			if (cmd.startsWith("S:DBOPEN")) {
				return dbopen;
			}
			// DBCLOS gets a well-formed block with IRET 0, so the close at the end of the test
			// succeeds.
			return cmd.startsWith("S:DBCLOS") ? "I:IRET    :0\nX:EndBlock:\n" : NO_REPLY;
		}

		public String getDataFilesDigest() {
			return null;
		}

		public String getLiveDataFilesDigest() {
			return null;
		}

		public void setMonitor(ActivityMonitor monitor) {
		}

		public boolean isIdle() {
			return true;
		}
	}

	@Test(timeout = 20000)
	public void unreadableRepliesCloseTheSessionAndReachTheRelay() throws Exception {
		final IFDSOCManager server = AbstractLib.binaryManager;
		final Thread test = Thread.currentThread();
		final Binary binary = new Binary();
		AbstractLib.binaryManager = new IFDSOCManager() {
			public IFDSOC getIFDSOCInstance() {
				// Calls from other threads go to the earlier manager. A DBGTIN that gets this
				// binary's reply must therefore have run on the test thread, through the relay.
				return Thread.currentThread() == test ? binary : server.getIFDSOCInstance();
			}

			public void killBinary() {
			}
		};
		try {
			try {
				LIBDBOB.DBOPEN(10, 1);
				fail("an unreadable reply opens nothing");
			} catch (FDException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("Error parsing output"));
			}
			// A well-formed block with IRET 0 and handle 1, so the second open succeeds.
			binary.dbopen = "I:IRET    :0\nI:HANDLE  :1\nX:EndBlock:\n";
			// the session of the failed open is gone, so this one does not wait for it
			assertTrue(LIBDBOB.DBOPEN(10, 1));

			final LIBDBOB.RelayExecutor relay = LIBDBOB.createRelayExecutorForCurrentSession();
			ExecutorService callers = Executors.newFixedThreadPool(2);
			List<Future<BinInterval>> calls = new ArrayList<Future<BinInterval>>();
			for (int i = 1; i <= 2; i++) {
				final int n = i;
				calls.add(callers.submit(() -> LIBDBOB.DBGTIN(n, 500, relay)));
			}
			// both calls reached the relay, though neither reply could be read
			assertEquals(2, relay.hostExecution(2));
			for (Future<BinInterval> call : calls) {
				try {
					call.get();
					fail("an unreadable interval");
				} catch (ExecutionException e) {
					assertTrue(e.getCause() instanceof FDException);
				}
			}
			callers.shutdown();
			LIBDBOB.DBCLOS();
		} finally {
			// The manager is static and shared, so it is put back even when an assertion fails.
			AbstractLib.binaryManager = server;
		}
	}
}
