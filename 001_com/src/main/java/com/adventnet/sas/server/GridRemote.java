/*
 * Remote contract for grid-wide server queries and maintenance. It covers finding running app
 * servers and their categories, identifying the local server and its flags, handling replacement
 * of a failed server, refreshing disk statistics, and reading or resetting grid details.
 * DiskSizeUpdaterTask calls the no-argument updateDiskSizeDetails through
 * APIFactory.getGridRemote().
 */
package com.adventnet.sas.server;

import com.adventnet.persistence.DataObject;
import com.adventnet.sas.provisioning.AppSvrDetail;
import com.adventnet.sas.provisioning.sitereplication.GridDetails;

import java.util.List;

public interface GridRemote { // No need to check
	public List getRunningAppServersAvailableForSchedules() throws Exception;
	/**
	 * Overload that narrows the schedulable running servers to one app server category.
	 */
	public List getRunningAppServersAvailableForSchedules(Long appServerCategoryID) throws Exception;
	public List getRunningAppServers(Long appServerCategoryID) throws Exception;
	public Long getServerID(String address, String customerCode) throws Exception; //NO OUTPUTVALIDATION
	public String getLocalServerAddress() throws Exception; //NO OUTPUTVALIDATION
	public Long getLocalServerID() throws Exception;
	public Long getAppServerCategoryID(Long appServerResourceID) throws Exception;
	public Long getLocalServerCategoryID() throws Exception;
	public AppSvrDetail getFailedAppSvrDetail(Long failedMachineResourceID) throws Exception;  //NO OUTPUTVALIDATION
	/**
	 * Takes a failed server's AppSvrDetail together with its machine resource id and returns an
	 * AppSvrDetail.
	 */
	public AppSvrDetail replaceServer(AppSvrDetail failedAppSvrDetail, Long failedMachineResourceID) throws Exception;  //NO OUTPUTVALIDATION
	public void updateDiskSizeDetails() throws Exception;
	/**
	 * Per-address variant that takes the address id, the address and login credentials and returns
	 * a DiskStatistics result, unlike the no-argument form, which returns nothing.
	 */
	public DiskStatistics updateDiskSizeDetails(long addressId, String address, String username, String password) throws Exception;  //NO OUTPUTVALIDATION
	public void updateAppServerStatus(Long failedAppSvrResourceID) throws Exception;
	/**
	 * The two overloads differ only by the isAdmin argument.
	 */
	public boolean isLocalServerSchedulesDisabled(boolean isAdmin) throws Exception;
	public boolean isLocalServerSchedulesDisabled() throws Exception;
	public boolean isLocalServerWebRequestsDisabled() throws Exception;
	public boolean isLocalServerCustomTagged() throws Exception;
	public DataObject getLocalServerVersionDetails() throws Exception;
	public boolean isMainAppGridAppServer() throws Exception;
	public GridDetails getGridDetails() throws Exception;
	public void resetGridDetails() throws Exception;
	public List getAppServersForCategoryAssignments() throws Exception;  //NO OUTPUTVALIDATION
	public Long getMainGridVersionID() throws Exception;
	public void replaceIP(String parsedUpdates, String hostsAddress, String username, String password) throws Exception; //NO OUTPUTVALIDATION
	public boolean updateClusterDetails(GridBean.DBClusterDetail clusterDetail) throws Exception;
}
