/*
 * Maps short action codes to method names and parses a query string into a parameter map. The
 * table is filled once in the static initializer and afterwards only read through getMethodName,
 * which returns the mapped name or null. The value is only a name string; nothing here checks that
 * such a method exists or calls it.
 */
package com.zoho.sas.util;

import java.util.HashMap;
import java.util.Map;

public class ZacUtil {

	/**
	 * Never changed after class initialization, so a plain HashMap can be read from any thread
	 * once the class is loaded. Several entries map a code to the identical string, such as
	 * addDataspace and capMaxDatabase.
	 */
	private static final Map<String,String> ACTIONVSMETHOD = new HashMap<String,String>();
	
	static {
		// Each put adds one code, and a repeated key would replace the earlier entry without
		// notice, so a new code must not reuse an existing key.
		ACTIONVSMETHOD.put("addasg", "addAppServerCategory");
		ACTIONVSMETHOD.put("updateasg", "updateAppServerCategory");
		ACTIONVSMETHOD.put("deleteasg", "deleteAppServerCategory");
		ACTIONVSMETHOD.put("updatefd", "updateFeatureDetails");
		ACTIONVSMETHOD.put("enadiscse", "enableClusterSpecificExport");
		ACTIONVSMETHOD.put("getfd", "fetchFeatureDetails");
		ACTIONVSMETHOD.put("addcl", "provisionCluster");
		ACTIONVSMETHOD.put("getclst", "getClusterStatus");
		ACTIONVSMETHOD.put("abrtclprov", "abortClusterProvisioning");
		ACTIONVSMETHOD.put("addsl2", "provisionSecondarySlave");
		ACTIONVSMETHOD.put("getsl2st", "getSecSlaveProvisioningStatus");
		ACTIONVSMETHOD.put("abrtsl2prov", "abortSecondarySlaveProvisioning");
		ACTIONVSMETHOD.put("enbAutoSpcCrnt", "enableAutoDataspaceCreation");
		ACTIONVSMETHOD.put("chgclname", "changeClusterName");
		ACTIONVSMETHOD.put("prvNd", "provisionNode");
		ACTIONVSMETHOD.put("addCip", "addClusterIp");
		ACTIONVSMETHOD.put("disbclsch", "disableClusterSpecificSchedules");
		ACTIONVSMETHOD.put("addPropagation", "addPropagationEntry");
		ACTIONVSMETHOD.put("rejnfnsl2", "rejoinFailedServer");
		ACTIONVSMETHOD.put("chgip", "replaceIP");
		ACTIONVSMETHOD.put("updateCD", "updateClusterDetails");
		ACTIONVSMETHOD.put("getfnsl2st", "getRejoinFailedServerStatus");
		ACTIONVSMETHOD.put("addRedisCategory", "addRedisCategoryEntry");
		ACTIONVSMETHOD.put("clrRedisReplStatus", "clearRedisCrossDCReplStatus");
		ACTIONVSMETHOD.put("compConfActionRemote", "componentConfigurationAction");
		ACTIONVSMETHOD.put("fetchperiodicschedules", "getPeriodic");
		ACTIONVSMETHOD.put("fetchcalendarschedules", "getCalendar");
		ACTIONVSMETHOD.put("updateschedulestatus", "updateSchedule");
		ACTIONVSMETHOD.put("dropCGCache", "dropSegmentCacheForLoginName");
		ACTIONVSMETHOD.put("moveds","moveDataspace");
		ACTIONVSMETHOD.put("movedsStatus","moveDataspaceStatus");
		ACTIONVSMETHOD.put("addDataspace", "addDataspace");
		ACTIONVSMETHOD.put("commitDs", "commitDataspaceCreation");
		ACTIONVSMETHOD.put("resetBkpCIPAndPropagate", "resetBackupClusterIPAndPropagate");
		ACTIONVSMETHOD.put("provClusterService", "provisionClusterServiceForServiceType");
		ACTIONVSMETHOD.put("gridAuthKeyOps", "gridAuthKeyOps");
		ACTIONVSMETHOD.put("executeSarAndDSMTasks", "executeSarAndDSMTasks");
		ACTIONVSMETHOD.put("changeDsCreatStatus", "changeDataspaceCreationStatus");
		ACTIONVSMETHOD.put("capMaxDatabase", "capMaxDatabase");
		ACTIONVSMETHOD.put("capMaxDsPerSchema", "capMaxDsPerSchema");
		ACTIONVSMETHOD.put("capMaxDataspace", "capMaxDataspace");
		ACTIONVSMETHOD.put("calAvgUserSpecTabCnt", "calculateAvgUserSpecTables");
		ACTIONVSMETHOD.put("calStaticTabCnt", "calculateStaticTableCount");
		ACTIONVSMETHOD.put("updateDbConn", "updateDBConnCount");
		ACTIONVSMETHOD.put("fetchClusters", "getClusterDetails");
		ACTIONVSMETHOD.put("fetchClusterMaxconn", "getClusterIdVsMaxConn");
		ACTIONVSMETHOD.put("sgScheduleOps", "sgScheduleOps");
		ACTIONVSMETHOD.put("updZohoAlrt", "updateZohoAlert");
		ACTIONVSMETHOD.put("enableAutoDs", "enableAutoDsCreation");
		ACTIONVSMETHOD.put("rmSasClustSpace", "removeSasClusterSpace");
		ACTIONVSMETHOD.put("auditAct", "auditAction");
		ACTIONVSMETHOD.put("movedsOps","movedsOps");
		ACTIONVSMETHOD.put("resumeOfflineMoveds","resumeOfflineMoveds");
		ACTIONVSMETHOD.put("deltaSync", "initiateDeltaSync");
		ACTIONVSMETHOD.put("initAccImportExport", "initiateAccImportExport");
		ACTIONVSMETHOD.put("removeDBLockFile", "checkAndRemoveDBLockFile");
		ACTIONVSMETHOD.put("fetchAutoClusterOps", "fetchDBClusterUpgradableInfo");
		ACTIONVSMETHOD.put("dropTransposeIPCache", "dropTransposeIPCache");
		// Keys mix underscore and camelCase forms, and lookups are exact and case-sensitive, so a
		// caller must send each code exactly as written here.
		ACTIONVSMETHOD.put("get_all_grid_details", "getAllGridDetails");
		ACTIONVSMETHOD.put("update_grid_details", "updateGridDetails");
		ACTIONVSMETHOD.put("reenable_auto_gmon_fail_handler", "reenableAutoGmonFailHandler");
		ACTIONVSMETHOD.put("start_gridmon", "startGridmon");
		ACTIONVSMETHOD.put("updateInterDCGACAuthKey", "updateInterDCGACAuthKey");
		ACTIONVSMETHOD.put("dbversion", "getDBVersion");
		ACTIONVSMETHOD.put("update_dr_masterip_in_mg", "updateDRMasterIPInMG");
		ACTIONVSMETHOD.put("push_dump","initiatePushDump");
		ACTIONVSMETHOD.put("get_bin_log_for_master_as_slave", "getBinLogForMasterAsSlave");
		ACTIONVSMETHOD.put("gt_mstr_srvr_id","getMasterServerId");
		ACTIONVSMETHOD.put("get_cminfo_from_master", "getCmInfoFromMaster");
		ACTIONVSMETHOD.put("checkForWalFile","checkForWalFile");
		ACTIONVSMETHOD.put("initiateWalTransfer","initiateWalTransfer");
		ACTIONVSMETHOD.put("addCMS","addCMS");
		ACTIONVSMETHOD.put("moveDsCrossGridOps", "moveDsCrossGridOps");
		ACTIONVSMETHOD.put("validateRedisKEK", "validateRedisKEK");
		ACTIONVSMETHOD.put("commitSchemaCreation", "commitSchemaCreation");
		ACTIONVSMETHOD.put("commitReferenceSchema","commitReferenceSchema");
		ACTIONVSMETHOD.put("resumeMoveDsCrossGridOps","resumeMoveDsCrossGridOps");
	}
	
	/**
	 * HashMap.get returns null both for an unknown code and for a null action, so callers must
	 * handle null.
	 */
	public static String getMethodName(String action) {
		return ACTIONVSMETHOD.get(action);
	}
	
	/**
	 * Splits on & and then on =, keeping only pieces that have exactly one = and text after it:
	 * "x=1&y=&z=2=3&=4" yields x→[1] and ""→[4]. Here "y=" splits to one element and "z=2=3" to
	 * three. Values are not URL-decoded, each array holds one value, and a repeated name keeps its
	 * last value.
	 */
	public static Map<String,String[]> getUrlParamsAsMap(String urlParam) throws Exception {
		// A null urlParam throws NullPointerException here; an empty string gives one empty piece
		// and so an empty map.
		String [] params = urlParam.split("&");
		Map<String, String[]> paramVsValue = new HashMap<String, String[]>();
		for(String param : params) {
			String[] paramVal = param.split("=");
			// split drops trailing empty strings, which is why "y=" yields one element and is
			// skipped.
			if(paramVal.length == 2) {
				String[] paramValArr = {paramVal[1]};
				paramVsValue.put(paramVal[0], paramValArr);
			}
		}
		return paramVsValue;
	}
	
}
