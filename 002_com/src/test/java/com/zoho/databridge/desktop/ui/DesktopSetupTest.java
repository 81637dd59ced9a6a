package com.zoho.databridge.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calvodex.eum.agent.ZSDatabridgeServerInterface;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.Util;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.accounts.AccountsServer;
import stubs.agentapi.AgentApiServer;
import stubs.push.MessagingServer;

/**
 * The desktop bridge on a display (Xvfb): device sign-in, portal list, setup, overview.
 */
class DesktopSetupTest {

	@TempDir
	static Path dir;
	/**
	 * Captured at class load, before the test changes user.dir, so restore can put it back.
	 */
	static String userDir = System.getProperty("user.dir");

	@AfterAll
	static void restore() {
		System.setProperty("user.dir", userDir);
	}

	@Test
	void signsInListsPortalsSetsUpBridgeAndShowsOverview() throws Exception {
		// Without DISPLAY the test is skipped, not failed.
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (Xvfb)");
		AgentApiServer api = new AgentApiServer(0, dir.resolve("api").toFile()).start();
		System.setProperty("stub.keystore", dir.resolve("push.p12").toString());
		System.setProperty("stub.truststore", api.getTrustStore().getPath());
		MessagingServer push = MessagingServer.start(0, 0);
		api.trustInThisJvm();
		AccountsServer accounts = new AccountsServer(0).start();
		System.setProperty("dms.server", "localhost:" + push.getPort());
		// The portal combo box must later list exactly these two names, in this order.
		System.setProperty("portals", "acme,beta");

		File home = dir.resolve("home").toFile();
		FileUtils.copyDirectory(new File("002_com/home"), home);
		File props = new File(home, "conf/databridge.properties");
		Files.writeString(props.toPath(), Files.readString(props.toPath()).replace("https://localhost:8443", api.getUrl())
				.replace("http://127.0.0.1:8768", "http://127.0.0.1:" + accounts.getPort()));
		// Both paths are set before the UI thread starts; eum.home gets a trailing separator.
		System.setProperty("user.dir", home.getPath());
		System.setProperty("eum.home", home.getPath() + File.separator);
		// The state PostInstallationHandler leaves after installing: not signed in, not registered.
		ServerAgentConstants.setDbProps(Util.getFileAsProperties(props.getPath()));
		Properties installed = new Properties();
		installed.setProperty("AGENTUID", "ZOHOREPORTS");
		// This value equals DesktopMain's NOT_REGISTERED.
		installed.setProperty("MONAGENTID", "ZOHOREPORTS");
		ServerAgentConstants.setAgentConfig(installed);

		Thread ui = new Thread(() -> {
			try {
				new ZSDatabridgeServerInterface().startServer(new String[0]);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// A daemon thread does not hold the test JVM open if the UI never returns.
		ui.setDaemon(true);
		ui.start();

		String link = waitFor(() -> ((TextField) node("#urlTextField")).getText());
		// Requests the link shown on the sign-in page, as a user would open it in a browser; the
		// page then moves on to setup.
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(link)).build(), HttpResponse.BodyHandlers.ofString());

		JFXComboBox<String> portals = waitFor(() -> {
			JFXComboBox<String> box = (JFXComboBox<String>) node("#selectPortal");
			// Returns null while the list is empty, so waitFor keeps asking.
			return box.getItems().isEmpty() ? null : box;
		});
		assertEquals(List.of("acme", "beta"), fx(() -> List.copyOf(portals.getItems())));
		// Choosing the portal, typing the name and pressing save all happen in one FX call, so
		// they run in this order.
		fx(() -> {
			portals.setValue("beta");
			((TextField) node("#databridgeName")).setText("bridge-one");
			((JFXButton) node("#saveSetup")).fire();
			return null;
		});
		// false is mapped to null, because waitFor stops only on a non-null answer.
		waitFor(() -> "bridge-one".equals(((Text) node("#dbgeNameVal")).getText()) ? true : null);
		// Registration must go to the beta workspace that was chosen, carrying the name that was
		// typed.
		JSONObject agent = new JSONObject(api.getReceived("/workspace/beta/dataprep/agents").get(0).params.get("input_data")).getJSONObject("agent");
		assertEquals("bridge-one", agent.getString("displayname"));

		fx(() -> {
			((JFXButton) node("#doneSummary")).fire();
			return null;
		});
		// null until the overview's email Text node exists.
		assertEquals("user@localhost", waitFor(() -> node("#userEmail") instanceof Text ? ((Text) node("#userEmail")).getText() : null));
		assertTrue(waitFor(() -> ((Text) node("#dbgeStatusVal")).getText()).matches("Active|Inactive"));
		assertEquals("bridge-one", fx(() -> ((Text) node("#dbgeNameVal")).getText()));

		// The bridge's own start opens the overview of the registered bridge: its start time is set,
		// then the window is built without the UI library failing.
		String started = ServerAgentConstants.getAgentConfigFromFile().getProperty("START_TIME");
		new File(home, "logs").mkdirs();
		new File(home, "logs/zragent.lck").createNewFile();
		ProcessBuilder start = new ProcessBuilder("sh", "StartServer.sh").directory(home).inheritIO();
		start.environment().put("AGENT_CP", System.getProperty("java.class.path"));
		start.environment().put("AGENT_OPTS", "-Djavax.net.ssl.trustStore=" + api.getTrustStore() + " -Djavax.net.ssl.trustStorePassword=changeit");
		// The script must exit with 0; the bridge it starts is then observed through START_TIME
		// and stdout.
		assertEquals(0, start.start().waitFor());
		try {
			waitFor(() -> {
				String now = ServerAgentConstants.getAgentConfigFromFile().getProperty("START_TIME");
				// Stays null until START_TIME is set and differs from the value read before the
				// start.
				return now == null || now.equals(started) ? null : now;
			});
			Thread.sleep(2000);
			assertFalse(Files.readString(home.toPath().resolve("logs/stdout.txt")).contains("InaccessibleObjectException"));
		} finally {
			// In finally, so the started bridge is stopped even when an assertion above fails.
			new ProcessBuilder("sh", "StopServer.sh").directory(home).start().waitFor();
		}
		accounts.stop();
	}

	/** The node with the given id in the shown window, or null. */
	static Node node(String selector) {
		for (Window window : Window.getWindows()) {
			// Windows without a scene are skipped; the first window holding the selector wins, and
			// the lookup is meant to run inside fx on the FX thread.
			Node node = window.getScene() == null ? null : window.getScene().lookup(selector);
			if (node != null) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Runs one call on the FX thread and waits at most 30 s; Throwable is passed on as well, so
	 * get throws ExecutionException for any failure and TimeoutException when the call never
	 * finishes.
	 */
	static <T> T fx(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	/** Asks on the FX thread every half second until the answer is not null (or an error). */
	static <T> T waitFor(Callable<T> call) throws Exception {
		for (int i = 0; i < 120; i++) {
			// It sleeps before each try, so the first check comes after 500 ms; 120 tries make
			// about 60 s, and a ClassCastException, NullPointerException or timeout from fx counts
			// as no answer.
			Thread.sleep(500);
			try {
				T value = fx(call);
				if (value != null) {
					return value;
				}
			} catch (Exception e) {
				// not shown yet
			}
		}
		throw new AssertionError("timed out");
	}
}
