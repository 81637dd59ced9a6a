/*
 * Plain data holder: the constructor fixes the cluster ID, public IP and type list, and every
 * other field is public and left for callers to fill in. Only secondarySlaves starts non-null, as
 * an empty list; the rest stay null, false or zero until set.
 */
package com.adventnet.sas.provisioning.cluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A failed node of a cluster and what failover and reprovisioning know about it.
 */
public class FailureDetail {

	public Long clusterID;
	public String publicIP;
	public List<String> type;
	public String clusterLabel;
	public String masterIP;
	public String slaveIP;
	public String failedIP;
	public String peerIP;
	public String lastSlaveIP;
	public String nearestSlaveIP;
	public String replacementIP;
	public List<String> secondarySlaves = new ArrayList<>();
	public Integer nodeType;
	public boolean isSlave;
	public boolean isResurectable;
	public boolean isFailedNodeAlive;
	public long redisMaxMemory;
	/**
	 * Null until setMiscDetails is called; the getter hands back the stored object itself.
	 */
	private Properties miscDetails;

	public FailureDetail(Long clusterID, String publicIP, List type) {
		this.clusterID = clusterID;
		this.publicIP = publicIP;
		this.type = type;
	}

	public List<String> getType() {
		return type;
	}

	public Properties getMiscDetails() {
		return miscDetails;
	}

	public void setMiscDetails(Properties miscDetails) {
		this.miscDetails = miscDetails;
	}

	@Override
	public String toString() {
		// Only the IPs and the type list are printed; the cluster ID, flags and memory figure are
		// left out.
		return "publicIP:" + publicIP + " failedIP:" + failedIP + " masterIP:" + masterIP + " slaveIP:" + slaveIP + " types:" + type;
	}
}
