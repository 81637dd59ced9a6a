/*
 * Base data source that keeps its DsType and gives defaults for the database operations. Listing
 * databases and tables, writing a table to CSV and building select queries each throw
 * UnsupportedOperationException with the type in the message. Sources that reach a database
 * override them, so a caller holding any other source must expect that exception.
 */
package com.zoho.agent.datasource.intrface;

import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.datasource.sql.util.CSVWriter;

import java.io.File;
import java.util.List;

import org.json.JSONArray;

/**
 * Base of the data sources. The database operations are overridden by the sources that have
 * them; the others do not offer them.
 */
public abstract class AbstractDataSource implements LocalDatabaseErrorCodes {

	private final ZROPDSConstants.DsType dsType;

	protected AbstractDataSource(ZROPDSConstants.DsType dsType) {
		this.dsType = dsType;
	}

	public ZROPDSConstants.DsType getDsType() {
		return dsType;
	}

	public List<String> getDatabases() throws Exception {
		throw new UnsupportedOperationException(dsType + " has no databases");
	}

	public JSONArray getTables(String databaseName) throws Exception {
		throw new UnsupportedOperationException(dsType + " has no tables");
	}

	public CSVWriter writeTableDataIntoCSV(String tableName, String databaseName, File fileObj) throws Exception {
		throw new UnsupportedOperationException(dsType + " has no tables");
	}

	/**
	 * Unlike the other defaults this returns null instead of throwing, so callers have to test the
	 * result for null rather than catch an exception.
	 */
	public String getDBType() {
		return null;
	}

	public String getSelectQueryForTableName(String tableName) {
		throw new UnsupportedOperationException(dsType + " has no tables");
	}

	public String getSampleSelectQueryForTableName(String tableName) {
		throw new UnsupportedOperationException(dsType + " has no tables");
	}
}
