/*
 * Serves personality configuration lookups and changes either from the inherited process-wide data
 * or from a per-user PCInfo kept in the SASPCINFO FGCache segment. The overridden methods check
 * the same conditions. In a compact deployment the inherited data is used until the SAS service
 * has started, and the per-user copy after that. Otherwise, threads on the main or metadata
 * database use the inherited data and other threads use the per-user copy. Most reads fall back to
 * the inherited data when the per-user lookup throws DataAccessException. Changes to the per-user
 * copy invalidate that user's cache entry.
 */
package com.adventnet.sas.personality;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.personality.internal.LocalPCInfo;
import com.adventnet.persistence.personality.internal.PCInfo;
import com.adventnet.sas.ds.SASDataSource;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.startup.SASStartup;
import com.zoho.cache.fg.FGCache;
import com.zoho.cache.fg.FGCacheUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SASPCInfo extends LocalPCInfo{

	/**
	 * Cache segment holding the per-user PCInfo objects, keyed by the user id as a string.
	 */
	private static String segmentName = "SASPCINFO";
	/**
	 * Shared handle, filled lazily by getFgCacheInstance and reused after that.
	 */
	private static FGCache<PCInfo> fgCache = null;

	public SASPCInfo() throws DataAccessException {
		super();
	}
	
	/**
	 * Fetches the segment handle only while the field is null; a lookup failure is wrapped in
	 * DataAccessException and leaves the field null, so the next call tries again.
	 */
	private static FGCache<PCInfo> getFgCacheInstance() throws DataAccessException{
	    if(fgCache == null) {
	       try {
	           fgCache = FGCacheUtil.getFGCacheInstance(segmentName, false);
	       } catch(Exception excp) {
	            throw new DataAccessException(excp);
	       }
       }
	    return fgCache;
	}
	
	/**
	 * Returns the calling user's PCInfo and builds one on a cache miss. For user id 42 it looks up
	 * key "42"; if nothing is there, it creates a LocalPCInfo, initializes it with null arguments
	 * and stores it under "42". Any failure, including reading the user id, surfaces as
	 * DataAccessException, which is what lets most read methods fall back to the inherited data.
	 */
	private static PCInfo getPCInfo()throws DataAccessException{
		PCInfo pcInfo = null;
		try {
			Long id = getUserId();
            fgCache = getFgCacheInstance();
            pcInfo = fgCache.get(String.valueOf(id));
			if(pcInfo == null){
				pcInfo = new LocalPCInfo();
				pcInfo.initializePersonalityConfiguration(null, null);
				fgCache.put(String.valueOf(id), pcInfo);
			}
			return pcInfo;
		} catch(Exception ex) {
	    throw new DataAccessException(ex);
		}
	}
	
	
	 /**
	  * True on threads marked for the metadata or main database; it is consulted only outside
	  * compact deployments.
	  */
	 private boolean isMainDB() throws DataAccessException  {
        try
        {
            return (SASThreadLocal.isMetaDataDBThread() || SASThreadLocal.isMainDBThread());
        }
        catch (Exception ex) {
	      throw new DataAccessException("Exception while getting whether it is main db thread", ex);
        }
    }
	
	@Override
    public List getConstituentTables(String personalityName) throws DataAccessException {
         // Trace: in a compact deployment with the service started, the call falls past both
         // branches, so even a main-database thread reads the per-user copy. In a non-compact
         // deployment, a main-database thread returns through the else branch.
         if( isCompactDeployment() ){
	        if( isStartup() ){
				return super.getConstituentTables(personalityName);
		     }
         }
         else if(isMainDB()){
             return super.getConstituentTables(personalityName);
		 }
		// A failed per-user lookup falls back to the inherited data instead of reaching the
		// caller.
		try{
			return getPCInfo().getConstituentTables(personalityName);
		}catch(DataAccessException dae){
			return super.getConstituentTables(personalityName);
		}		
    }
	
	@Override
    public List getConstituentTables(List personalityNames) throws DataAccessException {
		 if( isCompactDeployment() ){
	        if( isStartup() ){
				return super.getConstituentTables(personalityNames);
		     }
         }     
		 else if(isMainDB()){
             return super.getConstituentTables(personalityNames);
		 }
        try{
			return getPCInfo().getConstituentTables(personalityNames);
		}catch(DataAccessException dae){
			return super.getConstituentTables(personalityNames);
		}	
	}
	
	@Override
    public List getContainedPersonalities(String tableName) throws DataAccessException {
		 if( isCompactDeployment() ){
	        if( isStartup() ){
				return super.getContainedPersonalities(tableName);
		     }
         }
         else if(isMainDB()){
             return super.getContainedPersonalities(tableName);
		 }
        try{
			return getPCInfo().getContainedPersonalities(tableName);
		}catch(DataAccessException dae){
			return super.getContainedPersonalities(tableName);
		}	 
	}
	
	@Override
    public List getPersonalities(List tableNames) throws DataAccessException {
		 if( isCompactDeployment() ){
	        if( isStartup() ){
				return super.getPersonalities(tableNames);
		     }
         }
		else if(isMainDB()){
             return super.getPersonalities(tableNames);
		 }
        try{
			return getPCInfo().getPersonalities(tableNames);
		}catch(DataAccessException dae){
			return super.getPersonalities(tableNames);
		}	
		
	}
	
	@Override
    public List getDominantPersonalities(List tableNames) throws DataAccessException {
		 if( isCompactDeployment() ){
	        if( isStartup() ){
				return super.getDominantPersonalities(tableNames);
		     }
         }
         else if(isMainDB()){
             return super.getDominantPersonalities(tableNames);
		 }
        try{
			return getPCInfo().getDominantPersonalities(tableNames);
		}catch(DataAccessException dae){
			return super.getDominantPersonalities(tableNames);
		}	
	}
	
	 @Override
    public String getDominantTableForPersonality(String personalityName) throws DataAccessException {
		 if( isCompactDeployment() ){
	        if( isStartup() ){
				return super.getDominantTableForPersonality(personalityName);
		     }
         }
         else if (isMainDB()) {
             return super.getDominantTableForPersonality(personalityName);
		 }
        try{
			return getPCInfo().getDominantTableForPersonality(personalityName);
		}catch(DataAccessException dae){
			return super.getDominantTableForPersonality(personalityName);
		}	
   }
	
	 @Override
    public void addPersonalities(String moduleName, DataObject personalityDO) throws DataAccessException {
         // Changes follow the same routing, but the per-user path has no fallback: a
         // DataAccessException from getPCInfo or from the change itself goes to the caller.
         if( isCompactDeployment() ){
        	if( isStartup() ){
				super.addPersonalities(moduleName, personalityDO);
	            return ;
	         }
         }	
        else if (isMainDB()) {
             super.addPersonalities(moduleName, personalityDO);
	         return;
	     }
        // The change goes to the cached object, then the user's entry is invalidated, so the next
        // getPCInfo call builds a fresh PCInfo instead of reusing this instance.
        getPCInfo().addPersonalities(moduleName, personalityDO);
        removePersonalityCacheFor(getUserId());
    }
	
	 @Override
    public List getPersonalityNames(String moduleName) throws DataAccessException {
		 if( isCompactDeployment() ){
	        if( isStartup() ){
				 return super.getPersonalityNames(moduleName);
		     }
         }		 
         else if(isMainDB()){
             return super.getPersonalityNames(moduleName); 
		}
        // Unlike most reads, a per-user failure here goes to the caller rather than falling back.
        return getPCInfo().getPersonalityNames(moduleName);
	}
	
	 @Override
    public boolean removePersonality(String personalityName) throws DataAccessException {
		 if( isCompactDeployment() ){
	        if( isStartup() ){
				 return super.removePersonality(personalityName);
		     }
         }
        else if(isMainDB()){
             return super.removePersonality(personalityName); 
		}
		   	PCInfo pcInfo = getPCInfo();
		boolean removed = pcInfo.removePersonality(personalityName);
		// The cache entry is invalidated only when the per-user copy reports that something was
		// removed.
		if(removed){
		   removePersonalityCacheFor(getUserId());
		}
        return removed;
    }
	
	 @Override
    public void removePersonalityConfiguration(String moduleName) throws DataAccessException {
		 if( isCompactDeployment() ){
	        if( isStartup() ){
			    super.removePersonalityConfiguration(moduleName);
		     }
         }
         else if(isMainDB()){
		   super.removePersonalityConfiguration(moduleName);
		}
		 // Applies the removal to the per-user copy and then invalidates that user's entry.
		 getPCInfo().removePersonalityConfiguration(moduleName);
		 removePersonalityCacheFor(getUserId());
	}
	
	@Override
    public boolean isIndexed(String dominantTableName) throws DataAccessException {
	 if( isCompactDeployment() ){
	        if( isStartup() ){
				return super.isIndexed(dominantTableName);
		     }
         }
         else if(isMainDB()){
             return super.isIndexed(dominantTableName); 
		}                           
	try{
			return getPCInfo().isIndexed(dominantTableName);
		}catch(DataAccessException dae){
			return super.isIndexed(dominantTableName);
		}	
	}
	
	@Override
 public LinkedHashMap getSelectQueryTemplates(String moduleName) throws DataAccessException{
	 if( isCompactDeployment() ){
	        if( isStartup() ){
		        return super.getSelectQueryTemplates(moduleName);
		     }
         }
         else if(isMainDB()){
             return super.getSelectQueryTemplates(moduleName);
		}			                   		
	try{
			return getPCInfo().getSelectQueryTemplates(moduleName);
		}catch(DataAccessException dae){
			return super.getSelectQueryTemplates(moduleName);
		}	
    }
	
	 @Override
    public boolean isPartOfPersonality(String tableName) throws DataAccessException {
		 if( isCompactDeployment() ){
	        if( isStartup() ){
				return super.isPartOfPersonality(tableName);
		     }
         }
         else if(isMainDB()){
             return super.isPartOfPersonality(tableName); 
		}	
	try{
			return getPCInfo().isPartOfPersonality(tableName);
		}catch(DataAccessException dae){
			return super.isPartOfPersonality(tableName);
		}	
        
    }
	
	@Override
   public SelectQuery getSelectQuery(String personalityName) throws DataAccessException {
	   if( isCompactDeployment() ){
	        if( isStartup() ){
			    return super.getSelectQuery(personalityName);
		     }
         }
         else if(isMainDB()){
             return super.getSelectQuery(personalityName); 
		}		                       			
	   try{
			return getPCInfo().getSelectQuery(personalityName);
		}catch(DataAccessException dae){
			return super.getSelectQuery(personalityName);
		}	
    } 
	
	@Override
	 public String getDominantTable(String tableName) throws DataAccessException {
		if( isCompactDeployment() ){
	        if( isStartup() ){
		       return super.getDominantTable(tableName);
		     }
         }
        else if(isMainDB()){
             return super.getDominantTable(tableName); 
		}
		// Falls back to the inherited data when the per-user copy returns null; a
		// DataAccessException from the per-user lookup is not caught here.
		String dominantTableName = getPCInfo().getDominantTable(tableName);
		if(dominantTableName == null) {
		  dominantTableName = super.getDominantTable(tableName);
		}
		return dominantTableName;		
	 }
	
	@Override
   public boolean isFKPartOfPersonality(String foreignKeyName) throws DataAccessException {	
	if( isCompactDeployment() ){
	        if( isStartup() ){
		       return super.isFKPartOfPersonality(foreignKeyName);
		     }
		}
	else if(isMainDB()){
             return super.isFKPartOfPersonality(foreignKeyName); 
		}
	    try{
			return getPCInfo().isFKPartOfPersonality(foreignKeyName);
		}catch(DataAccessException dae){
			return super.isFKPartOfPersonality(foreignKeyName);
		}	
	}
	
	/**
	 * Drops the cached PCInfo of the given user so the next lookup rebuilds it. For userID 42 the
	 * key "42" is invalidated, and a null userID becomes the key "null". Failures are rethrown
	 * unchecked, so callers need not declare DataAccessException.
	 */
	public static void removePersonalityCacheFor(Long userID){   
	  try {
		fgCache = getFgCacheInstance();
      	fgCache.invalidate(String.valueOf(userID));
	  } catch(Exception excp) {
	    throw new RuntimeException(excp);
	  }
    }
	
	@Override
  public List<String> getMandatoryConstituentTables(String personalityName) throws DataAccessException {
	 if( isCompactDeployment() ){
	        if( isStartup() ){
			  return super.getMandatoryConstituentTables(personalityName);
		     }
         }
        else if(isMainDB()){
             return super.getMandatoryConstituentTables(personalityName); 
		}			 
	try{
			return getPCInfo().getMandatoryConstituentTables(personalityName);
		}catch(DataAccessException dae){
			return super.getMandatoryConstituentTables(personalityName);
		}	
  }
	
	@Override
  public  Map<String, String> getFKsForConstituentTables(String personalityName) throws DataAccessException {
  if( isCompactDeployment() ){
	        if( isStartup() ){
			  return super.getFKsForConstituentTables(personalityName);
		     }
         }
    else if(isMainDB()){
             return super.getFKsForConstituentTables(personalityName); 
		}
	try{
			return getPCInfo().getFKsForConstituentTables(personalityName);
		}catch(DataAccessException dae){
			return super.getFKsForConstituentTables(personalityName);
		}	
  }
	
    /**
     * Wraps any failure to read the thread's user id as DataAccessException, so getPCInfo reports
     * it like any other cache error.
     */
    private static  long getUserId() throws DataAccessException{
		try{
			return SASThreadLocal.getUserId();
		}catch(Exception excp){
       throw new DataAccessException(excp);
		}
	}
	
	/**
	 * When true, routing depends only on whether the service has started.
	 */
	private static boolean isCompactDeployment(){
	return SASStartup.IS_COMPACT_DEPLOYMENT;
	}
	
	/**
	 * True until SASDataSource marks the SAS service as started.
	 */
	private static boolean isStartup(){
	return !(SASDataSource.SAS_SERVICE_STARTED);
	}
}
