/*
 * Decides per persistence request whether any touched table has a row in SASDataEventsFilter whose
 * criteria it matches, then publishes and acknowledges the change through DataqueClient. forEvent
 * looks up the filter row for each table and records a match in the shared hasReaction flag.
 * reactOnPreCommit turns the request into a JSON event and sends it to the topic named by that
 * row's FILTERNAME, returning the server's ack offset. reactOnCommit then acknowledges that offset
 * on the same topic. Both react methods read FILTERNAME from the row, so they expect the non-null
 * filter row that forEvent returned.
 */
package com.zoho.dataque;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.interceptor.CreatePersistenceRequest;
import com.adventnet.persistence.interceptor.DeletePersistenceRequest;
import com.adventnet.persistence.interceptor.ModifyPersistenceRequest;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.sas.ds.DataSourceHandler;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.persistence.event.SASDataEventHandler;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DataqueEventHandler extends SASDataEventHandler {

    private static final Logger LOGGER = Logger.getLogger(DataqueEventHandler.class.getName());

    public DataqueEventHandler(DataObject associatedDataObject) {
        super(associatedDataObject);
    }

    /**
     * Used only by getTrackingTableName, as the part between the cluster IP and the date.
     */
    public static final String TEMPLATE_TRACKER = "DataqueTracker";

    private List<Runnable> reactions = new ArrayList<>();

    /**
     * Set to true at the first matching table; no method here sets it back to false, and cleanup
     * leaves it alone.
     */
    private boolean hasReaction = false;

    /**
     * For template tables, the name is cut at the first underscore before the lookup, so
     * "Orders_2" is matched as "Orders". A template name without an underscore makes substring
     * throw. The module comes from the table's MODULENAME attribute, or "" when that attribute is
     * absent.
     */
    @Override
    public  Row forEvent(PersistenceRequest request) throws Exception {
        LOGGER.log(Level.FINE, "Inside DataqueEventHandler :: forEvent() method");

        Set<String> tables = Collections.emptySet();
        DataObject dob = null;
        Criteria delCri = null;
        boolean needReaction = false;
        Row filterRow = null;

        // 600 = create, 601 = modify, 602 = delete
        switch (request.getOperationType()) {
            case 600:
                CreatePersistenceRequest cpr = (CreatePersistenceRequest) request;
                tables = cpr.getTableList();
                dob  = cpr.getDataObject();
                break;
            case 601:
                ModifyPersistenceRequest mpr = (ModifyPersistenceRequest) request;
                tables = mpr.getTableList();
                dob  = mpr.getDataObject();
                break;

            case 602:
                DeletePersistenceRequest dlr = (DeletePersistenceRequest) request;
                tables = dlr.getTableList();
                delCri = dlr.getCriteria();   
        }
        // Only operation types 600, 601 and 602 assign tables. Any other type, such as a read
        // (603), has none and matches no filter.
        for(String tableName :tables) {
            LOGGER.info("Iterating table :: "+tableName);

            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            if(td.isTemplate()){
                tableName = tableName.substring(0,tableName.indexOf("_"));
            }
            String moduleNameStr = (String) MetaDataUtil.getAttribute(tableName,
                    "MODULENAME");
            moduleNameStr = moduleNameStr != null ? moduleNameStr : "";
            //Perform get filter criteria for the matched filter row from database
            filterRow = getFilterRow(moduleNameStr, tableName);
            if(filterRow == null) continue;

            Criteria cri = getFilterCriteria(filterRow);
            // A filter with no criteria matches any request. A delete matches only when its
            // criteria equal the filter's criteria. A create or modify matches when at least one
            // row of this table in the request's DataObject satisfies the criteria.
            needReaction = (cri == null) ? true : (request.getOperationType() == 602) ? 
                    ((delCri != null) ? delCri.equals(cri) : false)  : dob.getRows(tableName, cri).hasNext();

            if(needReaction){
                hasReaction = true;
                return filterRow;
            }                  
        }
        // Reached when no table matched. It returns the row looked up for the last table, which is
        // null if that table had no filter, and it leaves hasReaction unchanged.
        return filterRow;
    }

    protected void addTrackForMatching(long sessionId, String zuid, String controllerName, int type, 
            DataObject dataObject, int offsetValue){
    }

    @Override
    public boolean hasReaction(){
        return hasReaction;
    }

    /**
     * Acknowledges the offset on the topic named by the filter's FILTERNAME, shared by the current
     * login name. Failures are only logged, so a failed ack never reaches the caller.
     */
    @Override
    public void reactOnCommit(int ackOffset, Row filterRow) throws Exception{
        try {
            LOGGER.info("Reacting for ack offset :: "+ackOffset);
            DataqueClient.ackEvent(ackOffset , (String) filterRow.get("FILTERNAME"), SASThreadLocal.getLoginName());
            LOGGER.info("Reaction done for ack offset :: "+ackOffset);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while adding ack for the event",e);
        }       
    }

    @Override
    public void reactOnRollback() throws Exception{

    }

    @Override
    public void cleanup(){

    }
    
    /**
     * Filters on MODULENAME equal to group, and on TABLENAME with the same operator code 12 that
     * getFilterRow uses. It returns the parsed criteria of the first matching filter.
     */
    protected Criteria getCriteria(String group, String controllerClass) throws DataAccessException{
        Criteria criteria = new Criteria(Column.getColumn("SASDataEventsFilter", "MODULENAME"), group, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("SASDataEventsFilter", "TABLENAME"), controllerClass, 12);
        return getCriteria(criteria);
    }
     
    /**
     * Looks up one filter by its SASDATAEVENTFILTERID and returns its parsed criteria, or null
     * when no such row exists.
     */
    protected Criteria getCriteria(long id) throws DataAccessException{
        Criteria criteria = new Criteria(Column.getColumn("SASDataEventsFilter", "SASDATAEVENTFILTERID"), Long.valueOf(id), QueryConstants.EQUAL);
        return getCriteria(criteria);
    }
        
    /**
     * Only the first returned row counts. Its COMPOSITECRITERIA JSON is turned into a Criteria,
     * and a parse error propagates to the caller, unlike in getFilterCriteria. Returns null when
     * no row matches.
     */
    private Criteria getCriteria(Criteria criteria) throws DataAccessException{        
        SelectQuery sq = QueryConstructor.get("SASDataEventsFilter", new String[] {"SASDATAEVENTFILTERID","COMPOSITECRITERIA"});
        sq.setCriteria(criteria);
        DataObject dob = DataAccess.get(sq);
        Iterator<Row> rows = dob.getRows("SASDataEventsFilter");
        if(rows.hasNext()){
            Row row = rows.next();
            String cri = (String) row.get("COMPOSITECRITERIA");
            JSONObject json = new JSONObject(cri);
            return QueryUtil.jsonToCriteria(json);
        }
        return null;
    }
    
    /**
     * FILTERNAME is selected along with the criteria because the react methods use it as the topic
     * name. When several filters match, only the first is used.
     */
    private Row getFilterRow(String moduleName, String tableName) throws DataAccessException, QueryConstructionException {
        
        Criteria criteria = new Criteria(Column.getColumn("SASDataEventsFilter", "MODULENAME"), moduleName, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("SASDataEventsFilter", "TABLENAME"), tableName, 12);
        
        SelectQuery sq = QueryConstructor.get("SASDataEventsFilter", new String[] {"SASDATAEVENTFILTERID","COMPOSITECRITERIA",
            "FILTERNAME"});
        sq.setCriteria(criteria);
        LOGGER.fine("Select query for filter row :: "+RelationalAPI.getInstance().getSelectSQL(sq));
        DataObject dob = DataAccess.get(sq);
        Iterator<Row> rows = dob.getRows("SASDataEventsFilter");
        if(rows.hasNext()) 
            return rows.next();        
        return null;
    }
    
    /**
     * A missing or unparsable COMPOSITECRITERIA yields null, and forEvent treats null as a filter
     * that matches everything.
     */
    private Criteria getFilterCriteria(Row r) {
        String cri  = (String) r.get("COMPOSITECRITERIA");
        JSONObject js = null;
        try {
            js = (cri != null) ? new JSONObject(cri) : null;
        } catch (Exception plm) {
            js = null;
        }
        return (js != null) ? QueryUtil.jsonToCriteria(js) : null;
    }

    private String getTrackingTableName() throws Exception
    {
        LocalDate currentDate = LocalDate.now();

        int monthIndex = currentDate.getMonthValue();
        int year = currentDate.getYear();
        int day = currentDate.getDayOfMonth();
        try {
            String clusterIp = (DataSourceHandler.getClusterIPString(SASThreadLocal.getDBMasterId()));
            clusterIp = clusterIp.replaceAll("\\.", "_");
            return clusterIp + "_" + TEMPLATE_TRACKER + "_" + year + "_" + ((monthIndex < 10) ? "0" + monthIndex : monthIndex) + "_" + ((day < 10) ? "0" + day : day);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting tracking table name", e);
            return null;
        }
    }

    /**
     * The table list and the data are read the same way as in forEvent. Delete requests carry
     * their query text instead of a DataObject.
     */
    @Override
    public int reactOnPreCommit(PersistenceRequest request, Row filterRow) throws Exception {
        int ackOffset = -1;
        JSONObject jsonObj = new JSONObject();
        DataObject dob = null;
        Set<String> tables = null;
        String queryString = null;

        // 600 = create, 601 = modify, 602 = delete
        switch (request.getOperationType()) {
            case 600:
                CreatePersistenceRequest cpr = (CreatePersistenceRequest) request;
                tables = cpr.getTableList();
                dob  = cpr.getDataObject();
                break;
            case 601:
                ModifyPersistenceRequest mpr = (ModifyPersistenceRequest) request;
                tables = mpr.getTableList();
                dob  = mpr.getDataObject();
                break;
            case 602:
                DeletePersistenceRequest dpr = (DeletePersistenceRequest) request;
                tables = dpr.getTableList();
                // Falls back to the literal "DELETE" when the request has no query object.
                queryString = dpr.getQuery() !=  null ?  dpr.getQuery().toString() : "DELETE";

        }

        jsonObj.put("MODULENAME","Sample");
        // All touched tables go in one field, joined with ", ", e.g. "A, B".
        jsonObj.put("TABLENAME", String.join(", ",tables));
        jsonObj.put("TIMESTAMP", System.currentTimeMillis());
        jsonObj.put("OPERATIONTYPE", request.getOperationType());
        // The data is stored under the key "data", the lowercase form of the constant. For create
        // and modify, it holds the serialized DataObject. For delete, it holds {"Query":
        // queryString}, with "" when no query text was set.
        jsonObj.put(DataqueConstants.ENQUEUE_DATA_SOURCE_DATA.toLowerCase(), dob != null ? PersistenceUtil.serializeAsJson(dob) : (new JSONObject()).put("Query", (queryString != null) ? queryString : ""));

        LOGGER.fine("DObj during process ::" + ((dob != null) ? dob.toString() : "DELETE"));
        // The topic is the filter's FILTERNAME and the sharer is the current login name. The
        // returned offset is what reactOnCommit later acknowledges.
        ackOffset = DataqueClient.produceEvent(jsonObj, (String) filterRow.get("FILTERNAME"), SASThreadLocal.getLoginName());//sharedBy
        return ackOffset;
    }

}
