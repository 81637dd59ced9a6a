/*
 * Stand-in for the app framework's UnionQuery (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

public interface UnionQuery extends Query {

	Query getLeftQuery();

	Query getRightQuery();

	boolean isRetainDuplicateRows();
}
