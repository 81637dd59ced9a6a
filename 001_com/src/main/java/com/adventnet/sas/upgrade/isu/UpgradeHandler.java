package com.adventnet.sas.upgrade.isu;

/**
 * A data upgrade of an in-service upgrade, run for each customer database with the thread set to
 * it (see ISUSchemaHandler).
 */
public interface UpgradeHandler {

	public void handleCustomerDataUpdates(Long upgradeId, boolean isRevert) throws Exception;
}
