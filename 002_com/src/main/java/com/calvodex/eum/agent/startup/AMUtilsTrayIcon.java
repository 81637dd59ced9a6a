package com.calvodex.eum.agent.startup;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.util.logging.Logger;

/**
 * Messages from the agent to the user through the tray icons this process shows.
 */
public class AMUtilsTrayIcon {

	private static final Logger LOGGER = Logger.getLogger(AMUtilsTrayIcon.class.getName());

	public static void sendMessageToTray(String message) {
		LOGGER.info("Tray message : " + message);
		if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) {
			return;
		}
		for (TrayIcon icon : SystemTray.getSystemTray().getTrayIcons()) {
			icon.displayMessage(icon.getToolTip(), message, TrayIcon.MessageType.INFO);
		}
	}
}
