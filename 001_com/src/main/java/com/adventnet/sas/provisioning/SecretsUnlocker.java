/*
 * Replaces encrypted secrets kept in four places, GridConfiguration properties, GridAccount
 * passwords, DBCluster passwords and DBProxy passwords, with their decrypted values using the
 * given Crypto. unlockWith runs the four passes in that fixed order on one instance, and an
 * exception in a pass stops the ones after it. Each pass reads key-to-value pairs with a fetch
 * query, tries to decrypt every value, batches an update only for values that changed, and checks
 * that the batch ran one command per decrypted value. Values that decrypt to themselves are
 * treated as plain and left untouched, so a repeated run finds nothing to update.
 */
package com.adventnet.sas.provisioning;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances exist only inside unlockWith, which creates one per call through the private
 * constructor.
 */
class SecretsUnlocker {

    private static final Logger LOGGER = Logger.getLogger(SecretsUnlocker.class.getName());
    /**
     * Decryptor used by all four passes of this instance.
     */
    private Crypto crypto;

    private SecretsUnlocker(Crypto crypto) {
        this.crypto = crypto;
    }

    /**
     * The passes run in sequence, so an exception in the GridAccount pass, for example, leaves
     * DBCluster and DBProxy secrets unprocessed.
     */
    static void unlockWith(Crypto crypto) throws Exception {
        SecretsUnlocker secretsUnlocker = new SecretsUnlocker(crypto);
        secretsUnlocker.unlockGridConfigurationSecrets();
        secretsUnlocker.unlockGridAccountSecrets();
        secretsUnlocker.unlockDbClusterSecrets();
        secretsUnlocker.unlockDbProxySecrets();
    }

    /**
     * Decrypts GridConfiguration values keyed by property name. With three properties of which two
     * are encrypted, two updates are batched, executeBatch returns an array of length two and the
     * counts match; when none changed, nothing is executed.
     */
    private void unlockGridConfigurationSecrets() throws Exception {
        Map<String, String> nameVsValue = fetchProperties();
        String updatePropertiesQuery = QueryProvider.get("com.adventnet.sas.provisioning.SecretsUnlocker.updateProperties");
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement pst = connection.prepareStatement(updatePropertiesQuery)) {
                int decryptedValuesCount = 0;
                for (Map.Entry<String, String> entry : nameVsValue.entrySet()) {
                    String dbValue = entry.getValue();
                    String decryptedValue = crypto.decryptSilently(dbValue);
                    // A value that decryptSilently returns unchanged is taken as not encrypted; it
                    // is skipped and not counted.
                    if (decryptedValue.equals(dbValue)) {
                        continue;
                    }
                    String key = entry.getKey();
                    // Bind order must match the update query: the decrypted value first, then the
                    // key that selects the row.
                    pst.setString(1, decryptedValue);
                    pst.setString(2, key);
                    pst.addBatch();
                    decryptedValuesCount++;
                    // The doubled quote is needed because a message with a parameter goes through
                    // MessageFormat, where a lone quote would start quoted text and hide the
                    // placeholder; the messages without parameters are not formatted and keep a
                    // single quote.
                    LOGGER.log(Level.INFO, "Decrypted value for GridConfiguration table''s key: {0}", key);
                }
                if (decryptedValuesCount == 0) {
                    LOGGER.log(Level.INFO, "GridConfiguration table's keys do not have any encrypted values.");
                    return;
                }
                // The result array has one entry per batched command, not per changed row, so this
                // compares commands run against updates queued and throws IllegalStateException on
                // a mismatch.
                int updateCount = pst.executeBatch().length;
                if (updateCount != decryptedValuesCount) {
                    String errorMessage = String.format("Unlock count mismatch while unlocking GridConfiguration table's keys containing encrypted values; decrypted: %s; updated: %s", decryptedValuesCount, updateCount);
                    throw new IllegalStateException(errorMessage);
                }
                LOGGER.log(Level.INFO, "GridConfiguration table''s keys containing encrypted values were unlocked successfully; count: {0}", updateCount);
            }
        }
    }

    /**
     * Reads every property name with its stored value; a name repeated across rows keeps the value
     * from the last row read. The result set is closed whether or not the read succeeds.
     */
    private Map<String, String> fetchProperties() throws Exception {
        String fetchPropertiesQuery = QueryProvider.get("com.adventnet.sas.provisioning.SecretsUnlocker.fetchProperties");
        DBUtil.RS rs = null;
        Map<String, String> keyVsValue = null;
        try {
            rs = DBUtil.executeQuery(fetchPropertiesQuery);
            keyVsValue = new HashMap<>();
            while (rs.result.next()) {
                String key = rs.result.getString(1);
                String password = rs.result.getString(2);
                keyVsValue.put(key, password);
            }
        } finally {
            DBUtil.safeClose(rs);
        }
        return keyVsValue;
    }

    /**
     * When the fetch returns no accounts, the update step is skipped and no update connection is
     * opened.
     */
    private void unlockGridAccountSecrets() throws Exception {
        Map<Long, String> accountVsPassword = fetchGridAccountSecrets();
        if (accountVsPassword.isEmpty()) {
            return;
        }
        unlockGridAccountSecrets(accountVsPassword);
    }

    /**
     * Maps each account ID to its stored password; getLong reads a NULL ID as 0.
     */
    private Map<Long, String> fetchGridAccountSecrets() throws Exception {
        String fetchGridAccountSecretsQuery = QueryProvider.get("com.adventnet.sas.provisioning.SecretsUnlocker.fetchGridAccountSecrets");
        DBUtil.RS rs = null;
        Map<Long, String> accountVsPassword = null;
        try {
            rs = DBUtil.executeQuery(fetchGridAccountSecretsQuery);
            accountVsPassword = new HashMap<>();
            while (rs.result.next()) {
                Long accountId = rs.result.getLong(1);
                String password = rs.result.getString(2);
                accountVsPassword.put(accountId, password);
            }
        } finally {
            DBUtil.safeClose(rs);
        }
        return accountVsPassword;
    }

    /**
     * Same decrypt-and-batch pass as for GridConfiguration, but each row is selected by its
     * account ID bound as a long.
     */
    private void unlockGridAccountSecrets(Map<Long, String> accountVsPassword) throws Exception {
        String unlockGridAccountSecretsQuery = QueryProvider.get("com.adventnet.sas.provisioning.SecretsUnlocker.unlockGridAccountSecrets");
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement pst = connection.prepareStatement(unlockGridAccountSecretsQuery)) {
                int decryptedValuesCount = 0;
                for (Map.Entry<Long, String> entry : accountVsPassword.entrySet()) {
                    String dbValue = entry.getValue();
                    String decryptedValue = crypto.decryptSilently(dbValue);
                    if (decryptedValue.equals(dbValue)) {
                        continue;
                    }
                    Long accountId = entry.getKey();
                    pst.setString(1, decryptedValue);
                    pst.setLong(2, accountId);
                    pst.addBatch();
                    decryptedValuesCount++;
                    LOGGER.log(Level.INFO, "Decrypted value for GridAccount table''s account ID: {0}", accountId);
                }
                if (decryptedValuesCount == 0) {
                    LOGGER.log(Level.INFO, "GridAccount table's accounts do not have any encrypted passwords.");
                    return;
                }
                // An empty batch never gets here, because a zero count returned above.
                int updateCount = pst.executeBatch().length;
                if (updateCount != decryptedValuesCount) {
                    String errorMessage = String.format("Unlock count mismatch while unlocking GridAccount table's accounts containing encrypted values; decrypted: %s; updated: %s", decryptedValuesCount, updateCount);
                    throw new IllegalStateException(errorMessage);
                }
                LOGGER.log(Level.INFO, "GridAccount table''s accounts containing encrypted values were unlocked successfully; count: {0}", updateCount);
            }
        }
    }

    /**
     * DBCluster pass; an empty fetch ends it without any update.
     */
    private void unlockDbClusterSecrets() throws Exception {
        Map<Long, String> clusterVsPassword = fetchDbClusterSecrets();
        if (clusterVsPassword.isEmpty()) {
            return;
        }
        unlockDbClusterSecrets(clusterVsPassword);
    }

    /**
     * One entry per row, cluster ID to stored password; a repeated ID keeps the last row's value.
     */
    private Map<Long, String> fetchDbClusterSecrets() throws Exception {
        String fetchDbClusterSecretsQuery = QueryProvider.get("com.adventnet.sas.provisioning.SecretsUnlocker.fetchDbClusterSecrets");
        DBUtil.RS rs = null;
        Map<Long, String> clusterVsPassword = null;
        try {
            rs = DBUtil.executeQuery(fetchDbClusterSecretsQuery);
            clusterVsPassword = new HashMap<>();
            while (rs.result.next()) {
                Long clusterId = rs.result.getLong(1);
                String password = rs.result.getString(2);
                clusterVsPassword.put(clusterId, password);
            }
        } finally {
            DBUtil.safeClose(rs);
        }
        return clusterVsPassword;
    }

    /**
     * Updates DBCluster passwords that decryption changed, keyed by cluster ID; unchanged values
     * are neither batched nor counted, so the mismatch check compares only real updates.
     */
    private void unlockDbClusterSecrets(Map<Long, String> clusterVsPassword) throws Exception {
        String unlockDbClusterSecretsQuery = QueryProvider.get("com.adventnet.sas.provisioning.SecretsUnlocker.unlockDbClusterSecrets");
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement pst = connection.prepareStatement(unlockDbClusterSecretsQuery)) {
                int decryptedValuesCount = 0;
                for (Map.Entry<Long, String> entry : clusterVsPassword.entrySet()) {
                    String dbValue = entry.getValue();
                    String decryptedValue = crypto.decryptSilently(dbValue);
                    if (decryptedValue.equals(dbValue)) {
                        continue;
                    }
                    Long clusterId = entry.getKey();
                    pst.setString(1, decryptedValue);
                    pst.setLong(2, clusterId);
                    pst.addBatch();
                    decryptedValuesCount++;
                    LOGGER.log(Level.INFO, "Decrypted value for DBCluster table''s cluster ID: {0}", clusterId);
                }
                if (decryptedValuesCount == 0) {
                    LOGGER.log(Level.INFO, "DBCluster table's clusters do not have any encrypted passwords.");
                    return;
                }
                int updateCount = pst.executeBatch().length;
                if (updateCount != decryptedValuesCount) {
                    String errorMessage = String.format("Unlock count mismatch while unlocking DBCluster table's clusters with encrypted passwords; decrypted: %s; updated: %s", decryptedValuesCount, updateCount);
                    throw new IllegalStateException(errorMessage);
                }
                LOGGER.log(Level.INFO, "DBCluster table''s clusters with encrypted passwords were unlocked successfully; count: {0}", updateCount);
            }
        }
    }

    /**
     * Last pass of unlockWith; it runs only after the three earlier passes finished without an
     * exception.
     */
    private void unlockDbProxySecrets() throws Exception {
        Map<Long, String> clusterVsPassword = fetchDbProxySecrets();
        if (clusterVsPassword.isEmpty()) {
            return;
        }
        unlockDbProxySecrets(clusterVsPassword);
    }

    /**
     * Also keys passwords by cluster ID, read from the DBProxy fetch query; the map is created
     * only after the query runs.
     */
    private Map<Long, String> fetchDbProxySecrets() throws Exception {
        String fetchDbProxySecretsQuery = QueryProvider.get("com.adventnet.sas.provisioning.SecretsUnlocker.fetchDbProxySecrets");
        DBUtil.RS rs = null;
        Map<Long, String> clusterVsPassword = null;
        try {
            rs = DBUtil.executeQuery(fetchDbProxySecretsQuery);
            clusterVsPassword = new HashMap<>();
            while (rs.result.next()) {
                Long clusterId = rs.result.getLong(1);
                String password = rs.result.getString(2);
                clusterVsPassword.put(clusterId, password);
            }
        } finally {
            DBUtil.safeClose(rs);
        }
        return clusterVsPassword;
    }

    /**
     * Binds the decrypted password first and the cluster ID second, matching the DBProxy update
     * query; a zero count logs and returns without executing the batch.
     */
    private void unlockDbProxySecrets(Map<Long, String> clusterVsPassword) throws Exception {
        String unlockDbProxySecretsQuery = QueryProvider.get("com.adventnet.sas.provisioning.SecretsUnlocker.unlockDbProxySecrets");
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement pst = connection.prepareStatement(unlockDbProxySecretsQuery)) {
                int decryptedValuesCount = 0;
                for (Map.Entry<Long, String> entry : clusterVsPassword.entrySet()) {
                    String dbValue = entry.getValue();
                    String decryptedValue = crypto.decryptSilently(dbValue);
                    if (decryptedValue.equals(dbValue)) {
                        continue;
                    }
                    Long clusterId = entry.getKey();
                    pst.setString(1, decryptedValue);
                    pst.setLong(2, clusterId);
                    pst.addBatch();
                    decryptedValuesCount++;
                    LOGGER.log(Level.INFO, "Decrypted value for DBProxy table''s cluster ID: {0}", clusterId);
                }
                if (decryptedValuesCount == 0) {
                    LOGGER.log(Level.INFO, "DBProxy table's clusters do not have any encrypted passwords.");
                    return;
                }
                int updateCount = pst.executeBatch().length;
                if (updateCount != decryptedValuesCount) {
                    String errorMessage = String.format("Unlock count mismatch while unlocking DBProxy table's clusters with encrypted passwords; decrypted: %s; updated: %s", decryptedValuesCount, updateCount);
                    throw new IllegalStateException(errorMessage);
                }
                LOGGER.log(Level.INFO, "DBProxy table''s clusters with encrypted passwords were unlocked successfully; count: {0}", updateCount);
            }
        }
    }
}
