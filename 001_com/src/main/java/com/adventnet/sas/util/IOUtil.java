/*
 * Stream helpers that copy a stream, or read it, to its end. Neither helper closes the streams it
 * is given.
 */
package com.adventnet.sas.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil {

	public static void write(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
		out.flush();
	}

	public static byte[] getAsBytes(InputStream in) throws IOException {
		return in.readAllBytes();
	}
}
