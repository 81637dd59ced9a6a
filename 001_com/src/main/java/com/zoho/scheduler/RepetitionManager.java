package com.zoho.scheduler;

import com.adventnet.sas.ds.SASThreadLocal;

import java.util.ArrayList;
import java.util.List;

/**
 *  The RepetitionManager is used in client side to create, modify and delete SCHEDULE objects.
 */
public class RepetitionManager {
	private IRepetitionConfig proxy = null;
	
	  private RepetitionManager(String threadPoolName) throws Exception{
		  Object tmp = ProxyFactory.getInstance().getIRepetitionConfig(threadPoolName);
		  // Every call through proxy passes through the rate limiter from JobService.
		  proxy = (IRepetitionConfig)ProxyFactory.getInstance().getRateLimitedProxy(tmp,JobService.rateLimiter);  
	  }

	  /**
	   * Gets an instance of RepetitionManager 
	   * @return the RepetitionManager instance
	   * @throws Exception that would be raised while instantiating RepetitionManager
	   */
	  public static RepetitionManager getInstance(String threadPoolName) throws Exception{
		  // A new instance is built on each call, so nothing is shared between callers.
		  return new RepetitionManager(threadPoolName);
	  }

	  /**
	   * Get Periodic Repetition Details 
	   * @param repetitionName - Name of the Repetition 
	   * @return PeriodicRepetition object with details for the given repetitionName
	   * @throws Exception
	   */
	  public PeriodicRepetition getPeriodic(String repetitionName) throws Exception{
		  // User and customer IDs are read from the calling thread's SASThreadLocal, and the
		  // customer ID is passed as the schema ID.
		  long userID = SASThreadLocal.getUserId();
		  long schemaID = SASThreadLocal.getCustomerId();
		  
		  return proxy.getPeriodic(repetitionName, userID, schemaID);
	  }

	  /**
	   * Get Calendar Repetition details
	   * @param repetitionName - Name of the Repetition
	   * @return CalendarRepetition object with details for the given repetitionName
	   * @throws Exception
	   */
	  public CalendarRepetition getCalendar(String repetitionName) throws Exception{
		  long userID = SASThreadLocal.getUserId();
		  long schemaID = SASThreadLocal.getCustomerId();
		  return proxy.getCalendar(repetitionName, userID, schemaID);
	  }
	  
	  /**
	   * Get Any Type of Repetition Details (Periodic or Calendar)
	   * @param repetitionName - Name of the Repetition
	   * @return Repetition object with details for the given repetitionName
	   * @throws Exception
	   */
	  public Repetition getRepetition(String repetitionName) throws Exception{
		  long userID = SASThreadLocal.getUserId();
		  long schemaID = SASThreadLocal.getCustomerId();
		  return proxy.getRepetition(repetitionName, userID, schemaID);
	  }

	  /**
	   * Adds a PeriodicRepetition with the specified details
	   * @param p - The PeriodicRepetition object with appropriate details for Repetition
	   * @throws Exception that would be raised while adding a SCHEDULE into the database
	   */
	  public void addPeriodic(PeriodicRepetition p) throws Exception{
		  p.validateForAdd();
		  // Only non-common repetitions are bound to the calling user and customer. Common ones
		  // keep the IDs they already carry.
		  if(!p.getIsCommon()){
			  p.setUserID(SASThreadLocal.getUserId());
			  p.setSchemaID(SASThreadLocal.getCustomerId());
		  }
		  // The ';' check runs after the IDs are set, so a rejected object has still been changed.
		  if( p.getRepetitionName().indexOf(';') != -1){
			  throw new IllegalArgumentException("Repetition name cannot contain the character ';'");
		  }
		  proxy.addPeriodic(p);
	  }

	  /**
	   * Adds a CalendarRepetition with the specified details
	   * @param c - The CalendarRepetition object with appropriate details for Repetition
	   * @throws Exception that would be raised while adding a SCHEDULE into the database
	   */
	  public void addCalendar(CalendarRepetition c) throws Exception{
		  c.validateForAdd();
		  if(!c.getIsCommon()){
			  c.setUserID(SASThreadLocal.getUserId());
			  c.setSchemaID(SASThreadLocal.getCustomerId());
		  }
		  if( c.getRepetitionName().indexOf(';') != -1){
			  throw new IllegalArgumentException("Repetition name cannot contain the character ';'");
           }
           proxy.addCalendar(c);
	  }

	  /**
	   * Updates a Periodic Repetition in the database 
	   * @param p - The PeriodicRepetition object with appropriate details for Repetition
	   * @throws Exception
	   */
	  public void updatePeriodic(PeriodicRepetition p) throws Exception{
		  p.validateForUpdate();
		  // Unlike add, update always sets the caller's IDs, even for a common repetition.
		  p.setUserID(SASThreadLocal.getUserId());
		  p.setSchemaID(SASThreadLocal.getCustomerId());
		  proxy.updatePeriodic(p);
	  }

	  /**
	   * Updates a Calendar Repetition in the database 
	   * @param c - The CalendarRepetition object with appropriate details for Repetition
	   * @throws Exception
	   */
	  public void updateCalendar(CalendarRepetition c) throws Exception{
		  c.validateForUpdate();
		  c.setUserID(SASThreadLocal.getUserId());
		  c.setSchemaID(SASThreadLocal.getCustomerId());
		  proxy.updateCalendar(c);
	  }

	  /**
	   * Deletes a repetition from the database based on the repetitionName
	   * @param repetitionName - Name of the Repetition
	   * @throws Exception
	   */
	  public void deleteRepetition(String repetitionName) throws Exception{
		  Repetition.validateForDelete();
		  long userID = SASThreadLocal.getUserId();
		  long schemaID  = SASThreadLocal.getCustomerId();
		  proxy.deleteSchedule(repetitionName, userID, schemaID);
		  List<String> repsName = new ArrayList();
		  repsName.add(repetitionName);
		  // If the current thread is running a job under this repetition, its reschedule flag is
		  // set.
		  setRescheduleStatus(repsName, userID, schemaID);
	  }

	  /**
	   * Deletes multiple repetiton from database based on the given list
	   * @param repetitionNames - List of Repetiton names to be deleted
	   * @throws Exception
	   */
       public void deleteRepetition(List<String> repetitionNames) throws Exception{
           // The list must hold 1 to 100 names. Anything outside that range is rejected before any
           // delete is sent.
           if( (repetitionNames == null) || (repetitionNames.isEmpty()) ){
               throw new IllegalArgumentException("No Repetitions present in the list");
           }
           if(repetitionNames.size() > 100){
               throw new IllegalArgumentException("Cannot delete more than 100 repetitions at a time. Retry with less number of repetitions");
           }
           Repetition.validateForDelete();
           long userID = SASThreadLocal.getUserId();
           long schemaID  = SASThreadLocal.getCustomerId();
           proxy.deleteSchedule(repetitionNames, userID, schemaID);
           setRescheduleStatus(repetitionNames, userID, schemaID);
       }
     
      /**
       * Adds multiple periodic repetitions into database at a time
       * @param list - List of Periodic Repetition Objects
       * @throws Exception
       */
      public void addPeriodic(List<PeriodicRepetition> list) throws Exception{
          if(list.isEmpty()){
              throw new IllegalArgumentException("Periodic Repetition list is empty");
          }
          // Every element is checked before the single call below, so one bad element rejects the
          // whole batch. Elements before it have already had their IDs set.
          for(PeriodicRepetition p : list){
              p.validateForAdd();
              if(!p.getIsCommon()){
                  p.setUserID(SASThreadLocal.getUserId());
                  p.setSchemaID(SASThreadLocal.getCustomerId());
              }
              if( p.getRepetitionName().indexOf(';') != -1){
                  throw new IllegalArgumentException("Repetition name cannot contain the character ';'");
              }
          }
          proxy.addPeriodic(list);
      }
      
      /**
       * Adds multiple calendar repetitions into database at a time
       * @param list - List of Calendar Repetition Objects
       * @throws Exception
       */
      public void addCalendar(List<CalendarRepetition> list) throws Exception{
          if(list.isEmpty()){
              throw new IllegalArgumentException("Calendar Repetition list is empty");
          }
          // The same all-or-nothing check as the periodic batch.
          for(CalendarRepetition c : list){
              c.validateForAdd();
              if(!c.getIsCommon()){
                  c.setUserID(SASThreadLocal.getUserId());
                  c.setSchemaID(SASThreadLocal.getCustomerId());
              }
              if( c.getRepetitionName().indexOf(';') != -1){
                  throw new IllegalArgumentException("Repetition name cannot contain the character ';'");
              }
          }
          proxy.addCalendar(list);
      }
      
      private void setRescheduleStatus(List<String> repetitionNames, long userId,long schemaId){
           if(TEThreadLocal.isSet()){
               String currentScheduleName = TEThreadLocal.getRepetition();
               // The flag is set only when the thread's repetition is in the list and both its
               // user and schema IDs match.
               if( ( repetitionNames.contains(currentScheduleName)) && (userId == TEThreadLocal.getUserId()) && (schemaId == TEThreadLocal.getSchemaId())){
                   TEThreadLocal.setRescheduleFlag();
               }
           }
      }
}
