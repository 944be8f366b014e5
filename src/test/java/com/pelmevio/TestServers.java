package com.pelmevio;

import com.pelmevio.util.GTConstants;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

// Starts the stand-ins of stubs/ once per JVM on free ports, with a copy of stubs/data, and
// points the app's server settings at them.
public class TestServers {

	/**
	 * Null until start() has run, and awaitLine resolves against it.
	 */
	public static Path dataDir;
	static int udpPort, tcpPort, httpPort;

	public static synchronized void start() throws Exception {
		// The marker is a system property, which lasts for the whole JVM, so later calls skip the
		// launch and only reload the values and reassign GTConstants; synchronized keeps two
		// concurrent callers from each launching a server.
		if (System.getProperty("gtserver.http") == null) {
			Path dir = Files.createTempDirectory("gtserver");
			try (Stream<Path> files = Files.walk(Paths.get("stubs/data"))) {
				for (Path p : (Iterable<Path>) files::iterator)
					if (Files.isRegularFile(p)) {
						// Relativizing keeps subfolders, e.g. stubs/data/a/b.txt becomes
						// <dir>/a/b.txt; the fresh temp folder means Files.copy never meets an
						// existing target.
						Path to = dir.resolve(Paths.get("stubs/data").relativize(p).toString());
						Files.createDirectories(to.getParent());
						Files.copy(p, to);
					}
			}
			int[] ports = {freePort(), freePort(), freePort()};
			// Uses the test's own JVM in single-source-file mode; arguments are udp, tcp and http
			// ports, then the data folder; the relative script path requires running from the
			// project root.
			final Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"stubs/GTServer.java", "" + ports[0], "" + ports[1], "" + ports[2], dir.toString())
					.redirectErrorStream(true).redirectOutput(dir.resolve("server.out").toFile()).start();
			// The child process would otherwise outlive the test JVM.
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			System.setProperty("gtserver.dir", dir.toString());
			System.setProperty("gtserver.udp", "" + ports[0]);
			System.setProperty("gtserver.tcp", "" + ports[1]);
			System.setProperty("gtserver.http", "" + ports[2]);
			// Waits up to 300 × 100 ms = 30 s; if the server never answers, start() returns anyway
			// without an error.
			for (int i = 0; i < 300 && !answers(ports[2]); i++)
				Thread.sleep(100);
		}
		dataDir = Paths.get(System.getProperty("gtserver.dir"));
		udpPort = Integer.parseInt(System.getProperty("gtserver.udp"));
		tcpPort = Integer.parseInt(System.getProperty("gtserver.tcp"));
		httpPort = Integer.parseInt(System.getProperty("gtserver.http"));
		GTConstants.phpURL = "http://127.0.0.1:" + httpPort;
		GTConstants.SERVERIP = "127.0.0.1";
		GTConstants.SERVERPORT = udpPort;
		GTConstants.tcpAddress = "127.0.0.1";
		GTConstants.tcpPort = tcpPort;
	}

	/**
	 * Port 0 lets the OS pick a free port; closing the socket releases it so the server can bind
	 * it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static boolean answers(int port) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/none").openConnection();
			// Any HTTP status, including 404 for /none, proves the server is listening; a refused
			// connection throws and yields false.
			return c.getResponseCode() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	// Waits up to 10 s for a line of the given stand-in log that contains text
	public static String awaitLine(String log, String text) throws Exception {
		// The whole file is reread on every pass, so a matching line written before the call, even
		// by an earlier test, is returned at once; null after 100 × 100 ms.
		for (int i = 0; i < 100; i++) {
			Path p = dataDir.resolve(log);
			if (Files.exists(p))
				for (String line : Files.readAllLines(p))
					if (line.contains(text))
						return line;
			Thread.sleep(100);
		}
		return null;
	}
}
