/*
 * Holds one space's id and account status and hands its schema questions (id, cluster, name,
 * status) to the SchemaDetail it was built with. All fields are final and set once by the
 * constructor.
 */
package com.adventnet.sas.ds;

/**
 * A space (user domain): its id, account status and the schema that holds it.
 */
public class SpaceDetail {

	private final Long spaceID;
	private final Integer accountStatus;
	private final SchemaDetail schemaDetail;

	public SpaceDetail(Long spaceID, Integer accountStatus, SchemaDetail schemaDetail) {
		this.spaceID = spaceID;
		this.accountStatus = accountStatus;
		this.schemaDetail = schemaDetail;
	}

	public Long getSpaceID() {
		return spaceID;
	}

	public Integer getAccountStatus() {
		return accountStatus;
	}

	public SchemaDetail getSchemaDetail() {
		return schemaDetail;
	}

	/**
	 * These four delegating getters need a non-null schemaDetail; the constructor does not check
	 * for null.
	 */
	public Long getSchemaID() {
		return schemaDetail.getSchemaID();
	}

	public Long getClusterID() {
		return schemaDetail.getClusterID();
	}

	public String getSchemaName() {
		return schemaDetail.getSchemaName();
	}

	public Integer getSchemaStatus() {
		return schemaDetail.getSchemaStatus();
	}

	@Override
	public String toString() {
		return "space " + spaceID + " status " + accountStatus + " in " + schemaDetail;
	}
}
