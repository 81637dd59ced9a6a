// Stand-in for the data-platform storage object: a file on the local disk. A path is a plain path
// or a file:// URL; "file://tapdata/x" is read as the relative path tapdata/x.
package com.zoho.dpaas.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import scala.Option;

public class ZStorage {

	private final String path;
	private final File file;

	ZStorage(String path) {
		this.path = path;
		this.file = new File(path.startsWith("file://") ? path.substring("file://".length()) : path);
	}

	public InputStream getInputStream(Option<?> option) {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public OutputStream getOutputStream() {
		try {
			File parent = file.getAbsoluteFile().getParentFile();
			parent.mkdirs();
			return new FileOutputStream(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The local file behind this storage object (stand-in only). */
	public File getLocalFile() {
		return file;
	}

	public String getFileName() {
		return file.getName();
	}

	public String getPath() {
		return path;
	}

	public boolean isExists() {
		return file.exists();
	}

	public boolean delete() {
		return file.delete();
	}

	public void close() {
		// streams are closed by their users
	}

	@Override
	public String toString() {
		return path;
	}
}
