/*
 * Stand-in for the app framework's Query (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface Query extends Cloneable, java.io.Serializable {

	List<Table> getTableList();

	Object clone();
}
