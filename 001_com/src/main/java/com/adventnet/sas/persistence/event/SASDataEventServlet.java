/*
 * Serves HTTP requests that add, update or remove rows of the SASDataEventsFilter table, with POST
 * handled exactly like GET. doGet picks the operation from the request URI, parses the filters
 * parameter as a JSON array and hands it to one of three helpers, which handle each element in
 * turn. For every element, a helper switches the SAS thread-local to the domain named by sharedBy,
 * runs its database call, and restores the earlier thread-local in a finally block. Helpers return
 * a status and message as JSON, while any exception becomes a 400 response carrying only an Error
 * message.
 */
package com.adventnet.sas.persistence.event;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sas.ds.SASThreadLocal;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SASDataEventServlet extends HttpServlet
{    
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(SASDataEventServlet.class.getName());

    /**
     * Builds the success and invalid-URL bodies: getResponseJSON("Added the filters", 200) gives
     * {"status":200,"message":"Added the filters"}.
     */
    private JSONObject getResponseJSON(String message,int statusCode)
    {
        final JSONObject responseJSON = new JSONObject();
        responseJSON.put(SASDataEventConstants.EVENT_FILTER_RESPONSE_JSON_STATUS, statusCode);
        responseJSON.put(SASDataEventConstants.EVENT_FILTER_RESPONSE_JSON_MESSAGE, message);
        return responseJSON;
    }
    
    /**
     * Inserts one SASDataEventsFilter row per array element, each through its own DataAccess.add
     * call. An exception on any element stops the loop and reaches doGet, so later elements are
     * skipped. An empty array adds nothing but still reports success.
     */
    private JSONObject addDataqueFilters(JSONArray jarr) throws Exception
    {
        for(int i=0;i<jarr.length();i++)
        {
            JSONObject filterRow = jarr.getJSONObject(i);
            Object tlocal = null;
            try
            {
                // The current thread-local is read before the switch so the finally block can put
                // it back after this element.
                tlocal = SASThreadLocal.getThreadLocal();

                // getString throws when sharedBy is missing or not a string, so such an element
                // fails before anything is written.
                SASThreadLocal.setThreadLocalForDomain(filterRow.getString("sharedBy"));
                
                DataObject dobj = new WritableDataObject();
                Row r1 = new Row("SASDataEventsFilter");
                // COMPOSITECRITERIA is optional and stored as null when absent. The other three
                // columns use get, which throws if the key is missing.
                r1.set("COMPOSITECRITERIA",filterRow.has("COMPOSITECRITERIA")?filterRow.get("COMPOSITECRITERIA"):null);
                r1.set("MODULENAME",filterRow.get("MODULENAME"));
                r1.set("TABLENAME",filterRow.get("TABLENAME"));
                r1.set("FILTERNAME",filterRow.get("FILTERNAME"));
                dobj.addRow(r1);
                DataAccess.add(dobj);
            }
            catch (Exception doexp)
            {
                // The exception is passed on unchanged, and the finally block still restores the
                // thread-local first.
                throw doexp;
            }
            finally
            {
                // Restores only when a value was read. If the earlier value was null, the domain
                // set for this element stays on the thread.
                if(tlocal != null)
                {
                    SASThreadLocal.setThreadLocal(tlocal);
                }
            }
        }

        return getResponseJSON("Added the filters", HttpServletResponse.SC_OK);
    }
    
    /**
     * Works as an upsert keyed by TABLENAME and FILTERNAME. It looks up matching rows in the
     * element's domain, updates them if any exist, and otherwise inserts a new row.
     */
    private JSONObject updateDataqueFilters(JSONArray jarr) throws Exception
    {
        for(int i=0;i<jarr.length();i++)
        {
            JSONObject filterRow = jarr.getJSONObject(i);
            Object tlocal = null;
            try
            {
                tlocal = SASThreadLocal.getThreadLocal();
                SASThreadLocal.setThreadLocalForDomain(filterRow.getString("sharedBy"));
                Criteria cri = new Criteria(Column.getColumn("SASDataEventsFilter", "TABLENAME"),
                        filterRow.get("TABLENAME"), QueryConstants.EQUAL);
                cri = cri.and(new Criteria(Column.getColumn("SASDataEventsFilter", "FILTERNAME"),
                        filterRow.get("FILTERNAME"), QueryConstants.EQUAL));
                DataObject dobj = DataAccess.get("SASDataEventsFilter", cri);

                // A null or empty result sends the element to the insert branch, which builds the
                // row the same way addDataqueFilters does.
                if (dobj != null && !dobj.isEmpty())
                {
                    UpdateQuery uq = new UpdateQueryImpl("SASDataEventsFilter");
                    // The update reuses the lookup criteria, so every matching row receives the
                    // new values. TABLENAME and FILTERNAME are written back with the same values
                    // they were matched on.
                    uq.setCriteria(cri);
                    uq.setUpdateColumn("COMPOSITECRITERIA",filterRow.has("COMPOSITECRITERIA")?filterRow.get("COMPOSITECRITERIA"):null);
                    uq.setUpdateColumn("MODULENAME",filterRow.get("MODULENAME"));
                    uq.setUpdateColumn("TABLENAME",filterRow.get("TABLENAME"));
                    uq.setUpdateColumn("FILTERNAME",filterRow.get("FILTERNAME"));
                    DataAccess.update(uq);
                }
                else
                {   
                    dobj = new WritableDataObject();
                    Row r1 = new Row("SASDataEventsFilter");
                    r1.set("COMPOSITECRITERIA",filterRow.has("COMPOSITECRITERIA")?filterRow.get("COMPOSITECRITERIA"):null);
                    r1.set("MODULENAME",filterRow.get("MODULENAME"));
                    r1.set("TABLENAME",filterRow.get("TABLENAME"));
                    r1.set("FILTERNAME",filterRow.get("FILTERNAME"));
                    dobj.addRow(r1);
                    DataAccess.add(dobj);
                }
            }
            catch (Exception doexp)
            {
                throw doexp;
            }
            finally
            {
                if(tlocal != null)
                {
                    SASThreadLocal.setThreadLocal(tlocal);
                }
            }
        }

        return getResponseJSON("Updated the filters", HttpServletResponse.SC_OK);
    }
    
    /**
     * Deletes rows whose TABLENAME and FILTERNAME match each element. MODULENAME and
     * COMPOSITECRITERIA are not read, and an element matching no row deletes nothing without
     * error.
     */
    private JSONObject removeDataqueFilters(JSONArray jarr) throws Exception
    {
        for(int i=0;i<jarr.length();i++)
        {
            JSONObject filterRow = jarr.getJSONObject(i);
            Object tlocal = null;
            try
            {
                tlocal = SASThreadLocal.getThreadLocal();
                
                SASThreadLocal.setThreadLocalForDomain(filterRow.getString("sharedBy"));
                DeleteQuery dq = new DeleteQueryImpl("SASDataEventsFilter") ;
                Criteria cri = new Criteria(Column.getColumn("SASDataEventsFilter", "TABLENAME"),
                        filterRow.get("TABLENAME"), QueryConstants.EQUAL);
                cri = cri.and(new Criteria(Column.getColumn("SASDataEventsFilter", "FILTERNAME"),
                        filterRow.get("FILTERNAME"), QueryConstants.EQUAL));
                dq.setCriteria(cri);
                DataAccess.delete(dq);
            }
            catch (Exception doexp)
            {
                throw doexp;
            }
            finally
            {
                if(tlocal != null)
                {
                    SASThreadLocal.setThreadLocal(tlocal);
                }
            }
        }

        return getResponseJSON("Removed the filters", HttpServletResponse.SC_OK);
    }
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        response.setContentType(SASDataEventConstants.EVENT_FILTER_RESPONSE_CONTENT_TYPE);
        JSONObject responseJSON = null;
        int responseCode = HttpServletResponse.SC_OK;
        try
        {
            LOGGER.fine("Inside DataqueServlet Servlet");
            // getRequestURI has no query string and includes any context path, so only a URI equal
            // to one of the three constants selects an operation.
            switch (request.getRequestURI())
            {
            case SASDataEventConstants.EVENT_FILTER_CREATE:
                // A parameter value that is not a JSON array makes the JSONArray constructor
                // throw, which the catch below turns into a 400 response.
                responseJSON = addDataqueFilters(new JSONArray(request.getParameter(SASDataEventConstants.EVENT_FILTER_REQUEST_JSON_FILTERS_KEY)));
                break;
            case SASDataEventConstants.EVENT_FILTER_UPDATE:
                responseJSON = updateDataqueFilters(new JSONArray(request.getParameter(SASDataEventConstants.EVENT_FILTER_REQUEST_JSON_FILTERS_KEY)));
                break;
            case SASDataEventConstants.EVENT_FILTER_REMOVE:
                responseJSON = removeDataqueFilters(new JSONArray(request.getParameter(SASDataEventConstants.EVENT_FILTER_REQUEST_JSON_FILTERS_KEY)));
                break;                
            // An unknown URI is answered with status 400, both on the response and in the body's
            // status field.
            default:
                LOGGER.severe(SASDataEventConstants.EVENT_FILTER_RESPONSE_JSON_MESSAGE_INVALID_URL);
                responseCode =  HttpServletResponse.SC_BAD_REQUEST;
                responseJSON = getResponseJSON(SASDataEventConstants.EVENT_FILTER_RESPONSE_JSON_MESSAGE_INVALID_URL, responseCode);
                break;
            }
            // The status is set before the body is written, since it cannot change once the
            // response is committed.
            response.setStatus(responseCode);
            response.getWriter().append(responseJSON.toString());
        }
        catch (Exception exp)
        {
            // Any failure, including one partway through the filter array, ends here with a 400
            // and a body like {"Error": message}. Elements the helpers already wrote are not
            // undone in this method.
            LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
            try
            {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().append(new JSONObject().put(SASDataEventConstants.EVENT_FILTER_RESPONSE_JSON_ERROR_KEY, exp.getMessage()).toString());
            }
            catch(Exception respExp)
            {
                
            }
        }
    }
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Delegating means POST and GET take the same path, and getParameter reads filters from
        // either the query string or a form body.
        this.doGet(request, response);
    }
}
