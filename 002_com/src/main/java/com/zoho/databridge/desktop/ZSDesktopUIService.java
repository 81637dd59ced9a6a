/*
 * Adapts the desktop UI to the ServerInterface lifecycle: startServer runs DesktopMain, isStarted
 * reports the flag, and shutDown only logs.
 */
package com.zoho.databridge.desktop;

import com.calvodex.eum.agent.startup.ServerInterface;
import com.calvodex.eum.util.EUMLog;
import com.zoho.databridge.desktop.ui.DesktopMain;

public class ZSDesktopUIService implements ServerInterface {

	private boolean isStarted = false;
	public static String module="AGENT";
	@Override
	public void startServer(String[] args) throws Exception {
		DesktopMain.main(null);
		// Set only after DesktopMain.main returns, so if it throws, the flag stays false.
		isStarted = true;
	}

	@Override
	public void shutDown() {
		EUMLog.log(module,"ZSDesktopUIService : Shutdown ..................");
		
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}
	 
}
