/*
 * Registers a new account under a login name. Each overload runs on the main database and rejects
 * the name if SASAccounts already has a row for it. It then reserves a data space through
 * SASUtil.reserveDataSpace and switches the thread-local context to the new account's domain.
 * Finally it populates the scheduled jobs for that customer. On any failure, the signup thread
 * state is cleared, the error is logged, and it is rethrown wrapped in a new Exception.
 */
package com.adventnet.sas.signup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.ds.SignupThreadLocal;
import com.adventnet.sas.util.APIFactory;
import com.zoho.scheduler.SGSchedulePopulator;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SignupBean implements com.adventnet.sas.signup.SignupLocal {

    private static final Logger LOGGER = Logger.getLogger(SignupBean.class.getName());

    public SignupBean() {

    }

    @Override
    public void addAccount(String loginName, String keyz) throws RemoteException, Exception {
       // Delegates with a null local id, so reserveDataSpace receives null for that argument.
       addAccount(loginName,null,keyz);
    }

   @Override
    public void addAccount(String loginName, Long localSQID, String keyz) throws RemoteException, Exception {
    // The duplicate check reads SASAccounts, so the context must point at the main database first.
    SASThreadLocal.setToMainDatabase();
    Long sqid=null;
    try {

      Criteria dcr = new Criteria( new Column("SASAccounts","LOGINNAME"),loginName,QueryConstants.EQUAL,false);
      DataObject ddao = DataAccess.get("SASAccounts",dcr);

      // A taken login name is rejected before any data space is reserved, so a duplicate never
      // consumes pool capacity.
      if(!ddao.isEmpty())
      {
        throw new Exception ("Login name already exists ="+loginName); 
      }

      // A result of -1 means the free data-space pool is empty; any other value is taken as the
      // reserved id.
      long id = SASUtil.reserveDataSpace(loginName,null,keyz,localSQID);

      if(id == -1) //Dataspace in pool becomes zero
      {
        throw new Exception ("No free dataspace available to add account ="+loginName+". Kindly create free dataspace(s) via ZDCM (refer ZCP doc) and retry."); 

      }
      sqid = new Long(id);

      // Switches context to the new account so that updateTask reads that account's customer id.
      SASThreadLocal.setThreadLocalForDomain(loginName);

      APIFactory.getGridRemote().getLocalServerID();

      updateTask();
    }
    catch (Exception ex) {
      // This runs for the duplicate and no-space cases too, because those exceptions are thrown
      // inside the try; the original exception becomes the cause of the rethrown one.
      SignupThreadLocal.unset();
      LOGGER.log(Level.SEVERE,"Exception",ex);
      throw new Exception(ex);
    }
  }

    @Override
    public void addAccount(String loginName, DataObject dao, String keyz,String... plugin) throws RemoteException, Exception {
        SASThreadLocal.setToMainDatabase();
        Long sqid=null;
        try {

            Criteria dcr = new Criteria( new Column("SASAccounts","LOGINNAME"),loginName,QueryConstants.EQUAL);
            DataObject ddao = DataAccess.get("SASAccounts",dcr);

            if(!ddao.isEmpty())
            {
                throw new Exception ("Login name already exists ="+loginName); 
            }

            // Passes the caller's DataObject and plugin names to the reservation, with a null
            // local id.
            long id = SASUtil.reserveDataSpace(loginName,dao,keyz,null, plugin);

            if(id == -1) //Dataspace in pool becomes zero
            {
            throw new Exception ("No free dataspace available to add account ="+loginName+". Kindly create free dataspace(s) via ZDCM (https://docs.example/zcp/help/developer/dataspace.html#dataspace_creation) and retry."); 

        }
        sqid = new Long(id);

        SASThreadLocal.setThreadLocalForDomain(loginName);

        APIFactory.getGridRemote().getLocalServerID();

        updateTask();
    }
    catch (Exception ex) {
        SignupThreadLocal.unset();
        LOGGER.log(Level.SEVERE,"Exception",ex);
        throw new Exception(ex);
    }
}

    /**
     * The customer id comes from the thread-local context, so this must run after
     * setThreadLocalForDomain. Common app schedules are populated first, then the jobs for that
     * customer.
     */
    private void updateTask()throws Exception{
        Long schemaID=SASThreadLocal.getCustomerId();
        // scheduling common schedule jobs
        SGSchedulePopulator.populateAppSchedules(false);
        SGSchedulePopulator.populateAppJobs(schemaID);



    }

}
