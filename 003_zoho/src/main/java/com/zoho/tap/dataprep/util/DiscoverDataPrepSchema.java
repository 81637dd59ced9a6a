/*
 * Builds a Singer-style catalog for one DataPrep dataset and writes it out as JSON. The
 * constructor reads the discovery level, target entity and entity id from the config. emitSchema
 * then loads the dataset, picks a sample or the latest audit as the column-model source, and calls
 * reModelDataPrepSchema. That method turns each visible column into a schema property plus
 * per-column metadata, and closes the list with one stream-level metadata entry. The three enums
 * map config strings and DataPrep type names to the values the catalog needs.
 */
package com.zoho.tap.dataprep.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.config.DPIOUtil;
import com.zoho.dataprep.client.DataprepClient;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.schema.ZDPCriteria;
import com.zoho.schema.ZDPUnit;
import com.zoho.schema.ZSTapCalatog;
import com.zoho.schema.ZSTapInclusion;
import com.zoho.schema.ZSTapMetaData;
import com.zoho.schema.ZSTapPropMetaData;
import com.zoho.schema.ZSTapProperty;
import com.zoho.schema.ZSTapSchema;
import com.zoho.schema.ZSTapStream;
import com.zoho.tap.dataprep.DataprepTap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverDataPrepSchema {
	
	private static final Logger LOGGER = Logger.getLogger(DiscoverDataPrepSchema.class.getName());
	
	/**
	 * Supplies the portal name and the credentials used to build each client, and the portal name
	 * that prefixes the stream id.
	 */
	private DataprepTap dataprepTap;

	private DiscoveryLevel discoveryLevel;
	
	private DiscoveryTargetEntity discoveryTargetEntity;

	private Long discoveryEntityId;
	
	/**
	 * Missing or unmatched "discovery_level" falls back to PORTAL, and a missing
	 * "discovery_entity" falls back to DATASET_SAMPLE. An entity id is required for every level
	 * except PORTAL, so "discovery_entity_id" absent (read as -1) fails here only when a concrete
	 * level was given.
	 */
	public DiscoverDataPrepSchema(DataprepTap dataprepTap, JSONObject configJSON) throws TapException {
		this.dataprepTap=dataprepTap;
		try {
			discoveryLevel=DiscoveryLevel.getDiscoverLevel(configJSON.optString("discovery_level"));
			discoveryTargetEntity=DiscoveryTargetEntity.getDiscoverEntity(configJSON.optString("discovery_entity"));
			discoveryEntityId=configJSON.optLong("discovery_entity_id",-1);
			if(!DiscoveryLevel.PORTAL.equals(discoveryLevel) && discoveryEntityId==-1){
				throw new TapException(TapError.INVALID_CONFIG_PASSED,new JSONObject().put("key", "discovery_entity_id").put("msg", "Not Found"));
			}
		}catch(JSONException e) {
			throw new TapException(TapError.INVALID_CONFIG_PASSED, e);
		}
		
	}
	
	/**
	 * Only DATASET produces output; PORTAL and PROJECT are rejected with INVALID_CONFIG_PASSED.
	 * For portal "sales" and id 42 the stream id becomes "sales-dataset-42".
	 */
	public void emitSchema() throws TapException {
		try {
			switch (discoveryLevel) {
			case PORTAL:
				throw new TapException(TapError.INVALID_CONFIG_PASSED);
			case PROJECT:
				throw new TapException(TapError.INVALID_CONFIG_PASSED);
			case DATASET:
				JSONObject dataSetJSON=getDataprepClient().getDataSetResponse(discoveryEntityId);
				String tapStreamId=dataprepTap.getPortalName() + "-dataset-"+ discoveryEntityId;
				ZSTapCalatog dsTapCatalog=emitDataSetLevelSchema(dataSetJSON, tapStreamId);
				DPIOUtil.writeData(dsTapCatalog.toJSON().toString());
				break;				
			default:
				throw new TapException(TapError.INVALID_SET_OF_PROGRAM_ARGUMENTS);
			}	
		}catch(Exception e) {
			// TapExceptions pass through unchanged, so callers keep the specific error code; every
			// other failure, including JSON and client errors, becomes INTERNAL_ERROR with the
			// cause attached.
			if(!(e instanceof TapException)) {	
				throw new  TapException(TapError.INTERNAL_ERROR, e);	
			}else {
				throw (TapException) e;
			}
		}	
	}
	
	/**
	 * Resolves which entity's column model to read, fetches it, and wraps the single resulting
	 * stream in a catalog.
	 */
	private ZSTapCalatog emitDataSetLevelSchema(JSONObject dataSetJSON,String tapStreamId) throws Exception{
		ZSTapCalatog.ZSTapCalatogBuilder toReturn=ZSTapCalatog.builder(); 
		List<ZSTapStream> streamList=new ArrayList<ZSTapStream>();
		long dataSetId=dataSetJSON.getLong("id");
		String stream=dataSetJSON.getString("name");
		long entityId;
		switch (discoveryTargetEntity) {
		case DATASET_SAMPLE:
			// Throws if the dataset JSON has no "selected_sample" object, but yields -1 when that
			// object lacks an "id".
			entityId=dataSetJSON.getJSONObject("selected_sample").optLong("id",-1L);
			break;
		case DATASET_AUDIT:
			// Costs an extra remote call to fetch the dataset's latest audit, whose id then
			// selects the column model.
			JSONObject dataSourceAuditJSON=getDataprepClient().getLatestDataSetAudit(dataSetId);
			entityId=dataSourceAuditJSON.getLong("id");
			break;			
		default:
			throw new TapException(TapError.INVALID_CONFIG_PASSED);
		}
		// The response nests the column model under a key that differs per entity ("samplestate"
		// or "datasetaudit"), taken from the enum.
		JSONObject columnModel=getDataprepClient().getColumnModelEntity(entityId,discoveryTargetEntity).getJSONObject(discoveryTargetEntity.getResponseEntityName());
		// These keys end up verbatim as custom fields of the stream-level metadata entry.
		JSONObject streamMeta=new JSONObject().put("portalName", dataprepTap.getPortalName());
		streamMeta.put("project",  dataSetJSON.get("project"));
		streamMeta.put("name", dataSetJSON.getString("name"));
		streamMeta.put("dataset_id", dataSetId);
		streamMeta.put("type", "dataset");
		streamMeta.put("entity", discoveryTargetEntity.getEntityName());
		streamMeta.put("entity_id", entityId);
		ZSTapStream zsTapStream=reModelDataPrepSchema(tapStreamId,stream,streamMeta,columnModel);		
		streamList.add(zsTapStream);
		toReturn.streams(streamList);
		return toReturn.build();
	}
	
	/**
	 * Works in two passes over "columnModel". The first pass collects the indices of excluded
	 * columns so that kept columns can be given dense positions. The second pass builds a property
	 * and a metadata entry for each kept column, storing each entry at its packed position.
	 */
	public static ZSTapStream reModelDataPrepSchema(String tapStreamId,String stream,JSONObject streamMeta,JSONObject columnModel) throws JSONException{
		ZSTapStream.ZSTapStreamBuilder streamBuilder=ZSTapStream.builder();
		ZSTapSchema.ZSTapSchemaBuilder schemaBuilder=ZSTapSchema.builder();
		schemaBuilder.type("object");
		List<ZSTapProperty> propertyList=new ArrayList<ZSTapProperty>();
		List<ZSTapMetaData> metaDataList=new ArrayList<ZSTapMetaData>();

		streamBuilder.tap_stream_id(tapStreamId);
		streamBuilder.stream(stream);
		JSONArray columns=columnModel.getJSONArray("columnModel");
		Map<Integer,Integer> indicesMap=new HashMap<>();
		List<Integer> excludedIndices=new ArrayList<>();
		for(int i=0;i<columns.length();i++){
			JSONObject column=columns.getJSONObject(i);
			String columnName=column.getString("displayName");

			// A column is excluded when it is INTERNAL, has an empty display name, or has a
			// negative index. The second loop's skip test must stay identical, because the size of
			// orderedMetaData is derived from this list.
			if("INTERNAL".equals(column.getString("columnType")) || columnName.isEmpty() || column.getInt("index") < 0){
				excludedIndices.add(column.getInt("index"));
			}
		}

		Collections.sort(excludedIndices);

		// For every index, count how many excluded columns precede it so that the kept columns can be packed densely
		for(Integer excludedIndex : excludedIndices) {
			// Negative excluded indices shift nothing, since no kept column can come after them.
			// For columns 0..4 with 1 and 3 excluded, the counts are 2→1, 3→2 and 4→2, so kept
			// columns 0, 2 and 4 land at 0, 1 and 2.
			if(excludedIndex >= 0){
				for (int j = excludedIndex; j < columns.length(); j++) {
					Integer currentCount = indicesMap.get(j);

					if(currentCount == null){
						currentCount = 0;
					}
					currentCount++;
					indicesMap.put(j, currentCount);
				}
			}
		}
		// Holds one slot per kept column, assuming "index" values run from 0 to length-1 without
		// gaps or repeats.
		ZSTapMetaData[] orderedMetaData = new ZSTapMetaData[columns.length() - excludedIndices.size()];

		for(int i=0;i<columns.length();i++) {
			JSONObject column=columns.getJSONObject(i);
			String columnName=column.getString("displayName");

			if("INTERNAL".equals(column.getString("columnType")) || columnName.isEmpty()  || column.getInt("index") < 0){
				continue;
			}
			ZSTapProperty.ZSTapPropertyBuilder propertyBuilder=ZSTapProperty.builder();
			ZSTapMetaData.ZSTapMetaDataBuilder metaDataBuilder=ZSTapMetaData.builder();
			propertyBuilder.name(columnName);
			List<String> types=new ArrayList<String>();
			boolean isNullable=checkColumnIsNullable(column);
			JSONObject dataType=column.getJSONObject("dataType");
			String baseDTType=dataType.getString("baseType");
			String dtTypeName=dataType.getString("name");
			// Falls back to another type when no type matches both name and base type.
			DPDataTypesGroup dtType=DPDataTypesGroup.getDPDataType(dtTypeName, baseDTType);
			// Date and datetime columns must carry a "format" object with a "format" key, or a
			// JSONException aborts the whole stream.
			if(DPDataTypesGroup.DATE.equals(dtType) || DPDataTypesGroup.DATETIME.equals(dtType)) {
				JSONObject format=dataType.getJSONObject("format");
				propertyBuilder.dateformat(format.getString("format"));
			}
			boolean hasUnits=dataType.optBoolean("hasUnits",false);
			// A "units" list takes precedence when "hasUnits" is true; otherwise the single "unit"
			// object is used. Units that fail to map come back null and are skipped.
			if(hasUnits && dataType.has("units")){
				JSONArray units=dataType.getJSONArray("units");
				for(int j=0;j<units.length();j++){
					JSONObject unit=units.getJSONObject(j);
					ZDPUnit zdpUnit=getUnit(unit);
					if(zdpUnit!=null){
						propertyBuilder.unit(zdpUnit);				
					}
				}
			}else{
				JSONObject unit=dataType.has("unit") ? dataType.getJSONObject("unit") : null;
				if(unit!=null){
					ZDPUnit zdpUnit=getUnit(unit);
					if(zdpUnit!=null){
						propertyBuilder.unit(zdpUnit);				
					}
				}
			}

			// Rebuilding the object from its string form accepts "format" either as a nested
			// object or as a string holding JSON text.
			JSONObject format= dataType.has("format") ? new JSONObject(dataType.get("format").toString()) : null;
			if(format!=null){
				String customFormat=format.optString("format",null);
				if(customFormat!=null){
					propertyBuilder.customFormat(customFormat);
				}
				String thousandSeparator=format.optString("ts",null);
				if(thousandSeparator!=null){
					propertyBuilder.thousandSeparator(thousandSeparator);
				}
				String decimalSeparator=format.optString("ds",null);
				if(decimalSeparator!=null){
					propertyBuilder.decimalSeparator(decimalSeparator);
				}
			}
			JSONObject constraints=dataType.has("constraints") ? dataType.getJSONObject("constraints") : null;
			if(constraints!=null) {
				JSONArray criteria=constraints.optJSONArray("criteria");
				if(criteria!=null) {
					for(int k=0;k<criteria.length();k++) {
						JSONObject criteriaObj=criteria.getJSONObject(k);
						// Each criterion is tagged with its position k before mapping, so the
						// order survives in ZDPCriteria. Mapping failures are logged and dropped.
						ZDPCriteria dtTypeCriteria=getCriteria(criteriaObj,k);
						if(dtTypeCriteria!=null) {
							propertyBuilder.criteria(dtTypeCriteria);
						}
					}
					// The formula is copied only when a "criteria" array exists; it is null if
					// "formula" is absent.
					propertyBuilder.formula(constraints.optString("formula", null));
				}
			}
			// A nullable NUMBER column, for example, gets the type list ["null", "integer"].
			if(isNullable) {
				types.add("null");
			}
			types.add(dtType.getSingerDTTypeName());
			propertyBuilder.type(types);
			propertyBuilder.format(dtType.getFormat());
			propertyList.add(propertyBuilder.build());
			List<String> breadCrumbs=Collections.singletonList(columnName);
			metaDataBuilder.breadcrumb(breadCrumbs);
			ZSTapPropMetaData.ZSTapPropMetaDataBuilder propMetaDataBuilder=ZSTapPropMetaData.builder();
			Map<String,Object> customFieldsMap=new HashMap<String,Object>();
			// Keeps the raw DataPrep type name, which can differ from the grouped type used for
			// the property.
			customFieldsMap.put("dp-datatype", column.getJSONObject("dataType").getString("name"));
			propMetaDataBuilder.customFields(customFieldsMap);
			propMetaDataBuilder.inclusion(ZSTapInclusion.available);
			// Hidden columns stay available but are not selected by default.
			propMetaDataBuilder.selected_by_default(!column.optBoolean("hidden", false));
			schemaBuilder.properties(propertyList);
			metaDataBuilder.metadata(propMetaDataBuilder.build());

			int index = column.getInt("index");
			// Subtracts the number of excluded indices at or below this index, which gives the
			// column's position among the kept columns.
			Integer reduceBy = indicesMap.getOrDefault(index, 0);
			int newIndex = index;

			if(reduceBy != null) {
				newIndex -= reduceBy;
			}
			orderedMetaData[newIndex] = metaDataBuilder.build();
		}
		// Column entries come first in packed order, followed by one stream-level entry with an
		// empty breadcrumb that carries streamMeta and the row count.
		Collections.addAll(metaDataList, orderedMetaData);
		ZSTapMetaData.ZSTapMetaDataBuilder metaDataBuilder=ZSTapMetaData.builder();
		ZSTapPropMetaData.ZSTapPropMetaDataBuilder propMetaDataBuilder=ZSTapPropMetaData.builder();
		Map<String,Object> customMetaFields=new HashMap<String,Object>();
		if(streamMeta!=null) {
			Iterator<String> streamMetaIter=streamMeta.keys();
			while(streamMetaIter.hasNext()) {
				String streamKey=streamMetaIter.next();
				customMetaFields.put(streamKey, streamMeta.get(streamKey));
			}
		}
		propMetaDataBuilder.customFields(customMetaFields);
		// Defaults to 0 when the column model has no "rowCount".
		propMetaDataBuilder.row_count(columnModel.optLong("rowCount",0));
		metaDataBuilder.metadata(propMetaDataBuilder.build());
		metaDataBuilder.breadcrumb(new ArrayList<String>());
		metaDataList.add(metaDataBuilder.build());
		streamBuilder.schema(schemaBuilder.build());
		streamBuilder.metadata(metaDataList);
		return streamBuilder.build();
	}
	
	/**
	 * Maps the JSON onto ZDPCriteria with Jackson. Any mapping error is logged and turned into
	 * null rather than thrown.
	 */
	public static ZDPCriteria getCriteria(JSONObject criteria) {
		if(criteria==null) {
			return null;
		}
		try {
			ObjectMapper objMapper = new ObjectMapper();
			return objMapper.readValue(criteria.toString(), ZDPCriteria.class);
		}catch(Exception e) {
			String message = "Error Fetching Criteria for "+criteria.toString();
			LOGGER.log(Level.SEVERE, message,e);
			return null;
		}
		
	}

	/**
	 * Like getCriteria, returns null both for null input and for JSON that Jackson cannot map to
	 * ZDPUnit.
	 */
	public static ZDPUnit getUnit(JSONObject unit) {
		if(unit==null) {
			return null;
		}
		try {
			ObjectMapper objMapper = new ObjectMapper();
			return objMapper.readValue(unit.toString(), ZDPUnit.class);
		}catch(Exception e) {
			String message = "Error Fetching Unit Instance for "+unit.toString();
			LOGGER.log(Level.SEVERE, message,e);
			return null;
		}
	}
	
	/**
	 * Adds "index" to the caller's JSON object in place before mapping it.
	 */
	private static ZDPCriteria getCriteria(JSONObject criteria,int index) throws JSONException {
		if(criteria!=null) {
			criteria.put("index", index);
		}
		return getCriteria(criteria);
	}

	
	public enum DiscoveryLevel{
		PORTAL,PROJECT,DATASET;
		
		/**
		 * Matches constant names without regard to case, and returns PORTAL for null, empty or
		 * unknown input.
		 */
		public static DiscoveryLevel getDiscoverLevel(String level) {
			for(DiscoveryLevel discoveryLevel:DiscoveryLevel.values()) {
				if(discoveryLevel.toString().equalsIgnoreCase(level)) {
					return discoveryLevel;
				}
			}
			return DiscoveryLevel.PORTAL;
		}
	}
	public enum DiscoveryTargetEntity{
		/**
		 * The first string is written as the "entity" stream metadata, and the second is the key
		 * of the column model in the client's response.
		 */
		DATASET_SAMPLE("datasetsample","samplestate"),DATASET_AUDIT("datasetaudit","datasetaudit");
		
		private String entityName;
		private String responseEntityName;
		
		public String getEntityName() {
			return entityName;
		}
		
		public String getResponseEntityName() {
			return responseEntityName;
		}
		
		private DiscoveryTargetEntity(String entityName,String responseEntityName) {
			this.entityName=entityName;
			this.responseEntityName=responseEntityName;
		}
		
		/**
		 * Matches constant names such as "dataset_audit" without regard to case; anything else,
		 * including empty input, becomes DATASET_SAMPLE.
		 */
		public static DiscoveryTargetEntity getDiscoverEntity(String entityName) {
			for(DiscoveryTargetEntity discoveryTargetEntity:DiscoveryTargetEntity.values()) {
				if(discoveryTargetEntity.toString().equalsIgnoreCase(entityName)) {
					return discoveryTargetEntity;
				}
			}
			return DiscoveryTargetEntity.DATASET_SAMPLE;
		}
	}
	
	/**
	 * The four values of each constant are the DataPrep name, the DataPrep base type, the Singer
	 * type written to the schema, and an optional format string.
	 */
	public static enum DPDataTypesGroup {
		STRING("string", "string", "string", null), NUMBER("number", "number", "integer", null), DECIMAL("decimal",
				"decimal", "number", null), OBJECT("object", "string", "object", null),
		ARRAY("array", "string", "array", null), CURRENCY("Currency".toLowerCase(), "decimal", "number", "Currency"),
		URL("url", "string", "string", "url"), EMAIL("email", "string", "string", "email"),
		BOOLEAN("boolean", "string", "string", "boolean"), DATE("date", "date", "string", "date"),
		DATETIME("datetime", "datetime", "string", "date-time"),
		TIMESTAMP("timestamp", "datetime", "string", "millis");

		private String name;
		private String parentDTTypeName;
		private String singerDTTypeName;
		private String format;

		private DPDataTypesGroup(String name, String parentDTTypeName, String singerDTTypeName, String format) {
			this.name = name;
			this.parentDTTypeName = parentDTTypeName;
			this.singerDTTypeName = singerDTTypeName;
			this.format = format;
		}

		/**
		 * An exact name-and-base match wins at once. Otherwise the first constant, in declaration
		 * order, with the same base type is returned, and otherwise STRING. So ("percent",
		 * "decimal") gives DECIMAL, since it is declared before CURRENCY, and ("currency",
		 * "decimal") gives CURRENCY.
		 */
		public static DPDataTypesGroup getDPDataType(String name, String parentDTTypeName) {
			List<DPDataTypesGroup> matchingParentDTTypeGroups = new ArrayList<DPDataTypesGroup>();
			for (DPDataTypesGroup dataTypesGroup : DPDataTypesGroup.values()) {
				if (dataTypesGroup.name.equals(name) && dataTypesGroup.parentDTTypeName.equals(parentDTTypeName)) {
					return dataTypesGroup;
				} else if (dataTypesGroup.parentDTTypeName.equals(parentDTTypeName)) {
					matchingParentDTTypeGroups.add(dataTypesGroup);
				}
			}
			if (!matchingParentDTTypeGroups.isEmpty()) {
				return matchingParentDTTypeGroups.get(0);
			}
			return STRING;
		}

		/**
		 * Matches on the DataPrep name alone, case-sensitively, and falls back to STRING.
		 */
		public static DPDataTypesGroup getDataType(String name) {
			for (DPDataTypesGroup dataTypesGroup : DPDataTypesGroup.values()) {
				if (dataTypesGroup.name.equals(name)) {
					return dataTypesGroup;
				}
			}
			return STRING;
		}

		public String getName() {
			return this.name;
		}

		public String getParentDTTypeName() {
			return parentDTTypeName;
		}

		public String getSingerDTTypeName() {
			return singerDTTypeName;
		}

		public String getFormat() {
			return format;
		}
	}
	
	/**
	 * Only the first quality widget is consulted, and a column counts as nullable only when its
	 * "missing" count is above zero. Columns without quality data are treated as non-nullable.
	 */
	private static boolean checkColumnIsNullable(JSONObject column) throws JSONException {
		if(column.has("widgets") && column.getJSONObject("widgets").has("quality")) {
			if(column.getJSONObject("widgets").getJSONArray("quality").length()>0){
				JSONObject widget=column.getJSONObject("widgets").getJSONArray("quality").getJSONObject(0);
				return (widget.has("missing") && widget.getInt("missing") > 0);
			}
		}
		return false;
	}
	
	/**
	 * Requests a client for every call using the tap's current portal name, access token, server
	 * URL and zuid.
	 */
	private DataprepClient getDataprepClient() {
		return DataprepClient.getDataprepClient(dataprepTap.getPortalName(), dataprepTap.getAccessToken(), dataprepTap.getServerURL(), dataprepTap.getZuid());
	}
}
