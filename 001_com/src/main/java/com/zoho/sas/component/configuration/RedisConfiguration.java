/*
 * Keeps Redis settings consistent around a configuration change. Before the change, preOperation
 * removes dependent proxy settings at the same scope when a port is updated or a proxy port is
 * removed. After the change, postOperation finds the affected Redis cluster IPs for the scope and
 * re-reads each cluster's live configuration through RedisDeployer. It then writes the port, TLS
 * port or auth flag back to the database through a QueryProvider query.
 */
package com.zoho.sas.component.configuration;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.db.RedisDeployer;
import com.adventnet.sas.util.DBUtil;
import com.zoho.sas.cache.redis.RedisUtil;
import com.zoho.sas.util.GridUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RedisConfiguration extends AbstractComponentConfiguration{
    
    /**
     * Query keys resolved by QueryProvider. The update query is filled with an assignment such as
     * "PORT = 6379" and the cluster IP.
     */
    private static final String UPDATE_REDIS_CONFIG = "com.zoho.sas.component.configuration.RedisConfiguration.updateRedisConfig";
    private static final String GET_REDIS_CLUSTER_IP = "com.zoho.sas.component.configuration.RedisConfiguration.getRedisClusterIp";
    
    private static final Logger LOGGER = Logger.getLogger(RedisConfiguration.class.getName());
    
    /**
     * Only the keys of the configuration JSON are examined here, not their values. A null
     * configuration skips the loop and only logs.
     */
    @Override
    public void preOperation(String configAction, int confScope, String configuration, String category, String cip, String versionId) throws Exception {
        
        if(Objects.nonNull(configuration)){
            
            JSONObject configObj = new JSONObject(configuration);
            
            for (Iterator<String> iter = configObj.keys(); iter.hasNext(); ) {
                String key = iter.next();
                
                switch (key) {
                    // Updating port drops any proxy-port override. For example, {"port":6380} with
                    // UPDATE at application scope calls removeAppLevelComponentConfig("REDIS",
                    // "{\"proxy-port\":0}", versionId). A FETCH action matches no branch in this
                    // switch.
                    case "port" : if(configAction.equals(ComponentConfiguration.CONFIG_UPDATE)) {
                        removeComponentConfig(ComponentConfiguration.REDIS, category, cip, new JSONObject().put("proxy-port", 0).toString(), confScope, versionId);
                    }
                    break;
                    // Removing proxy-port also removes its redirection entry, and the TLS keys
                    // below follow the same pairing.
                    case "proxy-port" : if(configAction.equals(ComponentConfiguration.CONFIG_REMOVE)) {
                        removeComponentConfig(ComponentConfiguration.REDIS, category, cip, new JSONObject().put("proxy-port-redirection", 0).toString(), confScope, versionId);
                    }
                    break;
                    case "tls-port" : if(configAction.equals(ComponentConfiguration.CONFIG_UPDATE)) {
                        removeComponentConfig(ComponentConfiguration.REDIS, category, cip, new JSONObject().put("proxy-tls-port", 0).toString(), confScope, versionId);
                    }
                    break;
                    case "proxy-tls-port" : if(configAction.equals(ComponentConfiguration.CONFIG_REMOVE)) {
                        removeComponentConfig(ComponentConfiguration.REDIS, category, cip, new JSONObject().put("proxy-tls-port-redirection", 0).toString(), confScope, versionId);
                    }
                    break;
                }
            }
        }
        
        LOGGER.log(Level.INFO, "The pre operation completed for CIP : {0}, Action {1}, Scope {2}, Configuration {3}", new Object[]{cip,configAction,confScope,configuration});
    }
    
    /**
     * Routes the removal to the grid-level call for the given scope; an unrecognised scope removes
     * nothing.
     */
    private void removeComponentConfig(String type, String category, String cip, String removeConfig, int confScope, String versionId) throws Exception {
        
        if(ComponentConfiguration.APPLICATION_SCOPE == confScope) {
            
            GridUtil.removeAppLevelComponentConfig(type, removeConfig, versionId);
        }
        else if(ComponentConfiguration.CATEGORY_SCOPE == confScope) {
            
            GridUtil.removeCategoryLevelComponentConfig(type, category, removeConfig, versionId);
        }
        else if(ComponentConfiguration.CLUSTER_SCOPE == confScope) {
            
            GridUtil.removeClusterLevelComponentConfig(cip, removeConfig, versionId);
        }
        
    }

    /**
     * Each recognised key triggers a refresh, so a configuration holding both port and proxy-port
     * refreshes the non-TLS port twice. Unknown keys are ignored.
     */
    @Override
    public void postOperation(String configAction, int confScope, String configuration, String category, String cip, String versionId) throws Exception {
        
        if(Objects.nonNull(configuration)){
            
            JSONObject configObj = new JSONObject(configuration);
            
            for (Iterator<String> iter = configObj.keys(); iter.hasNext(); ) {
                String key = iter.next();
                
                switch (key) {
                    case "port" :
                    case "proxy-port" :
                    case "proxy-port-redirection" :
                    {
                        updateNonTlsPort(confScope, category, cip);
                        break;
                    }
                    case "enable-tls" :
                    case "tls-port" :
                    case "proxy-tls-port" :
                    case "proxy-tls-port-redirection" :
                    {
                        updateTlsPort(confScope, category, cip);
                        break;
                    }
                    case "enable-auth" :
                    {
                        updateAuth(confScope, category, cip);
                        break;
                    }
                }
            }
        }
        
        LOGGER.log(Level.INFO, "The post operation completed for CIP : {0}, Action {1}, Scope {2}, Configuration {3}", new Object[]{cip,configAction,confScope,configuration});
    }

    private void updateAuth(int confScope, String category, String cip) throws Exception {
        
        List<String> cips = getRedisClusterIps(confScope, category, cip);
        
        for (String clusterIp : cips) {
            
            JSONObject config = RedisDeployer.fetchRedisConfiguration(clusterIp);
            // Stored as 1 when enable-auth is true in the fetched configuration, and as 0
            // otherwise, including when the key is missing.
            int auth = config.optBoolean("enable-auth")==true?1:0;

            DBUtil.executeUpdate(QueryProvider.get(UPDATE_REDIS_CONFIG, "AUTH = "+auth, clusterIp));
        }
    }
    
    private void updateTlsPort(int confScope, String category, String cip) throws Exception {
        
        List<String> cips = getRedisClusterIps(confScope, category, cip);
        
        for (String clusterIp : cips) {
            
            JSONObject config = RedisDeployer.fetchRedisConfiguration(clusterIp);
            // When TLS is disabled or unset, a TLS port of 0 is stored.
            int port = config.optBoolean("enable-tls")==true? RedisUtil.getTLSPort(config) : 0;

            DBUtil.executeUpdate(QueryProvider.get(UPDATE_REDIS_CONFIG, "TLSPORT = "+port, clusterIp));
        }
    }

    private void updateNonTlsPort(int confScope, String category, String cip) throws Exception {
        
        List<String> cips = getRedisClusterIps(confScope, category, cip);
            
        for (String clusterIp : cips) {
            
            JSONObject config = RedisDeployer.fetchRedisConfiguration(clusterIp);
           
            // The port written is whatever RedisUtil.getNonTLSPort derives from the cluster's live
            // configuration.
            DBUtil.executeUpdate(QueryProvider.get(UPDATE_REDIS_CONFIG, "PORT = "+RedisUtil.getNonTLSPort(config), clusterIp));           
        }
    }
    
    /**
     * Application scope returns every cluster IP the query yields, category scope adds a filter on
     * the category, and cluster scope returns only cip. A null category becomes the literal text
     * null through String.valueOf. An unrecognised scope returns an empty list, so the callers
     * update nothing.
     */
    private List<String> getRedisClusterIps(int confScope, String category, String cip) throws Exception {
        
        List<String> cips = new ArrayList<>();
        
        if(ComponentConfiguration.APPLICATION_SCOPE == confScope) {
            
            cips = DBUtil.getResults(QueryProvider.get(GET_REDIS_CLUSTER_IP), 1);
        }
        else if(ComponentConfiguration.CATEGORY_SCOPE == confScope) {
            
            // quotes in the category are doubled so it stays inside the SQL literal
            cips = DBUtil.getResults(QueryProvider.get(GET_REDIS_CLUSTER_IP)+" AND RCC.CATEGORY IN ('"+String.valueOf(category).replace("'", "''")+"') ", 1);
        }
        else if(ComponentConfiguration.CLUSTER_SCOPE == confScope) {
            
            cips.add(cip);
        }
        
        return cips;
    }

}
