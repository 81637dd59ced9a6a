/*
 * Wraps the Postgres DDL generator so that each ALTER, DROP, CREATE TABLE, CREATE INDEX and DROP
 * INDEX statement it builds is followed by an INSERT into the SASLogStatements table. That INSERT
 * records the statement built here next to the one a second generator builds for the same input;
 * until setCoSqlGenerator supplies that generator, the second text is an empty string. Each
 * override calls the parent, asks the second generator, adds the text of the two schar tracker
 * hooks, and passes the result to appendLogStatement. appendLogStatement strips earlier log
 * inserts, escapes quotes and draws a fresh ID from the shared sequence generator.
 */
package com.adventnet.sas.ds.postgres;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.sas.sqgen.ExtendedSequenceGeneratorRepository;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SASMigPGSQLGenerator extends SASPGSQLGenerator {

	private static final Logger LOGGER = Logger.getLogger(SASMigPGSQLGenerator.class.getName());

    private SQLGenerator coSqlGenerator = null;
    private boolean logDDLs = false;

    /**
     * Besides naming the insert target, this guards against recursion: DDL on the log table itself
     * is returned without a log row.
     */
    private static final String DDL_LOG_TABLE = "SASLogStatements";

    public void setCoSqlGenerator(SQLGenerator sql) {
	coSqlGenerator = sql;
	logDDLs = true;
    }

    /**
     * Appends an Insert statement to the pgSqlQuery.
     * There are scenarios where a preceding query may be an insert applicable for mysql only.
     * In such a case skip that part, 
     * ex:
     * Insert into foo (col) VALUES('xyz');
     *
     * alter table foo ..........';
     *
     * So in this case the previous Insert statement applicable for the mysql database should be skipped. Handling the logic for that here.
     */
    public String appendLogStatement(String pgSqlQuery, String tableName, String mysqlQuery) {
	String query = pgSqlQuery;
	if(DDL_LOG_TABLE.equals( tableName)) {
	    return query;
	}

	// Matched case-sensitively by indexOf, so only log inserts built by this method are found and
	// removed.
	String Head = "; inSERt iNTo "+ DDL_LOG_TABLE +" (ID,SCHEMANAME,TABLENAME,PGSQLQUERY,MYSQLQUERY) vALUEs ";
	String tail = "'   );";
	int tail_len = tail.length();

	int s_index = -1;
	int end_index = -1;

	// Each earlier log insert is cut out from head through tail, e.g. "A; inSERt ...'   );B"
	// becomes "AB"; a head with no closing tail stops the loop and stays in the text.
	s_index = query.indexOf( Head );
	while( s_index != -1) {
	    end_index = query.indexOf( tail, s_index);
	    if( end_index == -1 ) {
		break ;
	    }

	    query = query.substring( 0,s_index) + query.substring( end_index + tail_len );
	    s_index = query.indexOf( Head );
	}

	// Quotes are doubled so the statement fits inside an SQL string literal; it is taken after
	// stripping, so the logged copy holds no nested log insert.
	String pgquery = query.replaceAll("'", "''");

	long nextValue = 0;

	try {
	   // A failure to get an ID is rethrown unchecked, so no statement is returned without its log
	   // row.
	   nextValue = Long.parseLong(""+ExtendedSequenceGeneratorRepository.getSequenceGenerator().nextValue());
	}
	catch(Exception ex) {
	    LOGGER.log(Level.SEVERE, "Error ", ex);
	    throw new RuntimeException(ex);
	}

	// replaceAll needs a non-null value; the overrides pass "" when no second generator is set.
	mysqlQuery = mysqlQuery.replaceAll("'", "''");

	// Result is the stripped DDL plus exactly one log insert, e.g. ID 42 on table Foo gives "...;
	// inSERt iNTo SASLogStatements (...) vALUEs (42,current_schema(),'Foo','<pg>','<other>'   );".
	query += Head + "(" + nextValue+ ",current_schema(),'" + tableName + "','" + pgquery + "','"+ mysqlQuery + tail;

	return query;
    }

    public String getSQLForAlterTable(AlterTableQuery alterTableQuery) throws QueryConstructionException {
	String pgquery = super.getSQLForAlterTable( alterTableQuery);

	String mysqlQuery = coSqlGenerator!=null? coSqlGenerator.getSQLForAlterTable(alterTableQuery):"";

	return appendLogStatement(pgquery, alterTableQuery.getTableName(), mysqlQuery);
    }

    /**
     * Adds the schar tracker delete statement to the drop query.
     */
    public String getSQLForDrop(String tableName, boolean cascade) throws QueryConstructionException {
    	String pgquery = super.getSQLForDrop( tableName, cascade); 
    	String mysqlQuery = coSqlGenerator!=null? coSqlGenerator.getSQLForDrop( tableName, cascade) :"";
    	// The tracker text is added to both logged statements, not just the executed one.
    	String scharquery = getScharTrackerDelete(tableName);
	return appendLogStatement( pgquery+scharquery, tableName, mysqlQuery+scharquery );
    }
    
    /**
     * Hook for extra SQL appended after CREATE TABLE; returns nothing here, and subclasses may
     * override it.
     */
    protected String getScharTrackerInsert(TableDefinition tableDef) {
    	return "";
    }
    
    /**
     * Hook for extra SQL appended after DROP; returns nothing here.
     */
    protected String getScharTrackerDelete(String tableName) {
    	return "";
    }

    public String getSQLForCreateTable(TableDefinition tabDefn, String createTableOptions) throws QueryConstructionException {
	String pgquery = super.getSQLForCreateTable(tabDefn, createTableOptions);
	String mysqlQuery = coSqlGenerator!=null? coSqlGenerator.getSQLForCreateTable(tabDefn, createTableOptions):"";
	String schar = getScharTrackerInsert(tabDefn);
	return appendLogStatement( pgquery+schar, tabDefn.getTableName(), mysqlQuery+schar );
    }

    public String getSQLForIndex(String tableName, IndexDefinition id) throws QueryConstructionException {
	String pgquery = super.getSQLForIndex(tableName, id);
	String mysqlQuery = coSqlGenerator!=null? coSqlGenerator.getSQLForIndex(tableName, id):"";
	return appendLogStatement(pgquery, tableName, mysqlQuery);
    }

    public String getSQLForDropIndex(String tableName, String indexName) throws QueryConstructionException {
	String pgquery = super.getSQLForDropIndex( tableName, indexName);
	String mysqlQuery = coSqlGenerator!=null? coSqlGenerator.getSQLForDropIndex(tableName, indexName):"";
	return appendLogStatement(pgquery, tableName, mysqlQuery);
    }

}
