/*
 * Stand-in for the app framework's Join (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

public class Join implements java.io.Serializable {

	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final Table baseTable;
	private final Table referencedTable;
	private final String[] baseColumns;
	private final String[] referencedColumns;
	private final int joinType;
	private Criteria criteria;

	public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.joinType = joinType;
	}

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this(new Table(baseTable), new Table(referencedTable), baseColumns, referencedColumns, joinType);
	}

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, String baseAlias, String referencedAlias, int joinType) {
		this(new Table(baseTable, baseAlias), new Table(referencedTable, referencedAlias), baseColumns, referencedColumns, joinType);
	}

	public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
		this(baseTable, referencedTable, new String[0], new String[0], joinType);
		this.criteria = criteria;
	}

	public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
		this(new Table(baseTable), new Table(referencedTable), criteria, joinType);
	}

	public Table getBaseTable() {
		return baseTable;
	}

	public Table getReferencedTable() {
		return referencedTable;
	}

	public String getBaseTableAlias() {
		return baseTable.getTableAlias();
	}

	public String getReferencedTableAlias() {
		return referencedTable.getTableAlias();
	}

	public String[] getBaseColumns() {
		return baseColumns;
	}

	public String[] getReferencedColumns() {
		return referencedColumns;
	}

	public int getJoinType() {
		return joinType;
	}

	public Criteria getCriteria() {
		return criteria;
	}
}
