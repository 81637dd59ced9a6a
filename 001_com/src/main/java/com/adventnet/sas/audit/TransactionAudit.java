/*
 * Finishes whatever transaction is still open on the current thread at the end of a web request or
 * a job. handleURL first records a web-transaction audit with the status name when a transaction
 * exists. Both entry points then call handleStatus, which rolls back a transaction marked for
 * rollback and commits an active one. handleStatus always ends by calling
 * SASDSUtil.auditAndFixSuspendedTransactions.
 */
package com.adventnet.sas.audit;

import com.adventnet.sas.ds.RollbackThreadlocal;
import com.adventnet.sas.ds.SASDSUtil;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.util.APIFactory;

import jakarta.transaction.Status;
import jakarta.transaction.TransactionManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TransactionAudit
{

    private static final Logger LOGGER = Logger.getLogger(TransactionAudit.class.getName());

    public static void handleURL(String url, TransactionManager manager) throws Exception
    {
        //Before transaction completes
        int status = manager.getStatus();

        String statusStr = getStatus(manager.getStatus());

        LOGGER.log(Level.FINE, "TransactionStatus:{0} URL:{1}", new String[]{statusStr, url});
        // In getStatus below, 6 is STATUS_NO_TRANSACTION, so only requests with a transaction are
        // audited. auditWebTransaction is called before handleStatus commits or rolls back.
        if(status != 6) // audit if transaction exists
        {
            Long userID = SASThreadLocal.getUserId();
            AuditLocal auditLocal = APIFactory.getAuditLocal();
            auditLocal.auditWebTransaction(statusStr, url, userID);
        }

        handleStatus(manager);
    }
    public static void handleJob(TransactionManager manager) throws Exception{
        handleStatus(manager);
    }

    private static void handleStatus(TransactionManager manager) throws Exception{
        int status = manager.getStatus();
        if(status == Status.STATUS_MARKED_ROLLBACK)
        {
            LOGGER.info("Corrective action: rollback");
            try
            {
                // Auditing is switched off for the rollback itself and switched back on in
                // finally, even if rollback throws, so later work on this thread is audited again.
                RollbackThreadlocal.setRollbackAuditReq(false); // rollback - dont audit
                manager.rollback();
            }
            finally
            {
                RollbackThreadlocal.setRollbackAuditReq(true);
            }
        }
        else if(status == Status.STATUS_ACTIVE)
        {
            LOGGER.info("Corrective action: commit");
            manager.commit();
        }

        // Runs after either branch and for every other status, such as prepared or committed,
        // which are otherwise left alone.
        SASDSUtil.auditAndFixSuspendedTransactions();
    }

    /**
     * Maps the Status values 0 to 9 to their constant names; any other value yields null.
     */
    public static String getStatus(int status)
    {
        String str = null;
        switch(status)
        {
        case 0: str = "STATUS_ACTIVE";
            break;
        case 1: str = "STATUS_MARKED_ROLLBACK";
            break;
        case 2: str = "STATUS_PREPARED";
            break;
        case 3: str = "STATUS_COMMITTED";
            break;
        case 4: str = "STATUS_ROLLEDBACK";
            break;
        case 5: str = "STATUS_UNKNOWN";
            break;
        case 6: str = "STATUS_NO_TRANSACTION";
            break;
        case 7: str = "STATUS_PREPARING";
            break;
        case 8: str = "STATUS_COMMITTING";
            break;
        case 9: str = "STATUS_ROLLING_BACK";
            break;
        }

        return str;
    }
}
