/*
 * Tests the administrative RMI interface of the suite's server, ServiceEntrance, and the LIB*
 * wrappers that call the FdSoc binary directly from this JVM. Each test acts through
 * ServiceEntrance or a wrapper and checks the effect through a FlightDynamics call, through log
 * text taken by TestServer.LogCapture, or through a log4j socket server run as a separate process.
 * All tests share the one suite server and its binary, so what they change, such as cleared caches
 * or a killed binary, is shared with other tests in the JVM.
 */
package esa.isoc.fd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import esa.isoc.fd.lib.LIBDBOB;
import esa.isoc.fd.lib.LIBORB_INT;
import esa.isoc.fd.lib.LIBSTPS;
import esa.isoc.fd.lib.SlewResult;
import esa.isoc.fd.sky.SkyBin;
import esa.isoc.util.sky.Position;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.Level;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service entrance of the suite's server, its logging, and the library wrappers that no
 * server call uses, direct to the binary of the server's JVM.
 */
public class ServiceEntranceTest {

	/**
	 * fd and se both reach the server on TestServer.PORT: fd for flight-dynamics calls, se for the
	 * administrative ones.
	 */
	static FlightDynamics fd;
	static ServiceEntrance se;

	@BeforeClass
	public static void connect() throws Exception {
		fd = TestServer.start();
		se = TestServer.serviceEntrance(TestServer.PORT);
	}

	@Test
	public void versionPropertiesAndCacheNames() throws Exception {
		assertEquals("1.0", se.getVersion());
		assertEquals(String.valueOf(TestServer.PORT), se.getProperty("fd.port"));
		// The expected list is in alphabetical order, so the check also fixes the order in which
		// getCacheNames returns the five names.
		assertEquals("[eclipse, orbitaRange, revDates, skyMap, visibility]", se.getCacheNames().toString());
	}

	@Test
	public void logLinesShowHostPortAndVersion() {
		// Formats a made-up INFO event with the appender named console and checks that its layout
		// puts host, port and version before the level; unknownhost is what that line shows for
		// this JVM.
		for (Enumeration<?> e = Logger.getRootLogger().getAllAppenders(); e.hasMoreElements();) {
			Appender a = (Appender) e.nextElement();
			if ("console".equals(a.getName())) {
				String line = a.getLayout().format(new LoggingEvent("x", Logger.getRootLogger(), Level.INFO, "hello", null));
				assertTrue(line, line.contains(" unknownhost:" + TestServer.PORT + " 1.0 INFO "));
				return;
			}
		}
		// Reached only when no appender is named console, so a missing console configuration fails
		// the test instead of passing.
		throw new AssertionError("no console appender");
	}

	@Test
	public void clearCaches() throws Exception {
		TestServer.LogCapture log = new TestServer.LogCapture();
		// A visibility request fills the visibility cache, so clearing it by name must report at
		// least one entry; (?s) lets the pattern span the many captured lines.
		fd.calcVisibility(new Position(10, 10), 1100);
		se.clearCache("visibility");
		assertTrue(log.text(), log.text().matches("(?s).*Clearing [1-9]\\d* entries from cache 'visibility'.*"));
		// Clearing every cache right afterwards finds visibility empty and also clears revDates.
		se.clearCache();
		assertTrue(log.text().contains("Clearing 0 entries from cache 'visibility'"));
		assertTrue(log.text().contains("from cache 'revDates'"));
		// Detaches the capture from the root logger; without this, later messages would keep
		// piling up in its buffer.
		log.close();
	}

	@Test
	public void cacherFillsTheRevolutionsAroundItsStartAndStops() throws Exception {
		TestServer.LogCapture log = new TestServer.LogCapture();
		// Starting at revolution 600 with one revolution back, one forward and no delay should
		// cache 599 to 601 and log that range.
		Properties p = new Properties();
		p.setProperty("cacher.startingRevolution", "600");
		p.setProperty("cacher.goback", "1");
		p.setProperty("cacher.goforward", "1");
		p.setProperty("cacher.delay", "0");
		se.startCacher(p);
		assertTrue(log.text(), TestServer.waitFor(log::text, "Revolutions 599 to 601 have been successfully cached.", 120));
		// 601 is the last revolution of that range, so the server answers it from the cache the
		// cacher filled.
		fd.getSkyMap(601);
		assertTrue(log.text().contains("Returning cached SkyMap for rev. 601"));

		// goforward -1 runs until the orbit data runs out, and the 5-minute delay keeps the cacher
		// waiting; the 10-second waits are far shorter, so stopCacher meets a cacher that has not
		// yet begun caching.
		p.setProperty("cacher.goforward", "-1");
		p.setProperty("cacher.delay", "5");
		se.startCacher(p);
		assertTrue(TestServer.waitFor(log::text, "Starting in 5 minutes, caching revolutions 599 until the Orbit data runs out.", 10));
		se.stopCacher();
		assertTrue(TestServer.waitFor(log::text, "Quiting from delayed cacher, on request", 10));
		assertTrue(TestServer.waitFor(log::text, "Cacher finished.", 10));
		log.close();
	}

	@Test
	public void killedBinaryIsStartedAgainByTheNextCall() throws Exception {
		// Finds the FdSoc child of this JVM before it is killed, so onExit can wait for that exact
		// process.
		ProcessHandle binary = ProcessHandle.current().children().filter(p -> p.info().commandLine().orElse("").contains("FdSoc")).findFirst().get();
		se.killBinary();
		// Waiting for the exit means the next call cannot reach the old binary.
		binary.onExit().get();
		// This call can only succeed if the server starts a new binary; NOON is expected to lie in
		// revolution 1080.
		assertEquals(1080, fd.getRevolutionNumber(RemoteFlightDynamicsTest.NOON));
		assertTrue(ProcessHandle.current().children().anyMatch(p -> p.isAlive() && p.info().commandLine().orElse("").contains("FdSoc")));
	}

	@Test
	public void socketAppenderSendsTheLogEvents() throws Exception {
		// The log4j SimpleSocketServer runs in its own JVM, and its config writes each received
		// message to received.log.
		File dir = java.nio.file.Files.createTempDirectory("socketlog").toFile();
		File received = new File(dir, "received.log");
		FileWriter conf = new FileWriter(new File(dir, "server.properties"));
		// The pattern %m%n keeps only the message text, one per line, so the contains checks match
		// the messages as logged.
		conf.write("log4j.rootLogger=INFO, file\nlog4j.appender.file=org.apache.log4j.FileAppender\nlog4j.appender.file.File="
				+ received.getPath() + "\nlog4j.appender.file.layout=org.apache.log4j.PatternLayout\nlog4j.appender.file.layout.ConversionPattern=%m%n\n");
		conf.close();
		// TestServer.java puts dir first on the classpath; the socket server listens on port 21560
		// and uses this config.
		Process server = TestServer.java(new File(dir, "out.log"), dir.getPath(), "org.apache.log4j.net.SimpleSocketServer", "21560",
				new File(dir, "server.properties").getPath());
		try {
			// Gives the socket server time to listen before the appender connects.
			Thread.sleep(2000);
			se.createSocketAppender("127.0.0.1", 21560);
			// Clearing the eclipse cache logs a message that must arrive through the socket within
			// 30 seconds.
			se.clearCache("eclipse");
			assertTrue(TestServer.waitFor(() -> TestServer.read(received), "Clearing eclipse cache", 30));
			assertTrue(TestServer.read(received).contains("Log4J appender for 127.0.0.1:21560 installed."));
			se.closeSocketAppender("127.0.0.1", 21560);
			assertNull(Logger.getRootLogger().getAppender("FDCC-127.0.0.1:21560"));
		} finally {
			TestServer.stop(server);
		}
	}

	@Test
	public void libraryWrappersAnswerThroughTheBinary() {
		// JD2000 turns a date into a day count and DJ2000 turns it back; 45 ms adds 0.045 / 86400
		// of a day, and 0.4 / 86400 of a day comes back as 400 ms.
		double mjd = LIBORB_INT.JD2000(RemoteFlightDynamicsTest.NOON);
		// the milliseconds are the fraction of the second, both ways
		assertEquals(mjd + 0.045 / 86400, LIBORB_INT.JD2000(new Date(RemoteFlightDynamicsTest.NOON.getTime() + 45)), 1e-9);
		assertEquals(new Date(RemoteFlightDynamicsTest.NOON.getTime() + 400), LIBORB_INT.DJ2000(mjd + 0.4 / 86400));
		// A vector of length 1e7 along the first axis comes out with the same length in its first
		// two components and zero in the third.
		double[] efs = LIBORB_INT.GJEFS(mjd, 1e7, 0, 0);
		assertEquals(1e7, Math.hypot(efs[0], efs[1]), 1e-3);
		assertEquals(0, efs[2], 0);
		double[] geo = LIBORB_INT.GEOLAT(0, 7378137, 0);
		assertArrayEquals(new double[] { 90, 0, 1e6 }, geo, 1e-6);

		// Start and target differ by one degree in the first and third angles (170 to 171
		// degrees), a slew that must take between 0 and 60 seconds and be closed-loop.
		double[] start = { Math.toRadians(170), 0, Math.toRadians(170), Math.toRadians(90) };
		double[] target = { Math.toRadians(171), 0, Math.toRadians(171), Math.toRadians(90) };
		SlewResult time = LIBSTPS.SLWTIM(mjd, start[0], start[1], start[2], start[3], target[0], target[1], target[2], target[3]);
		assertEquals(0, time.getReturnCode());
		assertTrue(time.getSlewDuration() > 0 && time.getSlewDuration() < 60);
		assertTrue(time.isClosedloop());
		assertTrue(LIBSTPS.SLWCSL(mjd, start[0], start[1], start[2], start[3], target[0], target[1], target[2], target[3]));
		// For this slew, both the under and over error values on the RA axis equal the target's
		// first angle.
		SlewResult err = LIBSTPS.SLWERR(mjd, start[0], start[1], start[2], start[3], target[0], target[1], target[2], target[3]);
		assertEquals(target[0], err.getUnderRaX(), 1e-12);
		assertEquals(target[0], err.getOverRaX(), 1e-12);

		// DBCLOS runs in finally so the DBOB does not stay open for later calls in this JVM, which
		// isOpen checks afterwards.
		LIBDBOB.DBOPEN(10, 1);
		try {
			// DBGTBN must agree with SkyBin's own index arithmetic for the same RA and Dec.
			assertArrayEquals(new int[] { SkyBin.getRaIndex(123.4, -44.4), SkyBin.getDecIndex(-44.4) }, LIBDBOB.DBGTBN(123.4, -44.4));
			// From record (500, 1, 0) with key 2, DBNEXT must give (500, 2, 0), and two DBPREV
			// calls must give (500, 35, -1); only the first three values of DBCURR are compared.
			LIBDBOB.DBSKEY(2);
			LIBDBOB.DBSETR(500, 1, 0);
			LIBDBOB.DBNEXT();
			assertArrayEquals(new int[] { 500, 2, 0 }, Arrays.copyOf(LIBDBOB.DBCURR(), 3));
			LIBDBOB.DBPREV();
			LIBDBOB.DBPREV();
			assertArrayEquals(new int[] { 500, 35, -1 }, Arrays.copyOf(LIBDBOB.DBCURR(), 3));
		} finally {
			LIBDBOB.DBCLOS();
		}
		assertFalse(LIBDBOB.isOpen());
	}
}
