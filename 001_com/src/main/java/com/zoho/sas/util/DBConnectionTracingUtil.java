/*
 * Reads and writes the DBConnectionTracing table, which holds a tracing status and a filter type
 * and value for each application server. getDBConnectionTraceDetails combines three named queries
 * from QueryProvider into lookup maps. setValuesInDB changes the status or the filters for a set
 * of servers. addNewAppServerEntryInDBConnTracing makes sure a row exists for one server and
 * copies its stored filters into ConnectionTracer's memory. Rows returned by DBUtil are read by
 * column position, so the code depends on each query's column order.
 */
package com.zoho.sas.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.ConnectionTracer;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBConnectionTracingUtil {
	private static final Logger LOGGER = Logger.getLogger(DBConnectionTracingUtil.class.getName());
	/**
	 * Callers must pass this exact constant as the flag to setValuesInDB, since the match uses
	 * String.equals. The filters constant below has two spaces before its last word.
	 */
	public static final String DB_CONN_TRACE_STATUS = "DB connection tracing status";
	public static final String DB_CONN_TRACE_FILTERS = "DB connection tracing  filters";
	
	
	/**
	 * Returns a three-element list in a fixed order: version id to category, version id to its app
	 * server detail rows, and app server id to a colon-joined detail string. Callers read it by
	 * position.
	 */
	public static List getDBConnectionTraceDetails() throws Exception {
		Map<Long, String> versionIdVsCategory = new HashMap<Long, String>();
		Map<Long, List> versionIdVsAppServerId = new HashMap<Long, List>();
		Map<Long, String> appServerIdVsDetails = new HashMap<Long, String>();
		List<Map> dctDetailsList = new ArrayList<Map>();

		List appServerDetails = getAppServerDBConnTraceDetails();
		Iterator iterAppServerDetails = appServerDetails.iterator();

		while(iterAppServerDetails.hasNext()) {
			List<String> listOfAppServers = (List<String>) iterAppServerDetails.next();
			// Column 0 must parse as a long, or NumberFormatException ends the whole call. Columns
			// 1 to 3 are joined, so a row of 12, a, b, c maps 12 to a:b:c.
			appServerIdVsDetails.put(Long.parseLong(listOfAppServers.get(0)), listOfAppServers.get(1)+":"+listOfAppServers.get(2)+":"+listOfAppServers.get(3));
		}

		List<List<String>> appServerCategories = getAppGridCategories();
		Iterator iterAppServerCategories = appServerCategories.iterator();
		while(iterAppServerCategories.hasNext()) {
			List<String> list = (List<String>) iterAppServerCategories.next();
			long versionId = Long.parseLong(list.get(0));

			// Versions with no app servers are left out of both version maps, so those two maps
			// always have the same keys. A repeated version id overwrites its earlier entries.
			if(getAppServerDetails(versionId).isEmpty()) {
				continue;
			}
			versionIdVsCategory.put(versionId, list.get(1));
			versionIdVsAppServerId.put(versionId, getAppServerDetails(versionId));
		}     
		dctDetailsList.add(versionIdVsCategory);
		dctDetailsList.add(versionIdVsAppServerId);
		dctDetailsList.add(appServerIdVsDetails);

		return dctDetailsList;
	}

	public static List getAppServerDBConnTraceDetails() throws Exception {
		return DBUtil.getResultAsList(QueryProvider.get("com.zoho.sas.util.DBConnectionTracingUtil.getAppServerDBConnTraceDetails"),4);
	}

	public static List getAppGridCategories() throws Exception {
		return DBUtil.getResultAsList(QueryProvider.get("com.zoho.sas.util.DBConnectionTracingUtil.getAppGridCategories"),2);
	}

	public static List getAppServerDetails(long versionId) throws Exception {
		return DBUtil.getResultAsList(QueryProvider.get("com.zoho.sas.util.DBConnectionTracingUtil.getAppServerDetails",versionId),5);
	}
	
	/**
	 * Updates the tracing status or the filters of the given app servers.
	 * @param appServerIds App Server Ids
	 * @param flagToIdentifyEvent either DB_CONN_TRACE_STATUS or DB_CONN_TRACE_FILTERS
	 * @param event tracing status to set
	 * @param filterType filter type to set
	 * @param filterValue filter value to set
	 * @throws Exception
	 */
	public static void setValuesInDB(Long[] appServerIds, String flagToIdentifyEvent, String event, String filterType, String filterValue) throws Exception {
		Persistence pers = null;

		UpdateQuery query=new UpdateQueryImpl("DBConnectionTracing");
		// Restricts the update to rows whose APPLICATIONSERVERID is one of the given ids.
		Criteria cr = new Criteria(new Column("DBConnectionTracing", "APPLICATIONSERVERID"), appServerIds, QueryConstants.IN);
		query.setCriteria(cr);
		
		// The flag decides which columns change. The status flag writes only DCTSTATUS from event.
		// The filters flag writes FILTERTYPE and FILTERVALUE and ignores event.
		if(DB_CONN_TRACE_STATUS.equals(flagToIdentifyEvent)) {
			query.setUpdateColumn("DCTSTATUS", event);
		}
		else if(DB_CONN_TRACE_FILTERS.equals(flagToIdentifyEvent)){
			query.setUpdateColumn("FILTERTYPE", filterType);
			query.setUpdateColumn("FILTERVALUE", filterValue);
		}
		pers = SASPersistenceUtil.getPersistence();
		pers.update(query);
		
	}

	public static void addNewAppServerEntryInDBConnTracing(long appServerId) throws Exception{
		Persistence pers = SASPersistenceUtil.getPersistence();
		// 0 : EQUAL criteria
    	Criteria criteria = new  Criteria(Column.getColumn("DBConnectionTracing","APPLICATIONSERVERID"), appServerId, 0);		
    	DataObject obj = pers.get("DBConnectionTracing", criteria);    	
    	Row stackTraceRow;

    	// A new row starts with tracing ON and both filters NONE, and the in-memory filters are
    	// reset to the same values.
    	if(obj.isEmpty()){
    		LOGGER.log(Level.INFO, "DBConnectionTracing dataobject is empty.So insert a new row");
    		stackTraceRow= new Row("DBConnectionTracing");
    		stackTraceRow.set("APPLICATIONSERVERID", appServerId); //No I18N
    		stackTraceRow.set("DCTSTATUS","ON");  //No I18N
    		stackTraceRow.set("FILTERTYPE","NONE");  //No I18N
    		stackTraceRow.set("FILTERVALUE","NONE");  //No I18N
    		obj.addRow(stackTraceRow);
    		pers.add(obj);
    		ConnectionTracer.setValuesInMemory("NONE", "NONE"); //no I18N
    	}
    	else
    	{
    		LOGGER.log(Level.INFO, "DBConnectionTracing dataobject is not empty.So update the existing row");
    		Row modifiedStackTraceRow = obj.getRow("DBConnectionTracing");  //No I18N
    		modifiedStackTraceRow.set("APPLICATIONSERVERID", appServerId); //No I18N
    		obj.updateRow(modifiedStackTraceRow);
    		pers.update(obj);
    		// Positions 2, 3 and 4 are read as status, filter type and filter value, so this
    		// depends on the table's column order.
    		List<String> list = modifiedStackTraceRow.getValues();
    		//Enable tracing unless the stored status is OFF
    		if(!"OFF".equals(list.get(2))) {  //No I18N
    			ConnectionTracer.enableTracing(0);
    		}
    		ConnectionTracer.setValuesInMemory(list.get(3), list.get(4)); //no I18N
    	}
    	LOGGER.log(Level.INFO, " New App. Server Id added  in DBConnectionTracing table");
	}

	
}
