/*
 * Registers two batch scripts from the process's working directory under the current user's Run
 * key so Windows starts them at logon, with localized names as the registry value names. I18NAPI
 * must be initialized before the commands are built, which is why main does that first.
 */
package com.zoho.databridge.desktop;

import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.databridge.desktop.i18n.I18NAPI;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;

/*
  This class adds the tray icon and the databridge server to the Windows startup registry (HKCU Run key).
 */
public class StartUp {
	public static final String MODULE = "StartUp";

	public static void main(String[] args) throws Exception {
		I18NAPI.initialize();
		addTrayIconToWindowsStartUp();
		addDatabridgeToWindowsStartUp();
	}

	
	private static void addTrayIconToWindowsStartUp() throws IOException {
		try {
			String command = "REG ADD HKCU\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run /v "
					+ I18NAPI.g("zdbge.product.name.startup.key") + " /t REG_SZ /d \""
					+ FileSystems.getDefault().getPath("").toAbsolutePath() + File.separator
					+ "StartDesktopTrayIcon.bat\"";
			// The REG process is started but not awaited and its output is not read, so the fixed
			// two-second sleep is what spaces the two registrations apart.
			Runtime.getRuntime().exec(command);
			Thread.sleep(2000);
		} catch (InterruptedException re) {
			// An interrupted sleep is only logged, because the registry command has already been
			// launched by then.
			ZDBLoggerUtil.logErrorMessage(MODULE, re);
		}
	}
	private static void addDatabridgeToWindowsStartUp() throws IOException {
		try {
			String command = "REG ADD HKCU\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run /v "
					+ I18NAPI.g("zdbge.databridge.application.name.startup.key") + " /t REG_SZ /d \""
					+ FileSystems.getDefault().getPath("").toAbsolutePath() + File.separator
					+ "StartServerStartUp.bat\"";
			Runtime.getRuntime().exec(command);
			Thread.sleep(2000);
		} catch (InterruptedException re) {
			ZDBLoggerUtil.logErrorMessage(MODULE, re);
		}
	}
}
