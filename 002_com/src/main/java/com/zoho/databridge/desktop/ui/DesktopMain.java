/*
 * Runs the data bridge's JavaFX window and picks one of three screens at start: device sign-in
 * when no refresh token is stored, setup when the monitor agent id still equals NOT_REGISTERED,
 * otherwise the agent's communication service plus the overview. The static initialize reloads
 * both property sets, sets the ticket URL and applies the proxy. Sign-in polls on a daemon thread
 * and returns to the FX thread with Platform.runLater before it changes the scene. The proxy
 * helpers change JVM-wide system properties and the default Authenticator, so they affect every
 * HTTP connection in the process, not only this window's.
 */
package com.zoho.databridge.desktop.ui;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.databridge.desktop.i18n.I18NAPI;
import com.zoho.zr.agent.communication.ZRAgentCommunicationService;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Properties;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.json.JSONObject;

/**
 * The desktop window of the data bridge. A first start signs the user in (device sign-in), then
 * shows the setup page (portal and bridge name); once the bridge is registered it shows the
 * overview and runs the agent's communication service in this process.
 */
public class DesktopMain extends Application {

	/**
	 * Tag passed to ZDBLoggerUtil with every error logged in this class.
	 */
	private static final String MODULE = "DESKTOP";
	/**
	 * start reads a MONAGENTID equal to this value as "not registered yet" and shows the setup
	 * page.
	 */
	private static final String NOT_REGISTERED = "ZOHOREPORTS";
	/** Seconds between device sign-in polls when the accounts server names none. */
	private static final int DEFAULT_POLL_INTERVAL = 5;

	/**
	 * Loaded when the class is initialized and loaded again by initialize; the sign-in poller
	 * reads CUSTOMERID from this shared static object after each poll.
	 */
	public static Properties agentProps = ServerAgentConstants.getAgentConfig();
	public static Properties dbProps = ServerAgentConstants.getDcProps();

	public static void initialize() throws Exception {
		agentProps = ServerAgentConstants.getAgentConfig();
		dbProps = ServerAgentConstants.getDcProps();
		I18NAPI.initialize();
		// The agent setting wins over the data-center one; for example, with accounts.url only in
		// the data-center properties, that value is used, and with neither set the ticket URL
		// property is left unchanged.
		String accountsUrl = agentProps.getProperty("accounts.url", dbProps.getProperty("accounts.url"));
		if (accountsUrl != null) {
			System.setProperty("zoho.iam.ticket.url", accountsUrl);
		}
		initializeProxy();
	}

	public static void main(String[] args) {
		// A null argument array is replaced by an empty one before it reaches launch.
		launch(DesktopMain.class, args == null ? new String[0] : args);
	}

	@Override
	public void start(Stage stage) throws Exception {
		stage.initStyle(StageStyle.UNDECORATED);
		stage.setTitle(I18NAPI.g("zdbge.product.name"));
		stage.getIcons().add(new Image(DesktopMain.class.getResource("icons/databridge.png").toString()));
		// The branches are checked in order, so a missing or empty token leads to sign-in even
		// when the bridge looks registered.
		String refreshToken = ServerAgentConstants.getCustomerID();
		if (refreshToken == null || refreshToken.isEmpty()) {
			showSignIn(stage);
		} else if (NOT_REGISTERED.equals(ServerAgentConstants.getMonAgentID())) {
			showSetup(stage);
		} else {
			// The communication service is started in this JVM before the overview is built;
			// launchDesktopUI gets null for the setup controller.
			new ZRAgentCommunicationService().startServer(new String[0]);
			launchDesktopUI(stage, getHostServices(), null);
		}
	}

	/**
	 * Starts a device sign-in, shows where to approve it and polls the accounts server until the
	 * credentials arrive; then moves on to the setup page.
	 */
	private void showSignIn(Stage stage) throws Exception {
		// The data-center switch runs before LoginUtil.init starts the device sign-in.
		LoginUtil.handleDCSwitch(dbProps.getProperty("user_location"));
		JSONObject init = LoginUtil.init();
		FXMLLoader loader = new FXMLLoader(DesktopMain.class.getResource("signin.fxml"));
		Parent root = loader.load();
		SignInGuide guide = loader.getController();
		guide.setUrlTextField(init.optString("verification_url"));
		stage.setScene(new Scene(root));
		stage.show();
		// device_code is required, and getString throws if the reply lacks it, although the page
		// is already shown; verification_url falls back to an empty text and interval falls back
		// to DEFAULT_POLL_INTERVAL.
		String deviceCode = init.getString("device_code");
		int interval = init.optInt("interval", DEFAULT_POLL_INTERVAL);
		Thread poller = new Thread(() -> {
			while (true) {
				try {
					// The thread sleeps before each poll, so with interval 5 the polls come about
					// 5, 10, 15 seconds after the page appears; a failed poll is logged and the
					// loop goes on.
					Thread.sleep(interval * 1000L);
					LoginUtil.pollInit(deviceCode);
					// The loop ends only when the shared agentProps holds a non-empty CUSTOMERID
					// after a poll.
					String token = agentProps.getProperty("CUSTOMERID");
					if (token != null && !token.isEmpty()) {
						break;
					}
				} catch (Exception e) {
					ZDBLoggerUtil.logErrorMessage(MODULE, e);
				}
			}
			// showSetup builds and sets a scene, so it is handed to the FX application thread.
			Platform.runLater(() -> {
				try {
					showSetup(stage);
				} catch (Exception e) {
					ZDBLoggerUtil.logErrorMessage(MODULE, e);
				}
			});
		}, "SignInPoll");
		// A daemon thread does not keep the JVM alive when the window closes while sign-in is
		// still pending.
		poller.setDaemon(true);
		poller.start();
	}

	private void showSetup(Stage stage) throws Exception {
		FXMLLoader loader = new FXMLLoader(DesktopMain.class.getResource("setup.fxml"));
		Parent root = loader.load();
		SetupController controller = loader.getController();
		controller.setHostServices(getHostServices());
		stage.setScene(new Scene(root));
		stage.show();
		controller.setData();
	}

	/**
	 * Shows the overview on the given stage and keeps its status badge current.
	 */
	public void launchDesktopUI(Stage stage, HostServices hostServices, SetupController setupController) throws Exception {
		FXMLLoader loader = new FXMLLoader(DesktopMain.class.getResource("main.fxml"));
		Parent root = loader.load();
		MainController controller = loader.getController();
		controller.setHostServices(hostServices);
		controller.setAgentStartTime();
		controller.setOverviewData();
		// The Timeline fires on the FX thread, so updateStatusBadge may change nodes directly; the
		// first refresh comes after 30 seconds, and nothing here stops the timeline.
		Timeline refresh = new Timeline(new KeyFrame(Duration.seconds(30), e -> controller.updateStatusBadge()));
		refresh.setCycleCount(Timeline.INDEFINITE);
		refresh.play();
		stage.setScene(new Scene(root));
		stage.show();
	}

	/**
	 * Opens an application-modal dialog without waiting for it to close; a failure while loading
	 * the dialog is logged and not thrown.
	 */
	public void showMessageBox(String header, String message) {
		try {
			FXMLLoader loader = new FXMLLoader(DesktopMain.class.getResource("messagebox.fxml"));
			Parent root = loader.load();
			MessageBoxController controller = loader.getController();
			controller.setError(header, message);
			Stage stage = new Stage(StageStyle.UNDECORATED);
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setScene(new Scene(root));
			stage.show();
		} catch (Exception e) {
			ZDBLoggerUtil.logErrorMessage(MODULE, e);
		}
	}

	/** Routes HTTP(S) through the proxy of the agent settings, when one is set. */
	public static void initializeProxy() {
		if (!ServerAgentConstants.isProxyNeeded()) {
			return;
		}
		// HTTP and HTTPS both get the same host and port.
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", ServerAgentConstants.getProxyHost());
			System.setProperty(scheme + ".proxyPort", ServerAgentConstants.getProxyPort());
		}
		String user = ServerAgentConstants.getProxyUser();
		if (user != null && !user.isEmpty()) {
			String pwd = ServerAgentConstants.getProxyPwd();
			// The password is read once, here, so a changed proxy password takes effect only after
			// initializeProxy runs again.
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					// Only proxy challenges are answered; a server asking for credentials gets
					// null.
					return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(user, pwd.toCharArray()) : null;
				}
			});
		}
	}

	/** Drops the proxy set by initializeProxy. */
	public static void reInitializeProxy() {
		for (String scheme : new String[] { "http", "https" }) {
			System.clearProperty(scheme + ".proxyHost");
			System.clearProperty(scheme + ".proxyPort");
		}
		// Clears whichever default Authenticator is set, even one that initializeProxy did not
		// install.
		Authenticator.setDefault(null);
	}

	/**
	 * Matches a substring of the lower-cased os.name; when the property is missing, the empty
	 * fallback makes isWindows, isMac and isUnix all return false.
	 */
	public static boolean isWindows() {
		return osName().contains("win");
	}

	public static boolean isMac() {
		return osName().contains("mac");
	}

	public static boolean isUnix() {
		String os = osName();
		// For example, "Linux" becomes "linux", which contains "nux".
		return os.contains("nix") || os.contains("nux") || os.contains("aix");
	}

	private static String osName() {
		return System.getProperty("os.name", "").toLowerCase();
	}
}
