/*
 * Helpers for the GridResources table, whose rows give provisioned grid items their ids and carry
 * provision time, status columns and status update time. New rows come from createRow, are staged
 * through addGridResourceRow and saved by the caller. Status changes either load and update one
 * row, or run a single bulk update query for many ids through a named Persistence bean, stamping
 * STATUSUPDATETIME each time. hasOperationalIds and deleteGR query or delete by an IN list of
 * resource ids.
 */
package com.adventnet.sas.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.util.SASPersistenceUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GridResource {

    private static final Logger LOGGER = Logger.getLogger(GridResource.class.getName());

    /**
     * Each new row is stamped with the current time in milliseconds as PROVISIONTIME.
     */
    public static Row createRow() throws Exception {
        Row row = new Row("GridResources");  //NO I18N
        row.set("PROVISIONTIME", new Long(System.currentTimeMillis()));  //NO I18N
        return row;
    }

    /**
     * Returns whatever RESOURCEID the row holds once added to the data object; GridNode uses this
     * as the id of the address or account it stages.
     */
    public static Object addGridResourceRow(DataObject dataObject) throws Exception {
        Row row = createRow();
        dataObject.addRow(row);
        return row.get("RESOURCEID");  //NO I18N
    }

    /**
     * Builds a row through createRow, sets RESOURCEID on it and passes it to DataAccess.get to
     * load that resource.
     */
    private static DataObject getDO(Long resourceID) throws Exception {
        Row row = createRow();
        row.set("RESOURCEID", resourceID);  //NO I18N
        DataObject dObj = DataAccess.get("GridResources", row);  //NO I18N
        return dObj;
    }

    /**
     * Loads the row for serverID, sets the named status column and STATUSUPDATETIME, then saves
     * through the default SAS persistence.
     */
    public static void setStatus(Long serverID, String columnName, int status) throws Exception {
        DataObject dObj = getDO(serverID);
        Row row = dObj.getFirstRow("GridResources");  //NO I18N
        row.set(columnName, new Integer(status));
        row.set("STATUSUPDATETIME", new Long(System.currentTimeMillis()));  //NO I18N
        dObj.updateRow(row);
        SASPersistenceUtil.getPersistence().update(dObj);
        LOGGER.info("GridResource updated for " + serverID + " columnName:"+columnName + " status:"+status);  //NO I18N
    }

    /**
     * Bulk form: one update query over all resourceIDs, run on the Persistence bean named by
     * lookupName. The criteria also compares the status column with the new value using operator
     * 1, and each matched row gets the value and a fresh STATUSUPDATETIME.
     */
    public static void setStatus(Long[] resourceIDs, String columnName, int status, String lookupName) throws Exception {
        // query here to update status
        Persistence remote = (Persistence) BeanUtil.lookup(lookupName);
        Criteria crit = new Criteria(new Column("GridResources", "RESOURCEID"), resourceIDs, QueryConstants.IN);  //NO I18N
        crit = crit.and(new Column("GridResources",columnName), new Integer(status), 1);
        UpdateQuery qry = new UpdateQueryImpl("GridResources");  //NO I18N
        qry.setCriteria(crit);
        qry.setUpdateColumn(columnName, new Integer(status));
        qry.setUpdateColumn("STATUSUPDATETIME", new Long(System.currentTimeMillis()));  //NO I18N
        remote.update(qry);
        LOGGER.info("Updated " + columnName + " to " + status + " for " + Arrays.asList(resourceIDs) + " using " + lookupName);
    }

    /**
     * Returns true when at least one of the ids matches the OPERATIONALSTATUS condition against 1.
     * Any exception is logged as a warning and reported as false, so callers cannot tell a failure
     * from no match.
     */
    public static boolean hasOperationalIds(Long[] ids) {
		try {
			Persistence remote = (Persistence) BeanUtil.lookup("Persistence");
			String gr = "GridResources";
			SelectQuery sq = new SelectQueryImpl(new Table(gr));
			sq.addSelectColumn(new Column(gr, "*"));
			Criteria crit1 =  new Criteria(new Column(gr,"RESOURCEID"),ids, QueryConstants.IN);
			crit1 = crit1.and(new Column(gr,"OPERATIONALSTATUS"), new Integer(1), 0);
			sq.setCriteria(crit1);
			DataObject dobj =  remote.get(sq);
			Iterator it =dobj.getRows(gr, (Criteria)null);
			return it.hasNext();
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING,"Is Operational check failed for ids"+ids,e);
			return false;
		}
    }
    /**
     * Runs the bulk update on the "Persistence" bean.
     */
    public static void setStatus(Long[] resourceIDs, String columnName, int status) throws Exception {
        setStatus(resourceIDs,columnName,status,"Persistence");
    }

    /**
     * Runs the same bulk update on the "Persistence-NT" bean.
     */
    public static void setStatusInNewTransaction(Long[] resourceIDs, String columnName, int status) throws Exception {
        setStatus(resourceIDs,columnName,status,"Persistence-NT");
    }
    /**
     * Every element must be a Long, because toArray into a Long[] throws ArrayStoreException
     * otherwise. All listed resources are deleted through one IN criteria.
     */
    public static void deleteGR(List resourceIDs) throws Exception {
        int size = resourceIDs.size();
        LOGGER.info("deleteGR called with "+resourceIDs);
        Object[] resourceIDArray = resourceIDs.toArray(new Long[size]);
        Criteria crit = new Criteria(new Column("GridResources", "RESOURCEID"), resourceIDArray, QueryConstants.IN);  //NO I18N
        SASPersistenceUtil.getPersistence().delete(crit);
    }
}
