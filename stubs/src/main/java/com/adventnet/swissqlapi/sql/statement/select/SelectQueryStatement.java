// Stand-in for the SQL translation library's SELECT statement: reads and edits the clauses of a JSqlParser Select.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.List;

import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;

import net.sf.jsqlparser.statement.select.ForMode;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

public class SelectQueryStatement extends SwisSQLStatement {

	public SelectQueryStatement(Select select) {
		super(select);
	}

	private Select select() {
		return (Select) statement;
	}

	private PlainSelect plain() {
		return select() instanceof PlainSelect ? (PlainSelect) select() : null;
	}

	public List<OrderByElement> getOrderByStatement() {
		return select().getOrderByElements();
	}

	public void setOrderByStatement(List<OrderByElement> orderBy) {
		select().setOrderByElements(orderBy);
	}

	/** JSqlParser reads CREATE ... AS SELECT as a CREATE statement, so a parsed SELECT never holds one. */
	public Object getCreateStatement() {
		return null;
	}

	public ForMode getForUpdateStatement() {
		return select().getForMode();
	}

	public Object getIntoStatement() {
		return plain() == null ? null : plain().getIntoTables();
	}

	public FromItem getFromClause() {
		return plain() == null ? select() : plain().getFromItem();
	}
}
