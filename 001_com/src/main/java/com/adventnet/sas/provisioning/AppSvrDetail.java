package com.adventnet.sas.provisioning;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.util.DBUtil;

import java.util.List;

/**
 * An application server account: its user name and address, the load status it runs with
 * (and the one to use during a DR outage) and its app-server group version.
 */
public class AppSvrDetail implements java.io.Serializable {

	public String ip;
	public String userName;
	public int loadStatus;
	public int outageLoadStatus;
	public Long versionId;

	/** The detail of grid account accID, or null when there is no such account. */
	public static AppSvrDetail getInstance(Long accID) throws Exception {
		List<List> rows = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.provisioning.AppSvrDetail.GetAccount", accID), 2);
		if (rows.isEmpty()) {
			return null;
		}
		AppSvrDetail detail = new AppSvrDetail();
		detail.userName = (String) rows.get(0).get(0);
		detail.ip = (String) rows.get(0).get(1);
		return detail;
	}
}
