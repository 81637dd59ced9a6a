/*
 * Stand-in for the app framework's BaseSQLGenerator (com.adventnet.db.adapter), which can't be had.
 */
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.IndexHintClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** SQL text common to the supported databases; values are written as escaped literals. */
public abstract class BaseSQLGenerator implements SQLGenerator {

	protected String key;

	@Override
	public void setKey(String key) {
		this.key = key;
	}

	/** A quoted table or column name. */
	protected abstract String quote(String name);

	protected abstract String escape(String text);

	protected abstract String dbType(ColumnDefinition cd);

	protected abstract String generatedType(ColumnDefinition cd);

	public String getDBDataType(ColumnDefinition cd) {
		return dbType(cd);
	}

	public String literal(Object value) {
		if (value == null) {
			return "NULL";
		}
		if (value instanceof Number) {
			return value.toString();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? "true" : "false";
		}
		if (value instanceof java.util.Date) {
			return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((java.util.Date) value) + "'";
		}
		if (value instanceof Column) {
			return columnSQL((Column) value);
		}
		return "'" + escape(value.toString()) + "'";
	}

	protected String columnSQL(Column c) {
		if (c instanceof DerivedColumn) {
			try {
				return "(" + getSQLForSelect(((DerivedColumn) c).getSubQuery()) + ")";
			} catch (QueryConstructionException e) {
				throw new IllegalArgumentException(e);
			}
		}
		if (c instanceof Function) {
			Function f = (Function) c;
			List<String> args = new ArrayList<>();
			for (Object a : f.getFunctionArguments()) {
				args.add(a instanceof Column ? columnSQL((Column) a) : literal(a));
			}
			if ("DISTINCT".equalsIgnoreCase(f.getFunctionName())) {
				return "DISTINCT " + String.join(",", args);
			}
			return f.getFunctionName() + "(" + String.join(",", args) + ")";
		}
		String name = "*".equals(c.getColumnName()) ? "*" : quote(c.getColumnName());
		return c.getTableAlias() == null ? name : quote(c.getTableAlias()) + "." + name;
	}

	@Override
	public String formWhereClause(Criteria c) throws QueryConstructionException {
		if (c == null) {
			return null;
		}
		String s;
		if (c.getLeftCriteria() != null) {
			s = "(" + formWhereClause(c.getLeftCriteria()) + " " + c.getOperator() + " " + formWhereClause(c.getRightCriteria()) + ")";
		} else {
			String col = columnSQL(c.getColumn());
			Object v = c.getValue();
			if (!c.isCaseSensitive() && v != null && !(v instanceof Number) && !(v instanceof Column)) {
				col = "LOWER(" + col + ")";
				v = v.getClass().isArray() || v instanceof java.util.Collection ? v : v.toString().toLowerCase();
			}
			s = "(" + comparison(col, c.getComparator(), v, c) + ")";
		}
		return c.isNegate() ? "NOT " + s : s;
	}

	private String comparison(String col, int comparator, Object v, Criteria c) throws QueryConstructionException {
		boolean multi = v != null && (v.getClass().isArray() || v instanceof java.util.Collection);
		switch (comparator) {
		case QueryConstants.EQUAL:
		case QueryConstants.NOT_EQUAL:
			boolean eq = comparator == QueryConstants.EQUAL;
			if (v == null) {
				return col + (eq ? " IS NULL" : " IS NOT NULL");
			}
			if (multi) {
				return col + (eq ? " IN " : " NOT IN ") + list(c);
			}
			if (v.toString().contains("*") && !(v instanceof Column)) {
				return col + (eq ? " LIKE " : " NOT LIKE ") + likePattern(v.toString());
			}
			return col + (eq ? " = " : " <> ") + literal(v);
		case QueryConstants.IN:
			return col + " IN " + list(c);
		case QueryConstants.NOT_IN:
			return col + " NOT IN " + list(c);
		case QueryConstants.LIKE:
			return col + " LIKE " + likePattern(v.toString());
		case QueryConstants.NOT_LIKE:
			return col + " NOT LIKE " + likePattern(v.toString());
		case QueryConstants.CONTAINS:
			return col + " LIKE " + literal("%" + escapeLike(v.toString()) + "%");
		case QueryConstants.NOT_CONTAINS:
			return col + " NOT LIKE " + literal("%" + escapeLike(v.toString()) + "%");
		case QueryConstants.STARTS_WITH:
			return col + " LIKE " + literal(escapeLike(v.toString()) + "%");
		case QueryConstants.ENDS_WITH:
			return col + " LIKE " + literal("%" + escapeLike(v.toString()));
		case QueryConstants.GREATER_EQUAL:
			return col + " >= " + literal(v);
		case QueryConstants.GREATER_THAN:
			return col + " > " + literal(v);
		case QueryConstants.LESS_EQUAL:
			return col + " <= " + literal(v);
		case QueryConstants.LESS_THAN:
			return col + " < " + literal(v);
		case QueryConstants.BETWEEN:
		case QueryConstants.NOT_BETWEEN:
			List<Object> vals = c.getValues();
			return col + (comparator == QueryConstants.BETWEEN ? " BETWEEN " : " NOT BETWEEN ") + literal(vals.get(0)) + " AND " + literal(vals.get(1));
		default:
			throw new QueryConstructionException("Unsupported comparator " + comparator);
		}
	}

	private String list(Criteria c) {
		List<String> items = new ArrayList<>();
		for (Object o : c.getValues()) {
			items.add(literal(o));
		}
		return "(" + (items.isEmpty() ? "NULL" : String.join(",", items)) + ")";
	}

	private static String escapeLike(String s) {
		return s.replace("%", "\\%").replace("_", "\\_");
	}

	private String likePattern(String pattern) {
		return literal(escapeLike(pattern).replace('*', '%').replace('?', '_'));
	}

	protected String tableSQL(Table t) throws QueryConstructionException {
		if (t instanceof DerivedTable) {
			return "(" + getSQLForSelect(((DerivedTable) t).getSubQuery()) + ") " + quote(t.getTableAlias());
		}
		return t.getTableName().equals(t.getTableAlias()) ? quote(t.getTableName()) : quote(t.getTableName()) + " " + quote(t.getTableAlias());
	}

	/** The text of each select column; "*" of a known table is expanded. */
	public List<String> selectColumns(SelectQuery sq) {
		List<String> cols = new ArrayList<>();
		for (Column c : sq.getSelectColumns()) {
			String s = columnSQL(c);
			if (c.getColumnAlias() != null && !c.getColumnAlias().equals(c.getColumnName()) && !"*".equals(c.getColumnName())) {
				s += " AS " + quote(c.getColumnAlias());
			}
			cols.add(s);
		}
		return cols;
	}

	@Override
	public String getSQLForSelect(Query query) throws QueryConstructionException {
		if (query instanceof UnionQuery) {
			UnionQuery u = (UnionQuery) query;
			return "(" + getSQLForSelect(u.getLeftQuery()) + ") UNION " + (u.isRetainDuplicateRows() ? "ALL " : "") + "(" + getSQLForSelect(u.getRightQuery()) + ")";
		}
		SelectQuery sq = (SelectQuery) query;
		StringBuilder sql = new StringBuilder("SELECT ");
		if (sq.isDistinct()) {
			sql.append("DISTINCT ");
		}
		List<String> cols = selectColumns(sq);
		sql.append(cols.isEmpty() ? "*" : String.join(", ", cols));
		sql.append(" FROM ");
		List<Table> tables = sq.getTableList();
		Table base = tables.get(0);
		sql.append(tableSQL(base)).append(indexHints(sq, base));
		List<String> joined = new ArrayList<>();
		joined.add(base.getTableAlias());
		for (Join j : sq.getJoins()) {
			Table other = joined.contains(j.getReferencedTableAlias()) ? j.getBaseTable() : j.getReferencedTable();
			joined.add(other.getTableAlias());
			sql.append(j.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(tableSQL(other)).append(indexHints(sq, other)).append(" ON ");
			List<String> on = new ArrayList<>();
			for (int i = 0; i < j.getBaseColumns().length; i++) {
				on.add(quote(j.getBaseTableAlias()) + "." + quote(j.getBaseColumns()[i]) + " = " + quote(j.getReferencedTableAlias()) + "." + quote(j.getReferencedColumns()[i]));
			}
			if (j.getCriteria() != null) {
				on.add(formWhereClause(j.getCriteria()));
			}
			sql.append(on.isEmpty() ? "1=1" : String.join(" AND ", on));
		}
		for (Table t : tables) {
			if (!joined.contains(t.getTableAlias())) {
				sql.append(", ").append(tableSQL(t));
				joined.add(t.getTableAlias());
			}
		}
		if (sq.getCriteria() != null) {
			sql.append(" WHERE ").append(formWhereClause(sq.getCriteria()));
		}
		if (sq.getGroupByClause() != null) {
			List<String> g = new ArrayList<>();
			for (GroupByColumn gc : sq.getGroupByClause().getGroupByColumns()) {
				g.add(columnSQL(gc.getGroupByColumn()));
			}
			sql.append(" GROUP BY ").append(String.join(", ", g));
			if (sq.getGroupByClause().getCriteriaForHavingClause() != null) {
				sql.append(" HAVING ").append(formWhereClause(sq.getGroupByClause().getCriteriaForHavingClause()));
			}
		}
		if (!sq.getSortColumns().isEmpty()) {
			List<String> o = new ArrayList<>();
			for (SortColumn s : sq.getSortColumns()) {
				o.add(columnSQL(s.getColumn()) + (s.isAscending() ? " ASC" : " DESC"));
			}
			sql.append(" ORDER BY ").append(String.join(", ", o));
		}
		Range r = sq.getRange();
		if (r != null && r.getNumberOfObjects() > 0) {
			sql.append(" LIMIT ").append(r.getNumberOfObjects());
			if (r.getStartIndex() > 1) {
				sql.append(" OFFSET ").append(r.getStartIndex() - 1);
			}
		}
		if (sq.isLockEnabled()) {
			sql.append(" FOR UPDATE");
		}
		return sql.toString();
	}

	/** Index hints are MySQL only. */
	protected String indexHints(SelectQuery sq, Table t) {
		return "";
	}

	@Override
	public String getSQLForSelect(Query query, List<Object[]> columnsWithPStmt) throws QueryConstructionException {
		return getSQLForSelect(query);
	}

	@Override
	public String getSQLForInsert(String tableName, Map values) throws QueryConstructionException {
		List<String> cols = new ArrayList<>();
		List<String> vals = new ArrayList<>();
		for (Object o : values.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			cols.add(quote(e.getKey().toString()));
			vals.add(literal(e.getValue()));
		}
		return "INSERT INTO " + quote(tableName) + " (" + String.join(", ", cols) + ") VALUES (" + String.join(", ", vals) + ")";
	}

	@Override
	public String getSQLForUpdate(String tableName, Map newValues, Criteria criteria) throws QueryConstructionException {
		return getSQLForUpdate(tableName, newValues, criteria, null);
	}

	@Override
	public String getSQLForUpdate(String tableName, Map newValues, Criteria criteria, List joins) throws QueryConstructionException {
		List<String> sets = new ArrayList<>();
		for (Object o : newValues.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			sets.add(quote(e.getKey().toString()) + " = " + literal(e.getValue()));
		}
		String sql = "UPDATE " + quote(tableName) + " SET " + String.join(", ", sets);
		return criteria == null ? sql : sql + " WHERE " + formWhereClause(criteria);
	}

	@Override
	public String getSQLForDelete(String tableName, Criteria criteria) throws QueryConstructionException {
		String sql = "DELETE FROM " + quote(tableName);
		return criteria == null ? sql : sql + " WHERE " + formWhereClause(criteria);
	}

	@Override
	public String getSQLForDelete(DeleteQuery dq) throws QueryConstructionException {
		return getSQLForDelete(dq.getTableName(), dq.getCriteria());
	}

	@Override
	public String getSQLForDrop(String tableName, boolean cascade) throws QueryConstructionException {
		return "DROP TABLE IF EXISTS " + quote(tableName) + (cascade ? " CASCADE" : "");
	}

	@Override
	public String getSQLForLock(List tableNames) throws QueryConstructionException {
		List<String> names = new ArrayList<>();
		for (Object t : tableNames) {
			names.add(quote(t.toString()));
		}
		return "LOCK TABLES " + String.join(" WRITE, ", names) + " WRITE";
	}

	@Override
	public String getSQLForLock(String tableName) throws QueryConstructionException {
		List<String> l = new ArrayList<>();
		l.add(tableName);
		return getSQLForLock(l);
	}

	protected String columnDDL(ColumnDefinition cd) {
		StringBuilder s = new StringBuilder(quote(cd.getColumnName())).append(' ');
		if (cd.getUniqueValueGeneration() != null) {
			return s.append(generatedType(cd)).toString();
		}
		s.append(dbType(cd));
		if (cd.getDefaultValue() != null) {
			s.append(" DEFAULT ").append(defaultLiteral(cd));
		}
		if (!cd.isNullable()) {
			s.append(" NOT NULL");
		}
		return s.toString();
	}

	private String defaultLiteral(ColumnDefinition cd) {
		Object d = cd.getDefaultValue();
		String t = cd.getDataType().toUpperCase();
		if (t.equals("BOOLEAN")) {
			return Boolean.parseBoolean(d.toString()) ? "true" : "false";
		}
		if (t.contains("INT") || t.equals("DOUBLE") || t.equals("FLOAT") || t.equals("DECIMAL")) {
			return d.toString();
		}
		return literal(d.toString());
	}

	@Override
	public String getSQLForCreateTable(TableDefinition td) throws QueryConstructionException {
		return getSQLForCreateTable(td, null);
	}

	@Override
	public String getSQLForCreateTable(TableDefinition td, String createTableOptions) throws QueryConstructionException {
		List<String> parts = new ArrayList<>();
		for (ColumnDefinition cd : td.getColumnList()) {
			parts.add(columnDDL(cd));
		}
		if (td.getPrimaryKey() != null && !td.getPrimaryKey().getColumnList().isEmpty()) {
			parts.add("PRIMARY KEY (" + names(td.getPrimaryKey().getColumnList()) + ")");
		}
		for (UniqueKeyDefinition uk : td.getUniqueKeys()) {
			parts.add("CONSTRAINT " + quote(uk.getName()) + " UNIQUE (" + names(uk.getColumns()) + ")");
		}
		for (com.adventnet.db.persistence.metadata.ForeignKeyDefinition fk : td.getForeignKeyList()) {
			String c = fk.getConstraints() == null ? "" : fk.getConstraints().trim();
			parts.add("CONSTRAINT " + quote(fk.getName()) + " FOREIGN KEY (" + names(fk.getFKColumns()) + ") REFERENCES " + quote(fk.getMasterTableName()) + " (" + names(fk.getReferencedColumns()) + ")"
					+ (c.equals("ON-DELETE-CASCADE") ? " ON DELETE CASCADE" : c.equals("ON-DELETE-SET-NULL") ? " ON DELETE SET NULL" : ""));
		}
		String sql = "CREATE TABLE IF NOT EXISTS " + quote(td.getTableName()) + " (" + String.join(", ", parts) + ")";
		return createTableOptions == null ? sql : sql + " " + createTableOptions;
	}

	protected String names(List<String> cols) {
		List<String> q = new ArrayList<>();
		for (String c : cols) {
			q.add(quote(c));
		}
		return String.join(", ", q);
	}

	@Override
	public String getSQLForAlterTable(AlterTableQuery atq) throws QueryConstructionException {
		List<String> parts = new ArrayList<>();
		for (AlterOperation op : atq.getAlterOperations()) {
			Object o = op.getAlterObject();
			switch (op.getOperationType()) {
			case AlterOperation.ADD_COLUMN:
				parts.add("ADD COLUMN " + columnDDL((ColumnDefinition) o));
				break;
			case AlterOperation.MODIFY_COLUMN:
				parts.add(modifyColumn((ColumnDefinition) o));
				break;
			case AlterOperation.DELETE_COLUMN:
				parts.add("DROP COLUMN " + quote((String) o));
				break;
			case AlterOperation.ADD_UNIQUE_KEY:
				UniqueKeyDefinition uk = (UniqueKeyDefinition) o;
				parts.add("ADD CONSTRAINT " + quote(uk.getName()) + " UNIQUE (" + names(uk.getColumns()) + ")");
				break;
			default:
				throw new QueryConstructionException("Unsupported alter operation " + op.getOperationType());
			}
		}
		return "ALTER TABLE " + quote(atq.getTableName()) + " " + String.join(", ", parts);
	}

	protected String modifyColumn(ColumnDefinition cd) {
		return "MODIFY COLUMN " + columnDDL(cd);
	}

	@Override
	public String getSQLForIndex(String tableName, IndexDefinition index) throws QueryConstructionException {
		return "CREATE INDEX " + quote(index.getName()) + " ON " + quote(tableName) + " (" + names(index.getColumns()) + ")";
	}

	@Override
	public String getSQLForDropIndex(String tableName, String indexName) throws QueryConstructionException {
		return "DROP INDEX " + quote(indexName) + " ON " + quote(tableName);
	}

	@Override
	public String getDBSpecificColumnName(String columnName) {
		return quote(columnName);
	}

	@Override
	public String getDBSpecificTableName(String tableName) {
		return quote(tableName);
	}

	@Override
	public void fillUserDataRange(Map keyVsValues) throws QueryConstructionException {
		// no user data ranges by default
	}

	@Override
	public Map postamble(List<String> tableNames) throws QueryConstructionException {
		return null;
	}

	/** Every table name a query reads, sub-queries included. */
	protected void getParticipatedTables(Query qry, StringBuffer participatedTableString, List<String> participatedTableList) throws QueryConstructionException {
		if (qry instanceof UnionQuery) {
			getParticipatedTables(((UnionQuery) qry).getLeftQuery(), participatedTableString, participatedTableList);
			getParticipatedTables(((UnionQuery) qry).getRightQuery(), participatedTableString, participatedTableList);
			return;
		}
		for (Table t : qry.getTableList()) {
			if (t instanceof DerivedTable) {
				getParticipatedTables(((DerivedTable) t).getSubQuery(), participatedTableString, participatedTableList);
			} else if (!participatedTableList.contains(t.getTableName())) {
				participatedTableList.add(t.getTableName());
				participatedTableString.append(participatedTableString.length() > 0 ? "," : "").append(t.getTableName());
			}
		}
	}

	/** The SQL of a select query as a cache key. */
	protected String getSQLForLogicalQueryCaching(SelectQuery query) throws QueryConstructionException {
		return getSQLForSelect(query);
	}

	protected static String hint(IndexHintClause h) {
		return h.toString();
	}
}
