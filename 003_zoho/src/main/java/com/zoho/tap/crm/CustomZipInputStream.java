/*
 * Zip input stream whose close does nothing, so code that closes it cannot end the archive;
 * closeNow really closes it.
 */
package com.zoho.tap.crm;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

public class CustomZipInputStream extends ZipInputStream {

	public CustomZipInputStream(InputStream in) {
		super(in);
	}

	@Override
	public void close() throws IOException {
	}

	public void closeNow() throws IOException {
		super.close();
	}

}
