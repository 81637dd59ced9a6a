/*
 * Criteria provider that scopes each table through SASUserScopingEngine, ignoring lookupName, and
 * includes no tables for any login.
 */
package com.adventnet.sas.signup;

import com.adventnet.ds.query.Criteria;
import com.adventnet.sas.ds.SASUserScopingEngine;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class SASCriteriaProvider implements CriteriaProvider{

	@Override
	public Criteria getCriteriaForTable(String lookupName, String tableName) throws Exception {
		return SASUserScopingEngine.scopeCriteria(tableName, null, false);
	}
	
	/**
	 * Records tableName under lookupName in AccountImportExport.loginNameVsCreateTables, creating
	 * the set on first use; a repeated table is kept once by the set.
	 */
	public final void checkAndCreateTable(String lookupName, String tableName){
		HashSet<String> createTables = AccountImportExport.loginNameVsCreateTables.get(lookupName);
		if(Objects.isNull(createTables)){
			createTables = new HashSet<String>();
		}
		createTables.add(tableName);
		AccountImportExport.loginNameVsCreateTables.put(lookupName, createTables);
	}

	@Override
	public List<String> getTablesToBeIncluded(String loginName) throws Exception {
		return Collections.emptyList();
	}

	@Override
	public boolean isTableToBeIncluded(String tableName, String loginName) throws Exception {
		return false;
	}

}
