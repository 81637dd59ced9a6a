package com.adventnet.sas.ds;

/**
 * A customer database (schema): its id, the cluster (DB master id) holding it, its name, its
 * status and the cluster's IP.
 */
public class SchemaDetail {

	private final Long schemaID;
	private final Long clusterID;
	private final String schemaName;
	private final Integer schemaStatus;
	private final String clusterIp;

	public SchemaDetail(Long schemaID, Long clusterID, String schemaName, Integer schemaStatus, String clusterIp) {
		this.schemaID = schemaID;
		this.clusterID = clusterID;
		this.schemaName = schemaName;
		this.schemaStatus = schemaStatus;
		this.clusterIp = clusterIp;
	}

	public Long getSchemaID() {
		return schemaID;
	}

	public Long getClusterID() {
		return clusterID;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public Integer getSchemaStatus() {
		return schemaStatus;
	}

	public String getClusterIp() {
		return clusterIp;
	}

	@Override
	public String toString() {
		return "schema " + schemaID + " " + schemaName + " status " + schemaStatus + " on cluster " + clusterID + " (" + clusterIp + ")";
	}
}
