/*
 * Serves ServerHealthCheckFilter from an embedded Jetty on a free port, with system properties
 * naming the soft-kill file, a failing upstream b and a 200 ms metrics interval. The tests flip
 * the static GridService.isStarted and create or delete the soft-kill file, then poll the endpoint
 * until its answer changes. This shared static state makes the tests depend on each other's
 * settings. A further test reads the gRPC metrics stream from HealthCheckMetrics.
 */
package com.zoho.sas.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.server.GridService;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.google.protobuf.Empty;
import com.zoho.grpc.ServerBuilder;
import com.zoho.sas.appserver.HealthCheckMetrics;
import com.zoho.sas.grpc.appserver.Health;
import com.zoho.sas.grpc.appserver.HealthCheckMetricsServiceGrpc;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Iterator;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The health endpoint (ServerHealthCheckFilter on /_app/health/*) and the gRPC health stream. */
class HealthCheckTest {

	static Server jetty;
	static File softkill;
	static int port;
	/**
	 * The expected healthy line, code plus first body line, worked out once in start().
	 */
	static String ok;

	@BeforeAll
	static void start() throws Exception {
		// Only the path is chosen here. The file is created later in a test, and its existence is
		// what turns health off.
		softkill = new File(Files.createTempDirectory("softkill").toFile(), "server.softkill");
		System.setProperty("production", "true");
		System.setProperty("at.softkill.file", softkill.getPath());
		// With this set to false, the upstream check /_app/health/b is expected to answer 503.
		System.setProperty("app.health.b", "false");
		System.setProperty("sas.appserver.health.metrics.interval.ms", "200");
		GridService.localAddress = "192.0.2.1";
		// Port 0 lets Jetty bind any free port. The real port is read only after start().
		jetty = new Server(0);
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.addFilter(ServerHealthCheckFilter.class, "/_app/health/*", EnumSet.of(DispatcherType.REQUEST));
		jetty.setHandler(ctx);
		jetty.start();
		port = jetty.getURI().getPort();
		// 200 on a writable master grid, else 300
		ok = ((!Configuration.isAppReadOnly && SiteReplicationUtil.isMasterGrid()) ? ServerHealthCheckFilter.RW_AVAILABLE_CODE : ServerHealthCheckFilter.RO_AVAILABLE_CODE) + " sastrue";
	}

	@AfterAll
	static void stop() throws Exception {
		jetty.stop();
		System.clearProperty("production");
	}

	/**
	 * Error bodies come from getErrorStream for codes of 400 and above, because getInputStream
	 * throws for those. The result is the code and the first body line, such as "503 sasfalse".
	 */
	private static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		int code = c.getResponseCode();
		byte[] body = (code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
		return code + " " + new String(body).split("\n")[0];
	}

	@Test
	void healthFollowsStartSoftkillAndUpstreams() throws Exception {
		// Not started: a plain request gets 503, while te_internalcheck=true still answers as
		// healthy.
		GridService.isStarted = false;
		assertEquals("503 sasfalse", get("/_app/health"));
		assertEquals(ok, get("/_app/health?te_internalcheck=true"));
		GridService.isStarted = true;
		assertEquals(ok, get("/_app/health"));
		assertEquals(ok, get("/_app/health/a"));
		assertEquals("503 sasfalse", get("/_app/health/b"));

		// Waits longer than the 200 ms interval before creating the file.
		Thread.sleep(300);
		Files.createFile(softkill.toPath());
		assertTrue(waitFor("503 sasfalse"), "soft-killed server still reported healthy");
		// An internal check still answers healthy while the server is soft-killed.
		assertEquals(ok, get("/_app/health?internalcheck=true"));
		Files.delete(softkill.toPath());
		assertTrue(waitFor(ok), "server stayed down after the softkill file went");
	}

	@Test
	void softkillFileNamedWithoutAFolderIsWatched() throws Exception {
		// A bare name with no folder is resolved against the working directory, and nanoTime keeps
		// it unique per run.
		File bare = new File("health-" + System.nanoTime() + ".softkill");
		System.setProperty("at.softkill.file", bare.getName());
		SoftkillWatcher watcher = new SoftkillWatcher(200, 503);
		try {
			Thread.sleep(300);
			Files.createFile(bare.toPath());
			// Polls up to 100 times at 100 ms, about 10 seconds, for the watcher to notice the
			// file.
			for (int i = 0; i < 100 && !watcher.isKilled(); i++) {
				Thread.sleep(100);
			}
			assertTrue(watcher.isKilled(), "soft-kill file in the working folder was not seen");
		} finally {
			watcher.stop();
			Files.deleteIfExists(bare.toPath());
			// Restores the path that the other tests in this class use.
			System.setProperty("at.softkill.file", softkill.getPath());
		}
	}

	/**
	 * Polls /_app/health up to 100 times, 100 ms apart, and reports false if the expected line
	 * never appears within about 10 seconds.
	 */
	private static boolean waitFor(String expected) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (expected.equals(get("/_app/health"))) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	void streamReportsHealthAndLoadBalancerChecks() throws Exception {
		int grpcPort;
		// Finds a free port by binding and closing a socket, so the gRPC server can bind it next.
		try (ServerSocket s = new ServerSocket(0)) {
			grpcPort = s.getLocalPort();
		}
		io.grpc.Server grpc = ServerBuilder.newSimpleServerBuilder(grpcPort).addService(new HealthCheckMetrics()).build().start();
		ManagedChannel ch = ManagedChannelBuilder.forAddress("127.0.0.1", grpcPort).usePlaintext().build();
		try {
			GridService.isStarted = true;
			get("/_app/health");
			Iterator<Health> stream = HealthCheckMetricsServiceGrpc.newBlockingStub(ch).streamMetrics(Empty.getDefaultInstance());
			Health h = stream.next();
			assertTrue(h.getCurrentHealth());
			assertTrue(h.getLbChecksList().stream().anyMatch(c -> c.getIp().equals("127.0.0.1") && c.getLbCheckCounter() > 0));
			assertTrue(h.getServerStartupTime() > 0);
			GridService.isStarted = false;
			// Reads stream updates until one reports unhealthy after isStarted is cleared. This
			// blocks with no limit of its own.
			while (h.getCurrentHealth()) {
				h = stream.next();
			}
		} finally {
			ch.shutdownNow();
			grpc.shutdownNow();
		}
	}
}
