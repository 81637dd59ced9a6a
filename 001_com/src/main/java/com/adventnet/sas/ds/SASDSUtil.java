/*
 * Builds JDBC connection URLs from a template and a data-source property set, and cleans up
 * transactions left suspended on the current thread. Each suspended transaction is resumed, has a
 * connection opened and closed in it, is rolled back, and is then audited with its stack trace,
 * user id and schema name taken from thread locals.
 */
package com.adventnet.sas.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sas.audit.AuditLocal;
import com.adventnet.sas.util.APIFactory;

import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SASDSUtil
{
	private static final Logger LOGGER = Logger.getLogger(SASDSUtil.class.getName());

	public static String convertURL(String urlTemplate, String host, int port, String dbName)
	{
		urlTemplate = urlTemplate.replaceAll("\\$host", host);
		urlTemplate = urlTemplate.replaceAll("\\$port", Integer.toString(port));
		urlTemplate = urlTemplate.replaceAll("\\$dbName", dbName);
		return urlTemplate;
	}

	public static Properties getConvertedProperties(Properties datasourceProps) {
		// Works on a copy, so the caller's Properties keep the unconverted template URL.
		Properties dsProps = new Properties();
		dsProps.putAll(datasourceProps);
		String portString = (String) dsProps.get("port");
		// The port must be a String that parses as an int, or a NumberFormatException is thrown.
		int port = new Integer(portString).intValue();
		String host = dsProps.getProperty("host");
		String connectionURL = dsProps.getProperty("url");
		String dbName = dsProps.getProperty("dbname");
		String url = convertURL(connectionURL, host, port, dbName);
		String addtional_prop = SASInitializer.getProp("additional_properties");

		if(addtional_prop != null)
		{
			// The global additional properties are joined with "&", while the cluster-specific
			// value below is appended with no separator of its own.
			url = url+"&"+addtional_prop;
		}
		String cluster_specific_prop = (String) dsProps.get("cluster_specific_prop");
		if(cluster_specific_prop != null && !cluster_specific_prop.isEmpty()){
			url = url+cluster_specific_prop;
		}
		dsProps.put("url", url);
		return dsProps;
	}

	/**
	 * Resumes and rolls back every transaction left suspended on the current thread,
	 * auditing each of them.
	 */
	public static void auditAndFixSuspendedTransactions()
	throws Exception
	{
		// The map holds each suspended transaction with the exception recorded for it. The loop
		// iterates a copy, so changes to the thread-local map during resume or rollback cannot
		// break the iterator; an exception in any step stops the loop and propagates.
		Map suspendedTransactions = SASTransactionThreadLocal.getThreadLocal();
		if(suspendedTransactions != null && suspendedTransactions.size() > 0) 
		{ 
			suspendedTransactions = new HashMap(suspendedTransactions); 
			TransactionManager manager = DataAccess.getTransactionManager();
			Set set = suspendedTransactions.keySet();
			Iterator it = set.iterator();
			while (it.hasNext())
			{
				Object t = it.next();
				Exception ex = (Exception)suspendedTransactions.get(t);
				manager.resume((Transaction)t);
				// Runs after resume so that the connection is opened inside that transaction, and
				// before rollback ends it.
				ensureConnectionClosure();
				manager.rollback();
				SASDSUtil.audit(ex,"Txn-Suspended");
			}
		}
	}

	/*
	* Obtains a connection within the resumed transaction and closes it again.
	*/
	private static void ensureConnectionClosure() throws Exception {
		Connection c = null;
		try {
			c = RelationalAPI.getInstance().getConnection();
		} finally {
			if(c != null) {
				c.close();
			}
		}
	}

	/**
	 * Audits a rollback, with rollback auditing switched off while the audit runs.
	 */
    static void auditRollback(Exception ex)
    {
        try
        {
            // Rollback auditing is switched off while this audit runs and switched back on in the
            // finally block, even when the audit fails. Audit failures are logged here instead of
            // being thrown.
            RollbackThreadlocal.setRollbackAuditReq(false);
            audit(ex,"Txn-Rollback");
        }
        catch(Exception ex1)
        {
            LOGGER.log(Level.SEVERE, "Exception while auditing rollback ",ex1);
        }
        finally
        {
            RollbackThreadlocal.setRollbackAuditReq(true);
        }
    }

	/**
	 * The full stack trace becomes the audit description, recorded under category "DB" with the
	 * given subtype and the thread's user id and schema name.
	 */
	private static void audit(Exception ex,String subtype)
        throws Exception
        {

            StringWriter sw = new StringWriter();
            PrintWriter writer = new PrintWriter(sw);
            ex.printStackTrace(writer);
            writer.flush();
            writer.close();
            String desc = sw.toString();

            Long userID = SASThreadLocal.getUserId();
            AuditLocal audit = APIFactory.getAuditLocal();

		String name = SASThreadLocal.getSchemaName();
		audit.appAudit(desc, "DB", subtype, userID, name);
	}
}
