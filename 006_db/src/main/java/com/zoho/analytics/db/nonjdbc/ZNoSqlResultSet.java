/*
 * Result cursor over map-shaped rows that can be walked one row at a time or written to a file
 * stream with row, flush and size limits, and is closed after use.
 */
package com.zoho.analytics.db.nonjdbc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.function.Consumer;

public interface ZNoSqlResultSet<T extends Map> {
	public void writeResultInFile(FileOutputStream fos, Long size, Long flushCount, Long filemaxsize) throws IOException;

	public void write(FileOutputStream fos, Long size) throws IOException;

	public void forEachRemaining(final Consumer<? super T> action);

	public boolean hasNext();

	public T next();

	public void close();
}
