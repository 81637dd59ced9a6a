/*
 * Provisions grid addresses, their login accounts and node records by staging rows in a
 * persistence DataObject and saving them with one add call. addAccount and addAddress first check
 * the database through named queries and reject duplicates. The appendAddress and appendAccount
 * helpers only stage rows, so callers that pass their own DataObject must persist it themselves.
 * Each staged address and account gets its own GridResources row, and the RESOURCEID of that row
 * becomes the address or account id. Lookups such as getIDOfNode and getAccountID read back ids of
 * saved rows.
 */
package com.adventnet.sas.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.PCDetails;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.conf.Configuration;

import java.util.logging.Logger;

public class GridNode {
    private static final Logger LOGGER = Logger.getLogger(GridNode.class.getName());

    /**
     * Static-only utility; the private constructor prevents instances.
     */
    private GridNode() {
        super();
    }

    public static void addAccount(String address, String userName, String password) throws Exception {
        LOGGER.info("addaccount called..... address ="+address +" userName: "+userName);  //NO I18N
        // A duplicate account for the same address and user is rejected before anything is staged.
        boolean exists = doesAccountExist(address, userName);
        if (exists) {
            throw new Exception("Account already exists. UserName:" + userName + " Address:" + address);  //NO I18N
        }
        DataObject dObj = DataAccess.constructDataObject();
        String sql = QueryProvider.get("com.adventnet.sas.server.GridNode.GetGridAddrId", address);

        // If the address is already saved, only an account row pointing at its existing ADDRESSID
        // is added. Otherwise the address, its account and, as a node, its replacement and node
        // rows are created together, with discovery run only when the production flag is set.
        if (DBUtil.hasResult(sql)) {
            Long nodeID = getIDOfNode(address);
            appendAccount(dObj, nodeID, userName, password);
        } else {
            boolean production = Configuration.getBoolean("production"); //NO I18N
            appendAddress(dObj, address, true, production, false, userName);
        }
        LOGGER.info("addingAccount.... ADDRESSID="+address+" USERNAME="+userName);
        // The staged rows reach the database only here.
        SASPersistenceUtil.getPersistence().add(dObj);
    }

    /**
     * Stages a GridResources row and a GridAccount row keyed by that resource id, links the
     * account to the given address id, stores the password through Configuration.encrypt, and
     * returns the account id.
     */
    private static Object appendAccount(DataObject dObj, Object nodeID, String userName, String passwd) throws Exception {
        Object accountID = GridResource.addGridResourceRow(dObj);
        Row row = new Row("GridAccount");  //NO I18N
        row.set("ACCOUNTID", accountID);  //NO I18N
        row.set("ADDRESSID", nodeID);  //NO I18N
        row.set("USERNAME", userName);  //NO I18N
        row.set("PASSWORD", com.adventnet.sas.provisioning.Configuration.encrypt(passwd));  //NO I18N
        dObj.addRow(row);
        return accountID;
    }

    /**
     * Uses the configured node password from Configuration.nodePassword.
     */
    public static void addAccount(String address, String userName) throws Exception {
        String passwd = com.adventnet.sas.provisioning.Configuration.nodePassword();
        addAccount(address, userName, passwd);
    }

    public static Long getAccountID(String ip, String userName) throws Exception {
        // The query takes the user name before the ip.
        String sql = QueryProvider.get("com.adventnet.sas.server.GridNode.GetAccountId", userName, ip);  //NO I18N
        return DBUtil.getResultSetAsLong(sql);
    }

    public static boolean doesAccountExist(String ip, String userName) throws Exception {
        String sql = QueryProvider.get("com.adventnet.sas.server.GridNode.GetAddrForGridAcc", userName, ip);
        boolean exists = DBUtil.hasResult(sql);
        LOGGER.info("doesAccountExist returns " + exists + " for ip:" + ip + " for userName:" + userName);  //NO I18N
        return exists;
    }

    public static boolean doesAddressExist(String ip) throws Exception {
        String sql = QueryProvider.get("com.adventnet.sas.server.GridNode.GetGridAddrId", ip);
        boolean exists = DBUtil.hasResult(sql);
        LOGGER.info("doesAddressExist returns " + exists + " for ip:" + ip);
        return exists;
    }

    /**
     * Delegates with no cluster assignment.
     */
    public static Object addAddress(String address, boolean isNode, boolean shouldReturnAccount) throws Exception {
        return addAddress(address, isNode, shouldReturnAccount, null);
    }

    /**
     * Rejects an address that already exists. It then stages the address with the production flag
     * as the discover switch and the configured server-username as the account, saves it, and
     * returns the account id or resource id as appendAddress picks.
     */
    public static Object addAddress(String address, boolean isNode, boolean shouldReturnAccount, String assignToCluster) throws Exception {
        boolean exists = doesAddressExist(address);
        if (exists) {
            throw new Exception(address + " already provisioned");  //NO I18N
        }
        DataObject dObj = DataAccess.constructDataObject();
        boolean production = Configuration.getBoolean("production"); //NO I18N
        String accountName = com.adventnet.sas.provisioning.Configuration.get("server-username");
        Object id = appendAddress(dObj, address, isNode, production, shouldReturnAccount, accountName, assignToCluster);
        SASPersistenceUtil.getPersistence().add(dObj);
        return id;
    }

    /**
     * Defaults the account name to the configured server-username.
     */
    public static Object appendAddress(DataObject dObj, String address, boolean isNode, boolean discover, boolean shouldReturnAccount) throws Exception {
        return appendAddress(dObj, address, isNode, discover, shouldReturnAccount, com.adventnet.sas.provisioning.Configuration.get("server-username"));
    }

    public static Object appendAddress(DataObject dObj, String address, boolean isNode, boolean discover, boolean shouldReturnAccount, String accountName) throws Exception {
        return appendAddress(dObj, address, isNode, discover, shouldReturnAccount, accountName, null);
    }

    /**
     * Stages a GridResources row, a GridAddress row and an account for the address. A node also
     * gets a GridReplacementPref row with SHOULDREPLACE true and a GridNodes row. Returns the
     * account id when shouldReturnAccount is true, otherwise the resource id of the address.
     */
    public static Object appendAddress(DataObject dObj, String address, boolean isNode, boolean discover, boolean shouldReturnAccount, String accountName, String assignToCluster) throws Exception {
        String component = isNode ? "NODE" : "CLUSTER_IP"; //NO I18N;
        String desc = isNode ? "Node provisioning successful" : "ClusterIP provisioning successful"; //NO I18N;
        // The success audit is issued before any row is staged or persisted.
        APIFactory.getAuditLocal().auditProvisioning(address, component, true, desc);
        Object gridResourceID = GridResource.addGridResourceRow(dObj);
        Row row = new Row("GridAddress");  //NO I18N
        row.set("ADDRESSID", gridResourceID);  //NO I18N
        row.set("ADDRESS", address);  //NO I18N
        // When a cluster IP is given, TAG holds the ADDRESSID looked up for that cluster IP.
        if (assignToCluster != null) {
            Long tag = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.provisioning.ProvisioningBean.getAddressIDForClusterIP", assignToCluster));
            row.set("TAG", tag);  //NO I18N
        }
        dObj.addRow(row);
        String userName = accountName;
        String passwd = com.adventnet.sas.provisioning.Configuration.nodePassword();
        Object accID = appendAccount(dObj, gridResourceID, userName, passwd);
        if (isNode) {
            row = new Row("GridReplacementPref");  //NO I18N
            row.set("CONFIGUREDNODE", gridResourceID);  //NO I18N
            row.set("SHOULDREPLACE", Boolean.TRUE);  //NO I18N
            dObj.addRow(row);
            int diskSize = -1;
            int freeDisk = -1;
            String os = "Unknown";  //NO I18N
            // Without discovery the node keeps OS "Unknown" and -1 for both disk size and free
            // disk. With discovery, the OS and disk figures are read from the machine, index 0
            // being the total size and index 1 the free space.
            if (discover) {
                os = PCDetails.getOS(address, userName);
                int[] maxfree = PCDetails.getDiskSizeDetails(address, userName, passwd);
                diskSize = maxfree[0];
                freeDisk = maxfree[1];
            }
            row = new Row("GridNodes");  //NO I18N
            row.set("NODEID", gridResourceID);  //NO I18N
            row.set("OS", os);  //NO I18N
            row.set("DISKSIZE", new Integer(diskSize));  //NO I18N
            row.set("FREEDISK", new Integer(freeDisk));  //NO I18N
            dObj.addRow(row);
        }

        return shouldReturnAccount ? accID : gridResourceID;
    }

    /**
     * Returns the ADDRESSID of the first GridAddress row whose ADDRESS equals the given value.
     */
    public static Long getIDOfNode(String address) throws Exception {
        Column col = new Column("GridAddress", "ADDRESS");  //NO I18N
        Criteria cri = new Criteria(col, address, QueryConstants.EQUAL);
        DataObject dObj = DataAccess.get("GridAddress", cri);  //NO I18N
        return (Long) dObj.getFirstValue("GridAddress", "ADDRESSID");  //NO I18N
    }
}
