/*
 * Stand-in for the app framework's DataObjectImpl (com.adventnet.persistence), which can't be had.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Rows by table name, and the pending operations that DataAccess carries out. */
public class DataObjectImpl implements DataObject {

	enum Op {
		INSERT, UPDATE, DELETE
	}

	static final class Operation implements java.io.Serializable {
		final Op op;
		final Row row;

		Operation(Op op, Row row) {
			this.op = op;
			this.row = row;
		}
	}

	protected Map<String, List<Row>> rows = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	protected List<Operation> operations = new ArrayList<>();
	protected boolean immutable;

	/** Adds a row read from the database (no operation). */
	void addLoadedRow(Row row) {
		row.clearChanges();
		rows.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
	}

	private void checkWritable() throws DataAccessException {
		if (immutable) {
			throw new DataAccessException("The DataObject is immutable");
		}
	}

	@Override
	public void addRow(Row row) throws DataAccessException {
		checkWritable();
		rows.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
		operations.add(new Operation(Op.INSERT, row));
	}

	@Override
	public void updateRow(Row row) throws DataAccessException {
		checkWritable();
		List<Row> list = rows.computeIfAbsent(row.getTableName(), t -> new ArrayList<>());
		boolean present = false;
		for (Row r : list) {
			if (r == row) {
				present = true;
			}
		}
		if (!present) {
			list.add(row);
		}
		for (Operation o : operations) {
			if (o.row == row && o.op != Op.DELETE) {
				return;
			}
		}
		operations.add(new Operation(Op.UPDATE, row));
	}

	@Override
	public void deleteRow(Row row) throws DataAccessException {
		checkWritable();
		List<Row> list = rows.get(row.getTableName());
		if (list != null) {
			list.remove(row);
		}
		operations.removeIf(o -> o.row == row && o.op == Op.UPDATE);
		operations.add(new Operation(Op.DELETE, row));
	}

	@Override
	public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
		for (Row r : list(tableName, criteria)) {
			deleteRow(r);
		}
	}

	List<Operation> getOperations() {
		return operations;
	}

	public void clearOperations() {
		operations.clear();
	}

	/** Forgets the pending operations; with clearRowChanges also the changed values each row tracks (the rows stay). */
	public void clearOperations(boolean clearRowChanges) {
		operations.clear();
		if (clearRowChanges) {
			for (List<Row> list : rows.values()) {
				for (Row r : list) {
					r.clearChanges();
				}
			}
		}
	}

	public void makeImmutable() {
		immutable = true;
	}

	@Override
	public boolean containsTable(String tableName) {
		List<Row> list = rows.get(tableName);
		return list != null && !list.isEmpty();
	}

	@Override
	public List<String> getTableNames() {
		List<String> names = new ArrayList<>();
		for (Map.Entry<String, List<Row>> e : rows.entrySet()) {
			if (!e.getValue().isEmpty()) {
				names.add(e.getKey());
			}
		}
		return names;
	}

	@Override
	public boolean isEmpty() {
		return getTableNames().isEmpty();
	}

	@Override
	public int size(String tableName) {
		List<Row> list = rows.get(tableName);
		return list == null ? -1 : list.size();
	}

	@Override
	public Row getFirstRow(String tableName) throws DataAccessException {
		List<Row> list = rows.get(tableName);
		if (list == null || list.isEmpty()) {
			throw new DataAccessException("No row found for table " + tableName);
		}
		return list.get(0);
	}

	@Override
	public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
		return getFirstRow(tableName).get(columnName);
	}

	@Override
	public Object getFirstValue(String tableName, int columnIndex) throws DataAccessException {
		return getFirstRow(tableName).get(columnIndex);
	}

	@Override
	public Iterator<Object> get(String tableName, String columnName) {
		List<Object> values = new ArrayList<>();
		for (Row r : rows.getOrDefault(tableName, new ArrayList<>())) {
			values.add(r.get(columnName));
		}
		return values.iterator();
	}

	@Override
	public Object getValue(String tableName, String columnName, Row condition) {
		Row r = getRow(tableName, condition);
		return r == null ? null : r.get(columnName);
	}

	@Override
	public Object getValue(String tableName, String columnName, Criteria criteria) {
		Row r = getRow(tableName, criteria);
		return r == null ? null : r.get(columnName);
	}

	@Override
	public void set(String tableName, String columnName, Object value) throws DataAccessException {
		List<Row> list = rows.get(tableName);
		if (list != null) {
			for (Row r : list) {
				r.set(columnName, value);
				updateRow(r);
			}
		}
	}

	@Override
	public Row getRow(String tableName) {
		List<Row> list = rows.get(tableName);
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	@Override
	public Row getRow(String tableName, Criteria criteria) {
		List<Row> list = list(tableName, criteria);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public Row getRow(String tableName, Row condition) {
		for (Row r : rows.getOrDefault(tableName, new ArrayList<>())) {
			if (r.matches(condition)) {
				return r;
			}
		}
		return null;
	}

	@Override
	public Iterator<Row> getRows(String tableName) {
		return new ArrayList<>(rows.getOrDefault(tableName, new ArrayList<>())).iterator();
	}

	@Override
	public Iterator<Row> getRows(String tableName, Criteria criteria) {
		return list(tableName, criteria).iterator();
	}

	@Override
	public Iterator<Row> getRows(String tableName, Row condition) {
		List<Row> list = new ArrayList<>();
		for (Row r : rows.getOrDefault(tableName, new ArrayList<>())) {
			if (r.matches(condition)) {
				list.add(r);
			}
		}
		return list.iterator();
	}

	@Override
	public void merge(DataObject other) throws DataAccessException {
		DataObjectImpl o = (DataObjectImpl) other;
		for (Map.Entry<String, List<Row>> e : o.rows.entrySet()) {
			rows.computeIfAbsent(e.getKey(), t -> new ArrayList<>()).addAll(e.getValue());
		}
		operations.addAll(o.operations);
	}

	private List<Row> list(String tableName, Criteria criteria) {
		List<Row> list = new ArrayList<>();
		for (Row r : rows.getOrDefault(tableName, new ArrayList<>())) {
			if (criteria == null || evaluate(criteria, r)) {
				list.add(r);
			}
		}
		return list;
	}

	/** Evaluates a criteria on a row in memory. */
	static boolean evaluate(Criteria c, Row row) {
		if (c.getLeftCriteria() != null) {
			boolean l = evaluate(c.getLeftCriteria(), row);
			boolean result = "OR".equals(c.getOperator()) ? l || evaluate(c.getRightCriteria(), row) : l && evaluate(c.getRightCriteria(), row);
			return c.isNegate() != result;
		}
		Column col = c.getColumn();
		if (col.getTableAlias() != null && !col.getTableAlias().equalsIgnoreCase(row.getTableName())) {
			return true;
		}
		Object v = row.get(col.getColumnName());
		boolean result;
		switch (c.getComparator()) {
		case QueryConstants.EQUAL:
			result = c.getValues().stream().anyMatch(x -> matchOne(v, x, c.isCaseSensitive()));
			break;
		case QueryConstants.NOT_EQUAL:
			result = c.getValues().stream().noneMatch(x -> matchOne(v, x, c.isCaseSensitive()));
			break;
		case QueryConstants.IN:
			result = c.getValues().stream().anyMatch(x -> sameValue(v, x));
			break;
		case QueryConstants.NOT_IN:
			result = c.getValues().stream().noneMatch(x -> sameValue(v, x));
			break;
		case QueryConstants.LIKE:
		case QueryConstants.STARTS_WITH:
		case QueryConstants.ENDS_WITH:
		case QueryConstants.CONTAINS:
			result = v != null && matchOne(v, c.getValue(), c.isCaseSensitive());
			break;
		case QueryConstants.GREATER_EQUAL:
			result = compare(v, c.getValue()) >= 0;
			break;
		case QueryConstants.GREATER_THAN:
			result = compare(v, c.getValue()) > 0;
			break;
		case QueryConstants.LESS_EQUAL:
			result = compare(v, c.getValue()) <= 0;
			break;
		case QueryConstants.LESS_THAN:
			result = compare(v, c.getValue()) < 0;
			break;
		default:
			result = false;
		}
		return c.isNegate() != result;
	}

	private static boolean matchOne(Object v, Object pattern, boolean caseSensitive) {
		if (v == null || pattern == null) {
			return v == pattern;
		}
		String p = pattern.toString();
		if (p.contains("*")) {
			String regex = ("\\Q" + p + "\\E").replace("*", "\\E.*\\Q");
			return (caseSensitive ? v.toString() : v.toString().toLowerCase()).matches(caseSensitive ? regex : regex.toLowerCase());
		}
		return caseSensitive ? sameValue(v, pattern) : v.toString().equalsIgnoreCase(p);
	}

	static boolean sameValue(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		return a.toString().equals(b.toString());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
	}

	@Override
	public Object clone() {
		DataObjectImpl d = new WritableDataObject();
		for (Map.Entry<String, List<Row>> e : rows.entrySet()) {
			d.rows.put(e.getKey(), new ArrayList<>(e.getValue()));
		}
		d.operations.addAll(operations);
		return d;
	}

	@Override
	public String toString() {
		Map<String, Object> m = new LinkedHashMap<>(rows);
		return m.toString();
	}
}
