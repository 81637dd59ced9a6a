/*
 * Collects what a parsed MySQL statement says about its tables: database and table names, a new
 * name for a rename, and lists of source and target tables. It also holds flags for IF NOT EXISTS,
 * IF EXISTS, DML and trigger statements, plus the BinlogParser in use. An ordered list of column
 * names is edited in place by the column methods, so it follows ADD, DROP, AFTER, FIRST and rename
 * steps in the order they are called. Column names are stored upper-cased inside backticks, so
 * "name" becomes "`NAME`".
 */
package com.adventnet.sas.moveds.javacc;

import com.adventnet.sas.moveds.BinlogParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Parser {

    private String tableName;
    private String dbName;
    private String newTableName;
    private boolean ifNotExists = false;
    private boolean ifExists = false;
    private boolean isRenameTable = false;
    private boolean isDml = false;
    private boolean isTrigger = false;
    private List<String> tableList = new ArrayList<>();
    private List<String> newTableList = new ArrayList<>();

    /**
     * Null until setColumnNames is called. The list passed in is stored and edited directly, and
     * every column method returns without change while it is null.
     */
    private List<String> columnNames;

    private BinlogParser blParser;
    public Parser(){

    }
    public void setBinlogParser(BinlogParser blParser){
        this.blParser = blParser;
    }
    public BinlogParser getBinlogParser(){
        return this.blParser;
    }
    public void setColumnNames(List<String> columnNames) {
        this.columnNames =columnNames;
    }
    
    /**
     * Removing before adding moves an existing name to the end instead of listing it twice:
     * [`A`,`B`] with addColumn("a") gives [`B`,`A`].
     */
    public void addColumn(String columnName){
        columnName = "`"+columnName.toUpperCase()+"`";
        if(Objects.isNull(columnNames)) return;
        columnNames.remove(columnName);
        columnNames.add(columnName);
    }

    public List<String> getColumnNames() {
        return columnNames;
    }
    
    public void dropColumn(String columnName){
        columnName   = "`"+columnName.toUpperCase()+"`";
        if(Objects.isNull(columnNames)) return;
        columnNames.remove(columnName);
    }
    
    /**
     * The name is removed before the anchor's index is read, so the index reflects the shortened
     * list. For example, [`A`,`B`,`C`] with addColumnAfter("a","c") removes `A`, finds `C` at 1
     * and inserts at 2, giving [`B`,`C`,`A`]. An unknown anchor leaves the list unchanged.
     */
    public void addColumnAfter(String columnName,String afterColumn){
        columnName   = "`"+columnName.toUpperCase()+"`";
        afterColumn  = "`"+afterColumn.toUpperCase()+"`";
        if (Objects.isNull(columnNames) || columnNames.indexOf(afterColumn)<0) 
                return;
        columnNames.remove(columnName);
        columnNames.add(columnNames.indexOf(afterColumn)+1,columnName);
    }
    
    public void setFirstColumn(String columnName){
        columnName   = "`"+columnName.toUpperCase()+"`";
        if(Objects.isNull(columnNames)) return;
        columnNames.remove(columnName);
        columnNames.add(0, columnName);
    }
    
    /**
     * Replaces the entry at its current position, keeping column order. An unknown old name leaves
     * the list unchanged.
     */
    public void renameColumnName(String oldColumnName,String columnName){
        columnName       = "`"+columnName.toUpperCase()+"`";
        oldColumnName    = "`"+oldColumnName.toUpperCase()+"`";
        if(Objects.isNull(columnNames) || columnNames.indexOf(oldColumnName)<0) 
                return;
        columnNames.set(columnNames.indexOf(oldColumnName), columnName);
    }
    

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }
    
    public void setIsDml(boolean isDml){
        this.isDml=isDml;
    }

    public boolean getIsDml(){
        return this.isDml;
    }
    
    public void setIsTrigger(boolean isTrigger){
        this.isTrigger=isTrigger;
    }
    
    public boolean getIsTrigger(){
        return this.isTrigger;
    }

    /**
     * Appends rather than replaces, so each call adds one more name to the list.
     */
    public void setTableNameList(String tableName){
        tableList.add(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    public String getDbName() {
        return dbName;
    }
    
    public void setNewTableNameList(String tableName){
        newTableList.add(tableName);
    }

    /**
     * Setting a new name also marks the statement as a rename; setRenameTable can clear that flag
     * afterwards.
     */
    public void setNewTableName(String newTableName) {
        this.newTableName = newTableName;
        this.isRenameTable = true;
    }

    public String getNewTableName() {
        return newTableName;
    }
    
    public List<String> getNewTableNameList(){
        return newTableList;
    }

    public List<String> getTableNameList(){
        return tableList;
    }
    public boolean isRenameTable() {
        return isRenameTable;
    }

    public void setRenameTable(boolean isRenameTable) {
        this.isRenameTable = isRenameTable;
    }

    /**
     * The two IF flags can only be set to true here; nothing in this class resets them.
     */
    public void setIfNotExists() {
        this.ifNotExists = true;
    }

    public boolean ifNotExists() {
        return ifNotExists;
    }

    public void setIfExists() {
        this.ifExists = true;
    }

    public boolean ifExists() {
        return ifExists;
    }
}
