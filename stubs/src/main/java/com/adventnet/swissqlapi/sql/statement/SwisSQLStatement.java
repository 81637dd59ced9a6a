// Stand-in for the SQL translation library's parsed statement: wraps a JSqlParser statement.
package com.adventnet.swissqlapi.sql.statement;

import net.sf.jsqlparser.statement.Statement;

public class SwisSQLStatement {

	protected final Statement statement;

	public SwisSQLStatement(Statement statement) {
		this.statement = statement;
	}

	@Override
	public String toString() {
		return statement.toString();
	}
}
