/*
 * Numbers the ways a database connection can be made and maps a stored numeric id back to one of
 * them.
 */
package com.zoho.tap.database.dbconnection;

public enum DBConnectionType {
	DIRECTDBCONNECTION(0, "DIRECTDBCONNECTION"),

	SSHTUNNELEDCONNECTION(1, "SSHTUNNELEDCONNECTION"),

	REDSHIFTSSHTUNNELEDCONNECTION(2, "REDSHIFTSSHTUNNELEDCONNECTION"),

	SOCKSPROXYJDBCCONNECTION(3, "SOCKSPROXYJDBCCONNECTION"),

	SNOWFLAKEJDBCCONNECTION(4, "SNOWFLAKEDBCCONNECTION");

	private int id;
	private String type;

	DBConnectionType(int id, String type) {
		this.id = id;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	/**
	 * Scans values() in order; an id matching no constant, such as 9, yields DIRECTDBCONNECTION
	 * rather than null.
	 */
	public static DBConnectionType getDBConnectionTypeFromId(int id) {
		for (DBConnectionType dbConnectionType : DBConnectionType.values()) {
			if (dbConnectionType.getId() == id) {
				return dbConnectionType;
			}
		}
		return DIRECTDBCONNECTION;
	}

}
