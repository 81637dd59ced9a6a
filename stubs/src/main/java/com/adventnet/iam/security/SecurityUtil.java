/*
 * Stand-in for the sign-in service's SecurityUtil (com.adventnet.iam.security), which can't be had.
 */
package com.adventnet.iam.security;

/**
 * Inter-service signatures of the sign-in service. No service key is handed to this process, so
 * signing always reports ISC_PRIVATE_KEY_NOT_CONFIGURED.
 */
public class SecurityUtil {

	public static String sign() throws Exception {
		throw new Exception("ISC_PRIVATE_KEY_NOT_CONFIGURED");
	}
}
