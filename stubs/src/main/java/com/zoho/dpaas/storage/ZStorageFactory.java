// Stand-in for the data-platform storage factory: every path maps to a local-file ZStorage.
package com.zoho.dpaas.storage;

import java.util.Map;

public class ZStorageFactory {

	public static ZStorage getStorageObject(String path, Map<String, String> options) {
		return new ZStorage(path);
	}
}
