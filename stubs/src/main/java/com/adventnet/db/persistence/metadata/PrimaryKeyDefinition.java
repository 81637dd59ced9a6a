/*
 * Stand-in for the app framework's PrimaryKeyDefinition (com.adventnet.db.persistence.metadata), which can't be had.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition implements java.io.Serializable {

	private String name;
	private final List<String> columnList = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getColumnList() {
		return columnList;
	}

	public void addColumnName(String column) {
		columnList.add(column);
	}
}
