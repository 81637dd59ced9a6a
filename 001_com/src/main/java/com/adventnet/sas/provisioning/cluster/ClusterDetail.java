/*
 * Holds one node's deployment data: its public, master and slave addresses, the list of component
 * types, secondary slaves, status entries, optional extra properties and, for a client, the
 * ClusterDetail of the master it is bound to. The getters return the stored lists directly, so
 * callers share and can change them.
 */
package com.adventnet.sas.provisioning.cluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Encapsulates the deployment details of a component in a node
 */
public class ClusterDetail {
	private List<String> type = new ArrayList<> ();
	public String slaveIP;
	public String masterIP;
	public String publicIP;
	public String clusterLabel;
	public List secondarySlaves = new ArrayList ();
	//Master details to which this component client is bound to
	private ClusterDetail masterClusterDetails = null;
	private List status = new ArrayList ();
	private Properties miscDetails = null;
	public String mgPublicIP;
	
	public ClusterDetail()
	{
	}
	/**
	 * Sorts the given list in place and keeps that same list, so the caller's list is reordered
	 * and then shared. Its elements must be mutually comparable, or Collections.sort throws.
	 */
	public ClusterDetail(List list)
	{
		Collections.sort(list);
		type = list;	
	}

	public ClusterDetail(String _publicIP,String _masterIP,String _slaveIP,List clusType,List _secondarySlaves)
	{
		publicIP = _publicIP;
		masterIP = _masterIP;
		slaveIP = _slaveIP;
		type = clusType;
		secondarySlaves = _secondarySlaves;
	}
	
	public  ClusterDetail(String _publicIP,String _masterIP,String _slaveIP,String typ)
	{
		publicIP = _publicIP;
		masterIP = _masterIP;
		slaveIP = _slaveIP;
		type.add(typ);
	}
	
	public  ClusterDetail(String _publicIP,String _masterIP,String _slaveIP,String typ,List _secondarySlaves)
	{
		this(_publicIP,_masterIP,_slaveIP,typ);
		secondarySlaves = _secondarySlaves;
	}

	/**
	 * Re-sorts after each add so the types stay in order. Lists passed to setType or to the
	 * five-argument list constructor are kept as given and are not sorted.
	 */
	public void addType(String typ)
	{
		type.add(typ);
		Collections.sort(type);
	}

	public List getType()
	{
		return type;
	}

	public void setType(List list)
	{
		type = list;
	}

	public ClusterDetail getMasterClusterDetails() {
		return masterClusterDetails;
	}

	public void setMasterClusterDetails(ClusterDetail newMasterClusterDetails) {
		this.masterClusterDetails = newMasterClusterDetails;
	}
	
	public String toString()
    {
	
		return "publicIP:"+ publicIP+" masterIP:"+ masterIP+" slaveIP:"+ slaveIP+" types:"+ type;
    }
	public List getStatus() {
		return status;
	}

	public void setStatus(List statusArg) {
		this.status = statusArg;
	}

	public Properties getMiscDetails() {
		return miscDetails;
	}

	public void setMiscDetails(Properties newMiscDetails) {
		this.miscDetails = newMiscDetails;
	}
}
