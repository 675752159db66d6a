package esa.isoc.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * A change of the binary's data files clears the caches that depend on them. The server looks
 * at the files again 5 minutes after it last did, so this test waits that long.
 */
public class DataFileChangeTest {

	@Test
	public void editedDataFilesClearTheCaches() throws Exception {
		// The server runs on a copy because the test edits the data files.
		Path standIn = ServerProcessTest.copyOfStandIn();
		Process server = TestServer.startProcess(21094, File.createTempFile("datafiles", ".log"),
				"fd.command=" + standIn + "/bin/fdsoc", "isocx.fdDataDir=" + standIn + "/data");
		try {
			FlightDynamics fd = TestServer.connect(21094);
			// The 5 minutes are counted from here, just before the first calls fill the caches.
			long checked = System.currentTimeMillis();
			assertEquals(1, fd.calcVisibility(RemoteFlightDynamicsTest.VISIBLE, 1080).length);
			assertTrue(fd.isRevolutionInEclipseSeason(440));

			// orbit data up to revolution 1034 only, and no eclipse in March 2025
			Files.write(standIn.resolve("data/orbita"), "9766.0 9800.0\n".getBytes());
			Path eclip = standIn.resolve("data/eclip");
			// Drops every whole line that starts with "1 ", newline included.
			Files.write(eclip, new String(Files.readAllBytes(eclip)).replaceAll("(?m)^1 .*\n", "").getBytes());
			TestServer.serviceEntrance(21094).killBinary();
			// The check is not due yet, so the old answer still comes from the cache.
			assertEquals("cached", 1, fd.calcVisibility(RemoteFlightDynamicsTest.VISIBLE, 1080).length);

			// Sleeps until 305 s after the first calls: 5 minutes plus a 5 s margin. max(0, ...)
			// keeps Thread.sleep from getting a negative value.
			Thread.sleep(Math.max(0, checked + 305 * 1000 - System.currentTimeMillis()));
			assertFalse(fd.isRevolutionInEclipseSeason(440));
			try {
				// Revolution 1080 is now past the shortened orbit data.
				fd.calcVisibility(RemoteFlightDynamicsTest.VISIBLE, 1080);
				fail("visibility from the old orbit data");
			} catch (FDException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("CCHKCN: Revolution index too late"));
			}
		} finally {
			TestServer.stop(server);
		}
	}
}
