package com.zoho.scheduler;

import java.util.Map;

import org.json.JSONObject;

public class RepetitiveJob extends Job {

	RepetitiveJob(Map<String,Object> map) {
		super(map);
	}

	public RepetitiveJob(long jobID){
		super(jobID);
	}

	public RepetitiveJob(long jobID, String className){
		super(jobID,className);
	}

	/**
	 * Linking the repetition name to be used for the job. 
	 * @param repetitionName Repetition name
	 */
	public void setRepetition(String repetitionName){
		// Stored under SCHEDULE_NAME, the key that getRepetition reads.
		validateString(repetitionName,"repetitionName ");
		valueStore.set("SCHEDULE_NAME",repetitionName);
	}

	/**
	 * Get the repetition name set for the RepetitiveJob
	 * @return String Repetition name
	 */
	public String getRepetition(){
		return (String)valueStore.get("SCHEDULE_NAME");
	}

	@Override
	boolean validateForAdd(){
		// The repetition name must be set before the job can be added.
		if (getRepetition() == null){
			throw new IllegalArgumentException("Repetition Name is not set. This is mandatory for a Repetitive Job");
		}	

		//Set TimeOfExecution if it is not set ,because TimeOfExecution is NA for Repetitive Jobs
		if(getTimeOfExecution() == -1){
			setTimeOfExecution(0);
		}

		return super.validateForAdd();
	}

	void setScheduleID(Long scheduleID){
		valueStore.set("SCHEDULE_ID",scheduleID);
	}

	Long getScheduleID(){
		return (Long)valueStore.get("SCHEDULE_ID");
	}

	@Override 
	public JSONObject toJSON(){
		JSONObject json = super.toJSON();
		// Adds the repetition name to the JSON built by Job.
		json.put("repetitionName",getRepetition());
		return json;
	}
}
