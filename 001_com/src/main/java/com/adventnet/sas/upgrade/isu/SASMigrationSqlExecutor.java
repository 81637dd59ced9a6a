package com.adventnet.sas.upgrade.isu;

import com.adventnet.persistence.MigrationSqlExecutor;
import com.adventnet.sas.ds.SASDataSource;
import com.adventnet.sas.util.DBUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;

public class SASMigrationSqlExecutor {
    private static final Logger LOGGER = Logger.getLogger(SASMigrationSqlExecutor.class.getName());
    /**
     * Parsed file contents are cached, one per database type. Once set, getSqlFileBuffer returns
     * them for every later call, whatever file path is passed.
     */
    public static StringBuilder parsedSqlFileBuffer =null;
    public static StringBuilder parsedPostgresFileBuffer =null;
    /**
     * Method to get the queries from the sql file and to parse sqls according to the db type
     * @param sqlFileStr
     * @return buffer of query
     * @throws Exception
     */
    private static StringBuilder getQueries(String sqlFileStr) throws Exception {
        String DBType=SASDataSource.getUserDBType();
        // Only MYSQL and POSTGRES sections are supported. Any other type fails before the file is
        // opened.
        if(!"POSTGRES".equals(DBType) && !"MYSQL".equals(DBType)) {
            throw new Exception("Invalid DBType("+ DBType +") => expected(MYSQL|POSTGRES)");
        }
        LOGGER.info("DBType : "+ DBType);
        StringBuilder queryBuf = new StringBuilder();
        String line = null;
        BufferedReader reader = null;
        InputStream in = null;
        try {
            in = new FileInputStream(new File(sqlFileStr));
            reader=new BufferedReader(new InputStreamReader(in));
            line = null;
            boolean start=false, end=false;
            // Keeps the trimmed lines between the first '<TYPE>' line and the next '</TYPE>' line,
            // and the tags must stand alone on their line. Lines outside the block, and any later
            // block, are ignored. Blank lines inside it are kept.
            while ( (line = reader.readLine()) != null) {
                line = line.trim();
                if (start == false) {
                    if((line).equals("<"+DBType+">")){
                        start=true;
                    }
                         //continue reading 
                }
                else {
                    if((line).equals("</"+DBType+">")){
                        end=true;
                        break;
                    }
                    else {
                // continue reading...Add it to the buffer.
                queryBuf.append(line+"\n");
                    }
                }
            }
            // Reaching end of file without the closing tag is an error, including when the opening
            // tag never appears.
            if ( (end == false) ) {
                throw  new Exception("Check the file :"+sqlFileStr+", <"+DBType+"> ... </"+ DBType +"> is missing !!");
            }
            return queryBuf;
        }
        finally {
            if (reader != null) {
                reader.close();
            } 
            if (in != null) {
                in.close();
            }
        }
    }
    
    private static void truncateSASLogStatements(int startpoint) throws Exception{
    	 // For a start point from 1 to 9999999 the log table is left alone. Only 0 or below, or
    	 // 10000000 and above, create the table if needed and empty it.
    	 if (startpoint > 0 && startpoint < 10000000) {
    		 return;
    	 }
     	String tableCreation = "CREATE TABLE IF NOT EXISTS SASLogStatements ( ID bigint PRIMARY KEY , SCHEMANAME text,TABLENAME text, MYSQLQUERY text, PGSQLQUERY text)";
        DBUtil.executeUpdate(tableCreation);
        tableCreation = "DELETE FROM SASLogStatements";
        DBUtil.executeUpdate(tableCreation);
    }
    /***
     * Method to install the ddls from the sql file to the database
     * @param sqlFileStr
     * @param startpoint from the sql file where it need to start executing.  
     * @param parseSqlFile parse the queries according to the db type
     * @throws Exception
     */
    public static void installDDLs(String sqlFileStr, int startpoint, boolean parseSqlFile) throws Exception {
    	// The file is parsed before the log table is touched, so a bad file fails without clearing
    	// it. The start point is lowered by one for the truncate check: installing from 1 checks 0
    	// and clears the log, while installing from 5 checks 4 and keeps it.
    	StringBuilder buffer=parseSqlFile?getQueries(sqlFileStr):getSqlFileBuffer(sqlFileStr);
    	truncateSASLogStatements(startpoint-1);
        MigrationSqlExecutor.installDDLs(buffer,startpoint);
    }
    /**
     * Method to install the ddls from the sql file to the database
     * @param sqlFileStr
     * @param startpoint from the sql file where to start executing. 
     * @throws Exception
     */
    public static void installDDLs(String sqlFileStr, int startpoint) throws Exception {
    	installDDLs(sqlFileStr, startpoint, true);
    }
    /**
     * Method to revert back the ddls from the sql file to the database
     * @param sqlFileStr
     * @param startpoint from the sql file where it need to start executing.  
     * @param parseSqlFile parse the queries according to the db type
     * @throws Exception
     */
    public static void revertDDLs(String sqlFileStr, int startpoint, boolean parseSqlFile) throws Exception {
    	StringBuilder buffer=parseSqlFile?getQueries(sqlFileStr):getSqlFileBuffer(sqlFileStr);
    	// Unlike install, the start point is passed unchanged, so only a revert from 0 or below
    	// clears the log.
    	truncateSASLogStatements(startpoint);
        MigrationSqlExecutor.revertDDLs(buffer,startpoint);
    }
    /**
     * Method to revert back the ddls from the sql file to the database
     * @param sqlFileStr
     * @param startpoint from the sql file where to start executing. 
     * @throws Exception
     */
    public static void revertDDLs(String sqlFileStr, int startpoint) throws Exception {
    	revertDDLs(sqlFileStr, startpoint, true);
    }
    /**
     * Method to install the ddls from the sql file to the database
     * @param sqlFileStr
     * @throws Exception
     */
    public static void installDDLs(String sqlFileStr) throws Exception{
        //To pick startpoint as minimum.
    	installDDLs(sqlFileStr,1);
    }
    /**
     * Method to revert back the ddls from the sql file to the database
     * @param sqlFileStr
     * @throws Exception 
     */
    public static void revertDDLs(String sqlFileStr) throws Exception
    {  
        //To pick startpoint as minimum.
    	revertDDLs(sqlFileStr,0);
    }
    /**
     * Method to get the queries from the sql file according to the db type
     * @param sqlFileStr
     * @return buffer of sqls
     * @throws Exception
     */
    private static StringBuilder getSqlFileBuffer(String sqlFileStr) throws Exception {
    	StringBuilder buffer=null;
    	String DBType = SASDataSource.getUserDBType();
    	if("MYSQL".equals(DBType)) {
    		buffer= parsedSqlFileBuffer==null ? (parsedSqlFileBuffer = getQueries(sqlFileStr)) : parsedSqlFileBuffer;
    	}else if("POSTGRES".equals(DBType)) {
    		buffer= parsedPostgresFileBuffer==null ? (parsedPostgresFileBuffer = getQueries(sqlFileStr)) : parsedPostgresFileBuffer;
    	}else {
    		throw new Exception("Invalid DBType("+ DBType +") -> expected(MYSQL|POSTGRES)");
    	}
    	return buffer;
    }
}
