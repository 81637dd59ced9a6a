/*
 * Stand-in for the app framework's IndexHintClause (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

import java.util.List;

/** An index hint (USE/FORCE/IGNORE INDEX) for one table of a select query. */
public class IndexHintClause implements java.io.Serializable {

	public enum IndexHint {
		USE, FORCE, IGNORE
	}

	private final IndexHint hint;
	private final List<String> indexNames;
	private final SelectQuery.Clause clause;

	public IndexHintClause(IndexHint hint, List<String> indexNames, SelectQuery.Clause clause) {
		this.hint = hint;
		this.indexNames = indexNames;
		this.clause = clause;
	}

	public SelectQuery.Clause getClause() {
		return clause;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IndexHintClause && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	public IndexHint getIndexHint() {
		return hint;
	}

	public List<String> getIndexNames() {
		return indexNames;
	}

	@Override
	public String toString() {
		return hint + " INDEX" + (clause == null ? "" : " FOR " + clause.sql) + " (" + String.join(",", indexNames) + ")";
	}
}
