/*
 * Stand-in for the app framework's LocalPCInfo (com.adventnet.persistence.personality.internal), which can't be had.
 */
package com.adventnet.persistence.personality.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Personalities held in memory, read from rows of the tables Personality (PERSONALITYNAME,
 * DOMINANTTABLE, MODULENAME) and ConstituentTable (PERSONALITYNAME, TABLENAME, MANDATORY).
 */
public class LocalPCInfo implements PCInfo {

	private final Map<String, String> dominantTable = new ConcurrentHashMap<>();
	private final Map<String, String> moduleOf = new ConcurrentHashMap<>();
	private final Map<String, List<String>> constituents = new ConcurrentHashMap<>();
	private final Map<String, List<String>> mandatory = new ConcurrentHashMap<>();

	@Override
	public void initializePersonalityConfiguration(String moduleName, DataObject personalityDO) throws DataAccessException {
		if (personalityDO != null) {
			addPersonalities(moduleName, personalityDO);
		}
	}

	@Override
	public void addPersonalities(String moduleName, DataObject personalityDO) throws DataAccessException {
		for (Iterator<Row> it = personalityDO.getRows("Personality"); it.hasNext();) {
			Row r = it.next();
			String name = (String) r.get("PERSONALITYNAME");
			dominantTable.put(name, (String) r.get("DOMINANTTABLE"));
			moduleOf.put(name, moduleName);
		}
		for (Iterator<Row> it = personalityDO.getRows("ConstituentTable"); it.hasNext();) {
			Row r = it.next();
			String name = (String) r.get("PERSONALITYNAME");
			constituents.computeIfAbsent(name, k -> new ArrayList<>()).add((String) r.get("TABLENAME"));
			if (Boolean.TRUE.equals(r.get("MANDATORY"))) {
				mandatory.computeIfAbsent(name, k -> new ArrayList<>()).add((String) r.get("TABLENAME"));
			}
		}
	}

	@Override
	public List getConstituentTables(String personalityName) throws DataAccessException {
		return new ArrayList<>(constituents.getOrDefault(personalityName, new ArrayList<>()));
	}

	@Override
	public List getConstituentTables(List personalityNames) throws DataAccessException {
		List<String> l = new ArrayList<>();
		for (Object p : personalityNames) {
			l.addAll(getConstituentTables((String) p));
		}
		return l;
	}

	@Override
	public List getContainedPersonalities(String tableName) throws DataAccessException {
		List<String> l = new ArrayList<>();
		constituents.forEach((p, tables) -> {
			if (tables.contains(tableName)) {
				l.add(p);
			}
		});
		return l;
	}

	@Override
	public List getPersonalities(List tableNames) throws DataAccessException {
		List<String> l = new ArrayList<>();
		for (Object t : tableNames) {
			for (Object p : getContainedPersonalities((String) t)) {
				if (!l.contains(p)) {
					l.add((String) p);
				}
			}
		}
		return l;
	}

	@Override
	public List getDominantPersonalities(List tableNames) throws DataAccessException {
		List<String> l = new ArrayList<>();
		dominantTable.forEach((p, t) -> {
			if (tableNames.contains(t)) {
				l.add(p);
			}
		});
		return l;
	}

	@Override
	public String getDominantTableForPersonality(String personalityName) throws DataAccessException {
		return dominantTable.get(personalityName);
	}

	@Override
	public List getPersonalityNames(String moduleName) throws DataAccessException {
		List<String> l = new ArrayList<>();
		moduleOf.forEach((p, m) -> {
			if (m != null && m.equals(moduleName)) {
				l.add(p);
			}
		});
		return l;
	}

	@Override
	public boolean removePersonality(String personalityName) throws DataAccessException {
		constituents.remove(personalityName);
		mandatory.remove(personalityName);
		moduleOf.remove(personalityName);
		return dominantTable.remove(personalityName) != null;
	}

	@Override
	public void removePersonalityConfiguration(String moduleName) throws DataAccessException {
		for (Object p : getPersonalityNames(moduleName)) {
			removePersonality((String) p);
		}
	}

	@Override
	public boolean isIndexed(String dominantTableName) throws DataAccessException {
		return false;
	}

	@Override
	public LinkedHashMap getSelectQueryTemplates(String moduleName) throws DataAccessException {
		LinkedHashMap<String, SelectQuery> m = new LinkedHashMap<>();
		for (Object p : getPersonalityNames(moduleName)) {
			m.put((String) p, getSelectQuery((String) p));
		}
		return m;
	}

	@Override
	public boolean isPartOfPersonality(String tableName) throws DataAccessException {
		return !getContainedPersonalities(tableName).isEmpty();
	}

	@Override
	public SelectQuery getSelectQuery(String personalityName) throws DataAccessException {
		String dominant = dominantTable.get(personalityName);
		if (dominant == null) {
			return null;
		}
		SelectQuery sq = new SelectQueryImpl(new Table(dominant));
		sq.addSelectColumn(new Column(dominant, "*"));
		return sq;
	}

	@Override
	public String getDominantTable(String tableName) throws DataAccessException {
		for (Object p : getContainedPersonalities(tableName)) {
			return dominantTable.get(p);
		}
		return null;
	}

	@Override
	public boolean isFKPartOfPersonality(String foreignKeyName) throws DataAccessException {
		return false;
	}

	@Override
	public List<String> getMandatoryConstituentTables(String personalityName) throws DataAccessException {
		return new ArrayList<>(mandatory.getOrDefault(personalityName, new ArrayList<>()));
	}

	@Override
	public Map<String, String> getFKsForConstituentTables(String personalityName) throws DataAccessException {
		return new LinkedHashMap<>();
	}
}
