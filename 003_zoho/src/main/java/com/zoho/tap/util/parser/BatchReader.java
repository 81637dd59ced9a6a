/*
 * Hands out rows in successive JSONArray batches and is closed when done.
 */
package com.zoho.tap.util.parser;

import java.io.Closeable;

import org.json.JSONArray;

public interface BatchReader extends Closeable {

  public JSONArray nextBatch();
}
