/*
 * Contract for deciding which tables take part for a login name and which criteria restrict each
 * table; the string criteria default to null.
 */
package com.adventnet.sas.signup;

import com.adventnet.ds.query.Criteria;

import java.util.List;

public interface CriteriaProvider {
	
	Criteria getCriteriaForTable(String lookupName, String tableName) throws Exception;
	
	List<String> getTablesToBeIncluded(String loginName) throws Exception;
	
	default String getStringCriteriaForTable(String lookupName, String tableName) throws Exception{
		return null;
	}
	
	boolean isTableToBeIncluded(String tableName, String loginName) throws Exception;
	
}
