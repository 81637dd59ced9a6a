/*
 * Computes a comma-separated list of key boundaries for each user and table, dividing the table's
 * rows into roughly equal ranges, and stores it in ParallelQuerySplits. generateSplits walks the
 * users. generateSplitForUser switches the thread-local domain and loads the stored split rows
 * once, and generateSplitForTable fills one row per table from findSplit. getMidpoints does the
 * real work: it counts the rows, then repeatedly fetches the key a fixed number of rows past the
 * previous boundary. Reads go through the user's slave beans, while writes and getSplits go
 * through DataAccess.
 */
package com.adventnet.sas.ds.mysql;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SlaveDataSource;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.ds.SASUserScopingEngine;
import com.zoho.conf.Configuration;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ParallelQuerySplitGeneration {
    private static final Logger LOGGER = Logger.getLogger(ParallelQuerySplitGeneration.class.getName());
    /**
     * MAX_THREADS is both the divisor for rows per range and the bound on boundary lookups, so it
     * must be positive or the division in getMidpoints throws.
     */
    private static final int MAX_THREADS = Configuration.getInteger("db.parallelQueryPercentileThreads", 5);

    /**
     * Runs COUNT on pkColumn over a fresh connection from the user's SlaveDataSource bean and
     * returns 0 when no row comes back; the count is parsed via its string form, so any numeric
     * type from the driver works.
     */
    private static Long getTotalRowCountForTable (String table, String pkColumn, String user) throws Exception {
        Long totalRows = 0L;
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, pkColumn).count());
        
        Connection con = null;
        DataSet ds = null;
        try {
            con = ((SlaveDataSource) BeanUtil.lookup("SlaveDataSource", user)).getConnection();
            ds = RelationalAPI.getInstance().executeQuery(query, con);
            if (ds.next()) {
                totalRows = Long.valueOf(String.valueOf(ds.getValue(1)));
            }
        }
        finally {
            if(ds != null){
                try {
                    ds.close();
                }
                catch (Exception e) {
        			LOGGER.log(Level.SEVERE, "", e);
              	}
            }
            if (con != null) {
              try {
                con.close();
              }
              catch (Exception e) {
      			LOGGER.log(Level.SEVERE, "", e);
              }
            }
        }
        return totalRows;
    }

    /**
     * Sorts pkColumn ascending, filters it against previousMidpoint with comparison code 4, and
     * windows the result with a Range built from rowsPerSplit and 1; it returns null when nothing
     * matches, which makes getMidpoints stop early.
     */
    private static Object getNextMidpoint (String table, String pkColumn, Long previousMidpoint, int rowsPerSplit,
                                         Persistence slavePer) throws Exception {
    
        SelectQuery query = new SelectQueryImpl (Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, pkColumn));
        query.addSortColumn(new SortColumn(Column.getColumn(table, pkColumn), true));
        query.setRange(new Range(rowsPerSplit, 1));

        Criteria c = new Criteria(Column.getColumn(table, pkColumn), previousMidpoint, 4);
        query.setCriteria(c);

        DataObject dobj = slavePer.get(query);
        return dobj.isEmpty() ? null : dobj.getFirstRow(table).get(pkColumn);

    }

    /**
     * The returned list holds limits[0], up to MAX_THREADS - 1 keys found in the table, and
     * limits[1], sorted descending; with the default of 5 that is at most 6 entries.
     */
    private static List<Long> getMidpoints (Long[] limits, String table, Persistence slavePer, String user) throws Exception {
    
        List<String> tableList = new ArrayList<String>(1);
        tableList.add(table);

	// The user-scope column of the table serves as the key that is counted, sorted and split on.
	String pkColumn = SASUserScopingEngine.getScopeColumn(tableList).getColumnName();
        List<Long> midpoints = new ArrayList<Long>(6);
        midpoints.add(limits[0]);

        // Integer division gives the row gap between boundaries: 1,000 rows with 5 threads gives
        // 200, and fewer rows than MAX_THREADS gives 0.
        int rowsPerSplit = (int) (getTotalRowCountForTable (table, pkColumn, user) / MAX_THREADS);

        for (int i = 1; i < MAX_THREADS; i++) {
            // Each lookup starts from the boundary added last, which is always midpoints.get(i -
            // 1) because the loop breaks on the first lookup that finds nothing.
            Object nextMidpoint = getNextMidpoint(table, pkColumn, midpoints.get(i - 1), rowsPerSplit, slavePer);
            if (nextMidpoint == null) {
            	break;
            }
            midpoints.add(Long.valueOf(String.valueOf(nextMidpoint)));
        }
        midpoints.add(limits[1]);
        
        Collections.sort(midpoints, Collections.reverseOrder ());
        return midpoints;
    }

    /**
     * Joins the boundaries with commas and no trailing separator, so 900, 600, 300 and 1 become
     * "900,600,300,1".
     */
    private static String findSplit (String table, Persistence slavePer, String user) throws Exception {
    
    	LOGGER.log(Level.INFO, "Inside find split function.");

        StringBuilder split = new StringBuilder("");
        
        // The limits depend on the current thread's user id, so the caller must set the
        // thread-local domain first.
        Long[] limits = SASUserScopingEngine.getLimits(SASThreadLocal.getUserId());
        
        List<Long> midpoints = getMidpoints (limits, table, slavePer, user);
        
        String seperator = "";
        
        for (int i = 0; i < midpoints.size(); i++) {
            split.append(seperator).append(midpoints.get(i));
            seperator  = ",";
        }
        
        return split.toString();
    }
    
    /**
     * Only changes the in-memory DataObject, updating the SPLIT of the row for this table or
     * adding a new row; the caller saves it.
     */
    private static void generateSplitForTable (DataObject dobj, String table, Persistence slavePer, String user) throws Exception {
        String split = findSplit(table, slavePer, user);
        String finalSplitString = "Final Split: " + split;
        LOGGER.log(Level.INFO, finalSplitString);
        
        Criteria selectCriteria = new Criteria(Column.getColumn("ParallelQuerySplits", "TABLENAME"), table, QueryConstants.EQUAL);
        
        Row row = dobj.getRow("ParallelQuerySplits", selectCriteria);
        if(row != null){
            row.set("SPLIT", split);
            dobj.updateRow(row);
        }
        else{
            row = new Row("ParallelQuerySplits");
            row.set("TABLENAME", table);
            row.set("SPLIT", split);
            dobj.addRow(row);
        }
    }

    /**
     * All tables update one shared DataObject that is written with a single DataAccess.update, so
     * a failure on any table leaves this user's stored splits unchanged.
     */
    private static void generateSplitForUser (String user, List<String> tables, String slaveBean) throws Exception {
        Object oldTh = null;
        try { 
            oldTh = SASThreadLocal.setThreadLocalForDomain(user);
            Persistence per = (Persistence) BeanUtil.lookup(slaveBean, user);
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("ParallelQuerySplits"));
            query.addSelectColumn(Column.getColumn("ParallelQuerySplits", "*"));
            DataObject dobj = per.get(query);
            
            String logMsg1, logMsg2;
            for (int i = 0; i < tables.size(); i++) {
                logMsg1 = "Creating split for table: " + tables.get(i);
                logMsg2 = "Split creation completed for table: " + tables.get(i);
                LOGGER.log(Level.INFO, logMsg1);
                generateSplitForTable(dobj, tables.get(i), per, user);
                LOGGER.log(Level.INFO, logMsg2);
            }
            DataAccess.update(dobj);
        } finally {
            // The previous thread-local is restored only when one was returned; a failed restore
            // is logged and not thrown, so it cannot mask an earlier exception.
            if(oldTh != null) {
                try {
                    SASThreadLocal.setThreadLocal(oldTh);
                } catch( Exception ex ) {
                    LOGGER.log(Level.SEVERE, "reset thread local failed inside generateSplitForUser", ex);
                }
            }
        }
    }

    /**
     * Users are processed in order; an exception is logged and rethrown, so later users are
     * skipped while finished users keep their saved splits.
     */
    public static void generateSplits ( List<String> users, List<String> tables, String slaveBean ) throws Exception {
        try {
            String logMsg1, logMsg2;
        	for (int i = 0; i < users.size(); i++) {
            	logMsg1 = "Creating split for user: " + users.get(i);
                logMsg2 = "Split creation completed for user: " + users.get(i);
                LOGGER.log(Level.INFO, logMsg1);
            	generateSplitForUser(users.get(i), tables, slaveBean);
            	LOGGER.log(Level.INFO, logMsg2);
        	}
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while trying to generate Splits for given list of users.", e);
            throw e;
        }
    }
    
    /**
     * Returns an empty string when the table has no stored split, otherwise the SPLIT of the first
     * matching row.
     */
    static String getSplits (String table) throws Exception{
        SelectQuery query = new SelectQueryImpl(Table.getTable("ParallelQuerySplits"));
        query.addSelectColumn(Column.getColumn("ParallelQuerySplits", "*"));
        Criteria selectCriteria = new Criteria(Column.getColumn("ParallelQuerySplits", "TABLENAME"), table, QueryConstants.EQUAL);
        query.setCriteria(selectCriteria);
        DataObject dobj = DataAccess.get(query);
        return dobj.isEmpty() ? "" : (String) dobj.getRow("ParallelQuerySplits").get("SPLIT");
    }

}
