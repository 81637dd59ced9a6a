/*
 * Hands out long IDs per user from ranges that are reserved in batches through the SQGeneration
 * table. updateForNextBatch suspends any caller transaction and points the thread-local context at
 * the main or user database. It then bumps BATCHNUMBER in its own transaction, with retries, and
 * restores both the transaction and the context afterwards. Between reservations, nextValue only
 * increments currentId inside the in-memory window ending at batchEnd. When that window is used
 * up, nextValue reserves the next batch. insertRowInSeqGen and insertValuesForUser obtain an id
 * for a new user and set up that user's starting window.
 */
package com.adventnet.sas.sqgen;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.Row;
import com.adventnet.sas.audit.AuditMonitorTask;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.ds.SASUserScopingEngine;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.server.GridService;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.cp.ConnectionPool;

import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A <code>SequenceGenerator</code> that hands out IDs for a user in batches
 * reserved through the <code>SQGeneration</code> table.
 * @see #setValue(Object)
 * @see #nextValue() 
 */

public class ExtendedSequenceGenerator implements SequenceGenerator {
  /**
   * Set to true by both constructors and never reset here, so it stays true once any generator has
   * been created.
   */
  public static boolean checkUserScopeForSG = false;
  private static final Logger LOGGER = Logger.getLogger("com.adventnet.sas.sqgen.ExtendedSequenceGenerator");
  private long currentId, batchNumber,batchSize,batchEnd;
  private Long startId,userId;
  boolean isPopulating=false;
  /**
   * Marks that the current thread is reserving a batch; set inside the reservation and removed in
   * its finally block.
   */
  private static ThreadLocal<Boolean> sqgenThreadLocal=new ThreadLocal<Boolean>();
  
  /**
     * Creates the generator for the given user and reserves its first batch.
     * @param userId id of the user the sequences are generated for
     */
  public ExtendedSequenceGenerator(Long userId) throws java.lang.Exception {
        ExtendedSequenceGenerator.checkUserScopeForSG = true;
    this.userId=userId;
    init(userId);
  }
    
    public ExtendedSequenceGenerator() {
        ExtendedSequenceGenerator.checkUserScopeForSG = true;
    }

    public void init() throws java.lang.Exception {
        Long userID = SASThreadLocal.getUserId();
        // With no user in the thread-local context, the generator falls back to user 1, which
        // stands for the main database.
        if(userID==null) userID=1L;
        userId=userID;
        init(userId);

    }

  public void init(Long userId) throws java.lang.Exception 
  {
      LOGGER.log(Level.INFO,"Initialize called for ExtendedSequenceGenerator for userId {0}",new Object[]{userId});
      updateForNextBatch(userId);
  }

  /**
   * While this is true, updateForNextBatch skips the table and only advances the in-memory window;
   * updateSQGeneration clears it.
   */
  void setPopulating(boolean isPopulating){
    LOGGER.fine("isPopulating is being set "+isPopulating);
   this.isPopulating=isPopulating;
  }
  
     public static Boolean getSQGenThreadLocal(){
       return sqgenThreadLocal.get();
     }
 
     public static void setSQGenThreadLocal(Boolean value){
       sqgenThreadLocal.set(value);
     }
     
     
  private void updateForNextBatch(Long userId) throws Exception
  {
      LOGGER.info("isPopulating:"+isPopulating+", userId:"+userId);
      // In read-only mode outside grid startup, nothing is reserved and the fields stay as they
      // are; nextValue returns 1 in that mode.
      if(Configuration.isAppReadOnly && !GridService.isStarting) {
          return;
      }
      if(!isPopulating){
    	  Transaction t = null;
          Statement smt = null;
          Connection c = null;
          Object obj = null;
		  TransactionManager tm = SASPersistenceUtil.getTransactionManager();
		  
		  try{
              // Suspending lets the batch update commit or roll back on its own, whatever happens
              // to the caller's transaction; the finally block resumes it.
              t = tm.suspend();
              // A null id or id 1 maps to the main database and is normalised to 1, so the start
              // id below is looked up for user 1.
              if(userId==null || userId == 1){
                    obj = SASThreadLocal.setToMainDatabase();
                    userId=(Long) 1L;
              }else{
                    obj = SASThreadLocal.setThreadLocalForSQId(userId);
              }
             // Logging the SASThreadLocal for debugging & resetting it at the end to reset the appspace context.
             LOGGER.log(Level.FINE,"SASThreadLocal obj  = "+obj);
             LOGGER.info("Transaction status "+t);
             tm.begin();
             setSQGenThreadLocal(true);
             // Sets the pool blocking timeout for this thread from configuration, defaulting to 1;
             // it is removed in the finally block.
             ConnectionPool.setBlockingTimeoutTl(com.zoho.conf.Configuration.getInteger("com.zoho.cp.seqgen.blockingtimeout", 1));
             boolean updated = false;
             int attempts = 0;
             int maxRetries = DSParams.MAX_BATCH_UPDATE_RETRY_CNT;
             long blockSize = DSParams.SQ_BLOCK_SIZE;
             long sId = SASUserScopingEngine.getStartId(userId);
             // Makes at most maxRetries attempts, re-reading the row each time; an exception is
             // not retried but ends the loop.
             while(updated == false && attempts < maxRetries )
             {
            	try{
		            DataObject sqg = SASPersistenceUtil.getDataObject("SQGeneration","STARTID",sId);
		            LOGGER.info("sqg ------> "+sqg);
		            Row sqgen = sqg.getFirstRow("SQGeneration");
		            startId = (Long)sqgen.get("STARTID");
		            // Always 1000 here, even when the window computed below is only 10 wide.
		            batchSize = 1000L;
		            batchNumber = (Long)sqgen.get("BATCHNUMBER");
		            long warningBatchNumber1 = DSParams.WARNING_BATCHNUMBER_1;
		            long warningBatchNumber2 = DSParams.WARNING_BATCHNUMBER_2;
		            long errorBatchNumber = DSParams.ERROR_BATCHNUMBER;
		            // Warns while the batch number lies strictly between WARNING_BATCHNUMBER_1 and
		            // that value plus 100, or once it exceeds WARNING_BATCHNUMBER_2. The
		            // exhaustion error is checked only inside this branch, and only on exact
		            // equality with ERROR_BATCHNUMBER.
		            if((batchNumber>warningBatchNumber1 && batchNumber<(warningBatchNumber1+100L)) || batchNumber>warningBatchNumber2){
		            	sendWarningMail(userId, batchNumber);
		            	if(batchNumber == errorBatchNumber){
		            		throw new Exception("ID's have been exhausted for userId "+userId+" . Please contact SAS team");
		            	}
		            }
		            
		            // The query receives the next batch number, the start id and the batch number
		            // just read; an update count of exactly 1 is taken as success, anything else
		            // leads to another attempt.
		            String batchUpdateSql = QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.NextBatchSQGeneration", batchNumber + 1, startId, batchNumber);
		            LOGGER.log(Level.FINE,"batchUpdateSql {0} ", batchUpdateSql);
		            c = RelationalAPI.getInstance().getConnection();
		            smt = c.createStatement();
		            int i = smt.executeUpdate(batchUpdateSql);
		            LOGGER.log(Level.INFO," Returned update value {0}",new Integer(i));
		            if(i==1){
		                 updated = true;
		             }
            	}catch(Throwable e)
                {
                    // Closes the statement and connection before rethrowing, because the normal
                    // close at the end of the loop body is skipped.
                    DBUtil.safeClose(null, smt, c); //No I18N
                    throw e;
                }
            	attempts++;
            	DBUtil.safeClose(null, smt, c);
             }
             // If every attempt returned a count other than 1, the failure goes to the catch
             // block, which rolls back.
             if(updated == false){
                throw new Exception("Not able to get the next batch for " + userId);
             }
             tm.commit();
          }catch (Exception ex){
		    LOGGER.log(Level.SEVERE,"Exception occured while updating to next batch",ex);
		    tm.rollback();
		    throw new Exception(ex);
          }finally {
        	 LOGGER.log(Level.INFO," Status of the transaction {0} ", tm.getStatus());
             if(t!= null){
			 	tm.resume(t); 
             }
    		 sqgenThreadLocal.remove();
    		 ConnectionPool.removeBlockingTimeoutTl();
             // Restores whatever context was active before, as returned by the earlier set call,
             // so the caller's appspace is unchanged.
             SASThreadLocal.setThreadLocal(obj);
          }
      }
      
      // Below THRESHOLD_BATCH_NUMBER (T), windows are 1000 wide; from T on, they are 10 wide and
      // placed after T full windows. Example: with startId 0 and a stored batch number of 4, the
      // new batch is 5, currentId is 5000 and batchEnd is 6000. At batch T+1, currentId is
      // T*1000+10 and batchEnd is 10 more.
      if(batchNumber + 1 >= DSParams.THRESHOLD_BATCH_NUMBER){
    	   batchNumber = batchNumber + 1;
    	   currentId = startId + DSParams.THRESHOLD_BATCH_NUMBER * 1000L + (batchNumber - DSParams.THRESHOLD_BATCH_NUMBER) * 10;
    	   batchEnd = currentId + 10;
    	   LOGGER.log(Level.FINE," batchSize 10");
      }else{
    	   batchNumber = batchNumber + 1;
           currentId = startId + 1000*batchNumber;
           batchEnd = currentId + 1000;
           LOGGER.log(Level.FINE," batchSize 1000");
      }
      LOGGER.log(Level.INFO," batchNumber:"+batchNumber+" ,currentId:"+currentId+" ,batchEnd:"+batchEnd);
      LOGGER.log(Level.FINE,"SASThreadLocal 2 = "+SASThreadLocal.getThreadLocal());
  }
  
  /**
   * Writes the in-memory batch number for userId under that user's context. The finally block
   * always clears isPopulating, closes the resources and restores the previous context, even when
   * the update fails.
   */
  void updateSQGeneration() throws Exception
  {
	  Connection c = null;
	  Statement stm = null;
	  Object obj = SASThreadLocal.setThreadLocalForSQId(userId);
	  try{
			    String updateSql = QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.UpdateBatchNumberForUserId",batchNumber, userId);
			    c = RelationalAPI.getInstance().getConnection();
			    stm = c.createStatement();
			    int i = stm.executeUpdate(updateSql);
			    LOGGER.log(Level.FINE," Returned update value {0}",new Integer(i));
	  }finally{
		setPopulating(false);
	    if(stm!=null){
	    	stm.close();
	    }
	    if(c != null)
		  c.close();
	    SASThreadLocal.setThreadLocal(obj);
	  }
  }

    /**
     * Sets up a new user starting at batch 1 with the window from startId to startId+1000, so the
     * first nextValue returns startId+1. The SQGeneration row is written only for user 1; for
     * other ids, only these fields are set.
     */
    Long insertValuesForUser(boolean isMainDB) throws Exception {
        Object obj = SASThreadLocal.setToMainDatabase();
        try{
            DataObject dataObject=null;
            this.userId = insertRowInSeqGen(isMainDB);
            DataObject sqGen = DataAccess.constructDataObject();
            Row r = new Row("SQGeneration");
            r.set("ID", new Long(userId));
        	long blockSize = DSParams.SQ_BLOCK_SIZE;
            Long[] limits = SASUserScopingEngine.getLimits(userId);
            startId = limits[0];
            Long endId = limits[1];
            LOGGER.log(Level.INFO,"Start id for user {0} is {1} and End id is {2}",new Object[]{userId,startId,endId});
            r.set("STARTID",startId);
            r.set("ENDID",endId);
            r.set("CURRENTID",startId);
            r.set("BATCHNUMBER", new Long(1L));
            r.set("BATCHSIZE", new Long(1000L));
            currentId = startId;
            batchEnd = currentId+1000L;
            batchSize = 1000L;
            batchNumber = 1L;
            sqGen.addRow(r);
            if(userId==1L){
                dataObject = DataAccess.add(sqGen);
            }
            return new Long(userId);
        }
        finally{
            SASThreadLocal.setThreadLocal(obj);
        }
    }

    /**
     * Returns the sqid from the repository thread-local when one is set and this is not the main
     * database, without any SQL. The main database inserts a seq-state row and returns 1.
     * Otherwise, the id is updated and then read from the first column of the first result row.
     */
    public long insertRowInSeqGen(boolean isMainDB) throws Exception{
        long state=-1;
        Connection c = null;
        Statement stm = null;
        Long id = ExtendedSequenceGeneratorRepository.sqidThread.get();
        LOGGER.fine("id for which the account should be created  " + id);
        LOGGER.fine("isMainDB  " + isMainDB);
        if(id != null && isMainDB==false){
            LOGGER.info(" id = " + id);
            state=id;
        } else {
            try {
                c = RelationalAPI.getInstance().getConnection();
                stm = c.createStatement();
                String sql2;
                if(isMainDB){
                    sql2 = QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.InsertIntoSeqState",1,1);
                    stm.execute(sql2);
                    state=1;
                } else {
                    String sql1 = QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.UpdateIdOfSeqState");
                    String sql3 = QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.GetIdOfSeqState");
                    stm.execute(sql1);
                    stm.close();
                    stm = c.createStatement();
                    ResultSet rs = stm.executeQuery(sql3);
                    // The result of next() is only logged; getLong then reads whatever the cursor
                    // points at.
                    boolean b = rs.next();
                    LOGGER.log(Level.INFO," Boolean b "+b);
                    state=rs.getLong(1);
                    rs.close();
                }
                LOGGER.log(Level.INFO,"State of SeqState "+ state);
            } finally {
                if(c!=null){
                    c.close();
                }
                if(stm!=null){
                    stm.close();
                }
            }
        }
        return state;
      }
    

  public void cleanup() throws PersistenceException {
    
  }

  public void init(String name) throws PersistenceException {
  }

  public void remove() throws PersistenceException{
  }

  /**
   * Returns the argument unchanged; nothing is stored.
   */
  public synchronized Object setValue(Object val) throws DataAccessException {
    if( val == null ) {
      return null;
    } else {
      return val;
    }
  }

  /**
     * Fetches the next sequence in this generator, reserving a new batch when the current one is used up
     * @return next sequence number as specified by this generator
     */       
  @Override
  public synchronized Object nextValue() throws RuntimeException
  {
      // Read-only mode returns a constant 1 without touching the counters, so repeated calls all
      // get 1.
      if(Configuration.isAppReadOnly && !GridService.isStarting) {
          return (new Long(1));
      }
      try {
          LOGGER.log(Level.FINE," currentId "+ currentId);
    	  // Equality suffices because currentId moves one step at a time from below batchEnd; with
    	  // a 1000-wide window starting at 5000, IDs 5001 to 6000 are returned before the next
    	  // reservation.
    	  if(currentId == batchEnd) {
    		  updateForNextBatch(userId);
          }
          LOGGER.log(Level.FINE,  " SASThreadLocal in SQ "+SASThreadLocal.getThreadLocal());
      }
      catch(Exception ex) {
    	  throw new RuntimeException(ex);
      }
      // The increment comes after any reservation, so the first ID of each batch is one above the
      // window base.
      currentId = currentId + 1;
      LOGGER.log(Level.FINE, "  returning currentId "+ currentId );
      return new Long(currentId);
    }
  
  @Override
  public Object getCurrentValue()
  {
      // Gives the last ID handed out, or the window base if nextValue has not been called since
      // the last reservation.
      return currentId;
  }

  public String toString()
  {
      return "<"+super.toString()+" userId=\""+userId+"\" currentId=\""+currentId+"\" batchNumber=\""+batchNumber+"\""+isPopulating+"/>"; // No I18N
  }

  /**
   * The addresses come from configuration, falling back to the provisioning settings. Any failure
   * is logged and swallowed, so a mail problem never stops a batch reservation.
   */
  private static void sendWarningMail(Long userId, long batchNumber){
  	try {
        LOGGER.log(Level.WARNING,"Id generation for userId "+userId+ " has exeeded the warning limit. Batch number being used is "+batchNumber);
        String html = "Dear Team,<BR><BR>Id generation for userId "+userId+ " has exeeded the warning limit. Batch number being used is "+batchNumber
    			+"<BR>Regards<BR>SAS-Team<BR><BR>";
        String subject = "Warning - Id generation is reaching its maximum limit";
      String from = com.zoho.conf.Configuration.getString("zoho-from-mail-id", Configuration.get("zoho-from-mail-id"));
      String to = com.zoho.conf.Configuration.getString("zoho-mail-id", Configuration.get("zoho-mail-id"));
          AuditMonitorTask.sendMail(html, subject, from, to);
      }catch(Exception e){
      	LOGGER.log(Level.WARNING,"Exception while sending mail. Check your mail server configurations !!!!!");
      }
  }
}
