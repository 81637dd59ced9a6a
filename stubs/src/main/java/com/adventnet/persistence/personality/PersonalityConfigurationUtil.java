/*
 * Stand-in for the app framework's PersonalityConfigurationUtil (com.adventnet.persistence.personality), which can't be had.
 */
package com.adventnet.persistence.personality;

import com.adventnet.persistence.personality.internal.LocalPCInfo;
import com.adventnet.persistence.personality.internal.PCInfo;

/** The personality configuration of the process. */
public class PersonalityConfigurationUtil {

	private static volatile PCInfo pcInfo = new LocalPCInfo();

	public static PCInfo getPCInfo() {
		return pcInfo;
	}

	/** Drops every loaded personality. */
	public static void unloadAllPersonalities() {
		pcInfo = new LocalPCInfo();
	}
}
