/*
 * Keeps a Dataprep access token fresh for one entity from a background loop. The constructor
 * registers the instance in a static map keyed by entity id, and getInstance hands back that
 * instance while it is registered; the caller must still run it, for example on its own thread.
 * run wakes once a minute and regenerates the token once it is older than the configured lifetime.
 * It writes the returned values into the shared config object in place and updates dataprepAT, and
 * it stops after one day or after close(), removing itself from the map.
 */
package com.zoho.target.util;

import com.zoho.conf.Configuration;
import com.zoho.dataprep.client.DataprepClient;
import com.zoho.exception.TargetException;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class InternalAuthTokenGenerator implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(InternalAuthTokenGenerator.class.getName());

    /**
     * Entries are added by the constructor and removed at the end of run.
     */
    public static Map<Long, InternalAuthTokenGenerator> entityIdInstanceMap = new ConcurrentHashMap<>();

    private long generatedTime;
    private long taskStartTime;
    private volatile boolean close = false;
    private JSONObject config;
    private String dataprepAT;
    private long entityId;
    private String entityName;
    private static final int TTL_IN_MIN = 39;
    private static final long TASK_TTL = 24 * 60 * 60 * 1000L;
    private static final String INTERNAL_TOKEN_REGEN_TTL = "internalauthtokengenerator.ttl";

    private InternalAuthTokenGenerator() {

    }

    private InternalAuthTokenGenerator(JSONObject config,
                                       String dataprepAccessToken, long entityId, String entityName) {
        this.config = config;
        this.dataprepAT = dataprepAccessToken;
        this.entityId = entityId;
        this.entityName = entityName;
        this.taskStartTime = System.currentTimeMillis();
        entityIdInstanceMap.put(entityId, this);
        try {
            // A stored tokenGeneratedTime, in epoch milliseconds, lets a recreated generator keep
            // the token's real age; a missing or non-numeric value counts the token as new.
            generatedTime = config.has("tokenGeneratedTime") ? config.getLong("tokenGeneratedTime") : System.currentTimeMillis();
        }catch (JSONException e){
            generatedTime = System.currentTimeMillis();
        }
    }

    public static InternalAuthTokenGenerator getInstance(long entityId) {
        return entityIdInstanceMap.get(entityId);
    }

    /**
     * Synchronized so that two callers asking for the same new id cannot both construct an
     * instance. When one already exists, the config and token arguments are ignored.
     */
    public static synchronized InternalAuthTokenGenerator getInstance(JSONObject config,
                                                         String dataprepAccessToken, long entityId, String entityName) {
       InternalAuthTokenGenerator instance = entityIdInstanceMap.get(entityId);
       if (instance == null)
            return new InternalAuthTokenGenerator(config, dataprepAccessToken,
                    entityId, entityName);
       return instance;
    }

    @Override
    public void run() {
        JSONObject dpConfig;
        String portalNameKey;
        String serverUrlKey;
        // Any entity name except datasetexportaudit (ignoring case) reads portalName, base_url and
        // a numeric zuid from the nested dp_params object. That one name reads portal, server_url
        // and a string ZUID from config itself.
        boolean isTap = !entityName.equalsIgnoreCase("datasetexportaudit");
        do {
            try {
                // Sleeping first means close() and the one-day limit take effect only at the next
                // wake; an interrupt is logged and the loop continues.
                Thread.sleep(60000);
            }
            catch (InterruptedException e) {
                LOGGER.log(Level.SEVERE, "Error strace -- Internal token generator -- In sleep", e);
            }
            long currentTime = System.currentTimeMillis();
            // With the default of 39, the limit is 39 × 60 × 1000 = 2,340,000 ms, so a token made
            // at minute 0 is replaced on the first wake after minute 39.
            if (currentTime > (generatedTime + (Configuration.getInteger(INTERNAL_TOKEN_REGEN_TTL, TTL_IN_MIN) * 60 * 1000))) {
                try {
                    LOGGER.log(Level.SEVERE, "Refreshing access token");
                    dpConfig = isTap ? config.getJSONObject("dp_params") : config;
                    portalNameKey = isTap ? "portalName" : "portal";
                    serverUrlKey = isTap ? "base_url" : "server_url";
                    JSONObject genTokenObj = DataprepClient.getDataprepClient(dpConfig.getString(portalNameKey), getDataprepAT(), dpConfig.getString(serverUrlKey), isTap ? dpConfig.getLong("zuid") + "" : dpConfig.getString("ZUID"))
                            .regenerateToken(getEntityId(), entityName);
                    Iterator<String> keys = genTokenObj.keys();
                    String key;
                    while(keys.hasNext()){
                        key = keys.next();
                        // access_token is stored in dpConfig. Every other returned key goes to
                        // the top level of config.
                        if(key.equalsIgnoreCase("access_token")) {
                            dpConfig.put(key, genTokenObj.get(key));
                        }else {
                            config.put(key, genTokenObj.get(key));
                        }
                    }
                    // The token is read back trying three key spellings in turn, the refreshed
                    // access_token first. If none is present, the previous token is kept.
                    dataprepAT = dpConfig.has("access_token") ? dpConfig.getString("access_token")
                            : (dpConfig.has("dataprep_accessToken") ? dpConfig.getString("dataprep_accessToken") : (dpConfig.has("accessToken") ? dpConfig.getString("accessToken") : dataprepAT));
                    // Only a successful refresh resets the clock; after a failure the token stays
                    // overdue and the next wake retries.
                    generatedTime = System.currentTimeMillis();
                }
                catch (JSONException | TargetException je) {
                    try {
                        // orgname and ZUID come from the top level of config; if either is
                        // missing, that error is logged instead.
                        LOGGER.log(Level.SEVERE,
                                "{0} from {1} -- CRM Target -- !Internal Critical - failed to send status",
                                new Object[] { getConfig().getString("orgname"), getConfig().getString("ZUID") });
                    }
                    catch (JSONException jse) {
                        LOGGER.log(Level.SEVERE, "Error strace -- setting log error", jse);
                    }
                    LOGGER.log(Level.SEVERE, "Error strace", je);
                }
            }
            // The one-day limit counts from construction, not from the last refresh, and is
            // checked after any refresh in the same pass.
            if (currentTime > (taskStartTime + TASK_TTL )) {
                close = true;
            }
        } while (!close);
        LOGGER.log(Level.SEVERE, "---- Internal token gen closed ---");
        // After removal, getInstance for this id builds a new generator.
        entityIdInstanceMap.remove(entityId);

    }

    public void close() {
        close = true;
    }

    /**
     * @return the entityIdInstanceMap
     */
    public static Map<Long, InternalAuthTokenGenerator> getEntityIdInstanceMap() {
        return entityIdInstanceMap;
    }

    /**
     * @return the config
     */
    public JSONObject getConfig() {
        return config;
    }

    /**
     * @return the dataprepAT
     */
    public String getDataprepAT() {
        return dataprepAT;
    }



    /**
     * @return the entityId
     */
    public long getEntityId() {
        return entityId;
    }

}
