/*
 * Checks with the SwisSQL parser that a query is a plain SELECT, and reads column metadata from
 * JDBC result sets for the CSV export. Column types are gathered into a 1-based array; along the
 * way, the given CSVWriter is flagged when any column is DATE or TIMESTAMP.
 */
package com.zoho.agent.datasource.sql.util;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.zoho.agent.datasource.sql.constants.LocalDatabaseConstants;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.exception.ZRAgentException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class SQLUtil implements LocalDatabaseConstants, LocalDatabaseErrorCodes {

	/**
	 * Verify whether provided query is a valid SELECT query 
	 * 
	 * @param query
	 * @throws Exception
	 */
	public static void validateSelectQuery(String query) throws Exception {

		try {

			SwisSQLAPI sSQLApi = new SwisSQLAPI();
			// Only one trailing semicolon is stripped before parsing, so "SELECT a FROM t;;" still
			// ends in ';'.
			if(query.endsWith(";")) {

				query = query.substring(0, query.length() - 1);
			}
			sSQLApi.setSQLString(query);
			SwisSQLStatement origSwisStmt = sSQLApi.parse();
			if (origSwisStmt instanceof SelectQueryStatement) {

				SelectQueryStatement origSelectQuery = (SelectQueryStatement) origSwisStmt;
				// A parsed SELECT is still refused if it has a CREATE part, FOR UPDATE, an INTO
				// target, or no FROM clause, as in "SELECT 1".
				if(origSelectQuery.getCreateStatement()!=null || origSelectQuery.getForUpdateStatement()!=null ||
						origSelectQuery.getIntoStatement()!=null || origSelectQuery.getFromClause()==null) {

					throw new ZRAgentException(INVALID_SQL_NOT_ALLOWED, null, null, query);
				}
			} else {

				throw new ZRAgentException(INVALID_SQL, null, null, query);
			}
		} catch (ParseException pe) {

			throw new ZRAgentException(PARSE_FAILURE, null, pe, query);
		} catch (ConvertException ce) {

			throw new ZRAgentException(QUERY_CANNOT_BE_EXECUTED, null, ce, query);
		}
	}

	public static int getColCountFromRS(ResultSet rs) throws SQLException {

		return rs.getMetaData().getColumnCount();
	}
	
	public static Integer[] getColumnTypesFromRS(ResultSet rs, CSVWriter csvWriter) throws SQLException {

		int colCount = getColCountFromRS(rs);
		// One extra slot lets the array use JDBC's 1-based numbering: 3 columns give length 4, and
		// index 0 stays null.
		Integer[] colTypes = new Integer[colCount+1];
		for (int c = 1; c <= colCount; c++) {

			colTypes[c] = rs.getMetaData().getColumnType(c);
			setColumnHasDateType(colTypes[c], csvWriter);
		}

		return colTypes;
	}
	
	private static void setColumnHasDateType(Integer colType, CSVWriter csvWriter) {

		int intVal = 0;
		intVal = colType;

		// The flag is only ever set to true, so one date-like column among many is enough.
		if(intVal == Types.TIMESTAMP || intVal == Types.DATE) {

			csvWriter.setColHasDateType(true);
		}
	}
}
