/*
 * Extends the MySQL SQL generator so that generated statements are adapted for per-user data
 * scoping, and select queries can be rewritten as stored-procedure calls. getSQLForSelect sends a
 * SelectQuery to a parallel procedure call when it is flagged parallel and its fetch window stays
 * within 5000 rows, and to a query-cache procedure call when it is flagged cached and has no
 * aggregates. Any other SelectQuery is scoped and handed to the parent, union queries go straight
 * to the parent, and other query types are rejected. The procedure paths build their argument
 * lists from the parent's SQL text, the scope column chosen by SASUserScopingEngine, and position
 * strings derived from the select, group-by and order-by lists. The write and DDL methods set the
 * cache thread-local to false and scope criteria or strip unique keys where applicable before
 * delegating, while fillUserDataRange and postamble expose the global and per-user id limits for
 * the current thread's user.
 */
package com.adventnet.sas.ds.mysql;

import com.adventnet.db.adapter.mysql.MysqlSQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.IndexHintClause;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.sas.ds.DataSourceHandler;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.ds.SASUserScopingEngine;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.conf.Configuration;
import com.zoho.mickey.api.SQLStringAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Most overrides wrap checked failures from scoping or thread-local calls in
 * QueryConstructionException, many with an empty message, so the wrapped cause carries the detail.
 */
public class SASMysqlSQLGenerator extends MysqlSQLGenerator {

    private static final Logger LOGGER = Logger.getLogger(SASMysqlSQLGenerator.class.getName());
    
    /**
     * Only the cache thread-local flag is touched here; the table name and values reach the parent
     * unchanged.
     */
    public String getSQLForInsert(String tableName, Map values) throws QueryConstructionException {
        try {
            SASThreadLocal.setThreadLocalForCache(false);
        } catch (Exception ex) {
            throw new QueryConstructionException("", ex);
        }
        return super.getSQLForInsert(tableName, values);
    }
    
    /**
     * Collects, depth first, the names of the real tables in the query and in select subqueries
     * used as derived tables or derived columns. Derived tables themselves are skipped and
     * duplicates are kept. The list feeds SASUserScopingEngine.getScopeColumn and
     * getInstanceNameForParallelQuery. Subqueries of any other query type, such as unions, are not
     * visited.
     */
    private void getTableListForScoping(List<String> tableList, SelectQuery query) throws Exception {
        for(Table t: query.getTableList()) {
            if(!(t instanceof DerivedTable)) {
                tableList.add(t.getTableName());
            }
        }
        // Derived tables and derived columns are walked only when the query reports that it
        // contains a subquery.
        if(query.containsSubQuery()) {
                for(Object dtobj : query.getDerivedTables()) {
                    DerivedTable dt = (DerivedTable) dtobj;
                    if(dt.getSubQuery() instanceof SelectQuery) {
                        getTableListForScoping(tableList, (SelectQuery) dt.getSubQuery());
                    }
                }
                for(Object dtobj : query.getDerivedColumns()) {
                    DerivedColumn dc = (DerivedColumn) dtobj;
                    if(dc.getSubQuery() instanceof SelectQuery) {
                        getTableListForScoping(tableList, (SelectQuery) dc.getSubQuery());
                    }
                }
        }
    }
    
    /**
     * Returns the zero-based position of the first select column whose name equals the scope
     * column's name, ignoring case and table alias. With select columns [ID, NAME] and scope
     * column NAME the result is 1. When nothing matches the result is 0, which cannot be told
     * apart from a match at the first position.
     */
    private int getSelectIndex(List<Column> cols, ColumnDefinition cd) throws Exception {
        int index = 0;
        for(Column col : cols) {
            if(cd.getColumnName().equalsIgnoreCase(col.getColumnName()))
                return index;
            index++;
        }
        return 0;
    }
    /**
     * For each sort column, resolves its table through the query's alias map, looks up an index
     * definition containing that column, and adds an IGNORE hint for that index limited to the
     * ORDER BY clause. It runs only on non-aggregate parallel queries and before the parent
     * renders the SQL, so the hint is part of the text embedded in the procedure call. Any failure
     * is logged at SEVERE and rethrown as QueryConstructionException.
     */
    private void appendIgnoreIndexForOrderBy(SelectQuery sq) throws QueryConstructionException{
        try{
            List<SortColumn> orderByCols = sq.getSortColumns();
            String indexName = null;
            String tableName=null;
            String columnName=null;
            if(orderByCols!=null){
                for(Object col : orderByCols){
                    // Entries are tested as SortColumn first and as plain Column second, so either
                    // form in the sort list yields a column name and a table alias.
                    if(col instanceof  SortColumn) {
                       columnName = ((SortColumn) col).getColumnName();
                       if(columnName!=null){
                           tableName = sq.getTableNameForTableAlias(((SortColumn) col).getTableAlias());
                       }
                    }else if(col instanceof Column){
                       columnName = ((Column) col).getColumnName();
                       if(columnName!=null){
                         tableName = sq.getTableNameForTableAlias(((Column) col).getTableAlias());
                       }
                    }
                    // An entry with no known table name or column name gets no hint.
                    if(tableName==null || columnName==null){
                        continue;
                    }else{
                       indexName = getIndexDefinitionName(tableName, columnName);
                       if(indexName!=null){
                           Table table = Table.getTable(tableName);
                           IndexHintClause idxHint = new IndexHintClause(IndexHintClause.IndexHint.IGNORE,Arrays.asList(indexName),SelectQuery.Clause.ORDERBY);
                           // The hint is added only when the table has no hint list yet or its
                           // list does not already contain an equal hint. Several sort columns
                           // that resolve to the same index therefore add that index once.
                           if(sq.getIndexHint(table)==null || !sq.getIndexHint(table).contains(idxHint)){
                            sq.addIndexHint(table, idxHint);
                           }else{
                            continue;
                           }
                       }
                    }
                }
            }
        }
        catch(Exception exp){
            LOGGER.severe("Exception occured while appending INDEX HINT for ORDERBY Clause :: "+exp);
            throw new QueryConstructionException("Exception occured while appending INDEX HINT for ORDERBY Clause ::",exp);
        }  
    }
    /**
     * Scans the table's index definitions in order and returns the name of the first index that
     * lists the column at any position, comparing case-insensitively; for an index on (A, B),
     * sorting by B still picks it. Returns null when the table has no definition, the column is
     * null, the table has no index list, or no index covers the column.
     */
    private String getIndexDefinitionName(String tableName,String columnName) throws MetaDataException{
        if(MetaDataUtil.getTableDefinitionByName(tableName)!=null && columnName!=null){
            List<IndexDefinition> idxDfnList = MetaDataUtil.getTableDefinitionByName(tableName).getIndexes();
            if(idxDfnList!=null){
                for(IndexDefinition idxDfn:idxDfnList){
                    IndexDefinition indexDef = idxDfn;
                    for(String col:idxDfn.getColumns()){
                       if(columnName.equalsIgnoreCase(col))
                       {
                          return indexDef.getName();
                       }
                    }
                    
                }
            } 
        }
        return null;
    }
    /**
     * Returns true when any group-by entry or any sort column is an aggregate according to
     * isAggregateColumn. A group-by entry may be a GroupByColumn, whose wrapped column is tested,
     * or a Function or a Column. The parallel path uses this result to lower the first-page fetch
     * limit to parallel.fetch.limit.
     */
    private boolean isGroupByOrderByHasAggregate(SelectQuery qry){
        List<SortColumn> orderByCols = qry.getSortColumns();
        List<GroupByColumn> cols = null;
        boolean orderByCase=false;
        boolean groupByCase=false;
        if(qry.getGroupByClause() != null) {
            cols = qry.getGroupByClause().getGroupByColumns();
            for(Object col_obj : cols) {
                if(col_obj!=null && col_obj instanceof GroupByColumn){
                GroupByColumn col  = (GroupByColumn) col_obj;
                groupByCase = groupByCase || isAggregateColumn(col.getGroupByColumn());
                }
                else if(col_obj!=null && col_obj instanceof Function){
                   Function col = (Function) col_obj;
                   groupByCase = groupByCase || isAggregateColumn(col) ;
                }
                else if(col_obj!=null && col_obj instanceof Column){
                   Column col = (Column) col_obj;
                   groupByCase = groupByCase || isAggregateColumn(col) ;
                }
            }
        }
           if(orderByCols!=null){
            for(SortColumn col : orderByCols){
                orderByCase = orderByCase || isAggregateColumn(col.getColumn());    
            }
        }
        return (orderByCase || groupByCase);
    }
    /**
     * A Function counts as an aggregate by name, compared case-insensitively against SUM, AVG,
     * AVERAGE, MIN, MINIMUM, MAX, MAXIMUM and COUNT. A plain Column counts when its function code
     * is one of 2 to 6. The Function test comes first, so a function object is judged by its name
     * only. Null and objects of any other type give false.
     */
    private boolean isAggregateColumn(Object col_obj){
        if(col_obj !=null && col_obj instanceof Function){
            Function func = (Function) col_obj;
            return (func.getFunctionName().equalsIgnoreCase("SUM") || func.getFunctionName().equalsIgnoreCase("AVERAGE") || func.getFunctionName().equalsIgnoreCase("AVG") || func.getFunctionName().equalsIgnoreCase("MINIMUM") || func.getFunctionName().equalsIgnoreCase("MIN") || func.getFunctionName().equalsIgnoreCase("MAXIMUM") || func.getFunctionName().equalsIgnoreCase("MAX") || func.getFunctionName().equalsIgnoreCase("COUNT"));
        }
        else if(col_obj!=null && col_obj instanceof Column){
            Column colm = (Column) col_obj;
            // column function codes: 0 none, 2 count, 3 min, 4 max, 5 sum, 6 avg
            return ((colm.getFunction()!=0 && colm.getFunction()==2) || (colm.getFunction()!=0 && colm.getFunction()==6) || (colm.getFunction()!=0 && colm.getFunction()==3) || (colm.getFunction()!=0 && colm.getFunction()==4) || (colm.getFunction()!=0 && colm.getFunction()==5));
       }
        return false;
    }
    private boolean isDeprecatedAggregation(SelectQuery qry){
        // The db.parallelquery.usenewflow key is read as false when it is not configured.
        Boolean useNewParallelAggregateFlow = Configuration.getBoolean("db.parallelquery.usenewflow","false");
        if(useNewParallelAggregateFlow){
            return false;
        }
        for(Column col : qry.getSelectColumns()){
            if(col.getFunction() == 2){
            }
            else{
                return false;
            }
        }
        if(qry.getGroupByClause()!=null && qry.getGroupByClause().getGroupByColumns().size()>0){
            return false;
        }
        return false;
    }
    /**
     * Builds the four quoted arguments of the older aggregate procedure: group-by positions, then
     * COUNT, SUM and AVG positions. Each is a comma list of zero-based select indexes, or -1 when
     * the list is empty. Group-by entries are matched to select columns by column name, and each
     * match is written as index:-1. For select [NAME, COUNT(ID), SUM(AMT)] grouped by NAME the
     * result is "0:-1","1","2","-1". Min and max codes are not recorded here.
     */
    private String getAggregateStr(SelectQuery qry) throws Exception {
        int index = 0;
        String sumCol = "";
        String countCol = "";
        String avgCol = "";
        String groupBy = "";
        List<GroupByColumn> cols = null;
        if(qry.getGroupByClause() != null)
            cols = qry.getGroupByClause().getGroupByColumns();
        for(Column col : qry.getSelectColumns()) {
            // Codes follow the mapping beside isAggregateColumn: 2 is count, 5 is sum and 6 is
            // avg; other codes add no position.
            if(col.getFunction() != 0) {
                if(col.getFunction() == 2) {
                    if(!countCol.equals(""))
                        countCol += ","+index;
                    else
                        countCol += index;
                }
                else if(col.getFunction() == 5) {
                    if(!sumCol.equals(""))
                        sumCol += ","+index;
                    else
                        sumCol += index;
                }
                else if(col.getFunction() == 6) {
                    if(!avgCol.equals(""))
                        avgCol += ","+index;
                    else
                        avgCol += index;
                }
            }
            if(cols != null) {
                for(Object col1 : cols) {
                    if(col1 instanceof Column) {
                        if(((Column)col1).getColumnName().equalsIgnoreCase(col.getColumnName())) {
                            if(!groupBy.equals(""))
                                groupBy += ","+index+":-1";
                            else
                                groupBy += index+":-1";
                        }
                    }
                    else if(col1 instanceof GroupByColumn) {
                        if(((GroupByColumn)col1).getGroupByColumn().getColumnName().equalsIgnoreCase(col.getColumnName())) {
                            if(!groupBy.equals(""))
                                groupBy += ","+index+":-1";
                            else
                                groupBy += index+":-1";
                        }
                    }
                }
            }
            index++;
        }
        if(groupBy.equals(""))
            groupBy = "-1";
        if(sumCol.equals(""))
            sumCol = "-1";
        if(countCol.equals(""))
            countCol = "-1";
        if(avgCol.equals(""))
            avgCol = "-1";
        return "\""+groupBy+"\",\""+countCol+"\",\""+sumCol+"\",\""+avgCol+"\"";
    }
    
    /**
     * Builds the argument tail for the newer aggregator procedure. For group-by, COUNT, SUM, MIN,
     * MAX, AVG and order-by, in that order, it writes a quoted, comma-terminated list of select
     * positions followed by the list's element count. It then ends with the range's row count, or
     * 10 when the query has no range. For select [NAME, COUNT(ID), SUM(AMT)] grouped by NAME, with
     * 50 rows and no sort, it gives "0,",1,"1,",1,"2,",1,"",0,"",0,"",0,"",0,50.
     */
    private String getAggregateStr_v2(SelectQuery qry) throws Exception {
        int index = 0;
        String sumCol = "";
        String countCol = "";
        String avgCol = "";
        String minCol = "";
        String maxCol = "";
        String groupBy = "";
        String orderBy = "";
        List<GroupByColumn> cols = null;
        List<SortColumn> orderByCols = qry.getSortColumns();
        if(qry.getGroupByClause() != null){
            cols = qry.getGroupByClause().getGroupByColumns();
        }
        for(Object col_obj : qry.getSelectColumns()){
            Column col = null;
            Function func = null;
            // For a function in the select list, its arguments are examined first, so an aggregate
            // wrapped in another function still records this position. A position can be listed
            // twice, once for an aggregate argument and once for the function itself.
            if(col_obj instanceof Function){
                func = (Function)col_obj;
                col = (Column)col_obj;
                for(Object col_args : func.getFunctionArguments()){
                    if(col_args!=null && col_args instanceof Column && col_args instanceof Function){
                        Function func_args = (Function)col_args;
                        // A name counts as a sum when it equals SUM ignoring case or contains the
                        // uppercase text SUM anywhere. The other aggregate names must match
                        // exactly, ignoring case.
                        if(func_args.getFunctionName().equalsIgnoreCase("SUM") || func_args.getFunctionName().contains("SUM")){
                            sumCol += index+",";
                        }
                        else if(func_args.getFunctionName().equalsIgnoreCase("COUNT")){
                            countCol += index+",";
                        }
                        else if(func_args.getFunctionName().equalsIgnoreCase("AVG") || func_args.getFunctionName().equalsIgnoreCase("AVERAGE")){
                            avgCol += index+",";
                        }
                        else if(func_args.getFunctionName().equalsIgnoreCase("MIN") || func_args.getFunctionName().equalsIgnoreCase("MINIMUM")){
                            minCol += index+",";
                        }
                        else if(func_args.getFunctionName().equalsIgnoreCase("MAX") || func_args.getFunctionName().equalsIgnoreCase("MAXIMUM")){
                            maxCol += index+",";
                        }
                    }
                    else if(col_args!=null && col_args instanceof Column){
                         Column col_in_col_args = (Column) col_args; 
                         if(col_in_col_args.getFunction()!=0){
                            if(col_in_col_args.getFunction()==2) {
                                countCol += index+",";
                            }
                            else if(col_in_col_args.getFunction()==5) {
                                sumCol += index+",";
                            }
                            else if(col_in_col_args.getFunction()==6) {
                                avgCol += index+",";
                            }
                            else if(col_in_col_args.getFunction()==3) {
                                minCol += index+",";
                            }
                            else if(col_in_col_args.getFunction()==4) {
                                maxCol += index+",";
                            }
                     }
                    }
                }
                // The function itself is then classified by its own name, independently of what
                // its arguments added.
                if(func.getFunctionName().equalsIgnoreCase("SUM") || func.getFunctionName().contains("SUM")){
                    sumCol += index+",";
                }
                else if(func.getFunctionName().equalsIgnoreCase("COUNT")){
                    countCol += index+",";
                }
                else if(func.getFunctionName().equalsIgnoreCase("AVG") || func.getFunctionName().equalsIgnoreCase("AVERAGE")){
                    avgCol += index+",";
                }
                else if(func.getFunctionName().equalsIgnoreCase("MIN") || func.getFunctionName().equalsIgnoreCase("MINIMUM")){
                    minCol += index+",";
                }
                else if(func.getFunctionName().equalsIgnoreCase("MAX") || func.getFunctionName().equalsIgnoreCase("MAXIMUM")){
                    maxCol += index+",";
                }
            }
            else if(col_obj instanceof Column){
               col = (Column)col_obj;
              if(col.getFunction() !=0){
                if(col.getFunction()==2) {
                    countCol += index+",";
                }
                else if(col.getFunction()==5) {
                    sumCol += index + ",";
                }
                else if(col.getFunction()==6) {
                    avgCol += index + ",";
                }
                else if(col.getFunction()==3) {
                    minCol += index+",";
                }
                else if(col.getFunction()==4) {
                    maxCol += index + ",";
                }
              }
            }
            index++;
        }
        // Each group-by entry is compared with every select entry using equals, and index restarts
        // at 0 for each entry. An entry equal to several select entries adds each of their
        // positions, and one equal to none adds nothing.
        if(cols != null) {
            for(Object col1 : cols) {
                index = 0;
                for(Object col_obj : qry.getSelectColumns()){
                    // A GroupByColumn is unwrapped and compared as a Function or a Column. Bare
                    // Function and Column entries are compared directly, and a Function is matched
                    // only against select Functions.
                    if(col1!=null && col1 instanceof GroupByColumn){
                        GroupByColumn col2 = (GroupByColumn) col1;
                        if(col2.getGroupByColumn()!=null && col2.getGroupByColumn() instanceof Function){
                           if(col_obj != null  && col_obj instanceof Function){
                                Function col = (Function)col_obj;
                                if(((Function)col2.getGroupByColumn()).equals(col)){
                                    groupBy += index+",";
                                }  
                           }
                        }
                        else if(col2.getGroupByColumn()!=null && col2.getGroupByColumn() instanceof Column){
                           if(col_obj != null  && col_obj instanceof Column){
                                Column col = (Column)col_obj;
                                if(col.equals(col2.getGroupByColumn())){
                                    groupBy += index+",";
                                }  
                            }   
                        }
                    }
                    else if(col1!=null && col1 instanceof Function){
                        if(col_obj != null  && col_obj instanceof Function){
                            Function col = (Function)col_obj;
                            if(((Function)col1).equals(col)){
                                groupBy += index+",";
                            }  
                       }
                    }else if(col1!=null && col1 instanceof Column){
                        if(col_obj != null  && col_obj instanceof Column){
                            Column col = (Column)col_obj;
                            if(col.equals((Column) col1)){
                                groupBy += index+",";
                            }  
                       }
                    }
                    index++;
                }
                 
            }
        }
        // Each order-by entry becomes index:type:direction. Type is 0 for INTEGER, BIGINT, DOUBLE,
        // TINYINT or DECIMAL data and 1 for anything else, with a null data type read as CHAR.
        // Direction is 0 for ascending and 1 for descending, so a descending BIGINT sort at select
        // position 2 gives 2:0:1,. Only sort entries equal to a select entry are written, which is
        // why includeDummyColumnForOrderBy adds the missing ones first.
        if(orderByCols!=null){
            for(Object col2 : orderByCols){
                index = 0;
                for(Object col_obj : qry.getSelectColumns()){
                    if(col2!= null && col2 instanceof SortColumn){
                        SortColumn col3= (SortColumn)col2;
                        if(col3!=null && col3.getColumn()!=null && col3.getColumn() instanceof Function){
                            if(col_obj != null  && col_obj instanceof Function){
                                    Function col = (Function)col_obj;
                                    if(col.equals((Function)col3.getColumn())){
                                        String dataType = (col.getDataType() == null) ? "CHAR" : col.getDataType();
                                        orderBy += index+":"+((dataType.equals("INTEGER") || dataType.equals("BIGINT") || dataType.equals("BIGINT") || dataType.equals("DOUBLE") || dataType.equals("TINYINT")|| dataType.equals("DECIMAL"))?"0":"1")+":"+(col3.isAscending()?"0" : "1")+",";
                                    }  
                            }
                        }else if(col3!=null && col3.getColumn()!=null && col3.getColumn() instanceof Column){
                            if(col_obj != null  && col_obj instanceof Column){
                                    Column col = (Column)col_obj;
                                    if(col.equals(col3.getColumn())){
                                        String dataType = (col3.getColumn() == null) ? "CHAR" : (col3.getColumn().getDataType() != null ? col3.getColumn().getDataType() : "CHAR");
                                        orderBy += index+":"+((dataType.equals("INTEGER") || dataType.equals("BIGINT") || dataType.equals("BIGINT") || dataType.equals("DOUBLE") || dataType.equals("TINYINT")|| dataType.equals("DECIMAL"))?"0":"1")+":"+(col3.isAscending()?"0" : "1")+",";
                                    }  
                            }   
                        }
                    }
                    else if(col2 != null && col2 instanceof Function){
                        if(col_obj != null  && col_obj instanceof Function){
                            Function col = (Function)col_obj;
                            if(col.equals((Function)col2)){
                                String dataType = (col.getDataType() == null) ? "CHAR" : col.getDataType();
                                orderBy += index+":"+((dataType.equals("INTEGER") || dataType.equals("BIGINT") || dataType.equals("BIGINT") || dataType.equals("DOUBLE") || dataType.equals("TINYINT")|| dataType.equals("DECIMAL"))?"0":"1")+":"+(0)+",";
                            }  
                       }
                    }
                    else if(col2 != null && col2 instanceof Column){
                        if(col_obj != null  && col_obj instanceof Column){
                            Column col = (Column)col_obj;
                            if(col.equals((Column) col2)){
                                String dataType = (col.getDataType() != null ? col.getDataType() : "CHAR");
                                orderBy += index+":"+((dataType.equals("INTEGER") || dataType.equals("BIGINT") || dataType.equals("BIGINT") || dataType.equals("DOUBLE") || dataType.equals("TINYINT")|| dataType.equals("DECIMAL"))?"0":"1")+":"+(0)+",";
                            }  
                       }
                    }
                    index++;
                }
            }
        }
        // Counts come from split, which drops the trailing empty piece, so "0,1," counts as 2 and
        // an empty list counts as 0.
        return "\""+groupBy+"\","+(groupBy.length()>0 ? groupBy.split(",").length:0)+",\""+countCol+"\","+(countCol.length()>0 ? countCol.split(",").length:0)+",\""+sumCol+"\","+(sumCol.length()>0 ? sumCol.split(",").length:0)+",\""+minCol+"\","+(minCol.length()>0 ? minCol.split(",").length:0)+",\""+maxCol+"\","+(maxCol.length()>0 ? maxCol.split(",").length:0)+",\""+avgCol+"\","+(avgCol.length()>0 ? avgCol.split(",").length:0)+",\""+orderBy+"\","+(orderBy.length()>0 ? orderBy.split(",").length:0)+","+(qry.getRange() != null? qry.getRange().getNumberOfObjects():10);
    }
    /**
     * Appends a clone of each sort column not already in the select list, matching Function to
     * Function and Column to Column with equals, so that getAggregateStr_v2 can refer to every
     * sort key by its select position. It changes the select list before the parent renders the
     * SQL, so the added columns also appear in the embedded text and in the select count passed to
     * the procedure.
     */
    private void includeDummyColumnForOrderBy(SelectQuery qry){
        List<SortColumn> orderByCols = qry.getSortColumns();
        boolean flag=false;
        if(orderByCols!=null){
            for(SortColumn col2 : orderByCols){
                if(col2!=null && col2.getColumn()!=null){
                    if(col2.getColumn() instanceof Function){
                       Function func = (Function)col2.getColumn();
                       for(Object col_obj : qry.getSelectColumns()){
                           if(col_obj != null && col_obj instanceof Function){
                               Function func_col = (Function) col_obj;
                               if(func_col.equals(func)){
                                   flag=true;
                                   break;
                               }
                           }
                       }
                       if(!flag){
                           qry.addSelectColumn((Function)((Function)col2.getColumn()).clone());
                       }
                    }else{
                        for(Object col_obj : qry.getSelectColumns()){
                           if(col_obj != null && col_obj instanceof Column){
                               Column col = (Column) col_obj;
                               if(col.equals(col2.getColumn())){
                                   flag=true;
                                   break;
                               }
                           }
                        }
                        if(!flag){
                            qry.addSelectColumn((Column) col2.getColumn().clone());
                        }
                    }
                    // The found flag is reset for each sort column, so a match for one column does
                    // not suppress the check for the next.
                    flag=false;
                }
            }
        }
    }
    // This is to check whether the select query contains aggregate columns or not
    private boolean containsAggregateColumns(SelectQuery query)throws Exception{
        boolean ret = false;
        // For a function, its Column arguments are tested before the function itself, so an
        // aggregate nested one level inside a scalar function marks the query as aggregating.
        // Arguments of those arguments are not examined. The first aggregate found returns true.
        for(Object col : query.getSelectColumns()){
            if(col !=null && col instanceof Function){
               Function func = (Function)col;
               for(Object col_args : func.getFunctionArguments()){
                  if(col_args != null && col_args instanceof Column){
                      ret = isAggregateColumn(col_args);
                      if(ret){
                          return ret;
                      }
                  }
               }
            }
            ret = isAggregateColumn(col);
            if(ret)
            return ret;
        }
        return ret;
    }
    
    /**
     * Returns the table name passed to the procedures for the scope column. When the scope
     * column's table is defined as a template, it returns the first name in the query's table list
     * whose definition has that table name, giving the instance name the query actually uses.
     * Otherwise, or when no entry matches, it returns the scope column's own table name.
     */
    private String getInstanceNameForParallelQuery(List<String> tableList,ColumnDefinition cd) throws Exception{
        if(MetaDataUtil.getTableDefinitionByName(cd.getTableName()).isTemplate()){
            for(String tableName : tableList){
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
                if(td != null && td.getTableName().equalsIgnoreCase(cd.getTableName())){
                    return tableName;
                }
            }
        }
        return cd.getTableName();
    }
    /**
     * Rewrites a parallel-flagged select into a CALL of one of the parallel procedures, with the
     * parent's SQL for the prepared query as the first, quoted argument. The order of steps
     * matters: aggregate detection, scoping, index hints or dummy sort columns, and the default
     * range all change the query before the parent renders it at the escape step. Any failure is
     * printed and rethrown as QueryConstructionException.
     */
    private String getSQLForParallelSelect (SelectQuery query) throws com.adventnet.ds.query.QueryConstructionException {
        StringBuffer queryString = new StringBuffer();
        try {
            boolean containsAgg = containsAggregateColumns(query);
            boolean deprecatedAggregation = false;
            SASUserScopingEngine.scopeParallelSelectQuery(query);
            if(!containsAgg){
                appendIgnoreIndexForOrderBy(query);
            }else{
                deprecatedAggregation = isDeprecatedAggregation(query);
            }
            // A negative worker count skips the procedure and returns the plain SQL of the scoped
            // query, including any ignore-index hints already added.
            if(query.getParallelWorkers() < 0)
                return super.getSQLForSelect(query);
            List<String> tableList = new ArrayList<String>();
            Range queryRange = query.getRange();
            int startIndex = -1;
            // Fetch limit used when the query has no range, matching the 5000-row range set on the
            // query below.
            int fetchlimit = 5000;
            getTableListForScoping(tableList, query);
            // The scope column is chosen from the tables of the query and its subqueries. Without
            // one no procedure call can be built, and the method throws further down.
            ColumnDefinition cd = SASUserScopingEngine.getScopeColumn(tableList);
            // Dummy sort columns are added only for the newer aggregator with a non-empty sort
            // list, because only getAggregateStr_v2 encodes order-by positions.
            if(containsAgg && !deprecatedAggregation && query.getSortColumns()!=null && query.getSortColumns().size()>0 ){
                includeDummyColumnForOrderBy(query);
            }
            if(cd == null) {
                LOGGER.severe("Column Definition can't be empty. Error while forming parallel select query");
                throw new QueryConstructionException("Column Definition can't be empty. Error while forming parallel select query");
            }
            // With a positive start index, the procedure must fetch every row up to the end of the
            // window, so the limit is start plus count and the same value is passed as the start
            // index; start 100 with 50 rows makes both 150. A start of 0 uses only the row count,
            // here 50, and leaves startIndex at -1.
            if(queryRange != null) {
                if(queryRange.getStartIndex() > 0) {
                    fetchlimit = queryRange.getStartIndex() + queryRange.getNumberOfObjects();
                    startIndex = fetchlimit;
                }
                else {
                    fetchlimit = queryRange.getNumberOfObjects();
                }
            }
            else {
                // The 5000-row range is set before the parent renders the SQL, so the cap also
                // appears in the embedded query text.
                LOGGER.fine("Setting the max limit for the Query " + query + " as 5000");
                query.setRange(new Range(0, 5000));
            }
            // First-page aggregate queries whose group-by or order-by uses an aggregate fetch
            // parallel.fetch.limit rows, 500 when not configured, instead of the requested count.
            if(queryRange != null  && queryRange.getStartIndex() <= 0 && containsAgg && !deprecatedAggregation && isGroupByOrderByHasAggregate(query)){
                    fetchlimit = Configuration.getInteger("parallel.fetch.limit",500);
            }
            // With db.usePercentileSplit enabled, split points come from
            // ParallelQuerySplitGeneration for the scope column's table, and aggregate queries
            // call the procedures whose names end in _debug.
            Boolean usePercentileSplit = Configuration.getBoolean("db.usePercentileSplit","false");
            String percentileSplit="";
            int parallelWorkerCount = query.getParallelWorkers();
            if(usePercentileSplit){
                percentileSplit = ParallelQuerySplitGeneration.getSplits(cd.getTableName());
                String splitArray[] = percentileSplit.split(",");
                // A list of n split points bounds n-1 ranges.
                int noOfPercentileSplits = splitArray.length-1;
                // With fewer workers than ranges, the list is thinned to workers+1 points. The
                // first and last points are kept, then points at even positions and then odd
                // positions are added until that size is reached, and the result is sorted as
                // strings in descending order. For six points a to f and three workers the list
                // grows a, f, c, e and is joined as f,e,c,a.
                if(query.getParallelWorkers()<noOfPercentileSplits){
                    List<String> new_list = new ArrayList<String>();
                    new_list.add(splitArray[0]);
                    new_list.add(splitArray[splitArray.length-1]);
                    for(int i=2; i < splitArray.length-1 && new_list.size()<query.getParallelWorkers()+1;i+=2){
                        new_list.add(splitArray[i]);
                    }
                    for(int i=1; i < splitArray.length-1 && new_list.size()<query.getParallelWorkers()+1;i+=2){
                        new_list.add(splitArray[i]);
                    }
                    Collections.sort(new_list, Collections.reverseOrder());
                    StringBuilder  mergedSplit = new StringBuilder();
                    String spliter = "";
                    for(int i=0; i < new_list.size(); i++){
                        mergedSplit.append(spliter).append(new_list.get(i));
                        spliter = ",";
                    }
                    percentileSplit = mergedSplit.toString();
                }   
                // The worker count sent is the requested one when it is below the number of ranges
                // or when there are no ranges, and the number of ranges otherwise; with five
                // ranges, three workers stay 3 and eight workers become 5.
                parallelWorkerCount = (query.getParallelWorkers()<noOfPercentileSplits ? query.getParallelWorkers() : (noOfPercentileSplits==0 ? query.getParallelWorkers() : noOfPercentileSplits) );
                queryString.append(!containsAgg ? "CALL sp_parsel(" : (deprecatedAggregation ? "CALL sp_aggsel_debug(" : "CALL sp_parallelAggregator_debug("));
            }else{
                queryString.append(!containsAgg ? "CALL sp_parsel(" : ( deprecatedAggregation ? "CALL sp_aggsel(" : "CALL sp_parallelAggregator("));
            }
            queryString.append("\"");
            // Each double quote in the generated SQL is written as backslash-quote, so the text
            // can sit inside the double-quoted procedure argument.
            queryString.append(super.getSQLForSelect(query).replaceAll("\"", "\\\\\""));
            queryString.append("\",");
            // After the SQL, the arguments are, in order, the user id, the table name, the scope
            // column, the worker count and the fetch limit, followed by procedure-specific fields.
            queryString.append(SASThreadLocal.getUserId());
            queryString.append(",\"");
            String tableNameForPQuery = getInstanceNameForParallelQuery(tableList, cd);
            queryString.append(tableNameForPQuery);
            queryString.append("\",\"");
            // Aggregate procedures get the scope column qualified with the table name; the
            // non-aggregate procedure gets the bare column name.
            if(containsAgg){
              queryString.append(tableNameForPQuery+"."+cd.getColumnName());
            }else{
              queryString.append(cd.getColumnName());
            }
            queryString.append("\",");
            queryString.append(parallelWorkerCount);
            queryString.append(",");
            queryString.append(fetchlimit);
            // Only aggregate calls with percentile splitting get the split list as an extra quoted
            // argument.
            if(containsAgg && usePercentileSplit){
                queryString.append(",\"");
                queryString.append(percentileSplit);
                queryString.append("\",");
            }else{
                queryString.append(",");
            }
            // The newer aggregator also receives the select column count, taken after any dummy
            // sort columns were added, and the start index.
            if(containsAgg && !deprecatedAggregation){
                queryString.append(query.getSelectColumns().size());
                queryString.append(",");
                queryString.append(startIndex);
                queryString.append(",");
            }

            // The non-aggregate call ends with the scope column's select position and the start
            // index; aggregate calls end with the group, aggregate and order descriptors.
            if(!containsAgg) {
                queryString.append(getSelectIndex(query.getSelectColumns(), cd));
                queryString.append(",");
                queryString.append(startIndex);
            }
            else {
                queryString.append(isDeprecatedAggregation(query) ? getAggregateStr(query) : getAggregateStr_v2(query));
            }
            queryString.append(")");
        }
        catch(Exception exp) {
            exp.printStackTrace();
            throw new QueryConstructionException("Exception occured while forming parallel select query",exp);
        }
        // Logging is guarded separately, so a failure while building the log text is logged and
        // the finished call is still returned.
        try{
            String pquery = "Parallel Query String: "+queryString.toString() + " User ID: " + SASThreadLocal.getUserId();
            LOGGER.log(Level.FINE,pquery);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"",e);
        }
        return queryString.toString();
    }
    /**
     * Returns false, which sends the query down the non-parallel routes, when the range starts
     * after row 0 and start plus count exceeds 5000; start 4990 with 20 rows gives 5010 and fails.
     * A start of 0 always passes, because only positive starts are checked.
     */
    private boolean checkMaxFetchLimit(SelectQuery sq) throws Exception{
        if(sq.getRange()!=null && sq.getRange().getStartIndex() > 0 && ((sq.getRange().getStartIndex() + sq.getRange().getNumberOfObjects()) > 5000)) {
            LOGGER.info("The fetch limit in the select query exceeds 5000. So reverting back to normal query");
            return false;
        }
        return true;
    }
    
    /**
     * Appends each real table that has a scope column to the string as table<$$>column<##> and to
     * the list, once per table name. It walks derived-table and derived-column subqueries and both
     * sides of unions. For tables A, scoped by X, and B, with no scope column, the result is
     * A<$$>X<##> and a list of one. The list also serves as the duplicate check, so its size
     * equals the number of entries in the string.
     */
    protected void getParticipatedTables(Query qry, StringBuffer participatedTableString, List<String> participatedTableList) throws QueryConstructionException {
        try {
            if(qry instanceof SelectQuery) {
                SelectQuery query = (SelectQuery) qry;
                for(Table t: query.getTableList()) {
                    if(!(t instanceof DerivedTable)) {
                        ColumnDefinition cd = SASUserScopingEngine.getScopeColumn(Arrays.asList(t.getTableName()));
                        if((cd != null) && !participatedTableList.contains(t.getTableName())) {
                            participatedTableList.add(t.getTableName());
                            participatedTableString.append(t.getTableName()+"<$$>"+cd.getColumnName()+"<##>");
                        }
                    }
                }
                if(query.containsSubQuery()) {
                    for(Object dtobj : query.getDerivedTables()) {
                        DerivedTable dt = (DerivedTable) dtobj;
                        getParticipatedTables(dt.getSubQuery(),participatedTableString, participatedTableList);
                    }
                    for(Object dtobj : query.getDerivedColumns()) {
                        DerivedColumn dc = (DerivedColumn) dtobj;
                        getParticipatedTables(dc.getSubQuery(),participatedTableString, participatedTableList);
                    }
                }
            }
            else if(qry instanceof UnionQuery) {
                UnionQuery query = (UnionQuery) qry;
                if(query.getLeftQuery() != null) {
                    getParticipatedTables(query.getLeftQuery(),participatedTableString, participatedTableList);
                }
                if(query.getRightQuery() != null) {
                    getParticipatedTables(query.getRightQuery(),participatedTableString, participatedTableList);
                }
            }
        }
        catch(Exception exp) {
            throw new QueryConstructionException("Exception occured while forming participated table list for logical query cache",exp);
        }
    }
    
    /**
     * Builds a CALL of sp_queryCache for a cached, non-aggregate select. The SQL text is rendered
     * before the default range is applied, so the 2000-row default reaches only the separate range
     * clause and the start and count arguments, not the embedded SQL. A cluster address for the
     * thread's master database id is required; without one the method throws.
     */
    protected String getSQLForLogicalQueryCaching (SelectQuery query) throws com.adventnet.ds.query.QueryConstructionException {
        StringBuffer queryString = new StringBuffer();
        StringBuffer participatedTableString = new StringBuffer("");
        List<String> participatedTableList = new ArrayList<String>();
        try {
            List<String> tableList = new ArrayList<String>();
            String sqlString = super.getSQLForSelect(query);
            getTableListForScoping(tableList, query);
            ColumnDefinition cd = SASUserScopingEngine.getScopeColumn(tableList);
            String ClusterIP = DataSourceHandler.getClusterIPString(SASThreadLocal.getDBMasterId());
            if(ClusterIP == null) {
                throw new QueryConstructionException("Unable to get ClusterIP for the logical query caching procedure call, User id : "+ SASThreadLocal.getUserId() );
            }
            getParticipatedTables(query, participatedTableString, participatedTableList);
            if(query.getRange() == null) {
                LOGGER.log(Level.FINE,"Incoming Select Query has no range specified in it..so defaulting to 2000");
                query.setRange(new Range(0,2000));
            }
            queryString.append("CALL sp_queryCache(\"");
            queryString.append(ClusterIP);
            queryString.append("\",\"");
            // Default coordinator address, overridable through the cache.coordinator property
            queryString.append(System.getProperty("cache.coordinator","172,19,246,234".replaceAll(",","." )));
            queryString.append("\",\"");
            queryString.append(sqlString.replaceAll("\"", "\\\\\""));
            queryString.append("\",\"");
            queryString.append(participatedTableString.toString());
            queryString.append("\",");
            queryString.append(participatedTableList.size());
            queryString.append(",\"");
            // The range is rendered by SQLStringAPI onto an empty select string and passed as its
            // own quoted argument.
            queryString.append(SQLStringAPI.getInstance().getSQLForSelectWithRange("", query.getRange()));
            queryString.append("\",");
            queryString.append(query.getRange().getStartIndex());
            queryString.append(",");
            queryString.append(query.getRange().getNumberOfObjects());
            queryString.append(",");
            // The prefetch limit comes from the cache.prefetch.limit system property, 5000 when
            // the property is unset.
            queryString.append(System.getProperty("cache.prefetch.limit", "5000"));
            queryString.append(",");
            queryString.append(SASThreadLocal.getUserId());
            queryString.append(",\"");
            queryString.append(getInstanceNameForParallelQuery(tableList, cd)+"."+cd.getColumnName());
            queryString.append("\",");
            // Worker counts that are zero or negative are sent as 0.
            queryString.append(query.getParallelWorkers() > 0 ? query.getParallelWorkers() : 0);
            queryString.append(",");
            queryString.append(getSelectIndex(query.getSelectColumns(), cd));
            queryString.append(")");
        }
        catch(Exception exp) {
            LOGGER.severe("Exception occured while forming logical query cache string");
            throw new QueryConstructionException("Exception occured while forming logical query cache string", exp);
        }
        return queryString.toString();
    }
    
    /**
     * The parallel check runs first, so a query flagged both parallel and cached goes parallel,
     * unless its window is over 5000 rows; then, if it has no aggregates, it takes the cache path.
     * Each SelectQuery is scoped before rendering: the parallel one inside
     * getSQLForParallelSelect, the others here with useCntsForUserRange false. Union queries are
     * delegated unscoped, and other query types are rejected. Every exception, including that
     * rejection, is rewrapped with an empty message.
     */
    public String getSQLForSelect(Query query) throws QueryConstructionException {
        try {
            if (query instanceof SelectQuery) {
                SelectQuery sq = (SelectQuery)query;
                if(sq.isParallelSelect() && checkMaxFetchLimit(sq)) {
                    return getSQLForParallelSelect(sq);
                }
                else if(sq.isCached() && !containsAggregateColumns(sq)){
                    scopeSelectQuery(sq, false);
                    return getSQLForLogicalQueryCaching(sq);
                }
                scopeSelectQuery((SelectQuery)query, false);
            }
            else if(!(query instanceof UnionQuery)) {
                LOGGER.log(Level.SEVERE, "This type of query in not supported in SAS {0}", new Object[]{query});
                throw new QueryConstructionException("SAS does not support other types of query ");
            }
            else {
                return super.getSQLForSelect(query);
            }
        }
        catch (Exception ex) {
            throw new QueryConstructionException("", ex);
        }
        return super.getSQLForSelect(query);
    }
    
    
    /**
     * Uses the same routing as the single-argument overload, but scopes with useCntsForUserRange
     * true and passes the prepared-statement column list to the parent. The parallel and cache
     * paths do not receive that list.
     */
    public String getSQLForSelect(Query query, List<Object[]> columnsWithPStmt) throws QueryConstructionException {
        try {
            if (query instanceof SelectQuery) {
                SelectQuery sq = (SelectQuery)query;
                if(sq.isParallelSelect() && checkMaxFetchLimit(sq)) {
                    return getSQLForParallelSelect(sq);
                }
                else if(sq.isCached() && !containsAggregateColumns(sq)) {
                    SASUserScopingEngine.scopeSelectQuery(sq, true);
                    return getSQLForLogicalQueryCaching(sq);
                }
                SASUserScopingEngine.scopeSelectQuery((SelectQuery)query, true);
            }
            else if(!(query instanceof UnionQuery)) {
                LOGGER.log(Level.SEVERE, "This type of query in not supported in SAS {0}", new Object[]{query});
                throw new QueryConstructionException("SAS does not support other types of query ");
            }
            else {
                return super.getSQLForSelect(query, columnsWithPStmt);
            }
        }
        catch (Exception ex) {
            throw new QueryConstructionException("", ex);
        }
        return super.getSQLForSelect(query, columnsWithPStmt);
    }
    
    /**
     * Logs the query and whether it has subqueries at FINER, then delegates to the scoping engine.
     */
    private static void scopeSelectQuery(SelectQuery sq, boolean useCntsForUserRange) throws Exception {
        LOGGER.log(Level.FINER, "Query for scoping ---> {0}", new Object[]{sq});
        LOGGER.log(Level.FINER, "Query for scoping ---> {0}", new Object[]{sq.containsSubQuery()});
        SASUserScopingEngine.scopeSelectQuery(sq, useCntsForUserRange);
    }

    
    /**
     * When the table's module is not enabled for unique keys, unique keys are removed from the
     * alter query through SASPersistenceUtil before the parent renders it. The table needs a
     * definition, because its module name is read from it inside the try.
     */
    public String getSQLForAlterTable(AlterTableQuery alterTableQuery) throws QueryConstructionException {
        try {
            SASThreadLocal.setThreadLocalForCache(false);
            String tbname=alterTableQuery.getTableName();
            String moduleName= MetaDataUtil.getTableDefinitionByName(tbname).getModuleName();
            if(!SASUserScopingEngine.isUKEnabled(moduleName)) {
                SASPersistenceUtil.checkAndRemoveUniqueKeys(alterTableQuery);
            }
        } catch (Exception ex) {
            throw new QueryConstructionException("", ex);
        }
        return super.getSQLForAlterTable(alterTableQuery);
    }
    
    
    /**
     * With a table name, the criteria is replaced by the scoped criteria before rendering; with a
     * null table name the criteria passes through unscoped.
     */
    public String getSQLForDelete(String tableName, Criteria criteria) throws QueryConstructionException {
        try {
            SASThreadLocal.setThreadLocalForCache(false);
            if(tableName != null) {
                criteria = SASUserScopingEngine.scopeCriteria(tableName, criteria, false);
            }
        } catch (Exception ex) {
            throw new QueryConstructionException("", ex);
        }
        return super.getSQLForDelete(tableName, criteria);
    }

    
    /**
     * The scoping call's return value is not used, so its effect reaches the parent only through
     * changes to the DeleteQuery object itself.
     */
    public String getSQLForDelete(DeleteQuery deleteQuery) throws QueryConstructionException {
        try {
            SASUserScopingEngine.scopeDeleteQuery(deleteQuery);
        } catch (Exception exc) {
            throw new QueryConstructionException("", exc);
        }
        return super.getSQLForDelete(deleteQuery);
    }

    
    /**
     * Scopes the update's criteria the same way as the criteria form of delete; the new values
     * pass through unchanged.
     */
    public String getSQLForUpdate(String tableName, java.util.Map newValues, Criteria criteria) throws QueryConstructionException {
        try {
            SASThreadLocal.setThreadLocalForCache(false);
            if(tableName != null) {
                criteria = SASUserScopingEngine.scopeCriteria(tableName, criteria, false);
            }
        } catch (Exception ex) {
            throw new QueryConstructionException("", ex);
        }
        return super.getSQLForUpdate(tableName, newValues, criteria);
    }

    
    public String getSQLForDrop(String tableName, boolean cascade) throws QueryConstructionException {
        try {
            SASThreadLocal.setThreadLocalForCache(false);
        } catch (Exception ex) {
            throw new QueryConstructionException("", ex);
        }
        return super.getSQLForDrop(tableName, cascade);
    }

    
    /**
     * Like drop, both lock forms only set the cache thread-local flag before delegating.
     */
    public String getSQLForLock(java.util.List tableList) throws QueryConstructionException {
        try {
            SASThreadLocal.setThreadLocalForCache(false);
        } catch (Exception ex) {
            throw new QueryConstructionException("", ex);
        }
        return super.getSQLForLock(tableList);
    }

    
    public String getSQLForLock(String tableName) throws QueryConstructionException {
        try {
            SASThreadLocal.setThreadLocalForCache(false);
        } catch (Exception ex) {
            throw new QueryConstructionException("", ex);
        }
        return super.getSQLForLock(tableName);
    }

    
    /**
     * Unique keys are removed from the table definition through SASPersistenceUtil when its module
     * is not unique-key enabled, and this happens before the parent generates the DDL from that
     * definition.
     */
    public String getSQLForCreateTable(com.adventnet.db.persistence.metadata.TableDefinition tabDefn) throws QueryConstructionException {
        try {
            SASThreadLocal.setThreadLocalForCache(false);
            String moduleName = tabDefn.getModuleName();
            if(!SASUserScopingEngine.isUKEnabled(moduleName)) {
                SASPersistenceUtil.checkAndRemoveUniqueKeys(tabDefn);
            }
        } catch (Exception ex) {
            throw new QueryConstructionException("", ex);
        }
        return super.getSQLForCreateTable(tabDefn);
    }

    
    /**
     * Uses the same unique-key handling as the single-argument form; the options string is passed
     * through unchanged.
     */
    public String getSQLForCreateTable(com.adventnet.db.persistence.metadata.TableDefinition tabDefn, java.lang.String createTableOptions) throws QueryConstructionException {
        try {
            SASThreadLocal.setThreadLocalForCache(false);
            String moduleName = tabDefn.getModuleName();
            if(!SASUserScopingEngine.isUKEnabled(moduleName)) {
                SASPersistenceUtil.checkAndRemoveUniqueKeys(tabDefn);
            }
        } catch (Exception ex) {
            throw new QueryConstructionException("", ex);
        }
        return super.getSQLForCreateTable(tabDefn, createTableOptions);
    }
    /**
     * Fills the map with global_start_id and global_end_id from the global limits, and
     * sas_start_id and sas_end_id from the limits of the current thread's user, taking element 0
     * as the start and element 1 as the end. A null map or any failure in the lookups is logged at
     * SEVERE and rethrown as QueryConstructionException.
     */
    public void fillUserDataRange(Map keyVsValues) throws QueryConstructionException {
        try {
            if(keyVsValues == null) {
                throw new Exception("Map passed tp fillUserDataRange method is null. Please check");
            }
            Long userId = SASThreadLocal.getUserId();
            Long[] lGlobal = SASUserScopingEngine.getLimits(null);
            Long[] lUser = SASUserScopingEngine.getLimits(userId);
            keyVsValues.put("global_start_id", lGlobal[0]);
            keyVsValues.put("global_end_id", lGlobal[1]);
            keyVsValues.put("sas_start_id", lUser[0]);
            keyVsValues.put("sas_end_id", lUser[1]);
        }
        catch(Exception ex) {
            String msg ="Exception occured while fillUserDataRange. Results returned will not be correct";
            LOGGER.log(Level.SEVERE, msg, ex);
            throw new QueryConstructionException(msg, ex);
        }
        LOGGER.fine("keyVsValues ---> " + keyVsValues);
    }
    /**
     * Returns a new map holding the four id-range entries and, when the given tables have a scope
     * column, that column under scopeColumn.
     */
    public Map postamble(List<String> tableNames) throws QueryConstructionException {
        Map map = new HashMap();
        try {
            ColumnDefinition cd = SASUserScopingEngine.getScopeColumn(tableNames);
            fillUserDataRange(map);
            if(cd != null) {
                map.put("scopeColumn", cd);
            }
            return map;
        }
        catch(Exception ex) {
            throw new QueryConstructionException("Problem in postamble ", ex);
        }
    }
    /**
     * Generates sql for the specified table for update operation.
     * @param tableName The table that should be updated
     * @param newValues The new values for the columns as a Map. Keys are Column, values are Object
     * @param criteria The criteria to be used to select the rows to be updated
     * @param joins The joins to be used in the update
     * @return The SQL to be used for the update to be performed in database
     */
    
    public String getSQLForUpdate(String tableName, Map newValues, Criteria criteria, List joins) throws QueryConstructionException {
        // Scopes the criteria the same way as the three-argument form; the joins list is passed to
        // the parent unchanged.
        try {
            SASThreadLocal.setThreadLocalForCache(false);
            if(tableName != null) {
                criteria = SASUserScopingEngine.scopeCriteria(tableName, criteria, false);
            }
        } catch (Exception ex) {
            throw new QueryConstructionException("", ex);
        }
        return super.getSQLForUpdate(tableName, newValues, criteria, joins);
    }
}
