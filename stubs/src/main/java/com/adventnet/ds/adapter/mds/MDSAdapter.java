/*
 * Stand-in for the app framework's MDSAdapter (com.adventnet.ds.adapter.mds), which can't be had.
 */
package com.adventnet.ds.adapter.mds;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.mysql.MysqlDBAdapter;

import java.util.Properties;

/** Chooses the database adapter of the current data source (by default MySQL). */
public class MDSAdapter {

	private final DBAdapter defaultAdapter = new MysqlDBAdapter();

	public void initialize(Properties props) {
		defaultAdapter.initialize(props);
	}

	public DBAdapter getDBAdapter() {
		return defaultAdapter;
	}
}
