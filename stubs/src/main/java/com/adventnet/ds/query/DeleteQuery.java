/*
 * Stand-in for the app framework's DeleteQuery (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery extends Query {

	String getTableName();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addJoin(Join join);

	List<Join> getJoins();
}
