/*
 * Base for a target program started with a config source and an invocation mode as its first two
 * arguments. The constructor loads the config, resolves the mode and publishes storage settings as
 * JVM-wide system properties, which ZDTTStorageUtil and ZDFileStorage later read. invoke then
 * either writes the catalog or runs the subclass's export.
 */
package com.zoho.target;

import com.zoho.config.DPIOUtil;
import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;
import com.zoho.target.util.TargetUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractTarget {

    JSONObject config;

    InvocationMode invocationMode;

    private String storageBasePath;

    private String dataStorePath;

    /**
     * Any failure, including fewer than two arguments, an unknown mode or a missing config key, is
     * rethrown as INVALID_SET_OF_PROGRAM_ARGUMENTS.
     */
    public AbstractTarget(String[] args) throws TargetException {
        try {
            DPIOUtil.logError("Initializing target: " + this.getClass().getSimpleName());
            
            this.config = TargetUtil.loadASJSONObject(args[0]);
            
            this.invocationMode = InvocationMode.getInvocationModeForName(args[1]);
            
            // Must run after the config is loaded, because it reads keys from it.
            initializeStorage();
        } catch (Exception e) {
            throw new TargetException(TargetError.INVALID_SET_OF_PROGRAM_ARGUMENTS, e);
        }
    }

    /*
     * Initializes the storage properties in the system properties.
     */
    private void initializeStorage() throws JSONException {
        if (this.getConfig().has("storage.classname")) {
            System.setProperty("storage.classname", this.getConfig().getString("storage.classname"));
            // When the config names a storage class, storage.base.path is required as well, and
            // dataStorePath stays null.
            System.setProperty("storage.base.path", this.getConfig().getString("storage.base.path"));
            
            this.storageBasePath = this.getConfig().getString("storage.base.path");
        } else {
            // Otherwise the ZStorage-backed class is chosen, SPARK_HOME and zs.datastore.path
            // become required, and storageBasePath stays null.
            System.setProperty("storage.classname","com.zoho.taptarget.storage.ZDDpaasStorage");
            System.setProperty("spark.home", this.getConfig().getString("SPARK_HOME"));
            System.setProperty("SPARK_HOME", this.getConfig().getString("SPARK_HOME"));
            this.dataStorePath = this.getConfig().getString("zs.datastore.path");
        }
    }
    
    public JSONObject getConfig() {
        return this.config;
    }
    
    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public void invoke() throws TargetException {
        if (InvocationMode.DISCOVER.equals(this.invocationMode)) {
            DPIOUtil.writeData(this.getCatalog());
        } else {
            exportStreams();
        }
    }

    public abstract void exportStreams() throws TargetException;

    public abstract JSONObject getCatalog() throws TargetException;

    public String getStorageBasePath() {
        return storageBasePath;
    }
    
    public String getDataStorePath() {
        return dataStorePath;
    }
    
}
