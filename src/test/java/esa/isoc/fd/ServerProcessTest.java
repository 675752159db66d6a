/*
 * Runs FDServer in JVMs of its own to check two things against the suite's in-JVM server. First, a
 * pool of three binaries must answer six concurrent clients with the same results as the suite's
 * server. Second, a server must save its sky-map cache when stopped, and a restarted server on the
 * same port must restore that cache for a client that keeps its FDFactory connection. Every child
 * process is torn down in a finally block through TestServer.stop, which destroys its descendants
 * before the process itself.
 */
package esa.isoc.fd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import esa.isoc.fd.sky.FDAttitude;
import esa.isoc.fd.sky.SkyBin;
import esa.isoc.fd.sky.SkyMap;
import esa.isoc.util.sky.BinInterval;
import esa.isoc.util.sky.Interval;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FDServer in processes of their own: a pool of binaries, and a server that is stopped and
 * started again.
 */
public class ServerProcessTest {

	/**
	 * Client of the suite's server on TestServer.PORT, the reference that the pooled and restarted
	 * servers must agree with.
	 */
	static FlightDynamics single;

	@BeforeClass
	public static void connect() {
		// TestServer.start launches the server only the first time in this JVM, so here it usually
		// just reconnects FDFactory.
		single = TestServer.start();
	}

	/** a copy of the stand-in, to tell the binaries of the pool by their command */
	static Path copyOfStandIn() throws Exception {
		// Copies the whole stubs/fdsoc tree into a fresh temp directory, so a binary launched from
		// the copy has that directory's path in its command line.
		Path from = Paths.get("stubs/fdsoc").toAbsolutePath(), to = Files.createTempDirectory("fdsoc");
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk lists a directory before its contents, so each directory is copied before
			// the files inside it; the root is skipped because the target directory already
			// exists.
			for (Path p : (Iterable<Path>) files::iterator) {
				if (!p.equals(from)) {
					Files.copy(p, to.resolve(from.relativize(p)), StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
		return to;
	}

	@Test
	public void poolOfBinariesAnswersConcurrentCalls() throws Exception {
		Path copy = copyOfStandIn();
		// only the numbered commands, and a locale whose decimal separator is a comma: the
		// binaries are still spoken to with dots
		Process server = TestServer.startProcess(21096, File.createTempFile("pool", ".log"), "fd.poolSize=3", "fd.command=",
				"fd.command.0=stubs/fdsoc/bin/fdsoc", "fd.command.1=" + copy + "/bin/fdsoc", "fd.forceSkymapsFromDBOB=true",
				"-Duser.language=de", "-Duser.country=DE");
		// With poolSize 3 and only commands 0 and 1 left after fd.command= removes the default,
		// the third binary is started with command 0 again, which gives the two 'stubs' and one
		// 'copy' entries expected below.
		try {
			// connect polls the RMI registry every 500 ms until the new process has bound
			// FDServer.
			final FlightDynamics pool = TestServer.connect(21096);
			// Six client threads for three binaries keep more calls in flight than there are
			// binaries.
			ExecutorService clients = Executors.newFixedThreadPool(6);
			List<Future<?>> calls = new ArrayList<Future<?>>();
			for (int i = 0; i < 6; i++) {
				// Thread i covers revolutions 1080+i to 1084+i, so neighbouring threads ask for
				// the same revolutions at the same time; thread 0 asks 1080..1084 and thread 5
				// asks 1085..1089.
				final int rev = 1080 + i;
				calls.add(clients.submit(new Callable<Void>() {
					public Void call() {
						for (int k = 0; k < 5; k++) {
							Interval span = pool.getRevInterval(rev + k);
							assertEquals(single.getRevInterval(rev + k).getStart(), span.getStart());
							Interval[] vis = pool.calcVisibility(RemoteFlightDynamicsTest.VISIBLE, rev + k);
							assertEquals(span.getEnd(), vis[0].getEnd());
							// The first argument cycles through 150..179 by revolution (1080 % 30
							// = 0 gives 150), and the quaternions must match to 1e-12 under the
							// German locale.
							FDAttitude att = new FDAttitude(150 + rev % 30, k, span.getStart(), 5 * k, FDAttitude.POSITION_ANGLE);
							assertArrayEquals(single.toQuaternion(att), pool.toQuaternion(att), 1e-12);
						}
						return null;
					}
				}));
			}
			for (Future<?> f : calls) {
				// get rethrows a failed assertion from a client thread as an ExecutionException,
				// so that failure fails the test; the 120-second timeout stops a stuck call from
				// hanging the run.
				f.get(120, TimeUnit.SECONDS);
			}
			clients.shutdown();

			// each binary of the pool started with its own command, taken in turn
			List<String> binaries = new ArrayList<String>();
			// Counts only live descendants whose command line contains FdSoc.java; the path in
			// that command line tells which tree the binary was started from.
			server.toHandle().descendants().forEach(p -> {
				String cmd = p.info().commandLine().orElse("");
				if (p.isAlive() && cmd.contains("FdSoc.java")) {
					binaries.add(cmd.contains(copy.toString()) ? "copy" : "stubs");
				}
			});
			// Sorting makes the check independent of the order in which the process handles are
			// listed.
			binaries.sort(null);
			assertEquals("[copy, stubs, stubs]", binaries.toString());

			// revolution 1080 has orbit data, but the sky map is forced to come from the DBOB
			SkyMap map = pool.getSkyMap(1080);
			int intervals = 0;
			for (SkyBin[] row : map.getSky()) {
				for (SkyBin bin : row) {
					for (BinInterval i : bin.getVisibleIntervals()) {
						assertTrue(i.getSaa() > 0);
						intervals++;
					}
				}
			}
			// More than 100 intervals shows that the DBOB map is actually filled.
			assertTrue(intervals > 100);
		} finally {
			// Runs even when an assertion fails, so no server or binary is left running.
			TestServer.stop(server);
		}
	}

	@Test
	public void stoppedServerStoresItsCacheAndTheClientReconnectsToTheNextOne() throws Exception {
		// Deletes cache files left for port 21095 by earlier runs, so the single stored zip
		// counted below comes from this run.
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		for (File f : tmp.listFiles()) {
			if (f.getName().startsWith("port-21095-")) {
				f.delete();
			}
		}
		File firstLog = File.createTempFile("first", ".log"), secondLog = File.createTempFile("second", ".log");
		// second stays null until the restart, and TestServer.stop ignores null, so the finally
		// block works whichever step fails.
		Process first = TestServer.startProcess(21095, firstLog), second = null;
		try {
			// Points FDFactory.initialize at the first process; both properties are cleared in
			// finally, so later tests are not sent to port 21095.
			System.setProperty("fd.host", "127.0.0.1");
			System.setProperty("fd.port", "21095");
			FDFactory.initialize();
			FlightDynamics client = FDFactory.getFlightDynamics();
			// Fetching revolution 500 puts one sky map into the first server's cache, the one
			// expected in the stored zip.
			SkyMap map = client.getSkyMap(500);

			try {
				TestServer.serviceEntrance(21095).stop();
			} catch (RemoteException e) {
				// the server may exit before it answers
			}
			// The stopped server must exit with status 0 within 60 seconds and leave exactly one
			// port-21095 sky-map cache zip in the temp directory.
			assertTrue(first.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, first.exitValue());
			File[] stored = tmp.listFiles((d, name) -> name.matches("port-21095-ISOC-skymap-cache_.*\\.zip"));
			assertEquals(1, stored.length);

			// The same client object is used after the restart, so the next call shows that it
			// reaches the new process on the same port.
			second = TestServer.startProcess(21095, secondLog);
			assertEquals(single.getRevInterval(500).getStart(), client.getRevInterval(500).getStart());
			// The restart log must report restoring revolution 500 only, and the following
			// getSkyMap must come from that cache with the same first interval in bin RA 140, Dec
			// 0 as before the stop.
			assertTrue(TestServer.read(secondLog).contains("Restored 1 skymaps (500-500)"));
			SkyMap restored = client.getSkyMap(500);
			assertTrue(TestServer.read(secondLog).contains("Returning cached SkyMap for rev. 500"));
			assertEquals(map.getBin(140.0, 0.0).getVisibleIntervals()[0].getStart(), restored.getBin(140.0, 0.0).getVisibleIntervals()[0].getStart());
		} finally {
			System.clearProperty("fd.host");
			System.clearProperty("fd.port");
			TestServer.stop(first);
			TestServer.stop(second);
			// Reconnects FDFactory to the suite's server for the classes that run later; start
			// does not launch it a second time.
			TestServer.start();
		}
	}
}
