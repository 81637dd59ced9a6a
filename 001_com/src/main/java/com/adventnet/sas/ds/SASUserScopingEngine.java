/*
 * Narrows queries so a scoped thread only sees rows whose generated BIGINT primary key falls
 * inside its user's block of ids, optionally widened by the global block. Scoping happens only
 * when the SAS service has started, scoping is enabled, and SASThreadLocal marks the thread as
 * scoped. getLimits maps a user id to a range with userId % GRID_SIZE and turns that range into a
 * block of SQ_BLOCK_SIZE ids. A null user maps to range 1, which is the global block.
 * addCriteriaForTable builds the range criteria for one table, and the select, delete and criteria
 * entry points stop at the first table for which it returns non-null. The UK module list and the
 * criteria provider are loaded lazily from SASInitializer properties and cached in static fields.
 */
package com.adventnet.sas.ds;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.sas.signup.CriteriaProvider;
import com.adventnet.sas.signup.SASCriteriaProvider;
import com.zoho.conf.Configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SASUserScopingEngine {
    
    private static List segmentedTables = null;
    
    private static List nonSegmentableModules = null;
    
    private static Logger logger = Logger.getLogger("com.adventnet.sas.ds.SASUserScopingEngine");
    
    private static Map limits = new HashMap();
    
    private static CriteriaProvider cpObj = null;
    
    public static final String CRITERIAPROVIDER_CLASSNAME = "db.criteria.provider.classname";
    /**
     * Read once when the class loads; when true, scopeSelectQuery no longer ORs in the global
     * range.
     */
    private static boolean removeGlobalScope = Configuration.getBoolean("com.adventnet.sas.ds.SASUserScopingEngine.removeGlobalScope","false");

    private SASUserScopingEngine() {
    }

    /**
     * Scopes the SelectQuery if required. The table name is taken from the SelectQuery and added the criteria for the particular range
     * 
     * @param sq
     * @throws Exception
     */
    public static void scopeSelectQuery(SelectQuery sq, boolean useCnstsForUserRange) throws Exception {
        logger.finer("SASDataSource.SAS_SERVICE_STARTED "+SASDataSource.SAS_SERVICE_STARTED);
        // Returning early leaves the query exactly as it was given.
        boolean shouldProcede = shouldScope();
        if (!shouldProcede) {
            return;
        }
        sq.getTableList();
        if (!SASThreadLocal.isScoped()) {
            return;
        }
        Long userId = SASThreadLocal.getUserId();
        logger.log(Level.FINER, "Userid for scoping {0} ", new Object[] { userId });
        logger.log(Level.FINER, "SelectQuery that has come for scoping {0} ", new Object[] { sq });
        Object startId;
        Object endId;
        // With this flag set, the QueryConstants user range markers are used as bounds instead of
        // ids computed from the thread's user.
        if (useCnstsForUserRange) {
          startId = QueryConstants.SpaceRangeIDs.USER_START_ID;
          endId = QueryConstants.SpaceRangeIDs.USER_END_ID;
        } else {
          // For example, if GRID_SIZE were 100 and SQ_BLOCK_SIZE 1000, user 205 gives range 5 and
          // bounds 4000 to 4999.
          Long[] bounds = getLimits(userId);
          startId = bounds[0];
          endId = bounds[1];
        } 
        List tables = sq.getTableList();
        Criteria c1 = sq.getCriteria();
        boolean requiresScoping = SASThreadLocal.requiresScoping();
        logger.log(Level.FINER, " REQUIRES_SCOPING " + requiresScoping);
        Iterator it = tables.iterator();
        boolean done = false;
        // Derived tables are skipped. Only the first table that gets criteria is constrained;
        // later tables in the list are left alone.
        while (it.hasNext() && !done) {
            Table table = (Table)it.next();
            if (table instanceof DerivedTable)
                continue; 
            String tableName = table.getTableName();
            String tableAlias = table.getTableAlias();
            // isSegmentable is false only for SB_Applications, and even that table is scoped when
            // the thread requires scoping.
            if (isSegmentable(tableName) || requiresScoping) {
                // The same flag that selects the user range markers also selects the global range
                // markers inside appendGlobalScope.
                Criteria newCriteria = addCriteriaForTable(tableName, tableAlias, c1, startId, endId, !removeGlobalScope, useCnstsForUserRange);
                if (newCriteria != null) {
                    sq.setCriteria(newCriteria);
                    done = true;
                } 
            } 
        } 
        logger.log(Level.FINER, "Final scoped SQ ----> {0}", sq);
    }
    
    /**
     * Scopes the SelectQuery with placeholder range ids. The table name is taken from the SelectQuery and added the criteria for the particular range
     * 
     * @param sq
     * @throws Exception
     */
    public static void scopeParallelSelectQuery(SelectQuery sq) throws Exception
    {
        logger.finer("SASDataSource.SAS_SERVICE_STARTED "+SASDataSource.SAS_SERVICE_STARTED);
        boolean shouldProcede = shouldScope();
        // Unlike scopeSelectQuery, an unscopable context is an error here rather than a silent
        // no-op.
        if(!shouldProcede || !SASThreadLocal.isScoped())
        {
            throw new Exception("Parallel Select query does not support queries that are not scopable");
        }
        logger.log(Level.FINER, "SelectQuery that has come for scoping {0} ", new Object[]{sq});
        // These fixed strings are used as the range values in the criteria, so the built query
        // does not depend on the current user id.
        String startId = "${xxx}";
        String endId = "${yyy}";

        List tables = sq.getTableList();
        Criteria c1 = sq.getCriteria();    
        boolean requiresScoping = SASThreadLocal.requiresScoping();
        logger.log(Level.FINER, " REQUIRES_SCOPING " + requiresScoping);
        Iterator it = tables.iterator();
        boolean done = false;
        while( (it.hasNext())&&(!done) )
        {
            Table table = (Table)it.next();
            if( table instanceof DerivedTable )
            {
                continue;
            }
            String tableName = table.getTableName();
            String tableAlias = table.getTableAlias();
            if( isSegmentable(tableName) || (requiresScoping) )
            {                
                // Global scope is always added here, using the computed global block from
                // getLimits(null).
                Criteria newCriteria = addCriteriaForTable(tableName, tableAlias, c1, startId, endId, true, false);   
                if(newCriteria != null)
                {
                    sq.setCriteria(newCriteria);
                    done = true;
                    logger.log(Level.FINER, "Final scoped SQ ----> " + sq);
                }
            }
        }
        
    }

    /**
     * Scopes the Criteria for the particular table
     * 
     * @param tableName
     * @param c1
     * @return
     * @throws Exception
     */
    public static Criteria scopeCriteria(String tableName, Criteria c1, boolean globalscope) throws Exception {
        // Returns the given criteria unchanged, possibly null, when scoping is off or the thread
        // is not scoped.
        boolean shouldProcede = shouldScope();

        if (!shouldProcede) {
            return c1;
        }
        
        if (!SASThreadLocal.isScoped()) 
        {
            return c1;
        }
        Long userId = SASThreadLocal.getUserId();
        logger.log(Level.FINER, "Userid for scoping {0} {1} {2}", new Object[] { userId, tableName, c1 });
        logger.log(Level.FINER, "Criteria that has come for scoping {0} ", new Object[] { c1 });
        Long[] bounds = getLimits(userId);
        Long startId = bounds[0];
        Long endId = bounds[1];
        boolean requiresScoping = SASThreadLocal.requiresScoping();
        logger.log(Level.FINER, " REQUIRES_SCOPING " + requiresScoping);
        Criteria c2 = null;
        if (isSegmentable(tableName) || requiresScoping) {
            // The table name is passed as the alias too, so the range columns refer to the table
            // by its name.
            c2 = addCriteriaForTable(tableName, tableName, c1, startId, endId, globalscope,false);
            // A null result means no primary key column qualified, so the caller's criteria are
            // returned as they were.
            if (c2 != null) {
                c1 = c2;
            }
            logger.log(Level.FINER, " Final criteria {0} ", new Object[] { c2 });
        }
        logger.log(Level.FINER, " Final criteria {0} ", new Object[] { c1 });
        return c1;
    }

    /**
     * Scopes the Criteria for the particular table
     * 
     * @param tableName
     * @param c1
     * @return
     * @throws Exception
     */
    public static Criteria scopeCriteria(String tableName, Criteria c1) throws Exception {
        // Defaults to including the global range alongside the user range.
        return scopeCriteria(tableName, c1, true);
    }

    /**
     * True when the table's module is listed in the ukmodules property; such tables are never
     * range-scoped.
     */
    private static boolean isUKModuleTable(String tableName) throws Exception {
        String moduleName = MetaDataUtil.getModuleNameOfTable(tableName);
        logger.log(Level.FINER, "ModuleName for table {0} is {1} ", new Object[] { tableName, moduleName });
        if (isUKEnabled(moduleName)) {
            return true;
        }
        return false;
    }

    /**
     * Returns c1 unchanged for UK module tables or tables without metadata, and null when no
     * primary key column qualifies. Otherwise it returns c1 AND (user range, OR global range when
     * globalscope). Callers treat any non-null result as done, so a UK module table ends the table
     * search without adding criteria.
     */
    private static Criteria addCriteriaForTable(String tableName, String tableAlias, Criteria c1, Object startId, Object endId, boolean globalscope, boolean useCnstsForGlobalRange)
            throws Exception {
        logger.log(Level.FINER, "Initial criteria {0} ", c1);
        boolean isUKModuleTable = isUKModuleTable(tableName);

        if (isUKModuleTable) {
            return c1;
        }
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);

        if (td == null) {
            return c1;
        }
        PrimaryKeyDefinition pkd = td.getPrimaryKey();
        List columnList = pkd.getColumnList();
        Iterator cit = columnList.iterator();

        while (cit.hasNext()) {
            String columnName = (String) cit.next();
            ColumnDefinition columnDefinition = td.getColumnDefinitionByName(columnName);

            // Only BIGINT key columns can carry generated ids, so other key columns are skipped.
            if (!columnDefinition.getDataType().equals("BIGINT")) {
                continue;
            }
            Object unk_val = columnDefinition.getUniqueValueGeneration();
            // A column qualifies if it has unique value generation itself or through its root
            // column.
            if (unk_val == null) {
                if(columnDefinition.getRootColumn()==null||
                  (columnDefinition.getRootColumn().getUniqueValueGeneration()==null))
                  continue;
            }
            // Both comparisons are on the same aliased column and are ANDed below to form the user
            // range.
            Criteria c2 = new Criteria(new Column(tableAlias, columnName), startId, 4);
            Criteria c3 = new Criteria(new Column(tableAlias, columnName), endId, 6);
            Criteria userCriteria = c2.and(c3);
            Criteria c4 = globalscope ? appendGlobalScope(tableName, tableAlias, columnName, userCriteria,useCnstsForGlobalRange) : userCriteria;
            logger.log(Level.FINER, "After appending global scope criteria {0} ", new Object[] { c4 });

            // The range is ANDed onto any existing criteria; with none, the range alone becomes
            // the criteria.
            if (c1 != null) {
                c1 = c1.and(c4);
            }
            else {
                c1 = c4;
            }
            logger.log(Level.FINER, "Initial criteria {0} ", new Object[] { c1 });
            logger.log(Level.FINER, "Initial criteria {0} ", new Object[] { c1.hashCode() });
            // Returning inside the loop means only the first qualifying key column is constrained,
            // even for composite keys.
            return c1;
        }
        return null;
    }

    /**
     * Returns the columndefinition for scoping for a given set of tables list
     * 
     * @param tableList
     * @return
     * @throws Exception
     */
    public static ColumnDefinition getScopeColumn(List<String> tableList) throws Exception {

        // Scans tables in list order and returns the first qualifying key column, using the same
        // test as addCriteriaForTable. Returns null as soon as a UK module table is met, even if a
        // later table would qualify.
        Iterator it = tableList.iterator();
        while (it.hasNext()) {

            String tableName = (String) it.next();
            boolean isUKModuleTable = isUKModuleTable(tableName);

            if (isUKModuleTable) {
                return null;
            }
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            PrimaryKeyDefinition pkd = td.getPrimaryKey();
            List columnList = pkd.getColumnList();
            Iterator cit = columnList.iterator();

            while (cit.hasNext()) {
                String columnName = (String) cit.next();
                ColumnDefinition columnDefinition = td.getColumnDefinitionByName(columnName);

                if (!columnDefinition.getDataType().equals("BIGINT")) {
                    continue;
                }
                Object unk_val = columnDefinition.getUniqueValueGeneration();
                ColumnDefinition cd = columnDefinition.getRootColumn();
                Object root_unk_val = null;
                if(cd != null){
                    root_unk_val = cd.getUniqueValueGeneration();
                }
                // Either the column's own generation or its root column's generation is enough to
                // qualify.
                if (unk_val != null || root_unk_val != null) {
                    return columnDefinition;
                }
            }
        }
        return null;
    }

    /**
     * Adds an OR criteria for the global scope id range to the given criteria
     * 
     * @param tableName
     * @param columnName
     * @param c
     * @return
     * @throws Exception
     */
    private static Criteria appendGlobalScope(String tableName, String tableAlias, String columnName, Criteria c, boolean useCnstsForGlobalRange) throws Exception {

        Object startId;
        Object endId;
        // Constants mode uses the QueryConstants global markers. Otherwise getLimits(null) yields
        // range 1, so with an SQ_BLOCK_SIZE of 1000 the global block would be 0 to 999.
        if (useCnstsForGlobalRange) {
          startId = QueryConstants.SpaceRangeIDs.GLOBAL_START_ID;
          endId = QueryConstants.SpaceRangeIDs.GLOBAL_END_ID;
        } else {
          Long[] id = getLimits(null);
          startId = id[0];
          endId = id[1];
        } 
        Criteria c2 = new Criteria(new Column(tableAlias, columnName), startId, 4);
        Criteria c3 = new Criteria(new Column(tableAlias, columnName), endId, 6);
        // Append global scope check
        c = c.or(c2.and(c3));
        return c;
    }

    private static boolean shouldScope() throws Exception {
        logger.finer("SASDataSource.SAS_SERVICE_STARTED "+SASDataSource.SAS_SERVICE_STARTED);
        logger.finer("ThreadLocal " + SASThreadLocal.getThreadLocal());
        // Both the service-started flag and the scoping-enabled flag must be true.
        if (SASDataSource.SAS_SERVICE_STARTED && DSParams.IS_SCOPING_ENABLED) {
            return true;
        }
        return false;
    }

    private static boolean isSegmentable(String tableName) throws Exception {
        // The null check lets a missing table name count as segmentable.
        if ((tableName != null) && tableName.equals("SB_Applications"))
        {
            return false;
        }
        return true;
    }

    private static List getAllNonSegmentableModules() throws Exception {
        // Each call builds a new list and stores it in the static field before returning it.
        nonSegmentableModules = Arrays.asList(new String[] { "" });
        return nonSegmentableModules;
    }

    private static List getFullySegmentedModules() {
        // Same pattern: the list is rebuilt on every call.
        segmentedTables = Arrays.asList(new String[] { "Security" });
        return segmentedTables;
    }

    public static long getRangeId(Long userId) {

        // userId must not be null here, because unboxing null throws; getLimits handles null
        // before calling this.
        return userId % DSParams.GRID_SIZE;
    }

    /**
     * Returns the user id startID and endID. Each space is divide into equal segments
     * 
     * @param userId
     * @return
     * @throws Exception
     */
    public static Long[] getLimits(Long userId) throws Exception {

        long rangeId;
        // A null user, as used for the global scope, is pinned to range 1.
        if (userId == null) {
            rangeId = 1;
        }
        else {
            rangeId = getRangeId(userId);
        }
        // Range r covers (r-1)*SQ_BLOCK_SIZE through r*SQ_BLOCK_SIZE-1 inclusive, so neighbouring
        // ranges do not overlap. For example, range 2 with a block size of 1000 gives 1000 to
        // 1999.
        Long startId = new Long((rangeId - 1) * DSParams.SQ_BLOCK_SIZE);
        Long endId = new Long((rangeId * DSParams.SQ_BLOCK_SIZE) - 1);
        return new Long[] { startId, endId };
    }

    /**
     * Returns true if the id passed is inside userid range
     * 
     * @param id
     * @return
     * @throws Exception
     */
    public static boolean checkIfGenIdInUserRange(Long id) throws Exception {
        // The check is against the current thread's user; with no user set, it tests the global
        // block.
        Long user_id = SASThreadLocal.getUserId();
        Long[] bounds = getLimits(user_id);
        // Both bounds are included, so an id equal to the start or end limit returns true.
        if (id >= bounds[0] && id <= bounds[1]) {
            return true;
        }
        else {
            return false;
        }
    }

    public static long getStartId(Long userId) throws Exception {
        long rangeId = getRangeId(userId);
        // Gives the same start value as getLimits, but without its null-user handling.
        return (rangeId - 1) * DSParams.SQ_BLOCK_SIZE;
    }

    public static String scopeQuery(String sql) throws Exception {
        Long userId = SASThreadLocal.getUserId();
        Long[] bounds = getLimits(userId);
        Long startId = bounds[0];
        Long endId = bounds[1];
        // replaceAll treats these names as regular expressions; they contain no special
        // characters, so every literal occurrence is replaced with the computed bound.
        sql = sql.replaceAll("sas_start_id", "" + startId);
        sql = sql.replaceAll("sas_end_id", "" + endId);
        return sql;
    }

    /**
     * Returns true in case the modulename is enabled for UK generation
     * 
     * @param moduleName
     * @return
     */
    public static boolean isUKEnabled(String moduleName) {

        return getUKModules().contains(moduleName);
    }

    static List uk_modules = null;

    static List getUKModules() {

        // Loaded on first use and then reused; an absent property yields an empty list, so no
        // module counts as UK-enabled.
        if (uk_modules == null) {
            String ukm = SASInitializer.getProp("ukmodules");
            if (ukm == null) {
                uk_modules = new ArrayList();
            }
            else {
                // Only the whole value is trimmed, so any spaces around commas stay in the
                // individual module names and prevent them from matching.
                String modules[] = ukm.trim().split(",");
                uk_modules = Arrays.asList(modules);
            }
        }
        return uk_modules;
    }

    /**
     * Returns the criteria provider instance
     * 
     * @return
     * @throws Exception
     */

    public static CriteriaProvider getCPInstance() throws Exception {
        // Created once and cached. The class name comes from the criteriaproviderclassname
        // property, falling back to SASCriteriaProvider. The class is loaded through the thread
        // context class loader and needs a public no-argument constructor.
        if (cpObj == null) {
            String className = SASInitializer.getProp("criteriaproviderclassname");
            if (className == null) {
                className = SASCriteriaProvider.class.getName();
            }
            Class c = Thread.currentThread().getContextClassLoader().loadClass(className);
            cpObj = (CriteriaProvider) c.newInstance();
        }
        return cpObj;
    }
    
    /**
     * Scopes the DeleteQuery if required. The table name is taken from the DeleteQuery and added the criteria for
     * the particular range
     * 
     * @param dq
     * @throws Exception
     */
    public static void scopeDeleteQuery(DeleteQuery dq) throws Exception {
      // Follows the same table search as scopeSelectQuery, but never adds the global range, so
      // deletes are confined to the user's own block.
      logger.finer("SASDataSource.SAS_SERVICE_STARTED " + SASDataSource.SAS_SERVICE_STARTED);
      boolean shouldProcede = shouldScope();
      if (!shouldProcede)
        return; 
      dq.getTableList();
      if (!SASThreadLocal.isScoped())
        return; 
      Long userId = SASThreadLocal.getUserId();
      logger.log(Level.FINER, "Userid for scoping {0} ", new Object[] { userId });
      logger.log(Level.FINER, "DeleteQuery that has come for scoping {0} ", new Object[] { dq });
      Long[] bounds = getLimits(userId);
      Long startId = bounds[0];
      Long endId = bounds[1];
      List tables = dq.getTableList();
      Criteria c1 = dq.getCriteria();
      boolean requiresScoping = SASThreadLocal.requiresScoping();
      logger.log(Level.FINER, " REQUIRES_SCOPING " + requiresScoping);
      Iterator it = tables.iterator();
      boolean done = false;
      while (it.hasNext() && !done) {
        Table table = (Table) it.next();
        if (table instanceof DerivedTable)
          continue; 
        String tableName = table.getTableName();
        String tableAlias = table.getTableAlias();
        if (isSegmentable(tableName) || requiresScoping) {
          Criteria newCriteria = addCriteriaForTable(tableName, tableAlias, c1, startId, endId, false,false);
          if (newCriteria != null) {
            dq.setCriteria(newCriteria);
            done = true;
          } 
        } 
      } 
      logger.log(Level.FINER, "Final scoped SQ ----> " + dq);
    }

    public static CriteriaProvider getCriteriaProviderInstance() throws Exception {
      // Unlike getCPInstance, this reads the class name from Configuration under the
      // CRITERIAPROVIDER_CLASSNAME key and builds a new instance on every call, with no caching.
      String className = Configuration.getString("db.criteria.provider.classname");
      if (className == null)
        className = SASCriteriaProvider.class.getName(); 
      Class c = Thread.currentThread().getContextClassLoader().loadClass(className);
      return (CriteriaProvider)c.newInstance();
    }
}
