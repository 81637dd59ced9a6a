/*
 * Stand-in for the app framework's Criteria (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A condition on a column (comparators of QueryConstants), or two criteria joined by AND/OR.
 * Values: a single value, an array or collection (IN), "*" as a wildcard for LIKE, or a Column.
 */
public class Criteria implements Cloneable, java.io.Serializable {

	private Column column;
	private Object value;
	private int comparator;
	private boolean caseSensitive = true;
	private Criteria left;
	private Criteria right;
	private String operator;
	private boolean negate;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
	}

	private Criteria(Criteria left, String operator, Criteria right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Criteria and(Criteria other) {
		return other == null ? this : new Criteria(this, "AND", other);
	}

	public Criteria or(Criteria other) {
		return other == null ? this : new Criteria(this, "OR", other);
	}

	public Criteria and(Column column, Object value, int comparator) {
		return and(new Criteria(column, value, comparator));
	}

	public Criteria or(Column column, Object value, int comparator) {
		return or(new Criteria(column, value, comparator));
	}

	public Criteria negate() {
		Criteria c = (Criteria) clone();
		c.negate = !negate;
		return c;
	}

	public boolean isNegate() {
		return negate;
	}

	public Column getColumn() {
		return column;
	}

	public void setColumn(Column column) {
		this.column = column;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public int getComparator() {
		return comparator;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public Criteria getLeftCriteria() {
		return left;
	}

	public Criteria getRightCriteria() {
		return right;
	}

	public String getOperator() {
		return operator;
	}

	/** Every table alias the criteria names. */
	public List<String> getTableAliases() {
		List<String> names = new ArrayList<>();
		if (left != null) {
			names.addAll(left.getTableAliases());
			names.addAll(right.getTableAliases());
		} else if (column != null && column.getTableAlias() != null) {
			names.add(column.getTableAlias());
		}
		return names;
	}

	/** The values of an IN list (or a single value) as a list. */
	public List<Object> getValues() {
		List<Object> list = new ArrayList<>();
		if (value instanceof Collection) {
			list.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			int n = java.lang.reflect.Array.getLength(value);
			for (int i = 0; i < n; i++) {
				list.add(java.lang.reflect.Array.get(value, i));
			}
		} else {
			list.add(value);
		}
		return list;
	}

	@Override
	public Object clone() {
		try {
			Criteria c = (Criteria) super.clone();
			if (left != null) {
				c.left = (Criteria) left.clone();
				c.right = (Criteria) right.clone();
			}
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		String s = left != null ? "(" + left + " " + operator + " " + right + ")" : "(" + column + " " + comparator + " " + value + ")";
		return negate ? "NOT" + s : s;
	}
}
