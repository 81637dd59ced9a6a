/*
 * Stand-in for the app framework's UpdateQuery (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

import java.util.List;
import java.util.Map;

public interface UpdateQuery extends Query {

	String getTableName();

	void setUpdateColumn(String columnName, Object value);

	Map<String, Object> getUpdateColumns();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addJoin(Join join);

	List<Join> getJoins();
}
