/*
 * Stand-in for the app framework's DeletePersistenceRequest (com.adventnet.persistence.interceptor), which can't be had.
 */
package com.adventnet.persistence.interceptor;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;

import java.util.LinkedHashSet;
import java.util.Set;

public class DeletePersistenceRequest extends PersistenceRequest {

	private final DeleteQuery query;

	public DeletePersistenceRequest(DeleteQuery query) {
		super(DELETE);
		this.query = query;
	}

	public DeleteQuery getQuery() {
		return query;
	}

	public Criteria getCriteria() {
		return query.getCriteria();
	}

	@Override
	public Set<String> getTableList() {
		Set<String> s = new LinkedHashSet<>();
		s.add(query.getTableName());
		return s;
	}
}
