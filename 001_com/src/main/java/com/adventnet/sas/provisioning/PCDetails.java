package com.adventnet.sas.provisioning;

import com.adventnet.sas.sqgen.SASPreProcessor;
import com.zoho.sas.ssh.SASSshUtil;

/**
 * This class is used to get the details about system. For example, Operating
 * system type, Total hdd size...
 */
public class PCDetails {

	/**
	 * This method checks wheather the server is sun os or linux.
	 */
	public static String getOS(String ip) throws Exception {
		return getOS(ip, Configuration.get("server-username"));
	}

	/**
	 * This method checks wheather the server is sun os or linux.
	 */
	public static String getOS(String ip, String userName) throws Exception {
		// Defaults to LINUX. Only when validSasOs is set and the data source is not predeployed
		// does it run os-type-cmd. An ExecutionException means SunOS, and other exceptions
		// propagate.
		String os = "LINUX";
		if (Configuration.validSasOs) {
			if (SASPreProcessor.isPredeployedDatasource) {
				return os;
			}

			String cmd = Configuration.get("os-type-cmd");
			try {
				SASSshUtil.execute(ip, userName, cmd);
			} catch (ExecutionException excp) {
				os = "SunOS";
			}
		}
		return os;
	}

	/**
	 * This method returns disk size details of the server (ip).
	 * 
	 * <br>
	 * The hdd size detail is returned as an array int[2] holding the max and
	 * free size; { 0, 0 } when not available.
	 */
	public static int[] getDiskSizeDetails(String ip, String userName, String password) throws Exception {
		// Expects a first line like "500 120", giving {500, 120}. Non-numeric fields give {0, 0},
		// and fewer than two fields throws.
		if (Configuration.validSasOs) {
			if (SASPreProcessor.isPredeployedDatasource) {
				return new int[] { 0, 0 };
			}

			String cmd = Configuration.get("disk-size-cmd");
			try {
				String result = SASSshUtil.getFirstLineOfOutput(ip, cmd, userName, password);
				String[] maxfree = result.split(" ");
				return new int[] { Integer.parseInt(maxfree[0]), Integer.parseInt(maxfree[1]) };
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return new int[] { 0, 0 };
	}
}
