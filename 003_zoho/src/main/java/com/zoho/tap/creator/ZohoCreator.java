/*
 * Connects a data-extraction tap to a form-based application's v2 REST API and exposes each form
 * of one configured application as a stream. Discover mode lists the forms, keeps those whose type
 * is 1, and writes a catalog whose schemas list fields and subfields as string properties. Sync
 * mode starts one download task per stream on a bounded pool, then waits on a shared monitor and
 * on the task futures. Record URLs are built from the configured url, workspace and application,
 * plus field component ids, an optional criteria filter chosen from the stream's catalog entry,
 * and an optional paging cursor.
 */
package com.zoho.tap.creator;

import com.zoho.conf.Configuration;
import com.zoho.config.DPIOUtil;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.schema.ZSTapCalatog;
import com.zoho.schema.ZSTapInclusion;
import com.zoho.schema.ZSTapMetaData;
import com.zoho.schema.ZSTapPropMetaData;
import com.zoho.schema.ZSTapProperty;
import com.zoho.schema.ZSTapSchema;
import com.zoho.schema.ZSTapStream;
import com.zoho.tap.AbstractRestAPITap;
import com.zoho.tap.crm.Executor;
import com.zoho.tap.util.HttpUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZohoCreator extends AbstractRestAPITap
{
	/**
	 * Version segment appended straight after the configured url, so that url must already end
	 * with "/"; a url "B/" yields "B/v2/...".
	 */
	private static final String API_VERSION="v2";
	/**
	 * Form "type" value that discover mode accepts; any other type, or a missing type (read as 0),
	 * produces no stream.
	 */
	private static final int NORMAL_DB_FORM=1;
	private static final String AGENT_TYPE="ZohoDataprep";
	public ZohoCreator(String[] args) throws TapException
	{
		super(args, ZohoCreator.class.getName());
	}
	/**
	 * Both arguments pass straight through; a null recordCursor means no record_cursor parameter
	 * is added.
	 */
	@Override
	protected String getDownloadUrl(String formName, String recordCursor) throws Exception
	{
	    return getFormRecordsUrl(formName, recordCursor);
	}
	@Override
	protected  Map<String, String> getRequestProp() throws TapException
	{
	    try
	    {
	        Map<String, String> requestProp=new HashMap<>();
	        // The token comes from the internal token generator's config when a generator exists,
	        // otherwise from the tap config, and is read anew on each call.
	        requestProp.put("Authorization", "Zoho-oauthtoken "+(getInternalAuthTokenGenerator()!=null?getInternalAuthTokenGenerator().getConfig().getString("accessToken"):getConfig().getString("accessToken")));
	        requestProp.put("AGENT-TYPE", AGENT_TYPE);
	        requestProp.put("Content-Type", "application/json; utf-8");
	        requestProp.put("Accept", "application/json");
	        // Only a non-production environment is forwarded as a header; a missing key or
	        // "production" in any letter case sends none.
	        if(getConfig().has("environment") && !"production".equalsIgnoreCase(getConfig().getString("environment")))
	        {
	            requestProp.put("environment", getConfig().getString("environment"));
	        }
	        return requestProp;
	    }
	    catch(Exception e)
	    {
	        // Any failure here, such as a missing accessToken key, becomes an invalid-config error
	        // and the cause is not attached.
	        throw new TapException(TapError.INVALID_CONFIG_PASSED);
	    }
	}
	@Override
	public void processSyncMode(JSONObject catalog) throws TapException
	{
		// Declared outside the try so the finally block closes the token generator and shuts the
		// pool down only when the pool was actually created.
		Executor creatorExecutor=null;
		try
		{
			JSONArray forms=getAvailableForms();
			List<Future> futureList=new ArrayList<>();
			// Without a catalog every form from the API is imported; those objects carry
			// "link_name" rather than "stream", which the stream-name lookup below handles.
			JSONArray importModulesConfig=catalog!=null?catalog.getJSONArray("streams"):forms;
			ApplicationReadMonitor applicationReadMonitor=new ApplicationReadMonitor();
			// The stream count, capped by executorSize (default 5), plus one thread for the token
			// generator task submitted next; 12 streams with no setting give min(12,5)+1 = 6
			// threads, 2 streams give 3.
			int executorSize=Math.min(importModulesConfig.length(), getConfig().optInt("executorSize",5))+1;
			creatorExecutor=new Executor("CREATOR-IMPORT-ThreadPool-%d", executorSize);
			creatorExecutor.submitTask(getInternalAuthTokenGenerator());
			for(int i=0;i<importModulesConfig.length();i++)
			{
				JSONObject streamObj=importModulesConfig.getJSONObject(i);
				String formName=streamObj.has("stream")?streamObj.getString("stream"):streamObj.getString("link_name");
				// Polls once a second while every pool thread is busy, so a new task is only
				// submitted when a thread is free.
				while (executorSize==((ThreadPoolExecutor)creatorExecutor.executorService).getActiveCount())
				{
					Thread.sleep(1000);
				}
				if(formName!=null)
				{
				    // Field metadata is fetched on this thread before submission, one request per
				    // stream, and the module is registered with the monitor only after its task is
				    // submitted.
				    futureList.add(DPIOUtil.submitCallable(creatorExecutor.executorService, new ApplicationReadDownloadTask(formName, getFormFields(formName), applicationReadMonitor)));
				    applicationReadMonitor.addModule(formName);
				}
				// A fixed one-second pause after each stream, so starting N streams takes at least
				// N seconds.
				Thread.sleep(1000);
			}
			// The monitor must report uploading complete before futures are collected.
			while (!applicationReadMonitor.isUploadingCompleted())
			{
				Thread.sleep(1000);
			}
			while(!futureList.isEmpty())
			{
				List<Future> futureToRemove=new ArrayList<>();
				for (Future future:futureList)
				{
					if(future.isDone())
					{
						futureToRemove.add(future);
						// get() on a failed task throws ExecutionException, which reaches the
						// generic catch and is rethrown as a RuntimeException.
						future.get();
					}
				}
				if(!futureToRemove.isEmpty())
				{
					futureList.removeAll(futureToRemove);
				}
			}
		}
		catch(IOException|JSONException ioe)
		{
			// Only IOException and JSONException become a tap error; anything else, including
			// InterruptedException from the sleeps, is rethrown unchecked.
			throw new TapException(TapError.CRM_API_INTERNAL_ERROR, ioe);
		}
		catch (Exception e)
		{
            throw new RuntimeException(e);
        }
		finally
		{
			if(creatorExecutor!=null)
			{
				getInternalAuthTokenGenerator().close();
				// shutdown accepts no new tasks but lets running ones finish.
				creatorExecutor.executorService.shutdown();
			}
		}
		
	}

	@Override
	public void processDiscoverMode() throws TapException
	{
		try
		{
			JSONArray forms=getAvailableForms();
			ZSTapCalatog.ZSTapCalatogBuilder catalogBuilder=ZSTapCalatog.builder();
			for(int i=0;i<forms.length();i++)
			{
				ZSTapStream.ZSTapStreamBuilder streamBuilder=ZSTapStream.builder();
				ZSTapSchema.ZSTapSchemaBuilder creatorSchemaBuilder=ZSTapSchema.builder();
				ZSTapMetaData.ZSTapMetaDataBuilder moduleMetaBuilder=ZSTapMetaData.builder();
				JSONObject form=forms.getJSONObject(i);
				// optString with a null default lets a form lacking link_name or form_id be
				// skipped instead of failing the discovery.
				String form_link_name=form.optString("link_name",null);
                String formId=form.optString("form_id",null);
                if(form!=null&& form_link_name!=null && formId!=null)
                {
                    boolean isValidForm = (form.optInt("type", 0) == NORMAL_DB_FORM);
                    if(isValidForm)
                    {
                        // With catalog_include_fields false (the default) each accepted form gets
                        // a stream whose object schema has no properties; when true, forms whose
                        // field list comes back empty are dropped. The fields request is made in
                        // both cases.
                        boolean include_fields=Configuration.getBoolean("catalog_include_fields","false");
                        JSONArray fields=getFormFields(form_link_name);
                        if(!include_fields || fields.length()>0)
                        {
                            ZSTapPropMetaData.ZSTapPropMetaDataBuilder modulePropMetaBuilder=ZSTapPropMetaData.builder();
                            modulePropMetaBuilder.database_name("creator");
                            modulePropMetaBuilder.schema_name(form_link_name);
                            modulePropMetaBuilder.table_key_property("id");
                            modulePropMetaBuilder.inclusion(ZSTapInclusion.automatic);
                            // An empty breadcrumb marks the stream-level entry; field entries use
                            // the field name as their breadcrumb.
                            moduleMetaBuilder.breadcrumb(new ArrayList());
                            moduleMetaBuilder.metadata(modulePropMetaBuilder.build());
                            streamBuilder.metadata(moduleMetaBuilder.build());
                            streamBuilder.tap_stream_id(form_link_name);
                            streamBuilder.stream(form_link_name);
                            // stream_id carries the numeric form id while tap_stream_id and stream
                            // carry the link name.
                            streamBuilder.stream_id(formId);
                            creatorSchemaBuilder.type("object");
                            if(include_fields)
                            {
                                for(int j=0;j<fields.length();j++)
                                {
                                    JSONObject field=fields.getJSONObject(j);
                                    String field_api_name=field.getString("link_name");
                                    buildSchemaForFields(field_api_name, creatorSchemaBuilder, streamBuilder);
                                    // Subfields are flattened into the same schema as top-level
                                    // properties, alongside their parent field.
                                    if(field.has("subfields"))
                                    {
                                        JSONArray subFieldsArr=field.getJSONArray("subfields");
                                        for(int k=0;k<subFieldsArr.length();k++)
                                        {
                                            JSONObject subField=subFieldsArr.getJSONObject(k);
                                            buildSchemaForFields(subField.getString("link_name"), creatorSchemaBuilder, streamBuilder);
                                        }
                                    }
                                }
                            }
                            streamBuilder.schema(creatorSchemaBuilder.build());
                            catalogBuilder.stream(streamBuilder.build());
                        }
                    }
                }
			}
			// The catalog is written only once all forms succeed, so one failing request aborts
			// discovery with no output.
			DPIOUtil.writeData(catalogBuilder.build().toJSON().toString());
		}
		catch(IOException|JSONException e)
		{
			throw new TapException(TapError.APP_API_INTERNAL_CATLOG_ERROR, e);
		}
		catch (Exception e)
		{
            throw new RuntimeException(e);
        }
	}
	@Override
	public boolean isRowBatchViolated(long rowBatch, long fetchedRecords)
	{
		// The base class never sees a row-batch limit as exceeded for this tap.
		return false;
	}

	/**
	 * Every field becomes a string property whatever its real type, plus a metadata entry marked
	 * available, unlike the stream entry marked automatic.
	 */
	private void buildSchemaForFields(String field_api_name,ZSTapSchema.ZSTapSchemaBuilder creatorSchemaBuilder,ZSTapStream.ZSTapStreamBuilder streamBuilder)
	{
		ZSTapProperty.ZSTapPropertyBuilder fieldPropertyBuilder=ZSTapProperty.builder();
		fieldPropertyBuilder.type("string");
		fieldPropertyBuilder.name(field_api_name);
		creatorSchemaBuilder.property(fieldPropertyBuilder.build());
		ZSTapPropMetaData.ZSTapPropMetaDataBuilder fieldPropMetaBuilder=ZSTapPropMetaData.builder();
		fieldPropMetaBuilder.inclusion(ZSTapInclusion.available);
		ZSTapMetaData.ZSTapMetaDataBuilder fieldMetaBuilder=ZSTapMetaData.builder();
		fieldMetaBuilder.breadcrumb(field_api_name);
		fieldMetaBuilder.metadata(fieldPropMetaBuilder.build());
		streamBuilder.metadata(fieldMetaBuilder.build());
	}
	private JSONArray getFormFields(String formName) throws Exception
	{
	    HttpURLConnection httpURLConnection=HttpUtil.getHttpURLConnection(getFormFieldsMetaUrl(formName), "GET", getRequestProp());
        JSONObject formFieldMetaObj=HttpUtil.getApiResponse(httpURLConnection);
        // A response without "fields" is logged and treated as an empty list, so callers see a
        // form with no fields rather than an error.
        if(!formFieldMetaObj.has("fields"))
        {
            DPIOUtil.logError("ERROR : "+formFieldMetaObj);
        }
        return formFieldMetaObj.has("fields")?formFieldMetaObj.getJSONArray("fields"):new JSONArray();
	}
	/**
	 * Workspace "w", application "a" and form "f" give "B/v2/w/a/form/f/fields?id_required=true".
	 */
	private String getFormFieldsMetaUrl(String formName) throws Exception
	{
	    StringBuilder formFieldsMetaUrlBuilder=new StringBuilder();
        formFieldsMetaUrlBuilder.append(getConfig().getString("url")).append(API_VERSION).append("/");
        formFieldsMetaUrlBuilder.append(getConfig().getString("workspace")).append("/");
        formFieldsMetaUrlBuilder.append(getConfig().getString("application")).append("/");
        formFieldsMetaUrlBuilder.append("form").append("/").append(formName);
        formFieldsMetaUrlBuilder.append("/").append("fields").append("?");
        formFieldsMetaUrlBuilder.append("id_required").append("=").append("true");
        return formFieldsMetaUrlBuilder.toString();
	}
	private JSONArray getAvailableForms() throws Exception
	{
	    HttpURLConnection httpURLConnection=HttpUtil.getHttpURLConnection(getFormsUrl(), "GET", getRequestProp());
	    JSONObject formsObj=HttpUtil.getApiResponse(httpURLConnection);
	    // When "forms" is missing, the response is logged and a JSONException is thrown, so the
	    // run fails.
	    if(!formsObj.has("forms"))
        {
	        DPIOUtil.logError("ERROR : "+formsObj);
        }
	    return formsObj.getJSONArray("forms");
	}
	/**
	 * Workspace "w" and application "a" give "B/v2/w/a/forms?id_required=true".
	 */
	private String getFormsUrl() throws Exception
	{
	    StringBuilder formUrlBuilder=new StringBuilder();
        formUrlBuilder.append(getConfig().getString("url")).append(API_VERSION).append("/");
        formUrlBuilder.append(getConfig().getString("workspace")).append("/").append(getConfig().getString("application"));
        formUrlBuilder.append("/").append("forms").append("?");
        formUrlBuilder.append("id_required").append("=").append("true");
        return formUrlBuilder.toString();
	}
	/**
	 * The stream's catalog entry picks the filter: starts_from wins over delta_column, which wins
	 * over a start_time/end_time/fetch_type window, so at most one criteria parameter is added.
	 * Each parameter ends in "&", so the URL may end with "&" or "?".
	 */
	private String getFormRecordsUrl(String stream,String recordCursor) throws Exception
	{
	    JSONObject streamJSON = getStreamJSON(getCatalog(), stream);
	    String startsFrom = streamJSON.optString("starts_from",null);
	    // The entry's form_id, when present, replaces the stream name in the path.
	    String formName=streamJSON.optString("form_id",stream);
        StringBuilder formRecordUrlBuilder=new StringBuilder();
        formRecordUrlBuilder.append(getConfig().getString("url")).append(API_VERSION).append("/");
        formRecordUrlBuilder.append(getConfig().getString("workspace")).append("/").append(getConfig().getString("application"));
        formRecordUrlBuilder.append("/").append("form").append("/");
        formRecordUrlBuilder.append(formName).append("/").append("records");
        formRecordUrlBuilder.append("?");
        // Fetches field metadata again on every call, so each page costs one extra request.
        appendFormComponentID(formRecordUrlBuilder, formName);
        if(startsFrom != null)
        {
            formRecordUrlBuilder.append("criteria").append("=");
            // starts_from "S" gives Modified_Time >= 'S' || Added_Time >= 'S', URL-encoded as
            // UTF-8.
            formRecordUrlBuilder.append(URLEncoder.encode("Modified_Time >= '"+ startsFrom + "' || Added_Time >= '"+ startsFrom +"'",StandardCharsets.UTF_8));
            formRecordUrlBuilder.append("&");
        }
        else if(streamJSON.has("delta_column"))
        {
            formRecordUrlBuilder.append("criteria").append("=");
            formRecordUrlBuilder.append(URLEncoder.encode(getCriteriaForDeltaColumn(streamJSON.getJSONObject("delta_column")),StandardCharsets.UTF_8));
            formRecordUrlBuilder.append("&");
        }
        else if(streamJSON.has("end_time") && streamJSON.has("start_time") && streamJSON.has("fetch_type"))
        {
            formRecordUrlBuilder.append("criteria").append("=");
            formRecordUrlBuilder.append(URLEncoder.encode(getCriteriaForFetchType(streamJSON.getString("start_time"), streamJSON.getString("end_time"), streamJSON.getString("fetch_type"))));
            formRecordUrlBuilder.append("&");
        }
        if(recordCursor!=null)
        {
            // The cursor is appended as given, without encoding.
            formRecordUrlBuilder.append("record_cursor").append("=").append(recordCursor);
        }
        return formRecordUrlBuilder.toString();
	}

    /**
     * IMPORT_ALL_DATA and IMPORT_MODIFIED_AND_NEW_DATA match records added or modified within the
     * window; any other fetch type matches only records added in it. Both bounds are inclusive:
     * start S, end E and another type give "Added_Time >= 'S'&&Added_Time <= 'E'".
     */
    private String getCriteriaForFetchType(String startTime, String endTime, String fetchType)
    {
        StringBuilder criteria = new StringBuilder();

        if(fetchType.equals("IMPORT_ALL_DATA") || fetchType.equals("IMPORT_MODIFIED_AND_NEW_DATA"))
        {
            criteria.append("(Modified_Time >= '").append(startTime).append("'");
            criteria.append("&&");
            criteria.append("Modified_Time <= '").append(endTime).append("')");
            criteria.append("||");
            criteria.append("(Added_Time >= '").append(startTime).append("'");
            criteria.append("&&");
            criteria.append("Added_Time <= '").append(endTime).append("')");
        }
        else
        {
            criteria.append("Added_Time >= '").append(startTime).append("'");
            criteria.append("&&");
            criteria.append("Added_Time <= '").append(endTime).append("'");
        }

        return criteria.toString();
    }

    /**
     * {"Modified_Time":"M","Added_Time":"A"} gives "Modified_Time >= 'M'|| Added_Time >= 'A'";
     * only Added_Time gives "Added_Time >= 'A'"; neither key gives an empty string.
     */
    private String getCriteriaForDeltaColumn(JSONObject deltaObj)
    {
        StringBuilder criteria = new StringBuilder();
        if(deltaObj.has("Modified_Time"))
        {
            criteria.append("Modified_Time >= '").append(deltaObj.optString("Modified_Time")).append("'");
            if(deltaObj.has("Added_Time"))
                criteria.append("|| Added_Time >= '").append(deltaObj.optString("Added_Time")).append("'");
        }
        else if(deltaObj.has("Added_Time"))
        {
            criteria.append("Added_Time >= '").append(deltaObj.optString("Added_Time")).append("'");
        }
        else
            return "";
        return criteria.toString();
    }

    /**
     * A field with subfields contributes only its subfields' component ids, not its own; an entry
     * lacking form_component_id throws JSONException.
     */
    private List<Long> getFormIds(String formName) throws Exception
    {
        JSONArray formFields= getFormFields(formName);
        List<Long> formIds = new ArrayList<>();
        for(int i=0;i<formFields.length();i++)
        {
           JSONObject formFieldObj =  formFields.getJSONObject(i);
           if(formFieldObj.has("subfields"))
           {
               JSONArray subfields = formFieldObj.getJSONArray("subfields");
               for(int j=0;j<subfields.length();j++)
               {
                   formIds.add(subfields.getJSONObject(j).getLong("form_component_id"));
               }
           }
           else
           {
                formIds.add(formFieldObj.getLong("form_component_id"));
           }
        }
        return formIds;
    }

	/**
	 * Ids 11 and 12 give "fieldCompIds=11,12&", the last comma removed before "&"; an empty list
	 * adds nothing.
	 */
	private void appendFormComponentID(StringBuilder url,String formName) throws Exception
    {
        List<Long> formIds = getFormIds(formName);
        if(!formIds.isEmpty())
        {
            url.append("fieldCompIds").append("=");
            formIds.forEach(formId -> url.append(formId).append(","));
            url.deleteCharAt(url.length()-1);
            url.append("&");
        }
    }
	/**
	 * Exits 0 on success; a TapException is logged with its code, message, meta and cause and
	 * exits 1. Other exceptions, such as the RuntimeExceptions thrown by the modes, are not caught
	 * here.
	 */
	public static void main (String args[]) throws TapException, JSONException
	{
		try
		{
			new ZohoCreator(args).invoke();
			System.exit(0);
		}
		catch (TapException e)
		{
			DPIOUtil.logError("ERROR : Code : "+e.getTapError().getErrorCode()+" Message : "+e.getMessage()+" Args : "+e.getMeta()+" Throwable : "+(e.getThrowable()!=null?e.getThrowable().toString():null));
			System.exit(1);
		}
	}

}
