/*
 * Declares how schedules are stored, read and removed. A schedule is either a PeriodicRepetition
 * or a CalendarRepetition, and most calls identify it by name together with an account id and a
 * user id. getScheduleID and getScheduleName convert between that name and a Long schedule id,
 * which getRepetition(Long) takes directly. Other calls move schedules from an old schema id to a
 * new one for a whole schema, an account or a single user. Each method carries a
 * MarshallAnnotation id string.
 */
package com.zoho.scheduler;

import java.util.List;

public interface IRepetitionConfig
{
	@MarshallAnnotation(id="s1")
	public void addPeriodic(PeriodicRepetition rep) throws Exception;
	
	@MarshallAnnotation(id="s2")
	public void addCalendar(CalendarRepetition cal) throws Exception;
	
	@MarshallAnnotation(id="s3")
	public void updatePeriodic(PeriodicRepetition rep) throws Exception;
	
	@MarshallAnnotation(id="s4")
	public void updateCalendar(CalendarRepetition cal) throws Exception;
	
	@MarshallAnnotation(id="s5")
	public void deleteSchedule(String repName, long accountID, long userID) throws Exception;
	
	/**
	 * The typed getters answer null instead of the other subtype, so a caller that does not know
	 * the kind should use getRepetition.
	 */
	@MarshallAnnotation(id="s6")
	//returns PeriodicRepetition corresponding to repName; return null if repName does not correspond to a PeriodicRep
	public PeriodicRepetition getPeriodic(String repName, long accountID, long userID) throws Exception;
	
	@MarshallAnnotation(id="s7")
	//returns CalendarRepetition corresponding to repName; return null if repName does not correspond to a CalendarRep
	public CalendarRepetition getCalendar(String repName, long accountID, long userID) throws Exception;
	
	@MarshallAnnotation(id="s8")
	//returns the actual repetition, cal or rep. 
	public Repetition getRepetition(String repetitionName, long accountID, long userID) throws Exception;
	
	/**
	 * Bulk forms of addPeriodic and addCalendar; they take the same objects as the single-item
	 * calls.
	 */
	@MarshallAnnotation(id="s9")
	public void addPeriodic(List<PeriodicRepetition> reps) throws Exception;
	
	@MarshallAnnotation(id="s10")
	public void addCalendar(List<CalendarRepetition> cals) throws Exception;
	
	@MarshallAnnotation(id="s11")
	//returns the actual repetition, cal or rep. 
	public Repetition getRepetition(Long reptID) throws Exception;
	
	@MarshallAnnotation(id="s12")
	public Long getScheduleID(String repName, long accountID, long userID) throws Exception;
	
	@MarshallAnnotation(id="s13")
	public String getScheduleName(Long repID) throws Exception;
	
	@MarshallAnnotation(id="s14")
	public void deleteSchedulesForAccount(long accountID, long userID) throws Exception;
	
	@MarshallAnnotation(id="s15")
	public void updateSchemaIDForUser(Long accountID,Long oldSchemaID, Long newSchemaID) throws Exception;
	
	@MarshallAnnotation(id="s16")
	public void updateSchemaID(Long oldSchemaID,Long newSchemaID) throws Exception;
	
	/**
	 * Removes several schedules by name within one account and user, the list form of
	 * deleteSchedule(String, long, long).
	 */
	@MarshallAnnotation(id="s17")
	public void deleteSchedule(List<String> repNames,long accountID,long userID) throws Exception;
 	
	@MarshallAnnotation(id="s18")
	public List<Repetition> fetchRepetitionsForCurrentUser(Long schemaID,Long userID) throws Exception;

	@MarshallAnnotation(id="s19")
	public void deleteSchedulesForAccount(long accountID,List<Long> scheduleIDs, long userID) throws Exception;

	@MarshallAnnotation(id="s20")
	public void updateSchemaIDForUser(Long accountID,Long oldSchemaID, Long newSchemaID, long userID) throws Exception;
	
	@MarshallAnnotation(id="s21")
	public void updateSchemaID(Long oldSchemaID,Long newSchemaID, long accountID) throws Exception;
	
	@MarshallAnnotation(id="s22")
	public void updateNewSchemaIDForRepetitions(Long oldSchemaID,Long newSchemaID) throws Exception;	
	
	@MarshallAnnotation(id="s23")
	public void updateNewSchemaIDForAccount(Long accountID, Long oldSchemaID,Long newSchemaID) throws Exception;
	
	/**
	 * Pairs with the paged fetch below: the count tells a caller how many pages of a given size
	 * exist, e.g. 45 schedules at size 20 gives pages starting at 0, 20 and 40.
	 */
	@MarshallAnnotation(id="24")
	public int getRepetitionCountForCurrentUser(Long schemaID, Long userID) throws Exception;
	
	/**
	 * Paged form of fetchRepetitionsForCurrentUser: startIndex is where the page begins and size
	 * is the most entries it returns.
	 */
	@MarshallAnnotation(id="25")
	public List<Repetition> fetchRepetitionsForCurrentUser(Long schemaID, Long userID, int startIndex, int size) throws Exception ;
}
