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
	private String constraints;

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

	/** ON-DELETE-CASCADE, ON-DELETE-SET-NULL or null. */
	public String getConstraints() {
		return constraints;
	}

	public void setConstraints(String constraints) {
		this.constraints = constraints;
	}

	/** A copy that refers to another master table. */
	public ForeignKeyDefinition withMaster(String slave, String master) {
		ForeignKeyDefinition f = new ForeignKeyDefinition();
		f.name = slave + name.substring(name.indexOf('_') < 0 ? name.length() : name.indexOf('_'));
		f.slaveTableName = slave;
		f.masterTableName = master;
		f.slaveColumns.addAll(slaveColumns);
		f.masterColumns.addAll(masterColumns);
		f.constraints = constraints;
		return f;
	}

	public List<String> getReferencedColumns() {
		return masterColumns;
	}
}
