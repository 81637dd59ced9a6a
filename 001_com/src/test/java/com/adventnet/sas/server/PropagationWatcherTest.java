/*
 * Points user.home at a temporary directory while the watcher class first loads, so its lock and
 * properties files live under "dad/AdventNet/Sas" there. Each test then rewrites those two files
 * and calls onCreate to make the watcher read them. A line reads "<millis>#<type
 * name>#<comma-separated values>", and handlers registered per type record what they get.
 */
package com.adventnet.sas.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sas.GridTestHome;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** G8 propagation from the watched file: newer lines run oldest first, once. */
class PropagationWatcherTest {

	static File dir;

	@BeforeAll
	static void home() throws Exception {
		GridTestHome.init();
		File home = Files.createTempDirectory("apphome").toFile();
		dir = new File(home, "dad/AdventNet/Sas");
		dir.mkdirs();
		// the watcher's files are under the user's home as it is when the class is loaded
		String userHome = System.getProperty("user.home");
		// The original user.home is put back in finally, so other tests keep their own home.
		System.setProperty("user.home", home.getAbsolutePath());
		try {
			new PropagationWatcherService();
		} finally {
			System.setProperty("user.home", userHome);
		}
	}

	@Test
	void newerLinesRunInOrderOnce() throws Exception {
		PropagationWatcherService watcher = new PropagationWatcherService();
		List<String> seen = new ArrayList<>();
		Propagator.register(Propagator.PropagationType.REDIS_TLS_PORT_PROPAGATION, (l, s) -> seen.add(l + "/" + s));
		long now = System.currentTimeMillis();
		// Each test writes a different lock content before the properties file.
		Files.writeString(new File(dir, "propagation.lock").toPath(), "sig-1-2-3\n");
		// The line a minute in the past is skipped. "12,ab" is split into a long list [12] and a
		// string list [ab], and the unknown type is dropped.
		Files.writeString(new File(dir, "propagation.properties").toPath(), (now - 60000) + "#REDIS_TLS_PORT_PROPAGATION#1\n"
				+ (now + 1) + "#REDIS_TLS_PORT_PROPAGATION#12,ab\n" + (now + 2) + "#NO_SUCH_TYPE#5\n" + (now + 3) + "#REDIS_TLS_PORT_PROPAGATION#7\n");
		watcher.onCreate();
		// Calling onCreate a second time on the same files runs nothing more.
		watcher.onCreate();
		assertEquals(List.of("[12]/[ab]", "[7]/null"), seen);
	}

	@Test
	void aLineWithABadNumberIsDroppedAndTheOthersRun() throws Exception {
		PropagationWatcherService watcher = new PropagationWatcherService();
		List<String> seen = new ArrayList<>();
		Propagator.register(Propagator.PropagationType.REDIS_POOL_REINITIALIZATION_PROPAGATION, (l, s) -> seen.add(l + "/" + s));
		long now = System.currentTimeMillis();
		Files.writeString(new File(dir, "propagation.lock").toPath(), "sig-4-5-6\n");
		Files.writeString(new File(dir, "propagation.properties").toPath(), (now + 1) + "#REDIS_POOL_REINITIALIZATION_PROPAGATION#1\n"
				+ (now + 2) + "x#REDIS_POOL_REINITIALIZATION_PROPAGATION#2\n" + (now + 3) + "#REDIS_POOL_REINITIALIZATION_PROPAGATION#99999999999999999999\n"
				+ (now + 4) + "#REDIS_POOL_REINITIALIZATION_PROPAGATION#4\n");
		watcher.onCreate();
		assertEquals(List.of("[1]/null", "[4]/null"), seen);
	}
}
