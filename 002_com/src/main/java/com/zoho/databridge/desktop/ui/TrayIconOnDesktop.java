/*
 * Entry point that waits five seconds and then, if the platform supports a system tray, adds a
 * tray icon with a two-item popup menu. DesktopMain's operating-system checks choose the icon
 * image, and the tooltip and menu labels come from I18NAPI once it is initialized. The start item
 * launches a StartServer script. The quit item launches a StopServer script with -force. Both
 * scripts are taken from the directory in the eum.home system property. Without tray support, main
 * returns and shows nothing.
 */
package com.zoho.databridge.desktop.ui;

import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.databridge.desktop.i18n.I18NAPI;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;

public class TrayIconOnDesktop
{
	public static final String MODULE = "TrayIconOnDesktop";

	public static void main(String args[]) throws Exception
	{
		try {
			// An interrupt during this wait is logged, and startup continues.
			Thread.sleep(5000);
		}catch(InterruptedException ex) {
			ZDBLoggerUtil.logErrorMessage(MODULE, ex);
		}
		if (SystemTray.isSupported())
		{
			// Must run before the I18NAPI.g lookups below for the tooltip and menu labels.
			I18NAPI.initialize();
			SystemTray tray = SystemTray.getSystemTray();
			String imagePath = null;
			// isUnix is checked before isMac, so a platform that reports both gets the Unix image.
			if(DesktopMain.isUnix()) {
				imagePath = "icons/mac-os-icon-512@2x-24.jpg";
			}else if(DesktopMain.isMac()) {
				imagePath = "icons/databridge.png";
			}else {
				imagePath = "icons/mac-os-icon-512@2x-16.jpg";
			}
			// The path has no leading slash, so getResource resolves it relative to this class's
			// package.
			URL imageUrl = TrayIconOnDesktop.class.getResource(imagePath);
			TrayIcon trayIcon = new TrayIcon(new ImageIcon(imageUrl).getImage(), I18NAPI.g("zdbge.product.name"));
			final PopupMenu menu = new PopupMenu();
			MenuItem startAgent = new MenuItem(I18NAPI.g("zdbge.setup.tray.start"));
			MenuItem QuitServer = new MenuItem(I18NAPI.g("zdbge.setup.tray.quit"));
			startAgent.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try
					{
						if(DesktopMain.isWindows()) {
							// exec only starts the script; it neither waits for it nor reads its
							// output. An IOException from launching it is logged only.
							Runtime.getRuntime().exec(new String[] { System.getProperty("eum.home") + File.separator + "StartServer.bat" });
						}else if(DesktopMain.isUnix() || DesktopMain.isMac()) {
							Runtime.getRuntime().exec(new String[] { System.getProperty("eum.home") + File.separator + "StartServer.sh" });
						}
					}
					catch (IOException ex)
					{
						ZDBLoggerUtil.logErrorMessage(MODULE, ex);
					}
				}
			});
			QuitServer.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try
					{
						if(DesktopMain.isWindows()) {
							Runtime.getRuntime().exec(new String[] { System.getProperty("eum.home") + File.separator + "StopServer.bat", "-force" });
						}else if(DesktopMain.isUnix() || DesktopMain.isMac()) {
							Runtime.getRuntime().exec(new String[] { System.getProperty("eum.home") + File.separator + "StopServer.sh", "-force" });
							// Only the Unix/Mac branch exits the JVM after starting the stop
							// script. On Windows the tray process keeps running.
							System.exit(0);
						}
					}
					catch (IOException ex)
					{
						ZDBLoggerUtil.logErrorMessage(MODULE, ex);
					}
				}
			});
			menu.add(startAgent);
			menu.addSeparator();
			menu.add(QuitServer);
			trayIcon.setPopupMenu(menu);
			try
			{
				// Any failure while adding the icon is logged, and main then returns.
				tray.add(trayIcon);
			}
			catch (Exception ex)
			{
				ZDBLoggerUtil.logErrorMessage(MODULE, ex);
			}
		}
	}
}
