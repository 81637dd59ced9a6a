/*
 * Stand-in for the app framework's IndexDefinition (com.adventnet.db.persistence.metadata), which can't be had.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class IndexDefinition implements java.io.Serializable {

	private String name;
	private final List<String> columns = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getColumns() {
		return columns;
	}

	public void addColumn(String column) {
		columns.add(column);
	}
}
