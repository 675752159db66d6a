package esa.isoc.fd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The servers of the tests: the suite's FDServer in this JVM (single binary, the stand-in of
 * stubs/fdsoc) and FDServer processes started as the README starts them.
 */
public class TestServer {

	public static final int PORT = 21099;

	/**
	 * Read and set only under the class lock of start.
	 */
	private static boolean started;

	/**
	 * Starts the suite's server once, as FDServer.main does, and connects FDFactory to it.
	 */
	public static synchronized FlightDynamics start() {
		if (!started) {
			// Stored caches of this port are deleted so the server starts empty, not with those of
			// an earlier run.
			for (File f : new File(System.getProperty("java.io.tmpdir")).listFiles()) {
				if (f.getName().startsWith("port-" + PORT + "-")) {
					f.delete();
				}
			}
			// Changed in the shared FDProperties before FDServer.main, which reads them there.
			Properties p = FDProperties.getInstance().getProperties();
			p.setProperty("fd.port", String.valueOf(PORT));
			p.setProperty(FDServer.FD_SKYMAP_DBOB_PREVIEW_ENABLED_PROPERTY_KEY, "false");
			p.setProperty(FDServer.FD_SKYMAP_ORBITA_INCLUDE_PARTIAL_PROPERTY_KEY, "true");
			p.setProperty("fd.dbob.10x10.version", "2:1");
			FDServer.main(new String[0]);
			started = true;
		}
		// On every call, because some tests point FDFactory at other servers.
		FDFactory.setSleep(500);
		FDFactory.initialize("127.0.0.1", PORT);
		return FDFactory.getFlightDynamics();
	}

	/**
	 * Starts FDServer in a process of its own, with fd.properties (first on the classpath)
	 * changed by the given key=value settings (key= removes the key, -D... are options of the
	 * JVM); its output goes to the log file.
	 */
	public static Process startProcess(int port, File log, String... settings) throws IOException {
		Properties p = new Properties();
		InputStream in = TestServer.class.getClassLoader().getResourceAsStream("fd.properties");
		try {
			p.load(in);
		} finally {
			in.close();
		}
		p.setProperty("fd.port", String.valueOf(port));
		List<String> jvm = new ArrayList<String>();
		for (String s : settings) {
			// -D settings go before the main class, so they are options of the JVM.
			if (s.startsWith("-D")) {
				jvm.add(s);
			} else if (s.endsWith("=")) {
				// "key=" removes the key, e.g. "fd.command=" drops fd.command; a value can
				// therefore never be empty.
				p.remove(s.substring(0, s.length() - 1));
			} else {
				// Split at the first '=', so the value may contain more '='.
				p.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
			}
		}
		// A new directory, put first on the classpath, so this fd.properties is found before the
		// one of the test classpath.
		File conf = Files.createTempDirectory("fdconf").toFile();
		OutputStream out = new FileOutputStream(new File(conf, "fd.properties"));
		try {
			p.store(out, null);
		} finally {
			out.close();
		}
		jvm.add("esa.isoc.fd.FDServer");
		return java(log, conf.getPath(), jvm.toArray(new String[0]));
	}

	/** runs a main class of the test classpath, with the given classpath entry first */
	public static Process java(File log, String firstOnClasspath, String... mainAndArgs) throws IOException {
		// Under surefire, java.class.path may not list the test classpath;
		// surefire.test.class.path does when set.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> cmd = new ArrayList<String>();
		Collections.addAll(cmd, "java", "-Djava.rmi.server.hostname=127.0.0.1", "-cp", firstOnClasspath + File.pathSeparator + cp);
		Collections.addAll(cmd, mainAndArgs);
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
	}

	/** waits for the FDServer binding of a server and gives a client of it */
	public static FlightDynamics connect(int port) throws Exception {
		// Gives up after 122 failed lookups with 121 pauses of 500 ms, about 60.5 s.
		for (int i = 0;; i++) {
			try {
				return new FlightDynamicsImpl((RemoteFlightDynamics) Naming.lookup("rmi://127.0.0.1:" + port + "/FDServer"));
			} catch (Exception e) {
				if (i > 120) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	public static ServiceEntrance serviceEntrance(int port) throws Exception {
		return (ServiceEntrance) Naming.lookup("rmi://127.0.0.1:" + port + "/" + FDServer.SERVICE_ENTRANCE_NAME);
	}

	public static void stop(Process process) {
		if (process != null) {
			// Children first, so binaries started by the server do not outlive it; destroy does
			// not wait for exit.
			process.descendants().forEach(ProcessHandle::destroy);
			process.destroy();
		}
	}

	/** waits until the text holds the expected part */
	public static boolean waitFor(java.util.function.Supplier<String> text, String expected, int seconds) throws InterruptedException {
		// Polls every 100 ms: seconds * 10 tries, e.g. 10 s gives 100.
		for (int i = 0; i < seconds * 10; i++) {
			if (text.get().contains(expected)) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	public static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			// A missing or unreadable file reads as empty, so waitFor keeps polling.
			return "";
		}
	}

	/** collects the messages logged in this JVM while it is attached to the root logger */
	public static class LogCapture extends AppenderSkeleton {

		/**
		 * Appends can come from several threads of the server; StringBuffer synchronizes them.
		 */
		private final StringBuffer messages = new StringBuffer();

		public LogCapture() {
			Logger.getRootLogger().addAppender(this);
		}

		@Override
		protected void append(LoggingEvent event) {
			messages.append(event.getRenderedMessage()).append('\n');
		}

		public String text() {
			return messages.toString();
		}

		@Override
		public void close() {
			Logger.getRootLogger().removeAppender(this);
		}

		@Override
		public boolean requiresLayout() {
			return false;
		}
	}
}
