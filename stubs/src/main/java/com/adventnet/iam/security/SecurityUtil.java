/*
 * Stand-in for the sign-in service's SecurityUtil (com.adventnet.iam.security), which can't be had.
 */
package com.adventnet.iam.security;

/**
 * Inter-service signatures of the sign-in service. No service key is handed to this process, so
 * signing always reports ISC_PRIVATE_KEY_NOT_CONFIGURED.
 */
public class SecurityUtil {

	/** The request attribute under which the sign-in filter hands on a multipart request's files; no filter here sets it. */
	public static final String MULTIPART_FORM_REQUEST = "MULTIPART_FORM_REQUEST";

	public static String sign() throws Exception {
		throw new Exception("ISC_PRIVATE_KEY_NOT_CONFIGURED");
	}
}
