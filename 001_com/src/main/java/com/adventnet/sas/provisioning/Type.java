/*
 * Builds and recognises type-name strings by appending or testing fixed suffixes such as _MASTER,
 * _SLAVE and _CLUSTER on a base type like MYSQL, and looks up a type's row in the
 * ApplicationMetaData table. Names built by getMaster, getSlave and getCluster are the ones
 * isMaster, isSlave and isCluster match; the _NODE names from getMasterNode and getSlaveNode match
 * none of them. getValue and getMetaDataID go through getTypeRow, which queries by NAME and takes
 * the first matching row.
 */
package com.adventnet.sas.provisioning;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;

import java.util.List;

public class Type {
    public static final String ORACLE = "ORACLE";
    public static final String MYSQL = "MYSQL";
    public static final String POSTGRES = "POSTGRES";
    public static final String BACKUP = "BACKUP";
    public static final String APPLICATION_SERVER = "APPLICATION_SERVER";
    /**
     * MASTER, SLAVE and SECONDARY_SLAVE are numeric codes, not string suffixes, so the suffix
     * helpers below never produce or test them.
     */
    public static final Integer MASTER = new Integer(1);
    public static final Integer SLAVE = new Integer(2);
    public static final Integer SECONDARY_SLAVE = new Integer(0);
    public static final String REDIS = "REDIS";
	public static final String PROXYSQL = "PROXYSQL";
	public static final String PGBOUNCER = "PGBOUNCER";
    
    public static String getSlave(String type)
    {
        return type+"_SLAVE";
    }
    
    public static String getMaster(String type)
    {
        return type+"_MASTER";
    }
    
    public static String getTypeForFOS( List list) 
    {
    	return getType(list, ' ');
    }
    
    public static String getTypeForAudit( List list) 
    {
    	return getType(list, '_');
    }
    
    /**
     * Puts the separator only between neighbours, never at the end: for ["MYSQL", "MASTER"] the
     * audit form is "MYSQL_MASTER" and the FOS form is "MYSQL MASTER", and an empty list gives an
     * empty string.
     */
    private static String getType(List list, char separator) {
        StringBuffer sb = new StringBuffer();
        int size = list.size();
        for ( int i = 0; i < size; ++i) 
        {
           sb.append( list.get( i));
           if(i + 1 < size) { sb.append(separator); }
        }
        return sb.toString();
    }
    
    public static String getSlaveNode(String type)
    {
        return type + "_SLAVE_NODE";
    }
    public static String getMasterNode(String type)
    {
        return type + "_MASTER_NODE";
    }
    
    public static String getCluster(String type)
    {
        return type + "_CLUSTER";
    }
    
    /**
     * This is a plain suffix test, so "MYSQL_MASTER_NODE" is not a master but "MYSQL_MASTER" is; a
     * null type throws NullPointerException.
     */
    public static boolean isMaster(String type)
    {
        return type.endsWith("_MASTER");
    }
    
    public static boolean isSlave(final String type)
    {
        return type.endsWith("_SLAVE");
    }
    
    public static boolean isCluster(final String type)
    {
        return type.endsWith("_CLUSTER");
    }
    
    public static Object getValue(String columnName, String type) throws Exception {
		Row row=getTypeRow(type);
		return row.get(columnName);
	}

	public static Row getTypeRow(String type) throws Exception {
		Persistence persistence=SASPersistenceUtil.getPersistence();
		Criteria crit=new Criteria(new Column("ApplicationMetaData", "NAME"), type, QueryConstants.EQUAL);
		DataObject dObj=persistence.get("ApplicationMetaData", crit);
		return dObj.getFirstRow("ApplicationMetaData");
	}
	
	 /**
	  * The cast assumes the METADATAID column holds a Long.
	  */
	 public static Long getMetaDataID(final String type) throws Exception {
	        return (Long) getValue("METADATAID", type);
	    }
	 
	 /**
	  * Runs the SQL stored under the Type.AppName query key with the id filled in, and returns the
	  * first column of the result.
	  */
	 public static String getName(final Long metadataID) throws Exception {
			final String sql = QueryProvider.get("com.adventnet.sas.provisioning.Type.AppName", metadataID);
			return DBUtil.getResult(sql, 1);
		}
}
