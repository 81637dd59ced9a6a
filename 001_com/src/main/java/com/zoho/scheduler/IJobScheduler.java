package com.zoho.scheduler;

import java.util.List;

/**
 * Each method carries a distinct MarshallAnnotation id. Overloads that share a name differ only by
 * parameter types and id. Ids do not follow declaration order.
 */
public interface IJobScheduler
{
	/**
	 * Submits OneTimeJobs which are to be run immediately.
	 * @param job OneTimeJob details
	 * @throws Exception 
	 */
	@MarshallAnnotation(id="j1")
	public void submitOneTimeJob(OneTimeJob job) throws Exception;
	
	/**
	 * Submits RepetitiveJobs which are to be run immediately
	 * @param job RepetitiveJob details
	 * @throws Exception 
	 */
	@MarshallAnnotation(id="j2")
	public void submitRepetitiveJob(RepetitiveJob job) throws Exception;
	
	/**
	 * Submits multiple OneTimeJobs which are to be run immediately.
	 * @param jobs List of OneTimeJob details
	 * @throws Exception 
	 */
	@MarshallAnnotation(id="j3")
	public void submitOneTimeJob(List<OneTimeJob> jobs) throws Exception;
	
	/**
	 * Submits multiple RepetitiveJobs which are to be run immediately
	 * @param jobs List of RepetitiveJob details
	 * @throws Exception 
	 */
	@MarshallAnnotation(id="j4")
	public void submitRepetitiveJob(List<RepetitiveJob> jobs) throws Exception;
	
	@MarshallAnnotation(id="j5")
	public void updateOneTimeJob(OneTimeJob job) throws Exception;
	
	@MarshallAnnotation(id="j6")
	public void updateRepetitiveJob(RepetitiveJob job) throws Exception;
	
	@MarshallAnnotation(id="j7")
	public void delete(long accountId, long jobID) throws Exception;
	
	@MarshallAnnotation(id="j8")
	//Can return null
	public OneTimeJob fetchOneTimeJob(long accountId, long jobID) throws Exception;
	
	@MarshallAnnotation(id="j9")
	//Can return null
	public RepetitiveJob fetchRepetitiveJob(long accountId, long jobID) throws Exception;
	
	@MarshallAnnotation(id="j10")
	//Can return null
	public Job fetchJob(long accountId, long jobID) throws Exception;

	/**
	 * Unlike the other fetchJob overloads, this one finds a job by class name and user rather than
	 * by account. Its id j13 sits between j10 and j11.
	 */
	@MarshallAnnotation(id="j13")
	//Can return null
	public Job fetchJob(String className, long jobID, long userID) throws Exception;
	
	/**
	 * Takes a boxed Long, so a null schemaID can be passed in.
	 */
	@MarshallAnnotation(id="j11")
	public boolean isSchemaJobPresent(Long schemaID) throws Exception;
	
	@MarshallAnnotation(id="j12")
	public void deleteJobsForAccount(long accountID, long userID) throws Exception;
	
	/**
	 * Narrows the account-wide delete above (j12) to the given job ids.
	 */
	@MarshallAnnotation(id="j14")
	public void deleteJobsForAccount(long accountID, List<Long> jobID, long userID) throws Exception;
	
	@MarshallAnnotation(id="j15")
	public void resetScheduleTimeForAllJobs(Repetition schedule) throws Exception;
	
	@MarshallAnnotation(id="j16")
	public void updateJobsCommisionStatusForAccount(long accountID,long userID,Integer status) throws Exception;
	
	@MarshallAnnotation(id="j17")
	public void updateSchemaIDForUser(Long accountID, Long oldSchemaID,Long newSchemaID) throws Exception;
	
	@MarshallAnnotation(id="j18")
	public void updateSchemaID(Long oldSchemaID,Long newSchemaID) throws Exception;
	
	@MarshallAnnotation(id="j19")
	public void updateJobsCommisionStatusForSchema(long schemaID, Integer status) throws Exception;
	
	@MarshallAnnotation(id="j20")
	public void delete(List<Long> jobIDs, long schemaID) throws Exception;
	
	/**
	 * This overload sets commission state with a boolean and a synchronizationID, while its
	 * siblings take an Integer status.
	 */
	@MarshallAnnotation(id="j21")
	public void updateJobsCommisionStatusForSchema(long schemaID, boolean isActive, String synchronizationID) throws Exception;
	
	@MarshallAnnotation(id="j22")
	public void updateJobsCommisionStatusForAccount(long accountID,long userID,List<Long> jobIDS,Integer status) throws Exception;
	
	@MarshallAnnotation(id="j23")
	public void updateJobsCommisionStatusForSchema(long schemaID, List<Long> jobIDs, Integer status) throws Exception;
	
	@MarshallAnnotation(id="j24")
	public void updateRepetitiveJob(List<RepetitiveJob> jobs) throws Exception;
	
	@MarshallAnnotation(id="j25")
	public void updateOneTimeJob(List<OneTimeJob> jobs) throws Exception;
	
	@MarshallAnnotation(id="j26")
	//Can return null
	//jobIDs  is a list of jobIDs of one particular class for a particular user.
	//returns jobs belonging to a user or belonging to the users schema/account provided they were commisioned.
	public List<Job> fetchJob(long schemaID,long userID,List<Long> jobIDs) throws Exception;

	@MarshallAnnotation(id="j27")
	//Can return null
	//returns jobs belonging to a user or belonging to the users schema/account provided they were commisioned.
	public List<Job> fetchJobsForCurrentUser(long schemaID,long userID) throws Exception;
	
	/**
	 * Same name as the single-schema check, but it takes job ids and returns a list of ids instead
	 * of a boolean.
	 */
	@MarshallAnnotation(id="j29")
	public List<Long> isSchemaJobPresent(List<Long> jobIDs, String synchronizationId) throws Exception;

	@MarshallAnnotation(id="j30")
	public void migrateJob(String className, String oldUsrID, String newUsrID) throws Exception;
	
	/**
	 * List form of the boolean and synchronizationID overload (j21).
	 */
	@MarshallAnnotation(id="j31")
	public void updateJobsCommisionStatusForSchema(List<Long> schemaIDs,boolean isActive,String synchronizationId) throws Exception;
	
	@MarshallAnnotation(id="j32")
	public void updateJobsCommisionStatusForAccount(long accountID, long userID, long schemaId, Integer status) throws Exception;
	
	@MarshallAnnotation(id="j33")
	public void updateJobsCommisionStatusForSchema(long accountID, long schemaID,Integer status) throws Exception;
	
	@MarshallAnnotation(id="j34")
	public void updateSchemaIDForUser(Long accountID, Long oldSchemaID,Long newSchemaID,long userID) throws Exception;
	
	@MarshallAnnotation(id="j35")
	public void updateSchemaID(Long oldSchemaID,Long newSchemaID,long accountID) throws Exception;
	
	@MarshallAnnotation(id="j36")
	public void updateAdminStatusForSchemaJob(List<Long> jobIDs,boolean isActive,String synchronizationId) throws Exception;
	
	@MarshallAnnotation(id="j37")
	public void deleteSchemaJob(List<Long> schemaIDs,String synchronizationID) throws Exception;
	
	@MarshallAnnotation(id="j38")
	public void updateSchemaJobRepetition(List<Long> schemaIDs,String scheduleName,String synchronizationID) throws Exception;
	
	@MarshallAnnotation(id="j39")
	public void updateJobsStatusForSchema(long schemaID, Integer status) throws Exception;
	
	@MarshallAnnotation(id="j40")
	public void updateSchemaIDForJobs(Long oldSchemaID,Long newSchemaID) throws Exception;

	@MarshallAnnotation(id="j41")
	public void updateJobsStatusForAccount(long accountID,long userID,Integer status) throws Exception;
	
	@MarshallAnnotation(id="j42")
	public void updateSchemaIDForAccount(Long schemaID, Long oldSchemaID,Long newSchemaID) throws Exception;
	
	/**
	 * The count is scoped by accountID, but the paged fetch below (j44) is scoped by schemaID.
	 */
	@MarshallAnnotation(id="j43")
	public int getJobsCountForCurrentUser(Long accountID, Long userID) throws Exception;
	
	/**
	 * Returns the page of jobs starting at startIndex, holding at most size entries. The total
	 * comes from getJobsCountForCurrentUser.
	 */
	@MarshallAnnotation(id="j44")
	public  List<Job> fetchJobsForCurrentUser(Long schemaID, Long userID, int startIndex, int size) throws Exception;

	@MarshallAnnotation(id="j45")
    public void updateClassName(String currentName, String newName) throws Exception;
	
	
}
