/*
 * Extends the MySQL SQL generator so that, once a second generator is attached, the DDL for
 * create, alter, drop and index changes is followed by an INSERT into SASLogStatements. That
 * INSERT records the table name, the current database and both generated texts. Create and drop
 * also append ScharTracker inserts or deletes for SCHAR columns to both texts. Statements are
 * chained into one string with semicolons, so the caller must be able to run multi-statement SQL.
 */
package com.adventnet.sas.ds.mysql;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.sas.sqgen.ExtendedSequenceGeneratorRepository;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SASMigMysqlSQLGenerator extends SASMysqlSQLGenerator {

  private static final Logger LOGGER = Logger.getLogger(SASMigMysqlSQLGenerator.class.getName());
  private SQLGenerator coSqlGenerator = null;
  private boolean logDDLs = false;
  private static final String DDL_LOG_TABLE = "SASLogStatements";

  /**
   * Calling this with any value, even null, turns logging on; without the call, appendLogStatement
   * returns every query unchanged.
   */
  public void setCoSqlGenerator(SQLGenerator sql) {
    this.coSqlGenerator = sql;
    this.logDDLs = true;
  }

  /**
   * When logging is off, or the DDL targets the log table itself, the query comes back unchanged,
   * so the log table never logs its own changes.
   */
  public String appendLogStatement(String query, String tableName, String pgQuery){
    if(!logDDLs)
      return query;
    
    if (DDL_LOG_TABLE.equals(tableName)) {
      return query;
    }  
    String Head = "; inSERt iNTo "+ DDL_LOG_TABLE+" (ID,SCHEMANAME,TABLENAME,PGSQLQUERY,MYSQLQUERY) vALUEs ";
    String tail = "'   );";
    int tail_len = tail.length();
    int s_index = -1;
    int end_index = -1;
    // strip log statements already appended to the query
    for(s_index=query.indexOf(Head);s_index!=-1; s_index=query.indexOf(Head)){
      end_index = query.indexOf(tail, s_index);
      if(end_index==-1)
        break;
      query = query.substring(0,s_index)+query.substring(end_index+tail_len);
    }
   
    // Backslash-escapes backslashes and single quotes so both texts can sit inside quoted literals.
    pgQuery = pgQuery.replace("\\", "\\\\").replaceAll("'","\\\\'");
    String mysqlQuery = query.replace("\\", "\\\\").replaceAll("'","\\\\'");

    long nextValue = 0;
    try {
        // Each log row takes its ID from the shared sequence generator; a failure here becomes an
        // unchecked exception, so no DDL is returned without its log row.
        nextValue = Long.parseLong("" + ExtendedSequenceGeneratorRepository.getSequenceGenerator().nextValue());
    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Error ", ex);
      throw new RuntimeException(ex);
    }
    // The schema name is filled in by the server's database() function when the statement runs,
    // not when the text is built.
    query +=Head+ "("+nextValue+",database(),'" + tableName + "','" + pgQuery + "','" + mysqlQuery + tail;
    return query;
  }

  @Override
  public String getSQLForAlterTable(AlterTableQuery alterTableQuery) throws QueryConstructionException {
    String mysqlquery = super.getSQLForAlterTable(alterTableQuery);
    if (coSqlGenerator == null) {
      return mysqlquery;
    }
    String pgQuery = coSqlGenerator.getSQLForAlterTable(alterTableQuery);
    return appendLogStatement(mysqlquery,alterTableQuery.getTableName(),pgQuery );
  }
  
  @Override
  public String getSQLForDrop(String tableName, boolean cascade) throws QueryConstructionException {
   String mysqlquery = super.getSQLForDrop(tableName, cascade);
 
          
   // Drop, create and the index overrides call appendLogStatement even without a co-generator,
   // passing an empty text for the other dialect.
   String pgQuery = coSqlGenerator == null ? "" : coSqlGenerator.getSQLForDrop(tableName, cascade);
   // The ScharTracker delete is appended to both texts, so it runs with the drop whether or not
   // logging is on.
   String scharquery=getScharTrackerDelete(tableName);
   return appendLogStatement(mysqlquery+scharquery,tableName,pgQuery+scharquery);
   
  }
  
  /**
   * Adds one value tuple per column whose type equals SCHAR ignoring case, then drops the trailing
   * comma. Table T with SCHAR columns A and B yields ";Insert into
   * ScharTracker(TABLENAME,COLUMNNAME) values  ('T','A') , ('T','B') ". The result is empty when
   * there are no such columns.
   */
  private String getScharTrackerInsert(TableDefinition tableDef){
      int scharColumncount=0;
      String values="";
      String TABLE_NAME =tableDef.getTableName();
      List<ColumnDefinition> colmnDefs = tableDef.getColumnList();
      Iterator colmnDefsIt = colmnDefs.iterator(); 
       while(colmnDefsIt.hasNext()){
           ColumnDefinition cd = (ColumnDefinition) colmnDefsIt.next();
           if(cd.getDataType().equalsIgnoreCase("SCHAR")){
               scharColumncount++;
               values += " (" + "'" + TABLE_NAME + "'"+","+"'" +cd.getColumnName()+ "'"+") ,";
               
           }
       }
       if(scharColumncount>0){
           return ";Insert into ScharTracker(TABLENAME,COLUMNNAME) values "+values.substring(0,values.length()-1);
       }
       
       return "";
  }
  
  /**
   * The leading semicolon lets this be appended directly after another statement.
   */
  protected String getScharTrackerDelete(String tableName){
    return ";DELETE from ScharTracker where TABLENAME='"+tableName+"'";
  }
  
   @Override
  public String getSQLForCreateTable(TableDefinition tabDefn, String createTableOptions) throws QueryConstructionException {
    String mysqlquery = super.getSQLForCreateTable(tabDefn, createTableOptions);
    
    String pgQuery = coSqlGenerator == null ? "" : coSqlGenerator.getSQLForCreateTable(tabDefn, createTableOptions);
    String schar=getScharTrackerInsert(tabDefn);
    return appendLogStatement(mysqlquery+schar,tabDefn.getTableName() ,pgQuery+schar);
  }
   
   @Override
    public String getSQLForIndex(String tableName, IndexDefinition id) throws QueryConstructionException {
   String mysqlquery = super.getSQLForIndex(tableName,id);
    String pgQuery = coSqlGenerator == null ? "" : coSqlGenerator.getSQLForIndex(tableName,id );
    return appendLogStatement(mysqlquery,tableName ,pgQuery);
    }
    
   @Override
    public String getSQLForDropIndex(String tableName, String indexName) throws QueryConstructionException {
   String mysqlquery = super.getSQLForDropIndex(tableName,indexName);
    String pgQuery = coSqlGenerator == null ? "" : coSqlGenerator.getSQLForDropIndex(tableName, indexName );
     
    return appendLogStatement(mysqlquery,tableName,pgQuery );
    }
}
