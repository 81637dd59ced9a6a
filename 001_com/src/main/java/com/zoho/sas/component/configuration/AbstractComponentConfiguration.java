/*
 * Defines the hooks that run before and after a component configuration action; RedisConfiguration
 * supplies the implementation shown.
 */
package com.zoho.sas.component.configuration;

public abstract class AbstractComponentConfiguration {

    public abstract void preOperation(String configAction, int confScope, String configuration, String category, String cip, String versionId) throws Exception;
    public abstract void postOperation(String configAction, int confScope, String configuration, String category, String cip, String versionId) throws Exception;
    
    
}
