package com.adventnet.sas.upgrade;

/**
 * One software version to roll out to a kind of node: its version group, version, whether the
 * node must be shut down for it and the script that installs it.
 */
public class UpgradeConfiguration {

	public final Long versionGroupId;
	public final Long versionId;
	public final boolean isShutdownReq;
	public final String scriptName;

	public UpgradeConfiguration(Long versionGroupId, Long versionId, Boolean isShutdownReq, String scriptName) {
		this.versionGroupId = versionGroupId;
		this.versionId = versionId;
		this.isShutdownReq = Boolean.TRUE.equals(isShutdownReq);
		this.scriptName = scriptName;
	}
}
