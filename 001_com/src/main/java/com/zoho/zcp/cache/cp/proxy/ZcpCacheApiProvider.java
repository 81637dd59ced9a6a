/*
 * Hands Redis connection details to outside callers as Supplier or Function objects: the
 * category-shard-to-IP map, per-IP ports, role-based credentials, shard template configs and the
 * default server IP. Each lookup runs only when the returned object is invoked. Every exception is
 * rethrown inside a RuntimeException so it fits the functional interface. The private constructor
 * leaves the static accessors as the only way in.
 */
package com.zoho.zcp.cache.cp.proxy;

import com.zoho.cache.cg.RedisConnectionPoolHandler;
import com.zoho.sas.cache.redis.RedisConfig;
import com.zoho.sas.cache.redis.RedisUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 *
 * This class is the API provider for zcp-cache. All the APIs that are exposed under this
 * API provider can be consumed by external applications to use the zcp-cache libs for their
 * respective application usage.
 */
public class ZcpCacheApiProvider extends RedisConnectionPoolHandler {
    public static final int API_PROVIDER_VERSION = 2;

    private ZcpCacheApiProvider () {}

    // Category-Shard external calls
    public static Supplier<Map<String, String>> getCipForCategoryShard(){
        return () -> {
            try{
                // Loads the shared map before wrapping it; the unmodifiable wrapper is a read-only
                // view, so later reloads of that map show through it.
                loadCategoryShardIP();
                return Collections.<String, String>unmodifiableMap(categoryShardVSIp);
            }catch (Exception e){
                throw new RuntimeException(e);
            }
        };
    }

    public static Function<String, Map<String, Integer>> getRedisConfig(){
        return cip -> {
            try{
                RedisConfig redisConfig =  getRedisConfig(cip);
                // A new map is built on each call, with exactly two keys, "tlsPort" and
                // "nonTlsPort".
                Map<String, Integer> configMap = new HashMap<>();
                configMap.put("tlsPort", redisConfig.getTlsPort());
                configMap.put("nonTlsPort", redisConfig.getNonTlsPort());

                return configMap;
            }catch(Exception ex){
                throw new RuntimeException(ex);
            }
        };
    }

    // Role based credential fetch
    private static final String SAS_READ_WRITE = "SAS_READ_WRITE";
    private static final String SAS_READ_ONLY = "SAS_READ_ONLY";
    public static Function<String, String[]> getRedisCredential(){
        return role -> {
            try{
                // Roles match by exact string, so a null or unknown role ends in a
                // RuntimeException. The result array is always {username, password}.
                if(SAS_READ_ONLY.equals(role)){
                    return new String[]{RedisUtil.getRedisCredential().getRoUsername(), RedisUtil.getRedisCredential().getRoPassword()};
                }else if(SAS_READ_WRITE.equals(role)){
                    return new String[]{RedisUtil.getRedisCredential().getAppUsername(), RedisUtil.getRedisCredential().getAppPassword()};
                }else{
                    throw new Exception("Invalid role : "+role);
                }
            }catch (Exception e){
                throw new RuntimeException(e);
            }
        };
    }

    public static Supplier<Map<String, String>> getAllShardTemplateConfigs(){
        return () -> {
            try{
                return RedisConnectionPoolHandler.fetchAllShardTemplateConfigs();
            }catch (Exception e){
                throw new RuntimeException(e);
            }
        };
    }
    
    public static Supplier<String> getDefaultCip(){
    	return () -> {
    		try{
    			String server = RedisUtil.getGridConfDetails("redis-server-ip");
    			// The literal "default" means no server is configured, so it raises an error
    			// instead of returning an address.
    			if("default".equals(server)){
    				throw new Exception("Redis server details are not configured.");
    			}
    			return server;
    		}catch (Exception e){
    			throw new RuntimeException(e);
    		}
    	};
    }
}
