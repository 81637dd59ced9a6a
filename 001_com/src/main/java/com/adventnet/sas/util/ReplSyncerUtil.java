/*
 * Handles master failover for replicated databases on a DR grid. It builds shell commands from
 * configuration templates, runs them over SSH on a target node, and asks the master grid over HTTP
 * for replication coordinates. Every HTTP lookup goes through getResultFromMasterGrid, which reads
 * a properties-format reply; invokeAndGetResultFromPeerGAC first sends a compatibility probe to
 * choose between the SiteReplication and ReplSyncer paths. The MG and SG failure handlers check
 * GTID mode first and leave out binlog coordinates when it is on. invokeStartGridmonCmd finds the
 * last replayed WAL file on the node, asks the master grid where that file is, and picks the
 * gridmon start operation from the answer.
 */
package com.adventnet.sas.util;

import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.ExecutionException;
import com.adventnet.sas.provisioning.cluster.ClusterMonitor;
import com.adventnet.sas.provisioning.sitereplication.GridDetails;
import com.adventnet.sas.security.util.SecurityUtil;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.util.GridUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.net.ssl.HttpsURLConnection;

public class ReplSyncerUtil
{
    private static final Logger LOGGER = Logger.getLogger(ReplSyncerUtil.class.getName());

    /**
     * Both paths end in "?" so getResultFromMasterGrid can append the parameter string directly
     * after them.
     */
    private static final String URL_PATH_REPLSYNCER = "grid/login/ReplSyncer?";
    private static final String URL_PATH_SITEREPLICATION = "grid/login/SiteReplication?";
    private static final String SEPARATOR_COLON = ":";
    private static final String SEPARATOR_SPACE = " ";
    /**
     * Operation names that replace the base names in configured command templates, for example
     * handleMGMasterFailure becomes handleMGMasterFailureV3.
     */
    private static final String OPER_HANDLE_MG_FAILURE = "handleMGMasterFailureV3";
    private static final String OPER_HANDLE_SG_FAILURE = "handleSGMasterFailureV3";
    private static final String OPER_HANDLE_SG_FAILURE_FIND_SLAVE_POS = "findBinLogPosInfoInSlaveToHandleSGFailure";
    private static final String OPER_HANDLE_LAST_XLOG_REPLAY_FILE = "fetchLastXlogReplayFile";
    private static final String OPER_PG_CHK_START_GMON = "checkAndStartGridMonPGV3";
    private static final String OPER_START_GMON_BLINDLY = "startGridMon";

    /**
     * Called on every HTTP request, so the master grid contact URL is looked up each time rather
     * than kept in a field.
     */
    private static GridDetails getGridDet() throws Exception
    {
        return APIFactory.getGridRemote().getGridDetails();
    }

    /**
     * Asks the master grid for binlog coordinates with a 30 second read timeout and accepts only a
     * colon-separated reply of exactly four fields. For example "a:b:c:d" returns four elements,
     * while a three-field or null reply falls through to the invalid-result exception after the
     * try block. Request failures are logged and rethrown unchanged.
     */
    private static String[] getBinLogFileNPosFromMainGridMaster(String masterIp) throws Exception
    {
        try
        {
            String paramStr = "opr=get_bin_log_for_master_as_slave&ip=" + masterIp;
            Object result = invokeAndGetResultFromPeerGAC(paramStr, "master_as_slave_op", 30);
            if (result != null)
            {
                String resultStr = (String) result;
                LOGGER.log(Level.INFO, "Result from master grid for the operation get_bin_log_for_master_as_slave is {0}", resultStr);
                String[] strArray = resultStr.split(SEPARATOR_COLON);
                if (strArray.length == 4)
                {
                    return strArray;
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Unable to get binlog file and positions by contacting master grid.");
            throw e;
        }
        throw new Exception("Result from master grid is not a vaild result.");
    }

    /**
     * Sends the slave's last SQL time and hash count with a one hour read timeout and splits the
     * reply on spaces without checking its length; the caller reads elements 0 and 1 and appends
     * element 2 only when it exists.
     */
    private static String[] getBinLogFileNPosFromMainGridMasterWidHashCnt(String masterIp, String lastSlaveSQLTime, String hashCnt) throws Exception
    {
        String paramStr = "opr=get_cminfo_from_master&ip=" + masterIp + "&tt=" + lastSlaveSQLTime + "&hc=" + hashCnt;
        Object result = invokeAndGetResultFromPeerGAC(paramStr, "change_mas_query_values", 3600);
        if (result != null)
        {
            String resultStr = (String) result;
            LOGGER.log(Level.INFO, "Result from master grid for the operation get_cminfo_from_master is {0}", resultStr);
            return resultStr.split(SEPARATOR_SPACE);
        }
        throw new Exception("Unable to get binlog file and positions with hash count by contacting master grid.");
    }

    /**
     * A null reply, meaning the master_server_id key was absent, becomes an exception; any other
     * value is returned as is.
     */
    private static String getMasterSrvrId(String masterIp) throws Exception
    {
        String paramStr = "opr=gt_mstr_srvr_id&ip=" + masterIp;
        Object result = invokeAndGetResultFromPeerGAC(paramStr, "master_server_id", 30);
        if (result != null)
        {
            return (String) result;
        }
        throw new Exception("Unable to get master server id by contacting master grid.");
    }

    /**
     * Resolves the node's private address first so it can be sent as destip. The request uses an
     * empty result key and no timeout, so the reply value is ignored and the method returns true
     * unless the request throws.
     */
    private static boolean transferWalFilesFromMGMasterToSGMaster(String pgWalFile, String clusterIp, String clusterLabel, String machinePassEncrypt) throws Exception
    {
        String localIp = getPrivateIPFromClusterIP(clusterIp);
        String paramStr = "opr=initiateWalTransfer&walfile=" + pgWalFile + "&clusterIP=" + clusterIp + "&clusterLabel=" + clusterLabel + "&mp=" + machinePassEncrypt + "&destip=" + localIp;
        getResultFromMasterGrid(URL_PATH_SITEREPLICATION, paramStr, "", null);
        LOGGER.log(Level.INFO, "Transfer wal files initiated to reconfigure the cluster {0}", clusterIp);
        return true;
    }

    /**
     * The returned value is a location token that invokeStartGridmonCmd compares with "archive"
     * and "newtimeline_archive".
     */
    private static String checkAndGetWalFileFolderInMGMaster(String pgWalFile, String clusterIp, String clusterLabel) throws Exception
    {
        String paramStr = "opr=checkForWalFile&walfile=" + pgWalFile + "&clusterIP=" + clusterIp + "&clusterLabel=" + clusterLabel;
        Object result = getResultFromMasterGrid(URL_PATH_SITEREPLICATION, paramStr, "walFilePresent", null);
        if (result != null)
        {
            String resultStr = (String) result;
            LOGGER.log(Level.INFO, "Result from master grid for the operation checkForWalFile is {0}", resultStr);
            return resultStr;
        }
        throw new Exception("Unable to check if the wal file is present in mg master by contacting master grid.");
    }

    /**
     * Builds the URL by plain concatenation of contact URL, path and parameters, so the parameter
     * values are sent exactly as given, without encoding.
     */
    private static Object getResultFromMasterGrid(String urlPath, String paramStr, String resultKey, Object readTimeoutInSec) throws Exception
    {
        HttpURLConnection con = null;
        InputStream stream = null;
        URL urlArg = new URL(getGridDet().getMasterGridContactUrl() + urlPath + paramStr);
        try
        {
            Properties resProps = new Properties();
            if (urlArg.getProtocol().equals("https"))
            {
                con = (HttpsURLConnection) urlArg.openConnection();
            }
            else
            {
                con = (HttpURLConnection) urlArg.openConnection();
            }
            con.setDoInput(true);
            con.setDoOutput(true);
            // When secure peer communication is on, the signature is computed over the parameter
            // string only, not over the path.
            if (SecurityUtil.isSecurePeerGACCommunication)
            {
                con.setRequestProperty("peer-gac-signature", SecurityUtil.sign(paramStr));
            }
            // The timeout arrives in seconds as an Integer; null or an empty string keeps the
            // connection's default. For example 30 becomes 30000 ms.
            if (readTimeoutInSec != null && !"".equals(readTimeoutInSec))
            {
                int readTimeoutInMilliSec = (((Integer) readTimeoutInSec).intValue() * 1000);
                con.setReadTimeout(readTimeoutInMilliSec);
            }
            // The reply is parsed as java.util.Properties. An errorCode key turns the call into an
            // exception whose message is errorMessage, or "null" if that key is missing. An absent
            // resultKey returns null.
            stream = con.getInputStream();
            resProps.load(stream);
            if (resProps.get("errorCode") != null)
            {
                throw new Exception(resProps.get("errorMessage") + "");
            }
            return resProps.get(resultKey);
        }
        finally
        {
            // Runs on both success and failure, so the stream is closed and the connection
            // released even when the reply carries an error.
            if (stream != null)
            {
                stream.close();
            }
            if (con != null)
            {
                con.disconnect();
            }
        }
    }

    /**
     * Substitutes arg1 to arg4 in the template and runs it on the node; empty output means
     * success. The GTID check happens before the try block so its result is still available in the
     * catch block, which decides between rethrowing, reporting extra writes, and falling back to
     * the SG-style path.
     */
    public static void invokeHandleMGMasterFailureCmd(String ipToExecute, String masterGridMasterIP, String command) throws Exception
    {
        // Starts empty so the catch block can tell whether the remote command ran and printed
        // anything before the failure.
        String output = "";
        boolean gtidEnabled = isGtidEnabled(ipToExecute);
        try
        {
            String[] resultFromMg = null;
            String masterSrvrId = "";
            command = command.replaceAll("handleMGMasterFailure", OPER_HANDLE_MG_FAILURE);
            command = command.replaceAll("arg1", masterGridMasterIP);
            // quoteReplacement is needed because replaceAll treats $ and \ in the replacement as
            // group references, and the quoted password may contain them.
            command = command.replaceAll("arg2", Matcher.quoteReplacement(GridUtil.encloseInSingleQuotes(Configuration.decryptAndGet("mysql-root-password"))));
            if (gtidEnabled)
            {
                LOGGER.log(Level.INFO, "GTID mode: Skipping peer DC binlog fetch. Will use MASTER_AUTO_POSITION.");
                // With GTID, the placeholders are removed and runs of whitespace collapsed so the
                // empty arguments leave no double spaces in the command.
                command = command.replaceAll("arg3", "")
                                 .replaceAll("arg4", "")
                                 .trim().replaceAll("\\s+", " ");
            }
            else
            {
                // Without GTID, the first two of the four master fields fill arg3 and arg4. The
                // last two fields and the master server id are appended in that order, each
                // single-quoted.
                resultFromMg = getBinLogFileNPosFromMainGridMaster(masterGridMasterIP);
                masterSrvrId = getMasterSrvrId(masterGridMasterIP);
                command = command.replaceAll("arg3", Matcher.quoteReplacement(GridUtil.encloseInSingleQuotes(resultFromMg[0])));
                command = command.replaceAll("arg4", Matcher.quoteReplacement(GridUtil.encloseInSingleQuotes(resultFromMg[1])));
                command = command + " " + GridUtil.encloseInSingleQuotes(resultFromMg[2]) + " " + GridUtil.encloseInSingleQuotes(resultFromMg[3]) + " " + GridUtil.encloseInSingleQuotes(masterSrvrId);
            }
            output = executeCommand(ipToExecute, command);
            // Any output at all counts as failure and is kept in output for the catch block.
            if (!output.isEmpty())
            {
                throw new Exception("Master grid failure handling failed. Will handle this with the masterslavesyncer script.");
            }
        }
        catch (Exception e)
        {
            // With GTID there is no fallback. Output "2" means the DR master has extra writes and
            // stops processing. Otherwise, if the command never produced output (it threw first),
            // the time-table lookup supplies the binlog details; if it did, its output is reused
            // as the four-field string.
            if (gtidEnabled)
            {
                LOGGER.log(Level.SEVERE, "GTID mode: MG master failure handling failed.", e);
                throw new Exception("GTID mode: MG master failure handling failed.", e);
            }
            else if (output.equals("2"))
            {
                throw new Exception("Current DR grid master has extra writes compared to the new main grid master. Please contact support@provider.example for possible replication reconfiguration or confirmation to proceed with entire cluster removal and addition.");
            }
            else
            {
                LOGGER.log(Level.SEVERE, "Failed to reconfigure master grid failure. Trying another way.", e);
                if (output.isEmpty())
                {
                    output = getBinlogDetailsTT(ipToExecute, masterGridMasterIP);
                }
                handleMGMasterFailureLikeSGMasterFailure(ipToExecute, masterGridMasterIP, output);
            }
        }
        LOGGER.log(Level.INFO, "Master Grid Master Failure handled successfully in DR master");
    }

    /**
     * Reorders the four colon fields for the SG handler. For example "t:h:u:s" gives hash count h,
     * last slave SQL time t, user var count u and succ hash count s.
     */
    private static void handleMGMasterFailureLikeSGMasterFailure(String ipToExecute, String masterGridMasterIP, String output) throws Exception
    {
        String command = Configuration.get("site-sg-master-failure");
        String[] binlogDetails = validateInfoFromSlave(output);
        invokeHandleSGMasterFailureCmd(ipToExecute, masterGridMasterIP, command, binlogDetails[1], binlogDetails[0], binlogDetails[2], binlogDetails[3]);
    }

    /**
     * Splits on colons and requires exactly four fields; "t:h:u" throws.
     */
    private static String[] validateInfoFromSlave(String output) throws Exception
    {
        String[] binlogDetails = output.split(SEPARATOR_COLON);
        if (binlogDetails.length != 4)
        {
            throw new Exception("The result of finding the last updated time & hash count is not valid.");
        }
        return binlogDetails;
    }

    /**
     * Returns without running anything when gridmon is already replicating from the expected
     * master, so repeated calls do nothing. Without GTID, the file and position from the master
     * grid are appended, plus a third field when the reply has one.
     */
    private static void invokeHandleSGMasterFailureCmd(String ipToExecute, String masterGridMasterIP, String command, String hashCnt, String lastSlaveSqlTime, String uservarcount, String succHashCount) throws Exception
    {
        String dbRootPass = Configuration.decryptAndGet("mysql-root-password");
        if (isGMonRunningNReplFromCorrectMGMaster(ipToExecute, masterGridMasterIP))
        {
            return;
        }
        command = command.replaceAll("handleSGMasterFailure", OPER_HANDLE_SG_FAILURE);
        command = command.replaceAll("arg1", masterGridMasterIP);
        command = command.replaceAll("arg2", Matcher.quoteReplacement(GridUtil.encloseInSingleQuotes(dbRootPass)));
        command = command.replaceAll("arg3", uservarcount);
        command = command.replaceAll("arg4", succHashCount);
        if (!isGtidEnabled(ipToExecute))
        {
            String[] resultFromMg = getBinLogFileNPosFromMainGridMasterWidHashCnt(masterGridMasterIP, lastSlaveSqlTime, hashCnt);
            command = command + " " + GridUtil.encloseInSingleQuotes(resultFromMg[0]) + " " + GridUtil.encloseInSingleQuotes(resultFromMg[1]);
            if (resultFromMg.length > 2)
            {
                command = command + " " + GridUtil.encloseInSingleQuotes(resultFromMg[2]);
            }
        }
        executeCommand(ipToExecute, command);
    }

    /**
     * Returns true only when gridmon is running and the replication Master_Host equals the given
     * IP, ignoring case. It throws when gridmon runs against another master and returns false when
     * gridmon is not running.
     */
    private static boolean isGMonRunningNReplFromCorrectMGMaster(String ipToExecute, String masterGridMasterIP) throws Exception
    {
        Configuration.decryptAndGet("mysql-root-password");
        if (ClusterMonitor.isGridMonRunning(ipToExecute))
        {
            String masterIpInSlave = "";
            try
            {
                masterIpInSlave = DBUtil.getReplicationStatus("MYSQL", ipToExecute).get(Configuration.REPLICATION_STATUS.Master_Host.name);
            }
            catch (Exception e)
            {
                throw new Exception("Problem while fetching master IP using show slave status command in " + ipToExecute);
            }
            if (masterGridMasterIP.equalsIgnoreCase(masterIpInSlave))
            {
                LOGGER.log(Level.INFO, "Gridmon already running. Possible repeated invocation. Check previous failure handling completed successfully.");
                return true;
            }
            else
            {
                throw new Exception("Gridmon is already running but with different Master Grid master " + masterIpInSlave + ". Need manual intervention.");
            }
        }
        return false;
    }

    /**
     * Check if GTID replication mode is enabled on the MySQL instance at the given IP.
     * Returns false when the mode cannot be determined.
     */
    public static boolean isGtidEnabled(String ip)
    {
        try
        {
            String dbRootPass = Configuration.decryptAndGet("mysql-root-password");
            // The password is passed through MYSQL_PWD instead of a mysql argument, and -N drops
            // the column header so the output is just the mode value.
            String cmd = "export MYSQL_PWD=" + GridUtil.encloseInSingleQuotes(dbRootPass)
                       + ";~/mysql/bin/mysql -uroot mysql -N -e 'select @@GLOBAL.gtid_mode'";
            String result = SASSshUtil.execute(ip, cmd);
            LOGGER.log(Level.INFO, "GTID mode check in {0} : {1}", new Object[]{ip, result});
            // Only a trimmed, case-insensitive "ON" counts; values such as "OFF" or
            // "ON_PERMISSIVE" return false, and null is treated as empty.
            return "ON".equalsIgnoreCase(result != null ? result.trim() : "");
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Unable to determine GTID mode in " + ip + ". Assuming GTID is not enabled.", e);
            return false;
        }
    }

    /**
     * Runs hostname -I on the node and returns the first space-separated address that differs from
     * the cluster IP. For example output "addrA addrB" with cluster IP addrA returns addrB. If no
     * other address is listed, it throws with the raw output.
     */
    public static String getPrivateIPFromClusterIP(String clusterIp) throws Exception
    {
        String hostsResult = executeCommand(clusterIp, "hostname -I");
        List<String> availableAddresses = GridUtil.delimiterSeparatedStringToList(hostsResult, SEPARATOR_SPACE);
        for (String address : availableAddresses)
        {
            if (!address.equals(clusterIp))
            {
                LOGGER.log(Level.INFO, "Returning the Private IP address : {0} from available IP addresses : {1}", new Object[]
                {
                    address, hostsResult
                });
                return address;
            }
        }
        throw new Exception("Unable to fetch private ip address for the cluster IP : " + clusterIp + " from the hosts result : '" + hostsResult + "'");
    }

    /**
     * Prefixes the command with the replication user's credential export and allows 300000 ms,
     * five minutes. The command is logged only through Configuration.fadeCredentials. Only
     * ExecutionException is logged here; other exceptions propagate without logging.
     */
    private static String executeCommand(String ipToExecute, String command) throws Exception
    {
        try
        {
            String output = SASSshUtil.execute(ipToExecute, Configuration.getUserCredentialAsExport(Configuration.DBUser.REPLICATION) + command, 300000);
            LOGGER.log(Level.INFO, "Output from {0}  ........... {1}", new Object[]
            {
                Configuration.fadeCredentials(command), output
            });
            return output;
        }
        catch (ExecutionException e)
        {
            LOGGER.log(Level.SEVERE, "Problem while executing the command " + Configuration.fadeCredentials(command), e);
            throw e;
        }
    }

    /**
     * Does the gridmon check up front so a repeated call skips the GTID probe and the time-table
     * lookup. With GTID, the four binlog arguments are empty strings; otherwise they come from the
     * time-table output after the four-field check.
     */
    public static void invokeHandleSGMasterFailureCmd(String ipToExecute, String masterGridMasterIP, String command) throws Exception
    {
        if (isGMonRunningNReplFromCorrectMGMaster(ipToExecute, masterGridMasterIP))
        {
            return;
        }
        if (isGtidEnabled(ipToExecute))
        {
            LOGGER.log(Level.INFO, "GTID is enabled in {0}. Skipping TimeTable-based binlog position finding. Will use MASTER_AUTO_POSITION.", ipToExecute);
            invokeHandleSGMasterFailureCmd(ipToExecute, masterGridMasterIP, command, "", "", "", "");
        }
        else
        {
            String output = getBinlogDetailsTT(ipToExecute, masterGridMasterIP);
            String[] binlogDetails = validateInfoFromSlave(output);
            invokeHandleSGMasterFailureCmd(ipToExecute, masterGridMasterIP, command, binlogDetails[1], binlogDetails[0], binlogDetails[2], binlogDetails[3]);
        }
        LOGGER.log(Level.INFO, "Slave Grid Master Failure handled successfully in new DR master");
    }

    /**
     * Fetches the master's server id from the master grid, then runs the find-slave-position
     * operation on the node. It calls SASSshUtil directly, without the credential prefix or the
     * five minute timeout, and treats empty output as failure.
     */
    private static String getBinlogDetailsTT(String ipToExecute, String masterGridMasterIP) throws Exception
    {
        String masterSrvrId = getMasterSrvrId(masterGridMasterIP);
        String findSlaveInfoCmd = Configuration.convert("PROV-CMD" + SEPARATOR_SPACE + OPER_HANDLE_SG_FAILURE_FIND_SLAVE_POS + " " + GridUtil.encloseInSingleQuotes(masterSrvrId) + " " + GridUtil.encloseInSingleQuotes(Configuration.decryptAndGet("mysql-root-password")));
        String output = SASSshUtil.execute(ipToExecute, findSlaveInfoCmd);
        if (output.isEmpty())
        {
            throw new Exception("Problem while finding slave last updated time and hash count in " + ipToExecute);
        }
        return output;
    }

    private static String getLastWalReplayFileName(String ip, String dbRootPassEncrypt) throws Exception
    {
        // The stored password is encrypted, so it is decrypted here just for the command; the
        // command output is returned as the WAL file name.
        String getLastWalReplayCmd = Configuration.convert("PROV-CMD" + SEPARATOR_SPACE + OPER_HANDLE_LAST_XLOG_REPLAY_FILE + " " + GridUtil.encloseInSingleQuotes(Configuration.decrypt(dbRootPassEncrypt)));
        return executeCommand(ip, getLastWalReplayCmd);
    }

    /**
     * Order matters: the node's last replayed WAL file is read first, then the master grid says
     * where that file is. For "archive" or "newtimeline_archive", WAL files are transferred and
     * gridmon is started without a check. "newtimeline_archive" first moves the file name to the
     * next timeline. Any other answer selects the check-and-start operation.
     */
    public static void invokeStartGridmonCmd(String ipToExecute, String clusterLabel) throws Exception
    {
        String dbRootPassEncrypt = Configuration.get("mysql-root-password");
        String machinePassEncrypt = Configuration.encrypt(Configuration.nodePassword());
        String pgLastWalFile = getLastWalReplayFileName(ipToExecute, dbRootPassEncrypt);
        String pgWalLocation = checkAndGetWalFileFolderInMGMaster(pgLastWalFile, ipToExecute, clusterLabel);
        String cmd = Configuration.get("checkAndStart-gridmon");
        if ("archive".equalsIgnoreCase(pgWalLocation) || "newtimeline_archive".equalsIgnoreCase(pgWalLocation))
        {
            if ("newtimeline_archive".equalsIgnoreCase(pgWalLocation))
            {
                pgLastWalFile = SiteReplicationUtil.incrementTimelineForWalFile(pgLastWalFile);
            }
            transferWalFilesFromMGMasterToSGMaster(pgLastWalFile, ipToExecute, clusterLabel, machinePassEncrypt);
            // replace, unlike replaceAll, matches the operation name literally.
            cmd = cmd.replace("checkAndStartGridMon", OPER_START_GMON_BLINDLY);
        }
        else
        {
            cmd = cmd.replace("checkAndStartGridMon", OPER_PG_CHK_START_GMON);
        }
        cmd = cmd.replaceAll("arg1", Matcher.quoteReplacement(GridUtil.encloseInSingleQuotes(Configuration.decrypt(dbRootPassEncrypt))));
        LOGGER.log(Level.INFO, "Start Gridmon command : {0}", Configuration.fadeCredentials(cmd));
        executeCommand(ipToExecute, cmd);

        LOGGER.log(Level.INFO, "Gridmon started successfully for the cluster {0}", ipToExecute);
    }

    /**
     * Sends the compatibility probe on every call, so each lookup costs an extra request. A main
     * GAC reporting code 1 or higher is reached through the SiteReplication path, otherwise
     * through ReplSyncer.
     */
    public static Object invokeAndGetResultFromPeerGAC(String paramStr, String resultKey, Object readTimeOutInSec) throws Exception
    {
        if (isCompatibleSasliteVersionInMainGAC(1))
        {
            return ReplSyncerUtil.getResultFromMasterGrid(URL_PATH_SITEREPLICATION, paramStr, resultKey, readTimeOutInSec);
        }
        LOGGER.log(Level.INFO, "The MainGrid GAC server has an insufficient version of SASLITE, so  contacting MG GAC using the old method and obtain the result.");
        return ReplSyncerUtil.getResultFromMasterGrid(URL_PATH_REPLSYNCER, paramStr, resultKey, readTimeOutInSec);
    }

    /**
     * Compares the requested code with the integer reply; for example reply "2" with code 1 gives
     * true. Only the exact unsupported-operation message counts as incompatible; any other
     * failure, including a non-numeric reply, is rethrown.
     */
    private static boolean isCompatibleSasliteVersionInMainGAC(int versionCode) throws Exception
    {
        try
        {
            return versionCode <= Integer.parseInt((String) ReplSyncerUtil.getResultFromMasterGrid(URL_PATH_SITEREPLICATION, "opr=get_saslite_compatible_version_code", "compatible_version_code", 20));
        }
        catch (Exception e)
        {
            if (e.getMessage().equals("Unsupported operation. Check parameter passed against opr"))
            {
                LOGGER.log(Level.WARNING, "Exception while checking main GAC SASLITE compatibility. Returning as a not compatible version.");
                return false;
            }
            else
            {
                throw e;
            }
        }
    }
}
