/*
 * Stand-in for the app framework's RetrievePersistenceRequest (com.adventnet.persistence.interceptor), which can't be had.
 */
package com.adventnet.persistence.interceptor;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;

import java.util.LinkedHashSet;
import java.util.Set;

public class RetrievePersistenceRequest extends PersistenceRequest {

	private final SelectQuery query;

	public RetrievePersistenceRequest(SelectQuery query) {
		super(RETRIEVE);
		this.query = query;
	}

	public SelectQuery getQuery() {
		return query;
	}

	@Override
	public Set<String> getTableList() {
		Set<String> s = new LinkedHashSet<>();
		for (Table t : query.getTableList()) {
			s.add(t.getTableName());
		}
		return s;
	}
}
