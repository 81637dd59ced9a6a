// Stand-in for the SQL parsing API of the proprietary SQL translation library: parses one statement with JSqlParser.
package com.adventnet.swissqlapi;

import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Select;

public class SwisSQLAPI {

	private String sql;

	public void setSQLString(String sql) {
		this.sql = sql;
	}

	public SwisSQLStatement parse() throws ParseException, ConvertException {
		Statement statement;
		try {
			statement = CCJSqlParserUtil.parse(sql);
		} catch (JSQLParserException e) {
			throw new ParseException(e.getMessage(), e);
		}
		return statement instanceof Select ? new SelectQueryStatement((Select) statement) : new SwisSQLStatement(statement);
	}
}
