package com.adventnet.sas.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sas.GridTestHome;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** G8 propagation from the watched file: newer lines run oldest first, once. */
class PropagationWatcherTest {

	@Test
	void newerLinesRunInOrderOnce() throws Exception {
		GridTestHome.init();
		File home = Files.createTempDirectory("apphome").toFile();
		File dir = new File(home, "dad/AdventNet/Sas");
		dir.mkdirs();
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getAbsolutePath());
		PropagationWatcherService watcher;
		try {
			watcher = new PropagationWatcherService();
		} finally {
			System.setProperty("user.home", userHome);
		}
		List<String> seen = new ArrayList<>();
		Propagator.register(Propagator.PropagationType.REDIS_TLS_PORT_PROPAGATION, (l, s) -> seen.add(l + "/" + s));
		long now = System.currentTimeMillis();
		Files.writeString(new File(dir, "propagation.lock").toPath(), "sig-1-2-3\n");
		Files.writeString(new File(dir, "propagation.properties").toPath(), (now - 60000) + "#REDIS_TLS_PORT_PROPAGATION#1\n"
				+ (now + 1) + "#REDIS_TLS_PORT_PROPAGATION#12,ab\n" + (now + 2) + "#NO_SUCH_TYPE#5\n" + (now + 3) + "#REDIS_TLS_PORT_PROPAGATION#7\n");
		watcher.onCreate();
		watcher.onCreate();
		assertEquals(List.of("[12]/[ab]", "[7]/null"), seen);
	}
}
