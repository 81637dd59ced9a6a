/*
 * Extends the Postgres SQL generator so that per-user scoping is applied before SQL is rendered.
 * Most write and DDL paths first clear the thread-local cache flag. Delete and update criteria are
 * rewritten by SASUserScopingEngine.scopeCriteria, and create or alter drops unique keys when the
 * table's module does not have them enabled. Selects accept only SelectQuery and UnionQuery:
 * unions pass through unscoped, while a select is either scoped and rendered normally or, when
 * marked parallel and within the fetch limit, wrapped in a call to sp_parsel. fillUserDataRange
 * and postamble expose the global and per-user ID limits as a map.
 */
package com.adventnet.sas.ds.postgres;

import com.adventnet.db.adapter.postgres.PostgresSQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.ds.SASUserScopingEngine;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.mickey.api.SQLStringAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SASPGSQLGenerator extends PostgresSQLGenerator
{
	private static final Logger LOGGER = Logger.getLogger(SASPGSQLGenerator.class.getName());
	
	@Override
	public String getSQLForInsert(String tableName, Map values) throws QueryConstructionException{
		try {
			// A failure to clear the cache flag is wrapped with an empty message and no SQL is
			// built.
			SASThreadLocal.setThreadLocalForCache(false);
		}
		catch(Exception ex) {
			throw new QueryConstructionException("",ex);
		}
		return super.getSQLForInsert(tableName, values); 
	}

	@Override
	public String getSQLForSelect(Query query) throws QueryConstructionException {
		try{
			// Union queries go to the parent unscoped; any other non-select query type is
			// rejected.
			if(!(query instanceof SelectQuery)) {
				if(!(query instanceof UnionQuery)) {
					LOGGER.log(Level.SEVERE, "This type of query in not supported in SAS {0}", new Object[]{query});
					throw new QueryConstructionException("SAS does not support other types of query ");
				}
				else {
					return super.getSQLForSelect(query);
				}
			}
			SelectQuery sq = (SelectQuery) query;
			// The parallel form is used only when the query asks for it and checkMaxFetchLimit
			// allows it; otherwise the query is scoped and the parent renders that same query
			// object.
			if(sq.isParallelSelect() && checkMaxFetchLimit(sq)){
				return getSQLForParallelSelect(sq);
			}
			else{
				scopeSelectQuery((SelectQuery)query, false);
			}
		}
		catch(Exception ex)
		{
            throw new QueryConstructionException("",ex);
		}
		return super.getSQLForSelect(query);
	}
	
	/**
	 * Same routing as the single-argument form, but it calls the scoping engine directly with true
	 * for the user-range flag and passes columnsWithPstmt to the parent.
	 */
	@Override
	public String getSQLForSelect(Query query, List<Object[]> columnsWithPstmt) throws QueryConstructionException {
		try{
			if(!(query instanceof SelectQuery)){
		        if(!(query instanceof UnionQuery)) {
		        	LOGGER.log(Level.SEVERE, "This type of query in not supported in SAS {0}", new Object[]{query});
		        	throw new QueryConstructionException("SAS does not support other types of query ");
		        }
		        else {
		        	return super.getSQLForSelect(query, columnsWithPstmt);
		        }
		  }
		  SelectQuery sq = (SelectQuery) query;
		  if(sq.isParallelSelect() && checkMaxFetchLimit(sq)){
	        return getSQLForParallelSelect(sq);
		  }
		  else{
	        SASUserScopingEngine.scopeSelectQuery((SelectQuery)query,true);
		  }
		}
	    catch(Exception ex)
	    {
		    throw new QueryConstructionException("",ex);
	    }
		return super.getSQLForSelect(query, columnsWithPstmt);
   }
	
	/**
	 * Returns false only when a range with a positive start ends past 5000, e.g. start 4900 with
	 * 200 rows gives 5100, so a normal scoped query is used instead; a start of 0 passes at any
	 * size.
	 */
	private boolean checkMaxFetchLimit(SelectQuery sq){
		if(sq.getRange()!=null && sq.getRange().getStartIndex()>0 && (sq.getRange().getStartIndex() + sq.getRange().getNumberOfObjects())> 5000){
			LOGGER.info("The fetch limit in the select query exceeds 5000. So reverting back to normal query");
			return false;						
		}
		return true;
	}
	
	/**
	 * Any select column with a non-zero function code marks the query as aggregate.
	 */
	private boolean containsAggregateColumns(SelectQuery query) throws Exception{
		for(Column col : query.getSelectColumns()){
			if(col.getFunction()!=0)
				return true;
		}
		return false;
	}
	/**
	 * Collects the names of non-derived tables, recursing into derived tables and derived columns
	 * whose subquery is a SelectQuery; duplicates are kept.
	 */
	private void getTableListForScoping(List<String> tableList,SelectQuery query) throws Exception{
		for(Table t : query.getTableList()){
			if(!(t instanceof DerivedTable)){
				tableList.add(t.getTableName());
			}
		}
		if(query.containsSubQuery()){
		
			for(Object dtobj :  query.getDerivedTables()){
				DerivedTable dt = (DerivedTable)dtobj;
					if(dt.getSubQuery() instanceof SelectQuery){
					getTableListForScoping(tableList, (SelectQuery)dt.getSubQuery());
				}
			}
			for(Object dtobj :  query.getDerivedColumns()){
				DerivedColumn dc = (DerivedColumn)dtobj;
					if(dc.getSubQuery() instanceof SelectQuery){
					getTableListForScoping(tableList, (SelectQuery)dc.getSubQuery());
				}
			}
		}
	}
	
	/**
	 * For a template table, returns the name from tableList whose definition matches ignoring
	 * case, i.e. the instance actually queried; otherwise returns the definition's own name.
	 */
	private String getInstanceNameForParallelQuery(List<String> tableList, ColumnDefinition cd) throws Exception{
		if(MetaDataUtil.getTableDefinitionByName(cd.getTableName()).isTemplate()){
			for(String tableName : tableList){
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
				if(td!=null && td.getTableName().equalsIgnoreCase(cd.getTableName())){
					return tableName;
				}
			}
		}
		return cd.getTableName();
	}
	
	
	/**
	 * Position of the first select column whose name matches the scope column; 0 when none
	 * matches, the same as a match in the first position.
	 */
	private int getSelectIndex(List<Column> cols, ColumnDefinition cd) throws Exception{
		int index=0;
		for(Column col : cols){
			if( cd.getColumnName().equalsIgnoreCase(col.getColumnName())){
				return index;
			}
			index++;
		}
		return 0;
	}
	private String getSQLForParallelSelect(SelectQuery query) throws QueryConstructionException{
		StringBuffer queryString = new StringBuffer();
		try{
			boolean containsAgg = containsAggregateColumns(query);
			// Scoping runs before anything else; a negative worker count then falls back to the
			// parent rendering of the scoped query.
			SASUserScopingEngine.scopeParallelSelectQuery(query);
		
			if(query.getParallelWorkers()<0)
				return super.getSQLForSelect(query);
			List<String> tableList = new ArrayList<String>();
			Range queryRange = query.getRange();
			int startIndex = -1;
			int fetchlimit = 5000;
			getTableListForScoping(tableList,query);
			
			// The scope column is looked up from every collected table, including those inside
			// subqueries.
			ColumnDefinition cd = SASUserScopingEngine.getScopeColumn(tableList);
			
			if(cd==null){
				LOGGER.severe("Column Definition can't be empty. Error while forming parallel select query");
				throw new QueryConstructionException("Column Definition can't be empty. Error while forming parallel select query");
			}
			// With start 20 and 30 rows, fetchlimit and startIndex are both 50; with start 0,
			// fetchlimit is 30 and startIndex stays -1. With no range, the query gets
			// Range(0,5000) and fetchlimit stays 5000.
			if (queryRange != null) {
				if (queryRange.getStartIndex() > 0) {
					fetchlimit = queryRange.getStartIndex()
							+ queryRange.getNumberOfObjects();
					startIndex = fetchlimit;
				} else {
					fetchlimit = queryRange.getNumberOfObjects();
				}
			}
			else{
				LOGGER.warning("Setting the max limit for the query " + query + " as 5000");
				query.setRange(new Range(0,5000));
			}
			
			// Builds
			// sp_parsel('<sql>','<user>','<table>','<column>','<workers>','<limit>','<index>','<start>','<range>','<agg>')
			// AS (...); every argument is a quoted literal in this fixed order.
			queryString.append("select * from sp_parsel(");
			
			queryString.append("'"); 
			// The inner SQL comes from the parent's renderer, not this class's override, so it is
			// not routed or scoped again; its quotes are doubled to fit the literal.
			queryString.append(super.getSQLForSelect(query).replaceAll("'","''"));
			queryString.append("','");
			queryString.append(SASThreadLocal.getUserId());
			queryString.append("','");
			queryString.append(getInstanceNameForParallelQuery(tableList,cd));
			queryString.append("','");
			queryString.append(cd.getColumnName());
			queryString.append("','");
			queryString.append(query.getParallelWorkers());
			queryString.append("','");
			// A fetch limit below 100 is raised to 100, e.g. 30 becomes 100.
			queryString.append( fetchlimit<100 ? "100": fetchlimit);
			queryString.append("','");
			queryString.append( !containsAgg ? getSelectIndex(query.getSelectColumns(),cd):0);
			queryString.append("','");
			queryString.append(startIndex);
			queryString.append("','");
			// Rendering the range against an empty query yields just the range fragment.
			queryString.append(SQLStringAPI.getInstance().getSQLForSelectWithRange("", query.getRange()));
			queryString.append("','");
			queryString.append(containsAgg?"1":"0");
			queryString.append("')");
			queryString.append(" AS (");
			// The column definition list is a single bigint COUNT_COL for aggregate queries,
			// otherwise one typed entry per select column.
			queryString.append(containsAgg ? "COUNT_COL bigint" : getSelectColumnListWithDataType(query.getSelectColumns()));
			queryString.append(")");
		}catch(Exception exp){
			// This also wraps the exception thrown when the scope column is missing, so callers
			// always see the outer message.
			exp.printStackTrace();
			throw new QueryConstructionException("Exception occured while forming parallel select query",exp);
		}
		return queryString.toString();
	}
	/**
	 * Repeated aliases get a suffix from their occurrence count, e.g. a, b, a, a become "a", "b",
	 * "a1", "a2"; CITEXT types are declared as text.
	 */
	private String getSelectColumnListWithDataType(List<Column> selectCols) throws Exception{
		StringBuffer buff= new StringBuffer("");
		Map<String,Integer> ColumnNameVsCount = new HashMap<String,Integer>();
		for(Column col : selectCols){
			buff.append(buff.length()>0?",":"");
			if(ColumnNameVsCount.containsKey(col.getColumnAlias())){
              ColumnNameVsCount.put(col.getColumnAlias(), ColumnNameVsCount.get(col.getColumnAlias())+1);
			}else{
			  ColumnNameVsCount.put(col.getColumnAlias(), 0);
			}
			buff.append(" \""+col.getColumnAlias()+ (ColumnNameVsCount.get(col.getColumnAlias())>0 ? ColumnNameVsCount.get(col.getColumnAlias()).toString() : "")+"\" ");
			String dbType = getDBDataType(col.getDefinition());
			if(dbType!=null && dbType.equalsIgnoreCase("CITEXT"))
			{
				dbType= "text";
			}
			buff.append(dbType);
		}
		return buff.toString();
	}
        /**
         * Logs the query and its subquery flag at FINER, then delegates with the given range flag.
         */
        private static void scopeSelectQuery(SelectQuery sq,boolean useCnstForUserRange) throws Exception{
			LOGGER.log(Level.FINER, "Query for scoping ---> {0}", new Object[]{sq});
			LOGGER.log(Level.FINER, "Query for scoping ---> {0}", new Object[]{sq.containsSubQuery()});
                        SASUserScopingEngine.scopeSelectQuery(sq,useCnstForUserRange);
        }

    @Override
    public String getSQLForAlterTable(AlterTableQuery alterTableQuery) throws QueryConstructionException {
        try{
            SASThreadLocal.setThreadLocalForCache(false);
            String tbname = alterTableQuery.getTableName();
            // The module comes from the table's metadata definition and decides whether unique
            // keys are removed from the alter query before it is rendered.
            String moduleName = MetaDataUtil.getTableDefinitionByName(tbname).getModuleName();
            if(!SASUserScopingEngine.isUKEnabled(moduleName)) {
                SASPersistenceUtil.checkAndRemoveUniqueKeys(alterTableQuery);
            }
        }
        catch(Exception ex) {
            throw new QueryConstructionException("", ex);
        }
        return super.getSQLForAlterTable(alterTableQuery);
    }

    public String getSQLForDelete(String tableName, Criteria criteria) throws QueryConstructionException {
        try{
            SASThreadLocal.setThreadLocalForCache(false);
            // A null table name skips scoping; otherwise the scoped criteria replaces the caller's
            // criteria before rendering.
            if(tableName != null){
                criteria = SASUserScopingEngine.scopeCriteria(tableName,criteria,false);
            }
        }
        catch(Exception ex){
            throw new QueryConstructionException("",ex);
        }
        return super.getSQLForDelete(tableName,criteria);
    }

    /**
     * This variant neither clears the cache flag nor scopes; it passes straight to the parent.
     */
    public String getSQLForDelete(DeleteQuery deleteQuery) throws QueryConstructionException {
        return super.getSQLForDelete(deleteQuery);
    }

    public String getSQLForUpdate( String tableName, Map newValues, Criteria criteria) throws QueryConstructionException {
        try{
            SASThreadLocal.setThreadLocalForCache(false);
            // Same scoping as the delete path, applied to the update's criteria.
            if(tableName != null){
                criteria = SASUserScopingEngine.scopeCriteria(tableName,criteria,false);
            }
        }
        catch(Exception ex){
            throw new QueryConstructionException("",ex);
        }
        return super.getSQLForUpdate(tableName,newValues,criteria);
    }

    public String getSQLForUpdate(String tableName, Map newValues, Criteria criteria, List updateViewList) throws QueryConstructionException {
        try{
            SASThreadLocal.setThreadLocalForCache(false);
            // Same as the three-argument update; the view list goes to the parent untouched.
            if(tableName != null){
                criteria = SASUserScopingEngine.scopeCriteria(tableName,criteria,false);
            }
        }
        catch(Exception ex){
            throw new QueryConstructionException("",ex);
        }

        return super.getSQLForUpdate(tableName,newValues,criteria,updateViewList);
    }

    public String getSQLForDrop(String tableName, boolean cascadeConstraints) throws QueryConstructionException {
        try{
            // Drop only clears the cache flag; no scoping applies.
            SASThreadLocal.setThreadLocalForCache(false);
        }
        catch(Exception ex){
            throw new QueryConstructionException("",ex);
        }
        return super.getSQLForDrop(tableName,cascadeConstraints);
    }

    public String getSQLForLock(List tableNames) throws QueryConstructionException {
        try{
            // Locking only clears the cache flag before delegating.
            SASThreadLocal.setThreadLocalForCache(false);
        }
        catch(Exception ex){
            throw new QueryConstructionException("",ex);
        }
        return super.getSQLForLock(tableNames);
    }

    public String getSQLForLock(String tableNames) throws QueryConstructionException {
        try{
            // Same as the list form, for a table names string.
            SASThreadLocal.setThreadLocalForCache(false);
        }
        catch(Exception ex){
            throw new QueryConstructionException("",ex);
        }
        return super.getSQLForLock(tableNames);
    }

    public String getSQLForCreateTable(TableDefinition tabDefn) throws QueryConstructionException {
        try{
            SASThreadLocal.setThreadLocalForCache(false);
            String moduleName = tabDefn.getModuleName();
            // Unique keys are removed from the definition itself when the module does not enable
            // them, before the parent renders it.
            if(!SASUserScopingEngine.isUKEnabled(moduleName)) {
                SASPersistenceUtil.checkAndRemoveUniqueKeys(tabDefn);
            }
        }
        catch(Exception ex){
            throw new QueryConstructionException("",ex);
        }
        return super.getSQLForCreateTable(tabDefn);
    }

    public String getSQLForCreateTable(TableDefinition tabDefn, String createTableOptions) throws QueryConstructionException {
        try{
            SASThreadLocal.setThreadLocalForCache(false);
            String moduleName = tabDefn.getModuleName();
            // Same unique-key handling as the single-argument create.
            if(!SASUserScopingEngine.isUKEnabled(moduleName)) {
                SASPersistenceUtil.checkAndRemoveUniqueKeys(tabDefn);
            }
        }
        catch(Exception ex){
            throw new QueryConstructionException("",ex);
        }
        return super.getSQLForCreateTable(tabDefn,createTableOptions);
    }
    
  public void fillUserDataRange(Map keyVsValues) throws QueryConstructionException {  
        try {
            // A null map is rejected; this error, like any other, is logged at SEVERE and rethrown
            // as QueryConstructionException.
            if(keyVsValues == null) {
                throw new Exception("Map passed tp fillUserDataRange method is null. Please check");
            }
            Long userId = SASThreadLocal.getUserId();
            // getLimits(null) gives the global range and getLimits(userId) the current user's;
            // index 0 is the start and index 1 the end.
            Long[] lGlobal = SASUserScopingEngine.getLimits(null);
            Long[] lUser = SASUserScopingEngine.getLimits(userId);
            
            keyVsValues.put("global_start_id",lGlobal[0]);
            keyVsValues.put("global_end_id",lGlobal[1]);
            keyVsValues.put("sas_start_id",lUser[0]);
            keyVsValues.put("sas_end_id",lUser[1]);
            
        } catch (Exception ex) {
             String msg = "Exception occured while fillUserDataRange. Results returned will not be correct";
             LOGGER.log(Level.SEVERE, msg, ex);
             throw new QueryConstructionException(msg,ex);
        }
	LOGGER.fine( "keyVsValues ---> "+ keyVsValues);
    }
    
    public Map postamble(List<String> tableNames) throws QueryConstructionException {
        
        Map map = new HashMap();
        try {
            // The result always holds the four range keys; scopeColumn is added only when a scope
            // column is found for the tables.
            ColumnDefinition cd = SASUserScopingEngine.getScopeColumn(tableNames);
            fillUserDataRange(map);
            if (cd != null) {
                map.put("scopeColumn",cd);
            }
        }
         catch (Exception ex) {
            throw new QueryConstructionException("Problem in postamble ", ex);
        }
        return map;
    }
}
