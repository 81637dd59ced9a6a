package com.adventnet.sas.accounts;
import com.adventnet.sas.audit.AuditMonitorTask;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.signup.CorporateAccountMonitoring;
import com.adventnet.sas.util.DBUtil;
import com.zoho.conf.Configuration;
import com.zoho.sas.util.HtmlTable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AccountSizingUtil {
	
	private static final Logger LOGGER = Logger.getLogger(AccountSizingUtil.class.getName());

	/**
	 * Builds the body of an add/upgrade-cluster alert for one dataspace category from the
	 * per-cluster sizing rows. It returns {body, subject} when some cluster can be upgraded or
	 * have its caps raised, or {body, subject, cluster JSON} when no cluster can be upgraded.
	 * Otherwise it mails the alert list itself and returns null. Any exception is logged and also
	 * yields null.
	 */
	public static String[] fetchDBClusterUpgradeableInfo(String type, Map<String, String> propVsValue, long noOfDsToBeCreated) throws Exception
	{
		String[] mailContent = null;

		try {
			long minThreshold =  Long.parseLong(propVsValue.get("min-free-accounts"));
			long maxDiskUsagePercentThreshold = Integer.parseInt(propVsValue.get("max-dataspace-size-allowance"));
			List resultList = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetDataspaceDetailsOfCategory", type, "MYSQL"), 17);
			LinkedHashMap<String, HashMap<String, String>> clusterIPvsSlowQryCnt =  new LinkedHashMap<>();
			LinkedHashMap<String, HashMap<String, String>> sortedClusterIpVsSlowQryCnt =  new LinkedHashMap<>();
			LinkedList<Map> clusterIpVsCapSlowQryCnt = new LinkedList<>();
			LinkedList<Map> clusterIpVsUpgradeSlowQryCnt = new LinkedList<>();
			int size = resultList.size();
			int cantBeUpgradedClusterCount = 0;
			// The grid value is divided by 1024, capped at 5000 and never drops below 2458. For
			// example, a grid value of 6291456 gives 6144, which is capped to 5000, while 1048576
			// gives 1024, so 2458 is kept.
			long maxDisk = 2458;
			long tempDiskSizeFromGrid = Long.parseLong(DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.getMaxDiskSizeFromGrid"), 1)) / 1024;
			tempDiskSizeFromGrid = (tempDiskSizeFromGrid > 5000 ? 5000 : tempDiskSizeFromGrid);
			maxDisk = (tempDiskSizeFromGrid > maxDisk ? tempDiskSizeFromGrid : maxDisk);
			List<Long> diskContent = listOfAvailableDisk(maxDisk);
			List<Integer> ramContent = listOfAvailableRAM();
			Long lastProvisionedRAMSize = null, lastProvisionedDiskSize=null;
			String lastProvisionedCluster = null;
			boolean disableUpgradeAlert = Boolean.parseBoolean( propVsValue.get("disable-upgrade-alert-mail"));
			boolean ifLastDBCluster = true;
			// When alerts are disabled no row is examined, so nothing is listed and the direct
			// mail in the last branch is still sent.
			for(int index = 0; !disableUpgradeAlert && index < size; index ++) {
				boolean isUpgradeNeeded = false;
				boolean isCappedSettingNeedToBeIncr = false;
				String actionToBeRecomm = "";

				List<String> clusterDetails = (List<String>) resultList.get(index);
				long dsCount = Long.parseLong(clusterDetails.get(0));
				long maxDS = Long.parseLong(clusterDetails.get(1));
				long avgDSSize = Long.parseLong(clusterDetails.get(5));
				long maxDB = Long.parseLong(clusterDetails.get(3));
				long dbCount = Long.parseLong(clusterDetails.get(8));
				long maxDSPerDB = Long.parseLong(clusterDetails.get(7));
				long rateOfGrowthPerWeek = Long.parseLong(clusterDetails.get(6));
				long capMaxDS = Long.parseLong(clusterDetails.get(9));
				long capMaxDB = Long.parseLong(clusterDetails.get(10));
				long capMaxDSPerDB = Long.parseLong(clusterDetails.get(11));
				String clusterIp = clusterDetails.get(12);
				String derivedFrom = clusterDetails.get(13);
				long totalNoOfDS = Long.parseLong(clusterDetails.get(14));
				long capDsBasedOnMaxDSPerDB = Long.parseLong(clusterDetails.get(15));
				long usedDs = Long.parseLong(clusterDetails.get(16));
				long maxDSByAllocation = maxDS;
				long maxDBByAllocation = maxDB;

				List<String> diskSizeInfo = (List<String>) getTotalDiskSize(dsCount).get(0);
				long totalDiskSize = Long.parseLong(diskSizeInfo.get(0));
				long totalDiskFreeSize = Long.parseLong(diskSizeInfo.get(1));
				long usedDiskSizeFromDShips = totalDiskSize - totalDiskFreeSize;
				long diskSizeUsedByOtherThanDataDirInPercentage = 0;
				// avgDSSize/1024 is integer division. For example, avgDSSize 2048 and usedDs 100
				// give 200 attributed to dataspaces, and any avgDSSize below 1024 attributes
				// nothing.
				long usedDiskSizeButNotUsedByDs = usedDiskSizeFromDShips - (usedDs * (avgDSSize/1024));
				if(usedDiskSizeButNotUsedByDs > 0) {
					diskSizeUsedByOtherThanDataDirInPercentage = (long) ((usedDiskSizeButNotUsedByDs) * 100.0 / totalDiskSize);
				}
				long diskUsedPercent = (long) ((usedDiskSizeFromDShips) * 100.0 / totalDiskSize);
				// This compares against the allocation maxDB, because the cap is only applied a
				// few lines below.
				if(dbCount >= maxDB)
				{
					increaseFilesPerSchema(dsCount,derivedFrom);
				}
				
				// A negative cap means no cap, and a cap only replaces the allocation value when
				// it is lower.
				maxDS = ((capMaxDS >= 0 && capMaxDS < maxDS) ? capMaxDS : maxDS);
				maxDB = ((capMaxDB >= 0 && capMaxDB < maxDB) ? capMaxDB : maxDB);
				long maxDSPerDBToConsider = (capMaxDSPerDB > 0 && capMaxDSPerDB < 10000) ? capMaxDSPerDB : 10000;
				Long[] r = getRAMSizeAndPipModifiedTime(clusterIp);
				long ramSize = r[0] / 1024;
				long pipModifiedTime = r[1];
				// Only the first row sets the spec suggested for a new cluster. Its RAM is r[0]
				// divided by 1024 twice.
				if(lastProvisionedDiskSize == null) {
					lastProvisionedDiskSize = (totalDiskSize / 1024);
					lastProvisionedRAMSize = (ramSize / 1024);
					lastProvisionedCluster = clusterIp;
				}
				
				// For example, a weekly growth of 40 projects 200 dataspaces.
				long threeMonthUsageNeeded = (rateOfGrowthPerWeek * 5);
				long requiredDiskSize = threeMonthUsageNeeded * (avgDSSize / 1024);
				// For the default category, reserve room for at least min-free-accounts
				// dataspaces.
				if(type.equalsIgnoreCase("default")) {
					long requredDiskSizeForMinThreshold = minThreshold * (avgDSSize / 1024 );
					requiredDiskSize = (requredDiskSizeForMinThreshold > requiredDiskSize ? requredDiskSizeForMinThreshold : requiredDiskSize);	
				}
				// For example, 900 existing plus 100 new dataspaces at avgDSSize 2048 on
				// totalDiskSize 2560000 gives 2048000*100/2621440000, which is 7 percent.
				long diskSizeUsagePercentageAfterAddingNewDs = (long) ((((totalNoOfDS + noOfDsToBeCreated) * avgDSSize) * 100.0 ) / (totalDiskSize * 1024));

				LOGGER.log(Level.INFO, "Cluster ID: {0} diskUsedPercentage = {1} projectedAndDsToBeCreatedDiskUsedPercentage = {2} maxDiskUsagePercentage = {3} otherThanDBDataDirUsagePercentage = {4}", new Object[]{dsCount, diskUsedPercent, diskSizeUsagePercentageAfterAddingNewDs, maxDiskUsagePercentThreshold, diskSizeUsedByOtherThanDataDirInPercentage});

				// The disk can grow in place if adding 300*1024, or the required size, stays below
				// maxDisk*1024. With maxDisk 2458 the limit is 2516992.
				boolean isGettingExhaustedSoonInUnit = (
						(((totalDiskSize + 300 * 1024) < maxDisk * 1024)) || 
						((((totalDiskSize + requiredDiskSize < (maxDisk * 1024))))) 
				);
				// The projected usage must leave room for space held outside dataspaces. With a
				// threshold of 70 and 10 taken by other data, the projection must stay at or below
				// 60.
				boolean isUsagePercentageReachedMax = (diskUsedPercent > maxDiskUsagePercentThreshold || (diskSizeUsagePercentageAfterAddingNewDs > ((maxDiskUsagePercentThreshold) - diskSizeUsedByOtherThanDataDirInPercentage) ));
				// RAM can grow only if the current size plus 5 stays below max-ram-size.
				boolean isRAMGettingExhaustedInUnit = (((ramSize / 1024) + 5) < Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("max-ram-size")));
				boolean isRAMExhausted = dbCount >= maxDB;
				// The branches are tried in this order and only the first match applies. Any
				// upgradeable cluster drops the add-a-new-cluster paragraph from the mail.
				if(isHardDisUpgrade(maxDS, maxDB, dbCount, threeMonthUsageNeeded, maxDSPerDBToConsider, isGettingExhaustedSoonInUnit, isUsagePercentageReachedMax))
				{
					// -1 means no listed size is larger, so the recommendation reads "-" but the
					// cluster still counts as upgradeable.
					long recommendedDiskSizeToBeUpgraded = fetchUpgradeableDiskSize(diskContent, (totalDiskSize / 1024));
					actionToBeRecomm = ((recommendedDiskSizeToBeUpgraded != -1) ? ("Upgrade Disk to " + recommendedDiskSizeFormat(recommendedDiskSizeToBeUpgraded)) : "-");
					isUpgradeNeeded = true;
					ifLastDBCluster = false;
				}
				else if(isRAMUpgrade(maxDS, maxDB, threeMonthUsageNeeded, maxDSPerDB, capMaxDSPerDB,capMaxDB, isRAMGettingExhaustedInUnit,isUsagePercentageReachedMax, isRAMExhausted))
				{
					int recommendedRAMSizeToBeUpgraded = fetchUpgradeableRAMSize(ramContent, (int) ramSize / 1024);
					actionToBeRecomm = ((recommendedRAMSizeToBeUpgraded != -1) ? ("Upgrade RAM to " + recommendedRAMSizeToBeUpgraded + "GB") : "-");
					isUpgradeNeeded = true;
					ifLastDBCluster = false;
				}
				else if(isRAMAndHardDiskUpgrade(maxDS, maxDB, threeMonthUsageNeeded, maxDSPerDB, capMaxDB, isRAMGettingExhaustedInUnit, isRAMExhausted, isGettingExhaustedSoonInUnit))
				{
					long recommendedDiskSizeToBeUpgraded = fetchUpgradeableDiskSize(diskContent, (totalDiskSize / 1024));
					int recommendedRAMSizeToBeUpgraded = fetchUpgradeableRAMSize(ramContent, (int) ramSize / 1024);
					actionToBeRecomm = ((recommendedDiskSizeToBeUpgraded != -1 && recommendedRAMSizeToBeUpgraded != -1) ? ("Upgrade Disk to " + recommendedDiskSizeFormat(recommendedDiskSizeToBeUpgraded) + " and RAM to " + recommendedRAMSizeToBeUpgraded + "GB") : "-");
					isUpgradeNeeded = true;
					ifLastDBCluster = false;
				}
				else
				{
					// 101 means the factor is not limited. A percentage below 90 flags that cap
					// for raising. For example, capMaxDS 400 against 1000 allocated gives 40.
					long isMaxDsLimited = 101, isMaxDsPerDbLimited = 101, isMaxDBLimited = 101;
					long limitingFactorPercentage = 90;
					if(capMaxDS >= 0 && capMaxDS < maxDSByAllocation)
					{
						isMaxDsLimited = (long)(capMaxDS * 100.0) / maxDSByAllocation;
					}
					if(capDsBasedOnMaxDSPerDB >= 0 && capDsBasedOnMaxDSPerDB < maxDSByAllocation && capMaxDSPerDB < maxDSPerDB)
					{
						isMaxDsPerDbLimited = (long)(capDsBasedOnMaxDSPerDB * 100.0) / maxDSByAllocation;
					}
					// The schema cap is judged only when the allocation allows at least 10000
					// dataspaces per schema.
					if(capMaxDB > 0 && capMaxDB < maxDBByAllocation && maxDSPerDB >= 10000)
					{
						long maxDSBasedOnMaxDB = maxDSPerDB * maxDBByAllocation;
						if(maxDSByAllocation < maxDSBasedOnMaxDB)
						{
							isMaxDBLimited = (long)(maxDSByAllocation * 100.0) / maxDSBasedOnMaxDB;
						}
					}
					
					if(isMaxDsLimited < limitingFactorPercentage || isMaxDsPerDbLimited < limitingFactorPercentage || isMaxDBLimited < limitingFactorPercentage)
					{
						String option = "";
						// The smallest percentage wins. On a tie between dataspace and per-schema,
						// the per-schema branch is taken, and ties with schema pick MAXDB.
						if(isMaxDsLimited < isMaxDsPerDbLimited)
						{
							option = (isMaxDsLimited < isMaxDBLimited) ? "MAXDS" : "MAXDB";
						}
						else
						{
							option =  (isMaxDsPerDbLimited < isMaxDBLimited) ? "MAXDSPERSCHEMA" : "MAXDB";
						}
						
						isCappedSettingNeedToBeIncr = true;
						
						switch (option) {
						case "MAXDS":
							actionToBeRecomm += "'Capped Max. Dataspace Count(" + capMaxDS + ")' is < 90% of 'Max. Dataspace Count(" + maxDSByAllocation + ")'. Increasing this capped limits can better utilize the existing resources.";
							break;

						case "MAXDB":
							actionToBeRecomm += "'Capped Max. Schema Count(" + capMaxDB + ")' is less than the recommended 'Max. Schema Count(" + maxDBByAllocation + ")'. Increasing this capped limits can better utilize the existing resources.";
							break;
						case "MAXDSPERSCHEMA":
							actionToBeRecomm += "'Capped Max. Dataspace Per Schema(" + capMaxDSPerDB + ")' is less than the recommended 'Max. Dataspace Per Schema(" + maxDSPerDB + ")'. Increasing this capped limits can better utilize the existing resources.";
							break;
						default:
							break;
						}
					}
				}

				// A cluster with no recommendation counts as non-upgradeable only when it is
				// exhausted and has no headroom left. The add-cluster mail needs every row
				// counted.
				if(!isUpgradeNeeded && !isCappedSettingNeedToBeIncr)
				{
					if((isUsagePercentageReachedMax && !isGettingExhaustedSoonInUnit) || ((isRAMExhausted && !isRAMGettingExhaustedInUnit)))
					{
						++cantBeUpgradedClusterCount;
					}
				}
				else
				{
					
					String interval = "";
					String additionalContent = "";
					// Before noon the stats window ends a day earlier and today's row is excluded.
					int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					if(h < 12)
					{
						interval = "- '1day'";
						additionalContent = "and ADDEDDATE != current_date()";
					}
				
					List slowQueryCountInfos = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.getAWeekOfClusterLoadStats", pipModifiedTime,interval, dsCount, clusterIp, additionalContent ), 3);
					int noOfRecords = slowQueryCountInfos.size();
					String recommendedSlowQuery = "-";
					// 10000 is used when fewer than two records exist.
					Long avgSlowQry = 10000l;
					StringBuilder sbuf = new StringBuilder("");
					if(noOfRecords > 1)
					{
						// The count is the last record's third column minus the first record's.
						// For example, 1500 - 1200 gives 300.
						long finalCount =  Long.parseLong(String.valueOf(((List)slowQueryCountInfos.get(noOfRecords - 1)).get(2)));
						long startingCount = Long.parseLong(String.valueOf(((List)slowQueryCountInfos.get(0)).get(2)));
						long result =  finalCount - startingCount;
						avgSlowQry = result;
						recommendedSlowQuery = String.valueOf(result);
						if(noOfRecords < 7)
						{
							recommendedSlowQuery += " (last " + noOfRecords + " days)";
						}

					}
					boolean isThresholdMaxValueMetFound = false;
					// The list tags wrap all records, but the text is used only if some record has
					// a nonzero second column.
					for(int i = 0 ; i < noOfRecords ; i++)
					{
						List ClusterLoadDetails = (List) slowQueryCountInfos.get(i);
						if(i == 0)
						{
							sbuf.append("<ul>");
						}
						if(Long.parseLong(String.valueOf(ClusterLoadDetails.get(1))) != 0)
						{
							sbuf.append("<li>");
							sbuf.append(ClusterLoadDetails.get(0)).append(" - ").append(ClusterLoadDetails.get(1));
							sbuf.append("</li>");
							isThresholdMaxValueMetFound = true;
						}
						if(i == noOfRecords - 1)
						{
							sbuf.append("</ul>");
						}
						
					}

					HashMap<String, String> clusterIPvsInfo = new HashMap<>();
					clusterIPvsInfo.put("maxconncount", (isThresholdMaxValueMetFound ? sbuf.toString() : "-"));
					clusterIPvsInfo.put("upgrade", actionToBeRecomm);
					clusterIPvsInfo.put("slowquery", recommendedSlowQuery);
					// Keyed by cluster IP, so a later row with the same IP replaces the earlier
					// one.
					clusterIPvsSlowQryCnt.put(clusterIp, clusterIPvsInfo);
					
					
					Map clusterIpVsSlowQryCount = new HashMap();
					// For example, 300 over 7 records gives 42. With zero records the value stays
					// 10000.
					avgSlowQry = (noOfRecords < 1) ? avgSlowQry : (avgSlowQry / noOfRecords);
					clusterIpVsSlowQryCount.put(clusterIp, avgSlowQry);
					if(isUpgradeNeeded) {
						addCipWithSlowQryEntries(clusterIpVsUpgradeSlowQryCnt, clusterIpVsSlowQryCount);
					}else {	
						addCipWithSlowQryEntries(clusterIpVsCapSlowQryCnt, clusterIpVsSlowQryCount);
					}
					
				}
			}

			// Capped-limit clusters go in before upgrade clusters, so they head the table. Entries
			// with no details are skipped.
			mergeSortedCipVsSlowQryList(clusterIPvsSlowQryCnt, sortedClusterIpVsSlowQryCnt, clusterIpVsCapSlowQryCnt);
			mergeSortedCipVsSlowQryList(clusterIPvsSlowQryCnt, sortedClusterIpVsSlowQryCnt, clusterIpVsUpgradeSlowQryCnt);
			
			String isMysqlClusterExist = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.isDBClusterExistForDBType", "MYSQL", type);

			String recentlyProvisionedDC = "";
			JSONObject clusterObj = new JSONObject();
			if(lastProvisionedDiskSize != null) {
				int i;
				// Round the RAM up to the first listed size that is at least as large. If none is
				// large enough, the raw value is kept.
				for (i = 0; i < ramContent.size(); i++) {
					if (lastProvisionedRAMSize <= ramContent.get(i)) {
						break;
					}
				}
				lastProvisionedRAMSize = (i < ramContent.size() ? ramContent.get(i) : lastProvisionedRAMSize);
				recentlyProvisionedDC = " with<b> RAM : " + lastProvisionedRAMSize + "GB </b>and <b>Disk size : " + recommendedDiskSizeFormat(lastProvisionedDiskSize) + "</b>" ;
				clusterObj.put("RAM", lastProvisionedRAMSize);
				clusterObj.put("DISK", lastProvisionedDiskSize);
				clusterObj.put("CLUSTER", lastProvisionedCluster);
			}
			String zcamURL =  "<a target='_blank' href='https://docs.example/zcp/help/developer/component_management/component_provisioning.html' rel='noreferrer'>ZDCM</a>";
			String formIdToBeSet = Configuration.getString("zoho-from-mail-id", com.adventnet.sas.provisioning.Configuration.get("zoho-from-mail-id"));
			if(!sortedClusterIpVsSlowQryCnt.isEmpty())
			{
				int index = 0;
				StringBuilder content = new StringBuilder();

				String requetURL = "<a target='_blank' href='https://docs.example/zcp/help/developer/component_management/cluster_upgrade.html' rel='noreferrer'>requested</a>";
				String tweaksURL = "<a target='_blank' href='https://docs.example/zcp/help/developer/dataspace.html#dataspace_config' rel='noreferrer'>tweaked</a>";
				String zcamURL2 = "<a target='_blank' href='https://docs.example/zcp/help/developer/dataspace.html#dataspace_config' rel='noreferrer'>ZDCM</a>";

				List< List<Object> > rows = new ArrayList<>();	
				for(Map.Entry m : sortedClusterIpVsSlowQryCnt.entrySet())
				{
					Map value = (Map) m.getValue();
					rows.add( Arrays.asList(++index, m.getKey(), value.get("slowquery") ,value.get("maxconncount"),value.get("upgrade")) );
				}
				content.append("We are unable to create dataspaces for category <b>").append(type).append("</b> since the existing resources were utilized till the configured threshold. Based on the existing hardware resources, the cluster(s) which can be considered for increase in capped limits / upgrade were listed below. Kindly choose one of the below cluster(based on the respective capped limits / slow queries count / active conn. count) for the suggested increase in capped limits / upgrade and the same can be ").append(tweaksURL).append(" / ").append(requetURL).append(" via ZDCM.").append("<BR>").append("<BR>");
				content.append(HtmlTable.createTable(new String[]{ "No.", "Cluster IP","Slow Queries Count(for a week)" , "No. of times the active conn. crossed the configured max conn. threshold", "Recommendation"}, rows, "", "left", "normal"));

				String message = "<BR>If the above listed recommendation is not possible, kindly add a new cluster"+recentlyProvisionedDC+" for category '" + type + "' and the same can be requested via " + zcamURL + ".<BR><BR>";
				if(ifLastDBCluster) {
					content.append(message);
				}
				content.append("<p><u>Note:</u><ul>");
				if(maxDiskUsagePercentThreshold < 70) {
					content.append("<li>Configured Maximum Disk Usage Threshold : ").append(maxDiskUsagePercentThreshold).append("% (If the cluster is exhausted due to disk usage, it can be considered whether to increase this threshold till 70% to scale further via ").append(zcamURL2).append(")</li>" );
				}
				content.append("<li>Configured max connection threshold : ").append(com.adventnet.sas.provisioning.Configuration.get("max-connections-threshold-percent")).append("%</li>");
				content.append("<li>If there are no max connection threshold breach, those days won't be listed in the stats.</li>");
				content.append("</ul></p>");
				mailContent = new String[]{content.toString(), "Upgrade Disk/RAM"};
			}
			else if (!disableUpgradeAlert && DBUtil.hasResult(isMysqlClusterExist) && cantBeUpgradedClusterCount == size) {

				// Also reached with zero rows, since the count and size are both 0. In that case
				// the JSON is an empty object.
				String message = "We are unable to create dataspaces for category <b>" + type + "</b> since the existing resources were utilized till the configured threshold. Based on the hardware resources, existing cluster(s) can not be upgraded further.<br><br> Kindly add a new cluster" + recentlyProvisionedDC + " for category " + type + " and the same can be requested via " + zcamURL + ".";
				mailContent = new String[]{message, "Add a new cluster",clusterObj.toString() };

			}
			else
			{
				// This path mails directly, and the method returns null.
				String toAddress = "dataspace-alerts@mail.example";
				toAddress = concatMailIds(toAddress, Configuration.getString("zorro-mail-id", com.adventnet.sas.provisioning.Configuration.get("zorro-mail-id")),"sd-alerts@mail.example");
				toAddress = concatMailIds(toAddress, Configuration.getString("zoho-mail-id" , com.adventnet.sas.provisioning.Configuration.get("zoho-mail-id")), "sd-alerts@mail.example");
				String msg = "Please upgrade the existing cluster or add a new cluster as soon as possbile for category : " + type + ". Until that we cannot create dataspace automatically. <BR>Location : " + CorporateAccountMonitoring.timezone + "<BR><BR><BR>Regards,<BR>SAS Team.";
				AuditMonitorTask.sendMail(msg, "Add a new cluster @ " + CorporateAccountMonitoring.timezone, toAddress,formIdToBeSet);
			}
		}

		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while forming add/upgrade cluster suggestion mail", e);
		}
		return mailContent;
	}

	/**
	 * Copies details into the ordered map in list order. A key already present keeps its first
	 * position. Each map must hold at least one entry, and only its first entry is read.
	 */
	private static void mergeSortedCipVsSlowQryList(LinkedHashMap<String, HashMap<String, String>> clusterIPvsSlowQryCnt,
			LinkedHashMap<String, HashMap<String, String>> sortedClusterIpVsSlowQryCnt,
			LinkedList<Map> clusterIpVsSlowQryCnt) {
		for(Map m : clusterIpVsSlowQryCnt) {
			Map.Entry<String, Long> map= (Map.Entry<String, Long>) m.entrySet().iterator().next();
			String clusterip = map.getKey();
			HashMap value = clusterIPvsSlowQryCnt.get(clusterip);
			if(Objects.nonNull(value)) {
				sortedClusterIpVsSlowQryCnt.put(clusterip, value);
			}

		}			
	}
}
