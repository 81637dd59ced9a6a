package com.zoho.sas.util;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.conf.Configuration;
import com.zoho.sas.cache.redis.JedisConnectionFactory;
import com.zoho.sas.cache.redis.RedisUtil;
import com.zoho.sas.container.DbSecret;
import com.zoho.sas.ssh.SshConfig;
import com.zoho.sas.ssh.SshExecutor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;

public class GridUtil {
    private static final Logger LOGGER = Logger.getLogger(GridUtil.class.getName());

    /**
     * Handles a WAL transfer request, using the first value of clusterIP, clusterLabel, destip,
     * walfile and mp. A missing parameter fails on get(...)[0]. Every exception is logged and
     * rethrown, but failures inside the transfer itself never reach the caller.
     */
    public static void initiateWalTransfer(Map<String, String[]> paramVsValue) throws Exception {
        try {
            LOGGER.log(Level.FINE,"Received req for wal transfer");
            String drcip = paramVsValue.get("clusterIP")[0];
            drcip = NetworkUtil.validateAndNormalize(drcip);
            String clusterLabel = paramVsValue.get("clusterLabel")[0];
            String currentGridClusIPToInitiateWALTran = SiteReplicationUtil.getMgClusterIPFromRequest(clusterLabel,drcip);
            String destip = paramVsValue.get("destip")[0];
            destip = NetworkUtil.validateAndNormalize(destip);
            String lastWalFile = paramVsValue.get("walfile")[0];
            LOGGER.log(Level.INFO,"request received for wal transfer from {0} to {1} after the wal files {2}",new Object[]{currentGridClusIPToInitiateWALTran,destip,lastWalFile});
            String destpass = com.adventnet.sas.provisioning.Configuration.checkAndDecrypt(paramVsValue.get("mp")[0]);
            String mc_username = com.adventnet.sas.provisioning.Configuration.get("server-username");
            String password = com.adventnet.sas.provisioning.Configuration.nodePassword();
            
            LOGGER.log(Level.INFO,"Checking lock file for wal transfer in {0}",currentGridClusIPToInitiateWALTran );
            
            // The lock name is keyed by the DR cluster IP, so transfers for different DR clusters
            // do not block each other.
            String cipWalTransferLock = "/home/sas/postgres/data/DR_WAL_TRANSFER_IN_PROGESS_" + drcip;
            // prints the exit status of "test -e": 0 means the lock file exists
            SshConfig sshLockFileConfig = new SshConfig(currentGridClusIPToInitiateWALTran, mc_username, password, 
					"test -e " + cipWalTransferLock + "; echo -n $?");
            String lockCheckOp = SshExecutor.executeCommand(sshLockFileConfig);
            // Output that is not a number throws NumberFormatException, which the outer catch logs
            // and rethrows.
            int lockCheckOP = Integer.parseInt(lockCheckOp.trim());

            if (lockCheckOP == 0) {
                throw new IllegalStateException("Lock File " + cipWalTransferLock + " is present in " + currentGridClusIPToInitiateWALTran 
							  					+ ", Check whether wal transfer process is already in progress");
			}
            
            LOGGER.log(Level.INFO,"Initiating wal file transfer from {0} to {1} in a new thread",new Object[]{currentGridClusIPToInitiateWALTran, destip});
            // Holds copies of the request values so the background thread uses the values captured
            // at this point.
            class TransferWalFiles implements Runnable {
                String sourceip = null;
                String destip = null;
                String drCip = null;
                String destpass = null;
                String lastWalFile = null;

                public TransferWalFiles(String sourceip, String destip, String drCIP, String destpass, String walFile) {
                    this.sourceip = sourceip;
                    this.destip = destip;
                    this.destpass = destpass;
                    this.drCip = drCIP;
                    this.lastWalFile = walFile;
                }

                @Override
                public void run() {
                    // Errors here are only logged, because the request has already returned by the
                    // time the thread runs.
                    try {
                        SiteReplicationUtil.transferWalFile(this.sourceip, this.destip, this.drCip,this.destpass,this.lastWalFile);
                    } catch (Exception e) {
                        String error = "Exception while transferring wal file from "+this.sourceip+" to "+this.destip;
                        LOGGER.log(Level.SEVERE,error+". Exception : ",e);
                    }
                }
            }
            
            TransferWalFiles transferWalFile = new TransferWalFiles(currentGridClusIPToInitiateWALTran,destip,drcip,destpass,lastWalFile);
            Thread t1 = new Thread(transferWalFile);
            // The thread is not joined, so this method returns as soon as the transfer starts.
            t1.start();
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Problem occured while initiating WAL file tranfer : ",e);
            throw e;
        }
    }

    /**
     * The nonNull checks only cover a null first element. A missing key fails earlier, and a
     * non-numeric clusterId throws NumberFormatException.
     */
    public static void addCMS(Map<String, String[]> paramVsValue) throws Exception{
        String clusterId = paramVsValue.get("clusterId")[0];
        String scheduleName = paramVsValue.get("scheduleName")[0];
        if(Objects.nonNull(clusterId) && Objects.nonNull(scheduleName)){
            Cluster.addVirtualNodeSchedule(Long.parseLong(clusterId),scheduleName,null);
        }
    }

    /**
     * With precheck, every credential is tried before anything is thrown, so one exception reports
     * all failures. A failed fetch goes to flist and a failed decrypt goes to decryptionFailures.
     * The root check is skipped only when skipRootCheck parses as true, and a null value still
     * runs it. With postcheck, credentials are reloaded and then Redis is pinged. Any other
     * operation does nothing.
     */
    public static void validateRedisKEK(Map<String,String[]> paramVsValue) throws Exception{
        String operation= paramVsValue.get("operation")[0];
        String skipRootCheck = paramVsValue.get("skipRootCheck")[0];
        switch (operation) {
            case "precheck" -> {
                Map<String,String> decryptionFailures = new LinkedHashMap<>();
                Map<String,String> flist = new LinkedHashMap<>();
                if(!Boolean.parseBoolean(skipRootCheck)) {
                    try {
                        String encrypted = RedisUtil.getGridConfDetails("redis-kek-root-password");
                        try {
                            DbSecret.decrypt(encrypted);
                        } catch (Exception e) {
                            decryptionFailures.put("root", e.getMessage());
                        }
                    } catch (Exception e) {
                        flist.put("root", e.getMessage());
                    }
                }
                try {
                    String encrypted = RedisUtil.getGridConfDetails("redis-kek-app-password");
                    try {
                        DbSecret.decrypt(encrypted);
                    } catch (Exception e) {
                        decryptionFailures.put("app", e.getMessage());
                    }
                } catch (Exception e) {
                    flist.put("app", e.getMessage());
                }

                try {
                    String encrypted = RedisUtil.getGridConfDetails("redis-kek-readonly-password");
                    try {
                        DbSecret.decrypt(encrypted);
                    } catch (Exception e) {
                        decryptionFailures.put("ro", e.getMessage());
                    }
                } catch (Exception e) {
                    flist.put("ro", e.getMessage());
                }
                try {
                    String encrypted = RedisUtil.getGridConfDetails("redis-kek-repl-password");
                    try {
                        DbSecret.decrypt(encrypted);
                    } catch (Exception e) {
                        decryptionFailures.put("repl", e.getMessage());
                    }
                } catch (Exception e) {
                    flist.put("repl", e.getMessage());
                }
                try {
                    String encrypted = RedisUtil.getGridConfDetails("redis-kek-fos-password");
                    try {
                        DbSecret.decrypt(encrypted);
                    } catch (Exception e) {
                        decryptionFailures.put("fos", e.getMessage());
                    }
                } catch (Exception e) {
                    flist.put("fos", e.getMessage());
                }
                String resp = null;
                if(!decryptionFailures.isEmpty()){
                    // LinkedHashMap keeps keys and values in insertion order, so their positions
                    // match. Example: "decryptionFailures: [app, ro] [m1, m2]".
                    resp  = "decryptionFailures: "+decryptionFailures.keySet()+ " "+ decryptionFailures.values();
                }
                if(!flist.isEmpty()) {
                    // When both maps have entries, the two parts are joined by a space.
                    resp = (resp == null ? "" : resp + " ") + "flist: "+flist.keySet()+ " "+ flist.values();
                }
                if(resp!=null) {
                    throw new Exception(resp);
                }
            }
            case "postcheck" -> {
                String server = RedisUtil.getGridConfDetails("redis-server-ip");
                // A server value of "default" skips the postcheck entirely.
                if ("default".equals(server)) {
                    return;
                }
                // Credentials are reloaded before the ping, so the ping tests the new credentials.
                new RedisUtil.ReloadRedisCredential().executeTask(null, null);
                // The server value is itself used as a key for a second config lookup.
                try(Jedis jedis = JedisConnectionFactory.getJedisConnection(RedisUtil.getGridConfDetails(server), 3000)) {
                    if(!"PONG".equalsIgnoreCase(jedis.ping())){
                        throw new Exception("Jedis Ping failure");
                    }
                }catch(Exception ex){
                    LOGGER.log(Level.SEVERE,"Exception while validating redis credential in postoperation : ",ex);
                    throw ex;
                }
            }
            default -> {
            }
        }
    }
    /**
     * Null and empty values are returned unchanged. Any other value is wrapped as is, so abc
     * becomes 'abc'.
     */
    public static String encloseInSingleQuotes(String var){
        if(var==null || var.isEmpty()){
            return var;
        }
        return "'"+var+"'";
    }

    public static String checkAndAddDS(String clusterIp, String noOfDs, String dsPerSchema, boolean isOnDemandFlow) throws Exception {
        boolean isDsCanBeCreated = true;
		// The distribution check runs only when auto_dataspace_creation is "true", ignoring case.
		// Otherwise schemas are always added.
		if (com.adventnet.sas.provisioning.Configuration.get("auto_dataspace_creation").equalsIgnoreCase("true")) {
			isDsCanBeCreated = checkDataspaceDistribution(clusterIp,noOfDs,dsPerSchema);
		}
        String result = isDsCanBeCreated ? addSchemas(clusterIp,noOfDs,dsPerSchema, isOnDemandFlow) : "No of Dataspaces or Dataspaces / Schema should be less than recommended for the cluster "+clusterIp;
        return result;
    }
    
    public static boolean isNullOrEmpty(String string){
		boolean stringNull = string == null;
		// A string of only whitespace counts as empty.
		boolean stringEmpty = !stringNull && string.trim().isEmpty();
		return stringNull ||  stringEmpty ;
	}

	/**
	 * The delimiter is placed inside a regex, so metacharacters keep their regex meaning.
	 * Whitespace around each delimiter is dropped, so "a , b,c" split on "," gives [a, b, c].
	 * split also drops trailing empty strings. Null or blank input gives an empty, modifiable
	 * list.
	 */
	public static List<String> delimiterSeparatedStringToList(String delimiterSeparatedString, String delimiter) {
		if(GridUtil.isNullOrEmpty(delimiterSeparatedString)){
			return new ArrayList<>(1);
		}
		return new ArrayList<>(Arrays.asList(delimiterSeparatedString.split("\\s*"+delimiter+"\\s*")));
	}

}
