/*
 * Parses a CIDR block once, then answers whether IPv4 addresses fall inside it.
 */
package com.zoho.sas.util;

import org.apache.commons.net.util.SubnetUtils;

/**
 * An IPv4 subnet in CIDR form (for example 10.0.0.0/8).
 */
public class SubnetCalculator {

	private final SubnetUtils.SubnetInfo info;

	public SubnetCalculator(String cidr) {
		SubnetUtils subnet = new SubnetUtils(cidr);
		subnet.setInclusiveHostCount(true);
		this.info = subnet.getInfo();
	}

	public boolean isInRange(String ip) {
		return info.isInRange(ip);
	}
}
