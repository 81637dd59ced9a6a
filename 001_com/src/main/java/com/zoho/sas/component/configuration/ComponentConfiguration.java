/*
 * Selects component-specific configuration hooks by type name and forwards pre- and post-operation
 * calls to them. It also holds the scope numbers and action names that RedisConfiguration compares
 * against.
 */
package com.zoho.sas.component.configuration;

import java.util.Objects;

public class ComponentConfiguration {
    
    public static final int APPLICATION_SCOPE = 1;
    public static final int CLUSTER_SCOPE = 2;
    public static final int CATEGORY_SCOPE = 3;
    
    public static final String CONFIG_FETCH = "FETCH";
    public static final String CONFIG_UPDATE = "UPDATE";
    public static final String CONFIG_REMOVE = "REMOVE";
    
    public static final String REDIS = "REDIS";
    
    /**
     * Stays null for any type other than REDIS, which makes both operations no-ops.
     */
    private AbstractComponentConfiguration  abstractComponentConfiguration;
    
    public ComponentConfiguration(String type) {
        
        // The comparison ignores case, so "redis" also selects RedisConfiguration.
        if(REDIS.equalsIgnoreCase(type)) {
            abstractComponentConfiguration = new RedisConfiguration();
        }
    }
    
    public void preOperation(String configAction, int confScope, String configuration, String category, String cip, String versionId) throws Exception {
        
        if(Objects.nonNull(abstractComponentConfiguration)) {
            abstractComponentConfiguration.preOperation(configAction, confScope, configuration, category, cip, versionId);
        }
    }

    public void postOperation(String configAction, int confScope, String configuration, String category, String cip, String versionId) throws Exception {

        if(Objects.nonNull(abstractComponentConfiguration)) {
            abstractComponentConfiguration.postOperation(configAction, confScope, configuration, category, cip, versionId);
        }
    }
}
