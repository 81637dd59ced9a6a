package com.zoho.sas.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.security.util.SecurityUtil;
import com.adventnet.sas.server.Propagator;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.conf.Configuration;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.ssh.SshConfig;
import com.zoho.sas.ssh.SshExecutor;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class GridUtil {

    private static final Logger LOGGER = Logger.getLogger(GridUtil.class.getName());

    public static String dropTransposeIPCache (Map<String,String[]> paramVsValue) throws Exception{
        try
        {
            String updateGridDetailsQueryPrefix = "update GridDetails set ";
            String transposeIP = paramVsValue.containsKey("transposeIP") ? paramVsValue.get("transposeIP")[0] : null;
            String stateString = paramVsValue.containsKey("transposeStateFromDR") ? paramVsValue.get("transposeStateFromDR")[0] : null;

            String updateGridDetailsQuery = "";
            if(transposeIP != null)
        	updateGridDetailsQuery = updateGridDetailsQueryPrefix + " TRANSPOSERIP='"+transposeIP.replace("'", "''") + "' ";
            if(stateString != null)
            {
        	if("".equals(updateGridDetailsQuery))
        	{
        	    updateGridDetailsQuery = updateGridDetailsQueryPrefix+" STATE = '"+stateString.replace("'", "''") + "' ";
        	}
        	else
        	{
        	    updateGridDetailsQuery = updateGridDetailsQuery + " , STATE = '"+stateString.replace("'", "''") + "' ";
        	}
            }

            if(!updateGridDetailsQuery.equals(""))
            {
        	LOGGER.log(Level.INFO,"GridDetails update query {0}",updateGridDetailsQuery);
        	DBUtil.executeUpdate(updateGridDetailsQuery);
            }

            else
        	LOGGER.log(Level.INFO,"GridDetails not passed as arguments, will drop the cache alone");

            APIFactory.getGridRemote().resetGridDetails();

            LOGGER.log(Level.INFO,"Griddetails cache dropped in local app. server");
            Propagator.propagate("", Propagator.PropagationType.GRIDDETAILS_PROPAGATION);

            LOGGER.log(Level.INFO,"Propagating GridDetails cache to other app. servers");

            return "cacheDropped=true";
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Problem occurred while dropping Transpose IP Cache",e);
            throw e;
        }
    }

    public static String getAllGridDetails (Map<String,String[]> paramVsValue) throws Exception{
        try
        {
            boolean isSlaveGrid = SiteReplicationUtil.isSlaveGrid();
            Map<String, Map<String, Object>> gmonDetails = isSlaveGrid ? SiteReplicationUtil.getGridmonStatusDetails() : null;
            Map<String, String> gridDetails = SiteReplicationUtil.getGridDetailsAsMap();
            StringJoiner resp = new StringJoiner("\n");
            resp.add("get_all_grid_details=true");
            resp.add("isSlaveGrid=" + isSlaveGrid);
            resp.add("grid_details=" + String.valueOf(new JSONObject(gridDetails)));
            resp.add("gmon_details=" + String.valueOf(isSlaveGrid ? (Object) new JSONObject(gmonDetails) : ""));
            return resp.toString();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Problem occured while getting grid details",e);
            throw e;
        }
    }

    public static String updateGridDetails (Map<String,String[]> paramVsValue) throws Exception{
        try
        {
            Map<String, Map<String, Object>> gmonDetails = new HashMap<>();
            String gridName = paramVsValue.get("serName")[0];
            String transposerIP = paramVsValue.get("transposeIP")[0];
            String state = paramVsValue.get("transposeStateFromDR")[0];
            String mgContactUrl = paramVsValue.containsKey("mgcontacturl") ? paramVsValue.get("mgcontacturl")[0] : null;
            boolean forceUpdate = paramVsValue.containsKey("forceUpdateMGContactURL") ? Boolean.parseBoolean(paramVsValue.get("forceUpdateMGContactURL")[0]) : false;
            SiteReplicationUtil.updateGridDetails(mgContactUrl,gridName,transposerIP,state, forceUpdate);
            Map<String, String> updatedGridDetails = SiteReplicationUtil.getGridDetailsAsMap();
            StringJoiner resp = new StringJoiner("\n");
            resp.add("update_grid_details=true");
            resp.add("grid_details=" + String.valueOf(new JSONObject(updatedGridDetails)));
            return resp.toString();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Problem occured while updating grid details",e);
            throw e;
        }
    }

    public static String reenableAutoGmonFailHandler (Map<String,String[]> paramVsValue) throws Exception
    {
        try
        {
            Map<String, Map<String, Object>> gmonDetails = new HashMap<>();
            String clusterIp = paramVsValue.get("clusterIP")[0];
            SiteReplicationUtil.reenableAutoGmonFailHandler(clusterIp,SiteReplicationUtil.getGridVirtualNodeID(clusterIp));
            Map<String, Map<String, Object>> gridmonDetails = SiteReplicationUtil.getGridmonStatusDetails();
            StringJoiner resp = new StringJoiner("\n");
            resp.add("reenable_auto_gmon_fail_handler=true");
            resp.add("gmon_details=" + String.valueOf(new JSONObject(gridmonDetails)));
            return resp.toString();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Problem occured while reenabling autogridmon failure handling",e);
            throw e;
        }
    }

    public static String startGridmon (Map<String,String[]> paramVsValue) throws Exception
    {
        try
        {
            String cIp = paramVsValue.get("clusterIP")[0];
            NetworkUtil.validate(cIp);
            APIFactory.getSiteReplicationRemote().checkAndStartGridMon(SiteReplicationUtil.getGridVirtualNodeID(cIp),cIp);
            Map<String, Map<String, Object>> gridMonDetails = SiteReplicationUtil.getGridmonStatusDetails();
            StringJoiner resp = new StringJoiner("\n");
            resp.add("start_gridmon=true");
            resp.add("gmon_details=" + String.valueOf(new JSONObject(gridMonDetails)));
            return resp.toString();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Problem occured while starting gridmon",e);
            throw e;
        }
    }

    public static String updateInterDCGACAuthKey(Map<String, String[]> paramVsValue) throws Exception {

        String authKey = null;
        String operation = null;
        String peerDCName = null;
        DataObject dobj;
        String[] operationArray = paramVsValue.get("operation");
        String[] peerDCNameArray = paramVsValue.get("peerdcname");
        String[] localDCNameArray = paramVsValue.get("localdcname");
        String publicKey = "";

        //Mandatory Parameters Null check...
        if (Objects.isNull(peerDCNameArray) || Objects.isNull(localDCNameArray) || Objects.isNull(operationArray)) {
            throw new Exception("Required param is missing...");
        }
        operation = operationArray[0];
        peerDCName = peerDCNameArray[0];
        String localDCName = localDCNameArray[0];
        dobj = checkAndGetDobjForCriteria("InterDCGACAuthKey", "PEER_DC_NAME", peerDCName);
        Row row = null;
        if (!dobj.isEmpty()) {
            LOGGER.log(Level.INFO, "Peer DC entry already present,So update the Inter DC GAC authKeys");
            row = dobj.getFirstRow("InterDCGACAuthKey");
        } else {
            dobj = checkAndGetDobjForCriteria("InterDCGACAuthKey", "LOCAL_DC_NAME", peerDCName);
            if (!dobj.isEmpty()) {
                LOGGER.log(Level.INFO, "Peer DC name present as local DC name , So it invoked after post switch operation / role swap");
                row = dobj.getFirstRow("InterDCGACAuthKey");
                row.set("PEER_DC_NAME",peerDCName);
                row.set("LOCAL_DC_NAME",localDCName);
            }
            else {
                LOGGER.log(Level.INFO, "No rows are present in table for Peer DC Name,So add a new row.");
                row = new Row("InterDCGACAuthKey");
                row.set("PEER_DC_NAME", peerDCName);
                row.set("LOCAL_DC_NAME", localDCName);
                dobj.addRow(row);
                DataAccess.add(dobj);
            }
        }
        switch (operation) {
            case "addOrUpdatePrivateKey":
                Map<String,String> keyPair = SecurityUtil.generateEcDSAKeyPair();
                row.set("PUBLIC_KEY","");
                row.set("SECONDARY_PRIVATE_KEY", keyPair.get("privateKey"));
                publicKey = "publicKey=" + keyPair.get("publicKey");
                break;
            case "addOrUpdatePublicKey":
                if (Objects.isNull(paramVsValue.get("authKey"))) {
                    throw new Exception("Authentication key missing");
                }
                authKey = paramVsValue.get("authKey")[0];
                row.set("PUBLIC_KEY",authKey);
                row.set("SECONDARY_PRIVATE_KEY", "");
                row.set("PRIMARY_PRIVATE_KEY", "");
                break;
            case "migratePrivateKey":
                String secondaryPrivateKey = (String) row.get("SECONDARY_PRIVATE_KEY");
                String primaryPrivateKey = (String) row.get("PRIMARY_PRIVATE_KEY");
                if (!Objects.isNull(secondaryPrivateKey) && !secondaryPrivateKey.isEmpty() || !Objects.nonNull(primaryPrivateKey) || primaryPrivateKey.isEmpty()) {
                    row.set("PRIMARY_PRIVATE_KEY", secondaryPrivateKey);
                    row.set("SECONDARY_PRIVATE_KEY", "");
                } else {
                    LOGGER.log(Level.INFO, "Repeated invocation for Seconday key to Primary key migration");
                }
                break;
                default:
                    throw new Exception("Unknown operation name");
        }
        dobj.updateRow(row);
        DataAccess.update(dobj);
        LOGGER.log(Level.INFO, "{0} operation completed successfully", operation);

        return publicKey;
    }

    private static DataObject checkAndGetDobjForCriteria(String table, String column, String value) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table(table));
        DataObject dobj;
        sq.addSelectColumn(Column.getColumn(table,"*"));
        Criteria criteria1 = new Criteria(Column.getColumn(table,column),value,0);
        sq.setCriteria(criteria1);
        dobj = DataAccess.get(sq);
        return dobj;
    }

    public static String getDBVersion(Map<String,String[]> paramVsValue) throws Exception
    {
        try
        {
            String dbDrClusterIP = paramVsValue.get("clusterIP")[0];
            String clusterLabel = paramVsValue.get("clusterLabel")[0];
            String dbType = null;
            String currentGridClusIPToGetDBVers = null;

            try {
                currentGridClusIPToGetDBVers = SiteReplicationUtil.getMgClusterIPFromRequest(clusterLabel,dbDrClusterIP);
                dbType = SASUtil.getClusterType(currentGridClusIPToGetDBVers);
            } catch (Exception e) {
                LOGGER.log(Level.INFO,"Unable to find the DB Type for the DR Cluster {0} . possibly invoking to provision PostgreSQL gridconfigdb clutster",dbDrClusterIP);
                currentGridClusIPToGetDBVers = SiteReplicationUtil.getMainClusterIP();
		LOGGER.log(Level.INFO,"Will get DB version for Main Cluster {0}",currentGridClusIPToGetDBVers);
                dbType = SASUtil.getClusterType(currentGridClusIPToGetDBVers);
            }

            String dbVersion = SiteReplicationUtil.getDBVersion(currentGridClusIPToGetDBVers, dbType);

            LOGGER.log(Level.INFO,"Cluster IP : {0} DB Version: {1}", new Object[]{currentGridClusIPToGetDBVers, dbVersion});
            StringJoiner resp = new StringJoiner("\n");
            resp.add("db_version="+dbVersion);

            return resp.toString();
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"Unable to get DB Version. ",e);
            throw e;
        }
    }

    public static String updateDRMasterIPInMG(Map<String,String[]> paramVsValue) throws Exception
    {
        try
        {
            String drClusterIP = paramVsValue.get("clusterIP")[0];
            String clusterLabel = paramVsValue.containsKey("clusterLabel") ? paramVsValue.get("clusterLabel")[0] : null;
            String currentGridClusIPToUpdateMaster = SiteReplicationUtil.getMgClusterIPFromRequest(clusterLabel,drClusterIP);
            String newMasterIP = paramVsValue.get("masterIP")[0];
            boolean updated = false;

            try
            {
                SiteReplicationUtil.replaceDRMasterIPInPeerSlavesInfoFile(currentGridClusIPToUpdateMaster,drClusterIP,newMasterIP);
                updated = true;
            }
            catch(Exception e)
            {
                APIFactory.getAuditLocal().audit("Exception while updating DR Master IP " + e.getMessage());
            }
            StringJoiner resp = new StringJoiner("\n");
            resp.add("update_dr_masterip_in_mg="+updated);

            return resp.toString();
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"Problem while updating DR Master IP in Main. ",e);
            throw e;
        }
    }

    public static String initiatePushDump(Map<String, String[]> paramVsValue) throws Exception {
        try {
            String forCluster = paramVsValue.get("clusterIP")[0];
            forCluster = NetworkUtil.validateAndNormalize(forCluster);
            String destIP = paramVsValue.get("downloadServerIP")[0];
            destIP = NetworkUtil.validateAndNormalize(destIP);
            String serName = paramVsValue.get("serName")[0];
            String drVaultEnabled = paramVsValue.get("drVaultEnabled")[0];
            String clusterLabelToPushDump = paramVsValue.containsKey("clusterLabel") ? paramVsValue.get("clusterLabel")[0] : null;
            if (forCluster == null || destIP == null || serName == null ||drVaultEnabled == null
                    || forCluster.equals("") || destIP.equals("") || serName.equals("") || "".equals(drVaultEnabled)) {
                throw new Exception("Insufficient parameters - (clusterIP)" + forCluster + " - (downloadServerIP)" + destIP + " - (serName)" + serName + " - (drVaultEnabled)" +  drVaultEnabled);
            }
            boolean drVaultEnabledBool = Boolean.parseBoolean(drVaultEnabled);
            String drVaultIP = "";
            String drVaultUser = "";
            if (drVaultEnabledBool) {
                drVaultIP = paramVsValue.get("drVaultIP")[0];
                drVaultIP = NetworkUtil.validateAndNormalize(drVaultIP);
                drVaultUser = paramVsValue.get("drVaultUser")[0];
                if (drVaultIP == null || drVaultUser == null)
                    throw new IllegalArgumentException("DR Vault information(drVaultIP,drVaultUser) are missing in the request, Please check.");
            }
            String initiatedInIP = SiteReplicationUtil.initiatePushDumpToVault(serName,forCluster,destIP,drVaultIP,drVaultUser,clusterLabelToPushDump);
            StringJoiner resp = new StringJoiner("\n");
            resp.add("message=Push dump initiated successfully in " + initiatedInIP);
            resp.add("servicename=" + serName);
            resp.add("clusterIP=" + forCluster);
            resp.add("destIP=" + destIP);
            return resp.toString();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Problem while initiating push dump. ", e);
            throw e;
        }
    }

    public static String getBinLogForMasterAsSlave(Map<String, String[]> paramVsValue) throws Exception {
        try {
            String ip = paramVsValue.get("ip")[0];
            ip = NetworkUtil.validateAndNormalize(ip);
            String output = SASSshUtil.execute(ip, "cat /home/sas/mysql/bin_log_for_master_as_slave");
            StringJoiner resp = new StringJoiner("\n");
            resp.add("master_as_slave_op=" + output);
            return resp.toString();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Problem while getting binlog details : ", e);
            throw e;
        }
    }

    public static String getMasterServerId(Map<String, String[]> paramVsValue) throws Exception {
        try {
            String opr = paramVsValue.get("action")[0];
            String ip = paramVsValue.get("ip")[0];
            String rootpass = com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password");
            ip = NetworkUtil.validateAndNormalize(ip);
            LOGGER.log(Level.INFO, "{0} {1}", new Object[]{opr, ip});

            String output = null;
            if (SiteReplicationUtil.isCompatibleSasProvisioning(2)) {
                output = SASSshUtil.execute(ip, com.adventnet.sas.provisioning.Configuration.convert("PROV-CMD mastersyncer findMysqlServerID " + rootpass));
            }
            StringJoiner resp = new StringJoiner("\n");
            resp.add("master_server_id=" + output);
            return resp.toString();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Problem while getting Master server id : ", e);
            throw e;
        }
    }

    public static String getCmInfoFromMaster(Map<String, String[]> paramVsValue) throws Exception{
        try {
            String opr = paramVsValue.get("action")[0];
            String ip = paramVsValue.get("ip")[0];
            ip = NetworkUtil.validateAndNormalize(ip);
            String timetable = paramVsValue.get("tt")[0];
            String hashcount = paramVsValue.get("hc")[0];
            String rootpass = com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password");
            String output = null;
            LOGGER.log(Level.INFO, "{0}  {1}  {2}  {3}", new Object[]{opr, ip, timetable, hashcount});

            if (SiteReplicationUtil.isCompatibleSasProvisioning(2)) {
                output = SASSshUtil.execute(ip, com.adventnet.sas.provisioning.Configuration.convert("PROV-CMD mastersyncer findBinLogPosInMaster " + rootpass + " " + timetable + " " + hashcount + " " + Configuration.getInteger("com.zoho.sas.dr.binposfinder.timeoutinmillis",3540000)));
            }
            StringJoiner resp = new StringJoiner("\n");
            resp.add("change_mas_query_values=" + output);
            return resp.toString();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Problem while getting Change Master query Info from Master Ip : ", e);
            throw e;
        }
    }

    public static String checkForWalFile(Map<String, String[]> paramVsValue) throws Exception {
        try {
            StringJoiner resp = new StringJoiner("\n");
            String walPresentString = "walFilePresent";
            LOGGER.log(Level.INFO, "checking for wal file.");

            String dr_cip = paramVsValue.get("clusterIP")[0];
            dr_cip = NetworkUtil.validateAndNormalize(dr_cip);
            String clusterLabel = paramVsValue.get("clusterLabel")[0];
            String currentGridClusIPToChkForWLFil = SiteReplicationUtil.getMgClusterIPFromRequest(clusterLabel,dr_cip);
            String wal_file = paramVsValue.get("walfile")[0];
            // single-quoted for the remote shell so the file name is never run as a command
            String quotedWalFile = wal_file == null ? null : "'" + wal_file.replace("'", "'\\''") + "'";
            String server_pass = com.adventnet.sas.provisioning.Configuration.nodePassword();
            LOGGER.log(Level.INFO, "Checking for the wal file {0} location in {1}", new Object[]{wal_file, currentGridClusIPToChkForWLFil});

            SshConfig sshconfig = new SshConfig(currentGridClusIPToChkForWLFil, "sas", server_pass, "test -e /home/sas/postgres/data/pg_xlog/" + quotedWalFile + " || test -e /home/sas/postgres/data/pg_wal/" + quotedWalFile + "; echo -n $?");
            LOGGER.log(Level.INFO, "ssh op is {0}", new Object[]{SshExecutor.executeCommand(sshconfig).trim()});
            int ssh_op = Integer.parseInt(SshExecutor.executeCommand(sshconfig).trim());
            if (ssh_op == 0) {
                LOGGER.log(Level.INFO, "Wal file {0} is in wal directory.", new Object[]{wal_file});
                resp.add(walPresentString+"=wal");
            } else {
                sshconfig.setCmd("test -e /home/sas/postgres/archive/" + quotedWalFile + "; echo -n $?");
                int ssh_op_archive = Integer.parseInt(SshExecutor.executeCommand(sshconfig).trim());
                if (ssh_op_archive == 0) {
                    LOGGER.log(Level.INFO, "Wal file {0} is in archive directoty.", new Object[]{wal_file});
                    resp.add(walPresentString+"=archive");
                } else {
                    resp.add(walPresentString+"=no");
                }
            }
            return resp.toString();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to check presence of WAL file : ", e);
            throw e;
        }
    }
}
