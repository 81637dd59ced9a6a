package com.zoho.sas.util;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sas.accounts.AccountSizingUtil;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.util.DBUtil;
import com.zoho.sas.component.configuration.ComponentConfiguration;
import com.zoho.sas.ssh.SASSshUtil;
import jakarta.transaction.TransactionManager;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridUtil {

	private static final Logger LOGGER = Logger.getLogger(GridUtil.class.getName());
	
	public static void calculateAvgUserSpecTables(Map<String, String[]> paramVsValue)
			throws Exception {

		try {
			AccountSizingUtil.updateAvgUserSpecificTableCount();
			AccountSizingUtil.updateDataspaceDetails();
			LOGGER.log(Level.INFO, "Avg. User specific table count calculated successfully!");
		} catch (Exception e) {
			String msg = "Problem occurred on calculating avg. user specific table count with exception: "+e.getMessage();
			LOGGER.log(Level.SEVERE, msg, e);
			throw e;
		}
	}

	public static void calculateStaticTableCount(Map<String, String[]> paramVsValue)
			throws Exception {

		try {
			AccountSizingUtil.updateStaticTableCount();
			AccountSizingUtil.updateDataspaceDetails();
			LOGGER.log(Level.INFO, "Static table count calculated successfully!");
		} catch (Exception e) {
			String msg = "Problem occurred on calculating static table count with exception: "+e.getMessage();
			LOGGER.log(Level.SEVERE, msg, e);
			throw e;
		}
	}

	public static void changeDataspaceCreationStatus(Map<String, String[]> paramVsValue) throws Exception {

		try {
			String dbClusterId = Objects.requireNonNull(paramVsValue.get("dbClusterId")[0], "dbClusterId ID for a cluster is mandatory");
			String creationStatus = Objects.requireNonNull(paramVsValue.get("creationStatus")[0], "dataspace creation status can not be null");

			int count = DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateAddDataspaceStatus", dbClusterId, creationStatus));
			if (count == 0) {
				throw new Exception("Problem occurred on updating the dataspace creation status for the db cluster ID:" + dbClusterId);
			}

			LOGGER.log(Level.INFO, "Dataspace creation status set to {0} for the db cluster ID {1}", new Object[] { creationStatus, dbClusterId });
		} catch (Exception e) {
			String msg = "Problem occurred on changing dataspace creation status with exception: "+e.getMessage();
			LOGGER.log(Level.SEVERE, msg, e);
			throw e;
		}
	}

	public static void capMaxDatabase(Map<String, String[]> paramVsValue) throws Exception {
		Long dbClusterId = null;
		try {
			dbClusterId = Long.parseLong(Objects.requireNonNull(paramVsValue.get("dbClusterId")[0], "dbcluster ID for a cluster is mandatory"));
            long capMaxDB = Long.parseLong(Objects.requireNonNull(paramVsValue.get("capMaxDB")[0], "cap max DB value can not be null"));
            long capMaxDS = Long.parseLong(Objects.requireNonNull(paramVsValue.get("capMaxDS")[0], "cap max DS value can not be null"));
            
            String updateCapDSPerSchema = "";
			if(capMaxDS > 0 && capMaxDB > 0) {
				Long capMaxDSPerSchema = capMaxDS /  capMaxDB;
				updateCapDSPerSchema = ", CAPMAXDSPERSCHEMA = " + capMaxDSPerSchema;
			}
			
			String sql = QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.UpdateCapMaxDBCount", capMaxDB, dbClusterId, updateCapDSPerSchema);
			DBUtil.executeUpdate(sql);
			AccountSizingUtil.updateDataspaceDetails(dbClusterId);
			LOGGER.log(Level.INFO, "Cap max DB set to {0} for the db cluster ID {1}", new Object[] { capMaxDB, dbClusterId });
		} catch (Exception e) {
			String msg = "Problem occurred on updating cap max DB for the dbcluster id: "+dbClusterId+" with exception: "+e.getMessage();
    		LOGGER.log(Level.SEVERE, msg, e);
			throw e;
		}
	}
	
	public static void capMaxDsPerSchema (Map<String, String[]> paramVsValue) throws Exception {
		Long dbClusterId = null;
		try {  
			dbClusterId = Long.parseLong(Objects.requireNonNull(paramVsValue.get("dbClusterId")[0], "dbcluster ID for a cluster is mandatory"));
			long capDsperSchema = Long.parseLong(Objects.requireNonNull(paramVsValue.get("capDsperSchema")[0], "cap Ds per Schema for a cluster is mandatory"));
			String sql = QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.UpdateCapMaxDSPerSchema", capDsperSchema, dbClusterId);
			DBUtil.executeUpdate(sql);
			LOGGER.log(Level.INFO, "Cap max DS per schema set to {0} for the db cluster ID {1}", new Object[] { capDsperSchema, dbClusterId });
		} catch (Exception e) {
			String msg = "Problem occurred on updating cap max DS per Schema for the dbcluster id: "+dbClusterId+" with exception: "+e.getMessage();
    		LOGGER.log(Level.SEVERE, msg, e);
			throw e;
		}
	}
	
	public static void capMaxDataspace(Map<String, String[]> paramVsValue) throws Exception {
		Long dbClusterId = null;
		try {
			dbClusterId = Long.parseLong(Objects.requireNonNull(paramVsValue.get("dbClusterId")[0], "dbcluster ID for a cluster is mandatory"));
            long capMaxDB = Long.parseLong(Objects.requireNonNull(paramVsValue.get("capMaxDB")[0], "cap max DB value can not be null"));
            long capMaxDS = Long.parseLong(Objects.requireNonNull(paramVsValue.get("capMaxDS")[0], "cap max DS value can not be null"));
            
            String updateCapDSPerSchema = "";
			if(capMaxDB > 0 && capMaxDS > 0) {
				Long capMaxDSPerSchema = capMaxDS /  capMaxDB;
				updateCapDSPerSchema = ", CAPMAXDSPERSCHEMA = " + capMaxDSPerSchema;
			}
			else if (capMaxDS == -1 && capMaxDB > 0) {
				updateCapDSPerSchema = ", CAPMAXDSPERSCHEMA = -1";
			}
			
			String sql = QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.UpdateCapMaxDSCount", capMaxDS, dbClusterId, updateCapDSPerSchema);
			DBUtil.executeUpdate(sql);
			AccountSizingUtil.updateDataspaceDetails(dbClusterId);
			LOGGER.log(Level.INFO, "Cap max DS set to {0} for the db cluster ID {1}", new Object[] { capMaxDS, dbClusterId });
		} catch (Exception e) {
			String msg = "Problem occurred on updating cap max DS for the dbcluster id: "+dbClusterId+" with exception: "+e.getMessage();
    		LOGGER.log(Level.SEVERE, msg, e);
			throw e;
		}
	}
	
	public static void commitDataspaceCreation(Map<String, String[]> paramVsValue) throws Exception {
		try {
			commitDataspaceCreation();
		} catch (Exception e) {
			String msg = "Problem occurred on commiting the dataspace creation with exception: "+e.getMessage();
    		LOGGER.log(Level.SEVERE, msg, e);
			throw e;
		}
	}
	
	public static void commitDataspaceCreation() throws Exception {
		String oldStatus = null;
		String accCreatStatus = com.adventnet.sas.provisioning.Configuration.get("AccountCreation-Status");
		if(accCreatStatus.equals("Account Creation Error")) {
			oldStatus = "Account Creation Error";
		} else if(accCreatStatus.equals("Account Creation")) {
			if(com.adventnet.sas.provisioning.Configuration.get("dataspace-creation-count").equals(String.valueOf(AccountSizingUtil.getOfflineAccountCount())) ) {
				oldStatus = "Account Creation";
			} else {
				// An exit status of 1 from grep means no account creation process is running on the main cluster
				String cmd = "ps auxwwww | egrep -w 'createAccount|createAccountNG' | grep -v grep; echo $?";
				String ip = DBUtil.getResult(QueryProvider.get("com.zoho.sas.servlet.SiteReplicationServlet.GetMainClusterIP"), 1);
				String output = SASSshUtil.execute(ip, cmd);
				if(output.trim().equals("1")) {
					oldStatus = "Account Creation";
        		}
			}
		}
		if (Objects.nonNull(oldStatus)) {
			commitAccountCreation(oldStatus);
		}
		else {
			throw new Exception("Dataspaces already committed or dataspace creation is in progress!");
		}
	}

	public static String componentConfigurationAction(Map<String, String[]> paramVsValue) throws Exception {
		String[] encoded = paramVsValue.get("encoded");
		String[] conf = paramVsValue.get("config");
		if( Objects.nonNull(encoded) && "true".equalsIgnoreCase(encoded[0]) ) {
			conf[0] = new String( BASE16_DECODE(conf[0]), StandardCharsets.UTF_8);
			paramVsValue.put("config", conf);
		}
		String[] configAction = paramVsValue.get("configAction");
		String[] configScope = paramVsValue.get("configScope");
		String[] componentType = paramVsValue.get("componentType");
		String[] versionIdArr = paramVsValue.get("versionId");
		String cip = null;
		String category = null;
		String result = "configresponse=";
		if(isNullOrEmpty(configAction) || isNullOrEmpty(configScope) || isNullOrEmpty(componentType) || isNullOrEmpty(versionIdArr)) {
			throw new Exception("The configAction/configScope/componentType/versionId arguments cannot be empty/null.");
		}
		String versionId= versionIdArr[0];

		int confScope = Integer.parseInt(configScope[0]);
		if( confScope != 2 && confScope != 3 && confScope != 1) {
			throw new Exception("Unsupported config scope ("+confScope+")");
		}
		String type = componentType[0];
		if(confScope == 2) {
			String[] clusterIp = paramVsValue.get("clusterIp");
			if(isNullOrEmpty(clusterIp)) {
				throw new Exception("The clusterIp argument cannot be empty/null for "+type+" component configuration action");
			}
			cip = clusterIp[0];
		}
		else if(confScope == 3) {
			String[] categoryName = paramVsValue.get("category");
			if(isNullOrEmpty(categoryName)) {
				throw new Exception("The category argument cannot be empty/null for "+type+" component configuration action");
			}
			category = categoryName[0].toLowerCase();
		}
		if(configAction[0].equals("FETCH")) {
			String configResult = fetchComponentConfig(type, confScope, cip, category, versionId);
			LOGGER.log(Level.INFO, "{0} dynamic configuration fetched. Config Scope : {1}, Config : {2}", new Object[] { type, confScope, configResult});
			return result+configResult;
		}
		else if(configAction[0].equals("UPDATE")) {
			String[] config =  paramVsValue.get("config");
			if(isNullOrEmpty(config)) {
				LOGGER.log(Level.INFO, "In {0} Component configuration config param passed is null", type);
				throw new Exception("The config argument cannot be empty/null for "+type+" component configuration");
			}
			String configuration = config[0];
			TransactionManager tm = DataAccess.getTransactionManager();
			ComponentConfiguration componentConfiguration = new ComponentConfiguration(type);
			try {
				tm.begin();
				componentConfiguration.preOperation(configAction[0], confScope, config[0], category, cip, versionId);
				if(confScope == 1) {
					configuration = addOrUpdateAppLevelComponentConfig(type, configuration, versionId);
				}
				else if(confScope == 3) {
					configuration = addOrUpdateCategoryLevelComponentConfig(type, category, configuration, versionId);
				}
				else if(confScope == 2) {
					configuration = addOrUpdateClusterLevelComponentConfig(cip, configuration, versionId);
				}
				componentConfiguration.postOperation(configAction[0], confScope, config[0], category, cip, versionId);
				tm.commit();
			} catch(Exception e) {
				String msg = String.format("%s configuration update failed for Scope : %s, config : %s, Ex : %s", type, confScope, configuration, e);
				LOGGER.log(Level.SEVERE, msg, e);
				tm.rollback();
				throw e;
			}
			LOGGER.log(Level.INFO, "{0} configuration updated. Scope : {1} current config : {2}, config added : {3}", new Object[] { type, confScope, configuration, config[0]});
			return result+configuration;
		}
		else if(configAction[0].equals("REMOVE")) {
			String[] config =  paramVsValue.get("config");
			if(isNullOrEmpty(config)) {
				LOGGER.log(Level.INFO, "In {0} Component configuration config param passed is null", type);
				throw new Exception("The config argument cannot be empty/null for "+type+" component configuration");
			}
			String configuration = config[0];
			TransactionManager tm = DataAccess.getTransactionManager();
			ComponentConfiguration componentConfiguration = new ComponentConfiguration(type);
			try {
				tm.begin();
				componentConfiguration.preOperation(configAction[0], confScope, config[0], category, cip, versionId);
				if(confScope == 1) {
					configuration = removeAppLevelComponentConfig(type, configuration, versionId);
				}
				else if(confScope == 3) {
					configuration = removeCategoryLevelComponentConfig(type, category, configuration, versionId);
				}
				else if(confScope == 2) {
					configuration = removeClusterLevelComponentConfig(cip, configuration, versionId);
				}
				componentConfiguration.postOperation(configAction[0], confScope, config[0], category, cip, versionId);
				tm.commit();
			} catch(Exception e) {
				String msg = String.format("%s configuration removal failed for Scope : %s, config : %s, Ex : %s", type, confScope, configuration, e);
				LOGGER.log(Level.SEVERE, msg, e);
				tm.rollback();
				throw e;
			}
			LOGGER.log(Level.INFO, "{0} configuration removed. Scope : {1} current config : {2}, config removed : {3}", new Object[] { type, confScope, configuration, config[0]});
			return result+configuration;
		}
		else {
			throw new Exception("Unsupported config action ("+configAction[0]+")");
		}
	}

	private static String removeComponentConfiguration(String existingConfig, String configToRemove) {
		JSONObject config = Objects.nonNull(existingConfig) ? new JSONObject(existingConfig) : new JSONObject();
		JSONObject removeConfig = new JSONObject(configToRemove);
		Iterator<String> iter = removeConfig.keys();
		while ( iter.hasNext()) {
			String key = iter.next();
			Object val = removeConfig.get(key);
			if (config.has(key) && val instanceof JSONArray) {
				Set<String> values = new HashSet<>();
				JSONArray existingArray = config.getJSONArray(key);
				for(int i = 0; i < existingArray.length(); i++) {
					values.add(existingArray.getString(i));
				}
				JSONArray arrToRemove = removeConfig.getJSONArray(key);
				for(int i = 0; i < arrToRemove.length(); i++) {
					values.remove(arrToRemove.getString(i));
				}
				if(values.isEmpty()) {
					config.remove(key);
				}
				else {
					JSONArray configRemovedArray = new JSONArray();
					for (String value : values) {
						configRemovedArray.put(value);
					}
					config.put(key, configRemovedArray);
				}
			}
			else {
				config.remove(key);
			}
		}
		return config.toString();
	}
	
	public static JSONObject mergeJsonObject (JSONObject mergObj, String config ) {
		if(Objects.nonNull(config)) {
			JSONObject configObj = new JSONObject(config);
			for(Iterator<String> iter = configObj.keys(); iter.hasNext(); ) {
				String key = iter.next();
				Object val = configObj.get(key);
				if (mergObj.has(key) && val instanceof JSONArray ) {
						val = mergeJSONArray(key, (JSONArray) val , mergObj.getJSONArray(key));
					
				}
				mergObj.put(key, val);
			}
		}
		return mergObj;
	}
	
	private static JSONArray mergeJSONArray (String key, JSONArray currentVal, JSONArray existingVal) {
		// For "loadmodule" and "user" entries, the first word identifies the entry; existing entries are kept only when not redefined
		Set<String> st = new HashSet<>();
		if(key.equals("loadmodule") || key.equals("user")) {
			for(int i = 0; i < currentVal.length(); i++) {
				st.add(currentVal.getString(i).split(" ")[0]);
			}
		}
		Set<String> values = new HashSet<>();
		for(int i = 0; i < currentVal.length(); i++) {
			values.add(currentVal.getString(i));
		}
		for(int i = 0; i < existingVal.length(); i++) {
			if(!st.isEmpty() && !st.contains(existingVal.getString(i).split(" ")[0])) {
				values.add(existingVal.getString(i));
			}
		}
		JSONArray mergedArray = new JSONArray();
		for (String val : values) {
			mergedArray.put(val);
		}
		return mergedArray;
	}
	
	public static String convertComponentConfigToStr( JSONObject config ) {
		StringBuilder configContent = new StringBuilder();
		Iterator<String> keys = config.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object val = config.get(key);
			if (val instanceof JSONArray) {
				for (int i = 0; i < ((JSONArray) val).length(); i++) {
					configContent.append(key).append(" ").append(((JSONArray) val).get(i)).append("\n");
				}
			}
			else {
				configContent.append(key).append(" ").append(config.get(key)).append("\n");
			}
		}
		return configContent.toString();
	}
	
	private static String fetchComponentConfig(String type, int confScope, String clusterIp, String category, String versionId) throws Exception {
		String config = null;
		if (confScope == 1) {
			config = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.getAppLevelComponentConfiguration", type, versionId), 1);
		}
		else if (confScope == 2) {
			config = DBUtil.getResult(QueryProvider.get("com.zoho.sas.servlet.SiteReplicationServlet.getClusterLvlComponentConfig", clusterIp, versionId), 1);
		}
		else if (confScope == 3) {
			config = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.getCategoryLevelComponentConfiguration", type, category, versionId), 1);
		}
		return config;
	}

	
	private static String fetchAppComponentConfig(String type, String versionId) throws Exception {
		return fetchComponentConfig(type, 1, null, null, versionId);
	}

	public static String fetchCategoryComponentConfig(String type, String category, String versionId) throws Exception {
		return fetchComponentConfig(type, 3, null, category, versionId);

	}

	private static String fetchClusterComponentConfig(String clusterIp, String versionId) throws Exception {
		return fetchComponentConfig(null, 2, clusterIp, null, versionId);
	}
	public static JSONObject fetchMergedComponentConfig(String type, String clusterIp, String category, String versionId) throws Exception {
		JSONObject mergedConfig = new JSONObject();
		String appConfig = fetchAppComponentConfig(type, versionId);
		mergeJsonObject(mergedConfig, appConfig);
		String categoryConfig = fetchCategoryComponentConfig(type, category, versionId);
		mergeJsonObject(mergedConfig, categoryConfig);
		String clusterConfig = fetchClusterComponentConfig(clusterIp, versionId);
		mergeJsonObject(mergedConfig, clusterConfig);
		return mergedConfig;
	}

	private static String addOrUpdateAppLevelComponentConfig(String type, String config, String versionId) throws Exception{
		String appConfig = fetchAppComponentConfig(type, versionId);
		if(Objects.nonNull(appConfig)) {
			config = mergeJsonObject(new JSONObject(appConfig), config).toString();
			DBUtil.executeUpdate(QueryProvider.get("com.zoho.sas.util.GridUtil.updateAppLevelComponentConfiguration", config, type, versionId));
		}
		else {
			DBUtil.executeUpdate(QueryProvider.get("com.zoho.sas.util.GridUtil.addAppLevelComponentConfiguration", config, type, versionId));
		}
		return config;
	}
	
	public static String removeAppLevelComponentConfig(String type, String config, String versionId) throws Exception{
		String appConfig = fetchAppComponentConfig(type, versionId);
		if(Objects.nonNull(appConfig)) {
			config = removeComponentConfiguration(appConfig, config);
			DBUtil.executeUpdate(QueryProvider.get("com.zoho.sas.util.GridUtil.updateAppLevelComponentConfiguration", config, type, versionId));
		}
		else {
			config = "{}";
		}
		return config;
	}
	
	public static String addOrUpdateCategoryLevelComponentConfig(String type, String category, String config, String versionId) throws Exception{
		return addOrUpdateCategoryLevelComponentConfig(type, category, config, false, versionId);
	}
	public static String addOrUpdateCategoryLevelComponentConfig(String type, String category, String config, boolean override, String versionId) throws Exception{
		String categoryConfig = fetchCategoryComponentConfig(type, category, versionId);
		if(Objects.nonNull(categoryConfig)) {
			if(!override) {
				config = mergeJsonObject(new JSONObject(categoryConfig), config).toString();
			}
			DBUtil.executeUpdate(QueryProvider.get("com.zoho.sas.util.GridUtil.updateCategoryLevelComponentConfiguration", config, type, category, versionId));
		}
		else {
			DBUtil.executeUpdate(QueryProvider.get("com.zoho.sas.util.GridUtil.addCategoryLevelComponentConfiguration", config, type, category, versionId));
		}
		return config;
	}
	
}
