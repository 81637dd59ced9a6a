/*
 * Stand-in for the app framework's ForeignKeyDefinition (com.adventnet.db.persistence.metadata), which can't be had.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements java.io.Serializable {

	private String name;
	private String slaveTableName;
	private String masterTableName;
	private final List<String> slaveColumns = new ArrayList<>();
	private final List<String> masterColumns = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSlaveTableName() {
		return slaveTableName;
	}

	public void setSlaveTableName(String slaveTableName) {
		this.slaveTableName = slaveTableName;
	}

	public String getMasterTableName() {
		return masterTableName;
	}

	public void setMasterTableName(String masterTableName) {
		this.masterTableName = masterTableName;
	}

	public List<String> getFKColumns() {
		return slaveColumns;
	}

	public List<String> getReferencedColumns() {
		return masterColumns;
	}
}
