package com.zoho.sas.util;

import com.adventnet.sas.accounts.AccountSizingUtil;

import java.util.logging.Logger;

/**
 * Delegates to AccountSizingUtil, and any exception from it passes through unchanged.
 */
public class DataspaceUtil {
	private static final Logger LOGGER = Logger.getLogger(DataspaceUtil.class.getName());

	/**
	 * This is to check if any dataspace creation is going on
	 * @return True if dataspace creation is in progress
	 */
	public static boolean isDataspaceCreationInProgress() throws Exception{
		boolean isDsCreationInProgress = AccountSizingUtil.isDataspaceCreationRunning();
		return isDsCreationInProgress;
	}
}
