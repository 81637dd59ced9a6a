/*
 * Generates Postgres DDL by delegating to ISMMigPostgresSQLGenerator and post-processing its
 * output. Create-table and alter-table requests first strip unique keys from the table definition
 * or alter query, unless the table's module is listed in the ukmodules setting. The constructor
 * reads that setting from configuration.properties under app.home into props. The two-argument
 * create-table, alter-table, drop, index and drop-index results then pass through
 * appendUpdateQuery, so each script ends with one tracker UPDATE when appending is on. Failures
 * are logged and rethrown as QueryConstructionException wrapping the cause.
 */
package com.adventnet.sas.upgrade.isu;

import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.sas.util.SASPersistenceUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** This class is used to generate the sql statements for postgres database. */
public class ISMPostgresSQLGenerator extends ISMMigPostgresSQLGenerator
{	
	private static final Logger LOGGER = Logger.getLogger(ISMPostgresSQLGenerator.class.getName());
	/**
	 * Database settings copied from configuration.properties; only the ukmodules entry is read
	 * back in this class.
	 */
	private Properties props = null;
	/**
	 * Lazily built cache of module names that keep their unique keys; null until getUKModules
	 * first runs.
	 */
	private List uk_modules = null;
	/**
	 * When false, appendUpdateQuery only trims the query and collapses doubled semicolons.
	 */
	private boolean append_update_query = true;
	/**
	 * Appended as literal text; the placeholder is not substituted here.
	 */
	private String update_query_template = "UPDATE ISUQueryExecutionTracker SET QUERY_NO = ${querynumber};";
	
	public ISMPostgresSQLGenerator() throws Exception
	{
		this(true);
	}

	public ISMPostgresSQLGenerator(boolean append) throws Exception
	{
	 // $JL-EXC$
		loadProperties();
		// loadProperties catches its own errors, so construction still completes with a partly
		// filled props.
		append_update_query = append;
	}

	/** Strips any existing tracker update from the query and appends a single one at the end. */
	private String appendUpdateQuery(String query) {
		
		query = query.trim();
		// An empty or whitespace-only query is returned as an empty string with no tracker update.
		if (append_update_query && query.length() > 0) {
			int up_len = update_query_template.length();
			int s_index = -1;
			// Every copy of the template is cut out, rescanning after each cut, so input that
			// already carries updates ends with exactly one. Example: "DROP TABLE T" has no
			// trailing ';', gains one, then the template, giving "DROP TABLE T;UPDATE ...;".
			s_index = query.indexOf(update_query_template);
			while(s_index != -1) {
				query = query.substring(0, s_index) + query.substring(s_index + up_len);
				s_index = query.indexOf(update_query_template);
			}
			query = query + (query.charAt(query.length() - 1) != ';' ? ";" : "");
			query = query + update_query_template;
		}
		// Replaces each ";;" pair with a single ';' in one pass, and does so even when appending
		// is off.
		return query.replaceAll(";;", ";");
		
	}

	private List getUKModules() {
		// Built once, so later changes to props are not seen.
		if(uk_modules == null) {
			String ukm = props.getProperty("ukmodules");
			if(ukm == null) {
				uk_modules = new ArrayList();
			} else {
				// The value is split on commas without trimming each entry, so "a, b" yields "a"
				// and " b". The empty default yields a one-element list holding "". Arrays.asList
				// returns a fixed-size list.
				String[] modules = ukm.trim().split(",");
				uk_modules = Arrays.asList(modules);
			}
		}
		return uk_modules;
	}

	private boolean isUKEnabled(String moduleName) {
		// Exact, case-sensitive match against the listed module names.
		return getUKModules().contains(moduleName);
	}

	public String getSQLForCreateTable(TableDefinition tabDefn) throws QueryConstructionException {
		try {
			// The definition object is changed in place before the superclass builds SQL from it;
			// this overload adds no tracker update itself.
			if(!isUKEnabled(tabDefn.getModuleName())) {
				SASPersistenceUtil.checkAndRemoveUniqueKeys(tabDefn);
			}
			return super.getSQLForCreateTable(tabDefn);
		} catch (Exception e) {
			LOGGER.info("Exception occured at ISMPostgresSQLGenerator :" + e);
			throw new QueryConstructionException("", e);
		}
	}

	/**
	 * Wraps only the superclass result with the tracker update; unique keys are not touched in
	 * this overload.
	 */
	public String getSQLForCreateTable(TableDefinition tabDefn, String createTableOptions) throws QueryConstructionException {
		try {
			return appendUpdateQuery(super.getSQLForCreateTable(tabDefn, createTableOptions));
		} catch (Exception e) {
			LOGGER.info("Exception occured at ISMMysqlSQLGenerator :" + e);
			throw new QueryConstructionException("", e);
		}
	}

	public String getSQLForAlterTable(AlterTableQuery alterTableQuery) throws QueryConstructionException
	{
		try{
			String tbname = alterTableQuery.getTableName();
			// The table definition is looked up from metadata by name to find its module. A
			// failure in the lookup or the key removal is wrapped, while the superclass call below
			// sits outside the try and is not re-wrapped.
			TableDefinition tabDefn=MetaDataUtil.getTableDefinitionByName(tbname);
			if(!isUKEnabled(tabDefn.getModuleName())) {
						SASPersistenceUtil.checkAndRemoveUniqueKeys(alterTableQuery);
			}
		} catch (Exception ex ){ throw new QueryConstructionException("",ex);} //$JL-EXC$
		return appendUpdateQuery(super.getSQLForAlterTable(alterTableQuery));
	}
	/** It is used to load the properties for postgres data source.*/
	private Properties loadProperties() {		
		
		Properties properties = new Properties();
		// props is replaced before the file is read, so on any failure the returned object holds
		// only the keys set before the error.
		props = new Properties();
		FileInputStream fis = null;
		
		try { 
			// If app.home is unset, the concatenated path begins with "null", opening fails and
			// the catch returns the empty props.
			fis = new FileInputStream(System.getProperty("app.home") + "/conf/configuration.properties");			
			properties.load(fis);
			
			// db.url and db.drivername have no default; if either is absent,
			// Properties.setProperty gets null and throws, ending the copy early.
			props.setProperty("url",properties.getProperty("db.url"));	            
			props.setProperty("username",properties.getProperty("db.username",""));
			props.setProperty("password",properties.getProperty("db.password",""));				
			props.setProperty("drivername",properties.getProperty("db.drivername"));
			props.setProperty("minsize",properties.getProperty("db.minsize","1"));
			props.setProperty("maxsize",properties.getProperty("db.maxsize","5"));
			props.setProperty("transaction_isolation",properties.getProperty("db.transaction.isolation","TRANSACTION_READ_COMMITTED"));	            
			props.setProperty("additional_properties",properties.getProperty("db.additional.properties",""));
			props.setProperty("port",properties.getProperty("db.port","3306"));
			props.setProperty("schemaname",properties.getProperty("db.schemaname","jbossdb"));				
	        props.setProperty("dbname",properties.getProperty("db.name","mysql"));	            
	        props.setProperty("organizationname",properties.getProperty("db.organizationname","sas.service.example"));	            
            props.setProperty("exceptionsorterclassname",properties.getProperty("db.exception.sorter.classname","com.adventnet.sas.provisioning.db.DBExceptionSorter"));
            props.setProperty("criteriaproviderclassname",properties.getProperty("db.criteria.provider.classname","com.adventnet.sas.signup.SASCriteriaProvider"));
            props.setProperty("run_scheduler_lb",properties.getProperty("db.run.scheduler.lb","true"));
            props.setProperty("scheduler_lb_interval",properties.getProperty("db.scheduler.lb.interval","600"));
            props.setProperty("readonlyslave",properties.getProperty("db.readonly.slave","false"));
            props.setProperty("useRedisForSASThreadLocal",properties.getProperty("db.use.redis.for.sasthreadlocal",""));   
            // With the empty default, isUKEnabled is false for any non-empty module name, so
            // unique keys are stripped from every such table.
            props.setProperty("ukmodules",properties.getProperty("db.ukmodules",""));
            props.setProperty("ignoreMysqlExceptionForAudit",properties.getProperty("db.ignore.mysqlexception.foraudit",""));
            props.setProperty("nonPropagatedTables",properties.getProperty("db.nonpropagated.tables",""));
	        props.setProperty("dbadapter",properties.getProperty("db.adapter",""));
	        props.setProperty("sqlgenerator",properties.getProperty("db.sqlgenerator",""));
			return props;			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while getting db props for creating sql :",e);
			return props;
		}finally{
	    	// Runs whether or not loading succeeded; a close failure is only printed.
	    	if(fis!=null){
	    		try{fis.close();}catch(IOException e){e.printStackTrace();} //$JL-EXC$
			}
	    }
	}
	/** 
     * Constructs the SQL for dropping the given <code>table definition</code>.
     * @return String containing the SQL for dropping the DataObject.
     * @throws QueryConstructionException
     * @throws <code>QueryConstructionException</code> if the given <code>table definition</code>
     * is invalid.
     */
	public String getSQLForDrop(String tableName, boolean cascade) throws QueryConstructionException {
		try {

			// Drop, index and drop-index all follow one pattern: superclass SQL plus one tracker
			// update, with any exception logged and wrapped.
			return appendUpdateQuery(super.getSQLForDrop(tableName,cascade));
		} catch (Exception e) {
			LOGGER.info("Exception occured at ISMMysqlSQLGenerator :" + e);
			throw new QueryConstructionException("", e);
		}
	}
	
	/**
     * Constructs the SQL for adding the index.
     * @return String containing the sql statement for adding index.
     * @throws QueryConstructionException
     * @throws <code>QueryConstructionException</code>
     */
	  public String getSQLForIndex(String tableName, IndexDefinition iDef) throws QueryConstructionException {
    	try {
			return appendUpdateQuery(super.getSQLForIndex(tableName,iDef));
		} catch (Exception e) { 
			LOGGER.info("Exception occured at ISMMysqlSQLGenerator :" + e);
			throw new QueryConstructionException("", e);
		}
    }
    /**
     * Constructs the SQL for dropping the index.
     * @return String containing the sql statement for dropping index.
     * @throws QueryConstructionException
     * @throws <code>QueryConstructionException</code>
     */
	public String getSQLForDropIndex(String tableName, String indexName) throws QueryConstructionException {
    	try {
			return appendUpdateQuery(super.getSQLForDropIndex(tableName,indexName));
		} catch (Exception e) { 
			LOGGER.info("Exception occured at ISMMysqlSQLGenerator :" + e);
			throw new QueryConstructionException("", e); 
		}
    }
}
