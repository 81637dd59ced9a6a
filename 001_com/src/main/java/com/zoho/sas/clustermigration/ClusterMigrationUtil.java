/*
 * Helpers for moving database clusters between nodes, for MySQL and Postgres. They build shell
 * commands run on nodes through SASSshUtil.execute, decide whether a replica must be installed,
 * reused or cleaned, and pass ClusterDetail or FailureDetail objects to a Deployer proxy. The main
 * path is installSlave or installReplica, then copyCertsToProvisionDirIfExists,
 * isReplicaAlreadyInstalled and installReplicaPreCheck, then the deployer. Replication is verified
 * through getReplicatingHost, isReplicating and isPgInRecovery, and through markers written on one
 * node and polled on others. takeCleanupLock and releaseCleanupLock share the Configuration key
 * AccountCreation-Status, so release is meant to follow a successful take.
 */
package com.zoho.sas.clustermigration;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.provisioning.cluster.Deployer;
import com.adventnet.sas.provisioning.cluster.DeployerInterface;
import com.adventnet.sas.provisioning.cluster.FailureDetail;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.sas.ssh.SASSshUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClusterMigrationUtil {
    private static final Logger LOGGER = Logger.getLogger(ClusterMigrationUtil.class.getName());
    /**
     * The <dir> placeholder is replaced before use, and the copy runs only when that directory
     * exists and is non-empty. The trailing pipe into echo gives the pipeline echo's exit status,
     * so a missing or empty directory does not fail the shell command.
     */
    private static final String COPY_CERTS_TO_BASE_DIR = "([ -d <dir> ] && [ \"$(ls -A <dir>)\" ] && cp -r <dir> /home/sas/dad/certs) | echo 'Copied Certs'";
    private static final String USER_HOME = "/home/sas";

    public static String getVersionCmd(String dbtype) throws Exception{
        // Validation comes first, so an unknown type throws before any command string is returned.
        validateDBType(dbtype);
        // If the MySQL version line contains GPL, the command squeezes spaces and takes field 3.
        // Otherwise it takes field 6 and strips commas.
        String cmd = "(~/mysql/bin/mysql --version |grep -q GPL && (~/mysql/bin/mysql --version | tr -s ' '|cut -f3 -d' '))|| ~/mysql/bin/mysql --version | cut -f6 -d' ' |tr -d ','";
        if("POSTGRES".equals(dbtype)){
            // pg_config's VERSION line, such as "VERSION = PostgreSQL 12.3", split on spaces gives
            // field 4 = "12.3".
            cmd = "$HOME/postgres/bin/pg_config |grep '^VERSION'| cut -f4 -d' '";
        }
        return cmd;
    }

    /**
     * Thin wrappers over named QueryProvider queries on the ReplicationConf table. They use a
     * Statement that the caller owns, opens and closes.
     */
    static class ReplicationConf {
        static void insert(Statement st, String propname, String propval) throws Exception{
            st.execute(QueryProvider.get("com.zoho.sas.clustermigration.table.insert.ReplicationConf",propname,propval));
        }
        static void update(Statement st, String propname, String propval) throws Exception{
            st.execute(QueryProvider.get("com.zoho.sas.clustermigration.table.update.ReplicationConf",propname,propval));
        }
        static boolean hasvalue(Statement st, String propname) throws Exception{
            // True when at least one row exists for propname, whatever its value.
            try(ResultSet rs = st.executeQuery(QueryProvider.get("com.zoho.sas.clustermigration.table.select.ReplicationConf.PROPVAL",propname))){
                return rs.next();
            }
        }
        static String getValue(Statement st, String propname) throws Exception{
            try(ResultSet rs = st.executeQuery(QueryProvider.get("com.zoho.sas.clustermigration.table.select.ReplicationConf.PROPVAL",propname))){
                // The result of rs.next() is not checked, so with no matching row getString is
                // called on a cursor not on a row and fails per JDBC; hasvalue can be checked
                // first.
                rs.next();
                return rs.getString(1);
            }
        }
        static boolean hasMatchingValue(Statement st, String propname, String propval) throws Exception{
            try(ResultSet rs = st.executeQuery(QueryProvider.get("com.zoho.sas.clustermigration.table.select.ReplicationConf.PROPVAL",propname))){
                // Only the first row is compared. The result is false when there is no row, and
                // propval must be non-null or equals throws a NullPointerException.
                return rs.next() && propval.equals(rs.getString(1));
            }
        }
        static int delete(Statement st, String propname) throws  Exception{
            // Returns the affected row count, which is 0 when propname was absent.
            return st.executeUpdate(QueryProvider.get("com.zoho.sas.clustermigration.table.delete.ReplicationConf",propname));
        }
        static void truncate(Statement st) throws Exception {
            st.execute("delete from dbsasdb.ReplicationConf");
        }
    }

    public static void validateDBType(String type) throws Exception{
        // The match is exact and case-sensitive, so "mysql" or "Postgres" is rejected.
        if(!("POSTGRES".equals(type) || "MYSQL".equals(type))){
            throw new Exception("Invalid DBType");
        }
    }
    public static String findDBVersion(String clusterIP) throws Exception{
        String dbversion = "";
        String type = SASUtil.getClusterType(clusterIP);
        // getVersionCmd throws for an unsupported cluster type before any command is sent. The raw
        // command output is returned untrimmed.
        dbversion = SASSshUtil.execute(clusterIP,getVersionCmd(type));
        return dbversion;
    }
    public static List getFreeOffLineNodes() throws Exception {
        return DBUtil.getResultsAsLong(QueryProvider.get("com.zoho.sas.clustermigration.getFreeOffLineNodes"), 1);
    }
    public static void copyCertsToProvisionDirIfExists(String type, String nodeIP) throws Exception {
        try{
            //Copy certs if present in installation directory
            String command = COPY_CERTS_TO_BASE_DIR;
            // Example: type "MYSQL" gives /home/sas/mysql/cert for each of the three <dir>
            // occurrences. The type must be non-null, since toLowerCase is called on it.
            command = command.replaceAll("<dir>", USER_HOME + File.separator + type.toLowerCase() + File.separator + "cert");
            SASSshUtil.execute(nodeIP,command);
        } catch (Exception e) {
            // The original exception is appended to the message text and not attached as the
            // cause.
            throw new Exception("Error while copying/checking SSL certificates present in installation directory" + e);
        }
    }

    protected static void installSlave(String peerIP, String nodeIP, String dbtype, String publicIP) throws Exception {
        // Certs are copied here and again inside installReplica or isReplicaAlreadyInstalled. The
        // copy only reads the source and writes to the certs directory.
        copyCertsToProvisionDirIfExists(dbtype, nodeIP);
        // MySQL, or any type on a slave grid, goes through the secondary-slave path. Postgres
        // otherwise installs through deployer.installSlave, but only when no matching replica is
        // found.
        if("MYSQL".equals(dbtype) || SiteReplicationUtil.isSlaveGrid()) {
            installReplica(peerIP, nodeIP, dbtype, publicIP);
        } else if(!isReplicaAlreadyInstalled(dbtype, peerIP, nodeIP)) {
            installReplicaPreCheck(peerIP, nodeIP, dbtype);
            List type = new ArrayList();
            type.add(dbtype);
            DeployerInterface deployer = Deployer.getProxy(type);
            // The peer becomes the master and the node becomes the slave of the new pair.
            ClusterDetail detail = new ClusterDetail(type);
            detail.publicIP = publicIP;
            detail.masterIP = peerIP;
            detail.slaveIP = nodeIP;
            deployer.installSlave(detail);
        }
    }

    protected static boolean isProcessRunning(String ip, String pName) throws Exception{
        String result="";
        // grep -w matches pName as a whole word in the full ps output, and grep -qv grep drops
        // grep's own line. echo $? prints 0 only when a matching line remained. pName sits inside
        // single quotes, so it must not contain one.
        result = SASSshUtil.execute(ip, "ps uxwwww| grep -w '"+pName+"' | grep -qv grep; echo $?");
        // The result is true only when the trimmed output is exactly "0". Any other output,
        // including an error message, gives false.
        return result.trim().equals("0");
    }
    protected static boolean isReplicaAlreadyInstalled(String type, String masterIP, String nodeIP) throws Exception{
        // Returns true for an expected, healthy replica, and false when nothing runs or after
        // cleaning a node that replicates from another master. It throws NonFatalException for an
        // install in progress or a replica with broken replication.
        String installCmd = "startMysql";
        String process = "mysqld";
        if ("POSTGRES".equals(type)) {
            installCmd = "startPostgres";
            // For Postgres the full server command line with its data directory is matched, not
            // just the binary name.
            process = USER_HOME + "/postgres/bin/postgres -D " + USER_HOME + "/postgres/data";
        }
        copyCertsToProvisionDirIfExists(type, nodeIP);
        try {
            // The installer check comes first, so a node in the middle of installing is never
            // cleaned.
            if (isProcessRunning(nodeIP, installCmd)) {
                throw new MigrationJob.NonFatalException(type + " installation in Progress at : "+nodeIP);
            } else if (!isProcessRunning(nodeIP,process)) {
                return false;
            } else {
                if ("MYSQL".equals(type)){
                    Map<String, String> slaveStatus = getSlaveStatus(nodeIP);
                    String master = slaveStatus.get(Configuration.REPLICATION_STATUS.Master_Host.name);
                    // Master_Host must equal masterIP, and both the IO and SQL threads must report
                    // "Yes", for the replica to count as installed.
                    if (masterIP.equals(master)) {
                        if ("Yes".equals(slaveStatus.get(Configuration.REPLICATION_STATUS.Slave_IO_Running.name)) && "Yes".equals(slaveStatus.get(Configuration.REPLICATION_STATUS.Slave_SQL_Running.name))) {
                            return true; //expected installed
                        } else { // unexpected installation
                            throw new MigrationJob.NonFatalException("Install replica "+masterIP+" -> "+nodeIP+" precheck failed ;  Master Host : "+masterIP+" - IO | SQL thread not running in "+nodeIP);
                        }
                    } else {
                        // The node-clean command comes from Configuration. The 5 second pause
                        // comes before returning false, so the caller reinstalls afterwards.
                        SASSshUtil.execute(nodeIP, Configuration.get("clean-node-cmd"));
                        Thread.sleep(5000);
                        return false; // cleanup and reinstall
                    }
                } else {
                    // recovery.conf is read first, then postgresql.conf. Without a host in either
                    // the output is 'none', which never equals an IP, so a running Postgres with no
                    // configured primary takes the cleanup branch.
                    String actual_masterIP = SASSshUtil.execute(nodeIP, "test -f postgres/data/recovery.conf && (cat postgres/data/recovery.conf |grep '^primary_conninfo'  |grep primary_conninfo |tr -d \"'\" | tr  ' ' '\n' |grep host  |cut -f2 -d '=' ) || test -f postgres/data/postgresql.conf && (cat postgres/data/postgresql.conf |grep '^primary_conninfo'  |grep primary_conninfo |tr -d \"'\" | tr  ' ' '\n' |grep host  |cut -f2 -d '=' ) ||  echo 'none'");
                    if (masterIP.equals(actual_masterIP)) {
                        // isReplicating can itself throw with a wrapped message instead of
                        // returning false. Either way the outcome reaches the caller as an
                        // exception.
                        if (isReplicating(actual_masterIP, nodeIP, type)) {
                            return true;
                        } else { // unexpected installation
                            throw new MigrationJob.NonFatalException("Install replica master "+masterIP+" -> "+nodeIP+" precheck failed ; wal receiver not running");
                        }
                    } else {
                        SASSshUtil.execute(nodeIP, Configuration.get("clean-node-cmd"));
                        Thread.sleep(5000);
                        return false; // cleanup and reinstall
                    }
                }
            }
        } catch (MigrationJob.NonFatalException ex1) {
            throw ex1;
        } catch(Exception ex) {
            throw ex;
        }
    }

    protected static void takeCleanupLock() throws Exception {
        String inProgressOpr = Configuration.get("AccountCreation-Status");
        // An empty status means the lock is free. The set call writes DataspaceCleanup, with "" as
        // its third argument.
        if ("".equals(inProgressOpr)) {
            try {
                Configuration.set("AccountCreation-Status", "DataspaceCleanup", "");
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE,"DataCleanup Lock acquire failed reason", ex);
                // If the set failed, the status is read again. The lock counts as held when it
                // already reads DataspaceCleanup, for example when another caller set it first.
                inProgressOpr = Configuration.get("AccountCreation-Status");
                if (!"DataspaceCleanup".equals(inProgressOpr))
                    throw ex;
            }
        } else if(!"DataspaceCleanup".equals(inProgressOpr)){
            throw new MigrationJob.NonFatalException(inProgressOpr + " in progress. Waiting for it completion");
        }
    }

    protected static void releaseCleanupLock(Exception ex) {
        // A SafeIgnoreException leaves the lock in place. A null ex releases it.
        if (ex != null && ex instanceof MigrationJob.SafeIgnoreException)
            return;
        try {
            String inProgressOpr = Configuration.get("AccountCreation-Status");
            // The status is cleared only when it reads DataspaceCleanup, so another operation's
            // status is never erased.
            if ("DataspaceCleanup".equals(inProgressOpr)) {
                Configuration.set("AccountCreation-Status", "", "DataspaceCleanup");
            }
        } catch (Exception ex1) {
            // Release failures are only logged and never thrown, so the caller's own exception
            // handling is not replaced.
            LOGGER.log(Level.SEVERE,"DataCleanup Lock release failed reason", ex1);
        }
    }

    protected static void installReplicaPreCheck(String peerIP, String nodeIP, String dbtype) throws Exception {
        String data_dir = "/home/sas/" + dbtype.toLowerCase() + "/data";
        // du -sk gives the peer's data directory size in KB. Output that is not numeric, for
        // example when the directory is missing, makes parseLong throw NumberFormatException.
        Long dataSizeInKb = Long.parseLong(SASSshUtil.execute(peerIP, "du -sk " + data_dir + " | cut -f1"));
        // In df -k output on the working directory, the header line containing "File" is dropped
        // and spaces are squeezed. Field 4 is then the Available column in KB.
        Long spaceAvailableInKb =  Long.parseLong(SASSshUtil.execute(nodeIP,"df -k .  |grep -v File | tr -d '\n' | tr -s ' ' | cut -f4 -d ' '"));
        // Example: data of 5,000,000 KB against 4,000,000 KB free throws. Equal sizes pass.
        if (spaceAvailableInKb < dataSizeInKb) {
            throw new MigrationJob.NonFatalException("Insufficient space to prov. replica in IP: "+nodeIP+".");
        }
        String result="";
        // A running backup_remote_zac process on the peer defers the install. It is reported as
        // non-fatal so the step can be retried.
        result = SASSshUtil.execute(peerIP, "ps auxwwww| grep backup_remote_zac | grep -qv grep; echo $?");
        if(result.trim().equals("0")){
            throw new MigrationJob.NonFatalException("Backup process running @"+peerIP+"; waiting for its completion.");
        }
    }

    protected static void installReplica( String peerIP, String nodeIP, String dbtype, String publicIP) throws Exception {
        List type = new ArrayList();
        type.add(dbtype);
        DeployerInterface deployer = Deployer.getProxy(type);
        FailureDetail detail = new FailureDetail(-1L, "", type);
        detail.publicIP = publicIP;
        // The list starts empty. The node is added only when an install is actually needed.
        detail.secondarySlaves = new ArrayList<>();
        copyCertsToProvisionDirIfExists(dbtype, nodeIP);
        // When a healthy replica already exists the method returns without calling the deployer.
        if(!isReplicaAlreadyInstalled(dbtype, peerIP, nodeIP)) {
            detail.peerIP = peerIP;
            detail.secondarySlaves.add(nodeIP);
            installReplicaPreCheck(peerIP, nodeIP, dbtype);
            try {
                deployer.installSecondarySlave(detail);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE,"Install replica failed",ex);
                try {
                    // After a deployer failure the replica is checked again. If it now looks
                    // installed the failure is ignored, and if the recheck itself throws, the
                    // original deployer exception is rethrown.
                    if (isReplicaAlreadyInstalled(dbtype, peerIP, nodeIP)) {
                        LOGGER.info("Replica installation success");
                        return;
                    }
                } catch (Exception ex1) {
                    throw ex;
                }
                throw ex;
            }
        }
    }

    protected static void installMaster( String nodeIP, String dbtype, String version,String publicIP) throws Exception {
        List type = new ArrayList();
        type.add(dbtype);
        copyCertsToProvisionDirIfExists(dbtype, nodeIP);
        DeployerInterface deployer = Deployer.getProxy(type);
        ClusterDetail detail = new ClusterDetail();
        detail.masterIP = nodeIP;
        detail.publicIP = publicIP;
        // Only a real version string reaches the deployer. Null, empty, the literal "null" and
        // "5.5.21" all leave the deployer's own default. Example: "8.0.28" is stored under
        // dbversion_to_install.
        if(version!=null && !"".equals(version) && !"5.5.21".equals(version) && !"null".equals(version)) {
            LOGGER.info("DB version : "+version);
            Properties dbversion = new Properties();
            dbversion.put("dbversion_to_install", version);
            detail.setMiscDetails(dbversion);
        }
        LOGGER.info("Install Master : [" + dbtype + " ," + version + " ," + nodeIP + " ]");
        deployer.installMaster(detail);
    }

    protected static void stopReplicationAndCreateSlotInMaster(String nodeIP, ClusterDetail cd) throws  Exception{
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        // Any type list without "MYSQL" is treated as Postgres.
        String dbtype = cd.getType().contains("MYSQL")?"MYSQL":"POSTGRES";
        try {
            if ("MYSQL".equals(dbtype)) {
                DBUtil.stopReplication(dbtype, nodeIP);
            } else {
                // create logical replication slot in master server if missing
                con = DBUtil.getConnection("POSTGRES", cd.masterIP, true);
                st = con.createStatement();
                // The existence check keeps a rerun from trying to create the pgupgrade slot a
                // second time.
                rs = st.executeQuery("select slot_name from pg_replication_slots where slot_name='pgupgrade'");
                if(!rs.next()) {
                    st.execute("select pg_create_logical_replication_slot('pgupgrade','decoder_raw')");
                    String switch_wal = "select pg_switch_wal()";
                    // Postgres 9 names the function pg_switch_xlog, so "_wal" is rewritten.
                    // Example: major version 9 gives "select pg_switch_xlog()".
                    if("9".equals(""+con.getMetaData().getDatabaseMajorVersion())){
                        switch_wal = switch_wal.replaceAll("_wal","_xlog");
                    }
                    st.execute(switch_wal);
                }
                // The first pair is closed before reuse, because finally closes only the last rs
                // and st.
                rs.close();
                st.close();
                //save slot name and master ip
                con.setAutoCommit(false);
                st = con.createStatement();
                rs = st.executeQuery("select PROPVAL from dbsasdb.ReplicationConf where PROPNAME='slotname'");
                if (!rs.next()) {
                    st.execute("insert into dbsasdb.ReplicationConf(PROPNAME,PROPVAL) values ('slotname','pgupgrade')");
                    st.execute("insert into dbsasdb.ReplicationConf(PROPNAME,PROPVAL) values ('masterIp','"+cd.masterIP+"')");
                }
                con.commit();
            }
        }finally{
            DBUtil.safeClose(rs,st,con);
        }
    }

    protected static int markerReached(String[] nodeIP, String type, Long retry, String markerName) throws MigrationJob.NonFatalException {
        // Fewer than two nodes or a negative retry returns -1 without writing a marker.
        if(nodeIP.length<2 || retry<0) {
            return -1;
        }
        Connection conn=null;
        Statement st=null;
        ResultSet rs = null;
        int reachCount = 1;
        try {
            // The timestamp suffix gives calls made in different milliseconds distinct marker
            // rows.
            String key = markerName + "_" + System.currentTimeMillis();
            conn = DBUtil.getConnection(type, nodeIP[0], true);
            st = conn.createStatement();
            st.execute("insert into dbsasdb.Marker(mkey) values ('"+key+"')");
            LOGGER.info("Marker : "+key+" - inserted in "+nodeIP[0]);
            String checkQuery = "select mkey from dbsasdb.Marker where mkey='"+key+"'";
            // The primary connection is closed before polling. nodeIP[0] is only written to, never
            // read back.
            DBUtil.safeClose(null, st, conn);
            conn = DBUtil.getConnection(type, nodeIP[reachCount], true);
            st = conn.createStatement();
            // retry counts polls shared across all following nodes, not per node, with about one
            // second each. Example with 3 nodes and retry 10: node 1 sees the key at i=2, node 2
            // at i=5, and 0 is returned.
            for(int i=0;i<retry;i++) {
                rs = st.executeQuery(checkQuery);
                if (rs.next()){
                    DBUtil.safeClose(rs,st,conn);
                    LOGGER.fine("Maker: "+key+" - reached "+nodeIP[reachCount]+" in retry : "+i);
                    // A node that sees the key moves polling to the next node on the next
                    // iteration. Reaching the end of the array returns 0.
                    if(++reachCount >= nodeIP.length)
                        return 0;
                    conn = DBUtil.getConnection(type, nodeIP[reachCount], true);
                    st = conn.createStatement();
                }
                else {
                    LOGGER.fine("Maker: "+key+" - waiting in "+nodeIP[reachCount]+" retry : "+i);
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {}
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while checking exception : ", ex);
            throw new MigrationJob.NonFatalException(markerName + " - faild : " + ex);
        } finally {
            DBUtil.safeClose(rs,st,conn);
        }
        // reachCount includes the primary, so "2/3" means the primary and one replica. With retry
        // 0 the marker is still inserted and this throws with 1/n.
        throw new MigrationJob.NonFatalException(markerName+" only reach:"+reachCount+"/"+nodeIP.length+" in "+retry+"s");
    }

    public static Map<String,String> getSlaveStatus(String ip) throws Exception {
        // The status is always read as MySQL, whatever the cluster type.
        return DBUtil.getReplicationStatus("MYSQL", ip);
    }

    /**
     * Gets time from TimeTable.
     * Connects to the desired databse and dbtype in the specified server and try get time
     *     from TimeTAble .
     *
     * @param ip          The ip of server to connect .
     * @param clusterDBType The database type( MySQL, Postgres).
     * @param dbName The name of database to connect.
     * @return the time from Time table in longer format.
     * @throws Exception If a problem occurs
     */

    private static long fetchTimeFromTimeTable(String ip, String clusterDBType, String dbName) throws Exception{
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;

        try {
            con = DBUtil.getAdminConnectionWithSchema(clusterDBType, ip, dbName);

            st = con.createStatement();
            String query = "SELECT Time FROM TimeTable";
            rs = st.executeQuery(query);
            // Only the first row is read. An empty table throws instead of returning 0.
            if (rs.next()){
                return rs.getLong(1);
            }else {
                throw new Exception("Time is empty in time table");
            }
        } finally {
            DBUtil.safeClose(rs, st, con);
        }

    }

    /**
     * Check replicaiton status in server
     *The method finds out the replication status depending on database version and dbtype.
     *
     *
     * @param masterIP          The master IP of the server
     * @param slaveIP        The slave IP of the server .
     * @param clusterDBType The database type( MySQL, Postgres).
     * @return true if replication is working or thorws exception if replication is not working .
     * @throws Exception If a problem occurs
     */

    public static boolean isReplicating(String masterIP, String slaveIP, String clusterDBType) throws Exception{
        boolean repl = true;
        // getReplicatingHost already throws unless both MySQL threads run. Here a running replica
        // of another master also fails.
        if("MYSQL".equals(clusterDBType)) {
            String actualMaster = getReplicatingHost(slaveIP, "MYSQL");
            if (!masterIP.equals(actualMaster)) {
                throw new Exception("Repl :" + masterIP + " --> " + slaveIP + "  failed");
            }
            return repl;
        }
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            con = DBUtil.getAdminConnection(clusterDBType, slaveIP);
            st = con.createStatement();
            // Before Postgres 10, replication is inferred from TimeTable advancing. Versions 10 to
            // 12 parse conninfo, and 13 and later read sender_host.
            int majorVersion = con.getMetaData().getDatabaseMajorVersion();
            String query = "";
            // check slave replicating in given slaveIP server
            if (majorVersion < 10) {
                //checking if postgres server has replicating for postgres db
                long lastTimeFromDB = fetchTimeFromTimeTable(slaveIP, clusterDBType, "postgres");
                // Up to 12 checks 10 seconds apart, about two minutes. The result is true on the
                // first increase over the previous reading.
                for (int count = 0; count < 12; count++) {
                    Thread.sleep(10 * 1000);
                    long currentTimeFromDB = fetchTimeFromTimeTable(slaveIP, clusterDBType, "postgres");
                    if (currentTimeFromDB > lastTimeFromDB) {
                        return true;
                    } else {
                        lastTimeFromDB = currentTimeFromDB;
                    }
                }
                throw new Exception("Time in Time table is not updating");
            } else {
                // postgres server has replicating for postgres db using wal reciever
                if (majorVersion < 13) {
                    query = "SELECT conninfo FROM pg_stat_wal_receiver";
                    rs = st.executeQuery(query);
                    // "DUMMY" appears in the error message only when there is no receiver row or
                    // no host in it.
                    String  masterHost = "DUMMY";
                    if (rs.next()) {
                        String conninfo = rs.getString(1);
                        if (conninfo != null) {
                        // extracting master host from conninfo.
                        Pattern hostPattern = Pattern.compile("host=([^\\s]+)");
                        Matcher hostMatcher = hostPattern.matcher(conninfo);
                        if (hostMatcher.find()) {
                            masterHost = hostMatcher.group(1);
                            if (masterHost != null && masterHost.equals(masterIP)){
                                return true;
                            }
                        }
                      }
                    }
                    throw new Exception("Master host mismatch: expected " + masterIP + ", found " + masterHost);
                } else {
                    query = "SELECT sender_host FROM pg_stat_wal_receiver";
                    String masterHost = "DUMMY";
                    rs = st.executeQuery(query);
                    if (rs.next()) {
                        masterHost = rs.getString(1);
                        if (masterHost != null && masterHost.equals(masterIP)) {
                          return true;
                        }
                    }
                    throw new Exception("Master host mismatch: expected " + masterIP + ", found " + masterHost);
                }

            }

        } catch (Exception ex) {
            // Every failure, including the mismatch exceptions above, is rewrapped, so the message
            // carries both IPs and the inner text.
            throw new Exception("Repl :" + masterIP + " --> " + slaveIP + "  failed " + ex.getMessage());
        } finally {
            DBUtil.safeClose(rs, st, con);
        }
    }

    /**
     * Get Replicating host
     *The method finds out the replication host depending on dbtype.
     *
     *
     *
     * @param host        The host of the server
     *
     * @param clusterDBType The database type( MySQL, Postgres).
     * @return master ip if replication is setup or thorws exception if replication is not setup .
     * @throws Exception If a problem occurs
     */
    public static String getReplicatingHost(String host, String clusterDBType) throws Exception {
        String master = null;
        if ("MYSQL".equals(clusterDBType)) {
            Map<String, String> slaveStatus = getSlaveStatus(host);
            // For MySQL the master is taken only when the IO and SQL threads both report "Yes".
            // Otherwise it stays null and the method throws below.
            if ("Yes".equals(slaveStatus.get(Configuration.REPLICATION_STATUS.Slave_IO_Running.name)) && "Yes".equals(slaveStatus.get(Configuration.REPLICATION_STATUS.Slave_SQL_Running.name))) {
                master = slaveStatus.get(Configuration.REPLICATION_STATUS.Master_Host.name);
            }
        } else {
            String invalidHost = "none";
            String actual_master = SASSshUtil.execute(host, "test -f postgres/data/recovery.conf && (cat postgres/data/recovery.conf |grep '^primary_conninfo'  |grep primary_conninfo |tr -d \"'\" | tr  ' ' '\n' |grep host  |cut -f2 -d '=' ) || test -f postgres/data/postgresql.conf && (cat postgres/data/postgresql.conf |grep '^primary_conninfo'  |grep primary_conninfo |tr -d \"'\" | tr  ' ' '\n' |grep host  |cut -f2 -d '=' ) ||  echo '" + invalidHost + "'");
            // Up to 90 recovery checks, about 15 minutes, are allowed before a configured host is
            // rejected. The host is returned directly and not through master.
            if (!invalidHost.equals(actual_master) && isPgInRecovery(host, 90)) {
                return actual_master;
            }
        }
        if (Objects.isNull(master)) {

            throw new Exception("The master IP could not be found Or the replication is not configured properly");
        }
        return master;
    }

    /**
     * Checks whether database in given host is in recovery state or not (pg_is_in_recovery())
     *
     * @param host        The host of the server
     *
     * @param maxretry the max number of retrys to run the query
     * @return true if replication is running or returns false if replication is not running
     * @throws Exception If a problem occurs
     */

    public static boolean isPgInRecovery(String host, long maxretry) throws Exception {

        Connection con = null;
        Statement st = null;
        ResultSet rs = null;

        // A maxretry of 0 or less returns false without connecting. Each try opens a fresh
        // connection, which finally closes before the next try.
        for (int i = 1; i <= maxretry; i++) {
            try {
                String recoverySql = "SELECT pg_is_in_recovery()";
                con = DBUtil.getConnection("POSTGRES", host, true);
                st = con.createStatement();
                rs = st.executeQuery(recoverySql);

                if (rs.next()) {
                    if (rs.getBoolean(1)) {
                        return true;
                    }
                }
                LOGGER.info("Retrying for PG Replication " + i + " try");
                // The sleep is inside the try, so an interrupted sleep is wrapped and ends the
                // loop like any query failure.
                Thread.sleep(10 * 1000);
            } catch (Exception ex) {
                LOGGER.info("Exception while Trying to connect to " + host);
                // The first exception ends all retries, so only a false pg_is_in_recovery result
                // is retried.
                throw new Exception(ex);
            } finally {
                DBUtil.safeClose(rs, st, con);
            }
        }
        return false;
    }

    /**
     * Intentionally does nothing besides logging; same for revertImportChanges.
     */
    protected static void prepareNodeForImport(String host, String clusterDBType) throws Exception{
        LOGGER.fine("Node preparation done");
    }

    protected static void revertImportChanges(String host, String clusterDBType) throws Exception{
        // Both this method and prepareNodeForImport log at FINE, so under the default
        // java.util.logging level of INFO neither message prints.
        LOGGER.fine("import changes reverted");
    }

}
