/*
 * Stand-in for the app framework's PCInfo (com.adventnet.persistence.personality.internal), which can't be had.
 */
package com.adventnet.persistence.personality.internal;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Personalities: named groups of tables read and written together around a dominant table. */
public interface PCInfo {

	void initializePersonalityConfiguration(String moduleName, DataObject personalityDO) throws DataAccessException;

	List getConstituentTables(String personalityName) throws DataAccessException;

	List getConstituentTables(List personalityNames) throws DataAccessException;

	List getContainedPersonalities(String tableName) throws DataAccessException;

	List getPersonalities(List tableNames) throws DataAccessException;

	List getDominantPersonalities(List tableNames) throws DataAccessException;

	String getDominantTableForPersonality(String personalityName) throws DataAccessException;

	void addPersonalities(String moduleName, DataObject personalityDO) throws DataAccessException;

	List getPersonalityNames(String moduleName) throws DataAccessException;

	boolean removePersonality(String personalityName) throws DataAccessException;

	void removePersonalityConfiguration(String moduleName) throws DataAccessException;

	boolean isIndexed(String dominantTableName) throws DataAccessException;

	LinkedHashMap getSelectQueryTemplates(String moduleName) throws DataAccessException;

	boolean isPartOfPersonality(String tableName) throws DataAccessException;

	SelectQuery getSelectQuery(String personalityName) throws DataAccessException;

	String getDominantTable(String tableName) throws DataAccessException;

	boolean isFKPartOfPersonality(String foreignKeyName) throws DataAccessException;

	List<String> getMandatoryConstituentTables(String personalityName) throws DataAccessException;

	Map<String, String> getFKsForConstituentTables(String personalityName) throws DataAccessException;
}
