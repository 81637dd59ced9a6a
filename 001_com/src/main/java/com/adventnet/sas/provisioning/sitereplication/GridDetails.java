package com.adventnet.sas.provisioning.sitereplication;

/**
 * This grid's site-replication identity: name, type (MASTER or SLAVE, the DR site), transposer
 * IP, state and, on a slave, the master grid's contact URL.
 */
public class GridDetails {

	public static final int MASTER = 1;
	public static final int SLAVE = 2;

	private String name;
	private int type = MASTER;
	private String transposerIP;
	private int state;
	private String masterGridContactUrl;
	private long provisionTime = System.currentTimeMillis();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type == null ? MASTER : type;
	}

	public String getTransposerIP() {
		return transposerIP;
	}

	public void setTransposerIP(String transposerIP) {
		this.transposerIP = transposerIP;
	}

	public int getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state == null ? 0 : state;
	}

	public String getMasterGridContactUrl() {
		return masterGridContactUrl;
	}

	public void setMasterGridContactUrl(String masterGridContactUrl) {
		this.masterGridContactUrl = masterGridContactUrl;
	}

	public long getProvisionTime() {
		return provisionTime;
	}
}
