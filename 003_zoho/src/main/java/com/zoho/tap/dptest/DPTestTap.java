/*
 * Reads a JSON array of objects from a fixed local file and writes it out as tap messages through
 * DPIOUtil.writeData. It first writes one SCHEMA message for the stream "example", then wraps
 * every array element as a RECORD of that stream, and repeats the whole array 20 times. The static
 * list separately holds a fixed sequence of STATE, SCHEMA, ACTIVATE_VERSION and RECORD messages
 * for a "store-sales" stream.
 */
package com.zoho.tap.dptest;

import com.zoho.config.DPIOUtil;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DPTestTap {

	/**
	 * Fixed message sequence for the "store-sales" stream, kept in insertion order: a STATE naming
	 * the stream being synced, its SCHEMA, an ACTIVATE_VERSION, five RECORDs, then the closing
	 * STATE and ACTIVATE_VERSION messages.
	 */
	private static final List<String> DATA_TO_BE_EMMITED = new ArrayList<String>();
	static {
		DATA_TO_BE_EMMITED.add("{\"type\": \"STATE\", \"value\": {\"currently_syncing\": \"store-sales\"}}");
		// All seven columns are nullable strings with maxLength 100, including the money and date
		// fields, and key_properties is empty, so the records carry values like "$1,682.39" as
		// text.
		DATA_TO_BE_EMMITED.add(
				"{\"type\": \"SCHEMA\", \"stream\": \"store-sales\", \"schema\": {\"properties\": {\"Customer Name\": {\"inclusion\": \"available\", \"maxLength\": 100, \"type\": [\"null\", \"string\"]}, \"Sales\": {\"inclusion\": \"available\", \"maxLength\": 100, \"type\": [\"null\", \"string\"]}, \"Region\": {\"inclusion\": \"available\", \"maxLength\": 100, \"type\": [\"null\", \"string\"]}, \"Product Category\": {\"inclusion\": \"available\", \"maxLength\": 100, \"type\": [\"null\", \"string\"]}, \"Date\": {\"inclusion\": \"available\", \"maxLength\": 100, \"type\": [\"null\", \"string\"]}, \"Product\": {\"inclusion\": \"available\", \"maxLength\": 100, \"type\": [\"null\", \"string\"]}, \"Cost\": {\"inclusion\": \"available\", \"maxLength\": 100, \"type\": [\"null\", \"string\"]}}, \"type\": \"object\"}, \"key_properties\": []}");
		DATA_TO_BE_EMMITED.add(
				"{\"type\": \"ACTIVATE_VERSION\", \"stream\": \"store-sales\", \"version\": 1586332605473}");

		// Each RECORD repeats the version of the ACTIVATE_VERSION message before it, which ties
		// these rows to that table version.
		DATA_TO_BE_EMMITED.add(
				"{\"type\": \"RECORD\", \"stream\": \"store-sales\", \"record\": {\"Customer Name\": \"Alex Sample\", \"Sales\": \"$1,682.39\", \"Region\": \"West\", \"Product Category\": \"Grocery\", \"Date\": \"30/03/2014\", \"Product\": \"Fruits and Vegetables\", \"Cost\": \"$200.05\"}, \"version\": 1586332605473, \"time_extracted\": \"2020-04-08T07:56:45.474222Z\"}");
		DATA_TO_BE_EMMITED.add(
				"{\"type\": \"RECORD\", \"stream\": \"store-sales\", \"record\": {\"Customer Name\": \"Jordan Example\", \"Sales\": \"$272.34\", \"Region\": \"East\", \"Product Category\": \"Furniture\", \"Date\": \"01/04/2014\", \"Product\": \"Clocks\", \"Cost\": \"$14.58\"}, \"version\": 1586332605473, \"time_extracted\": \"2020-04-08T07:56:45.474222Z\"}");
		DATA_TO_BE_EMMITED.add(
				"{\"type\": \"RECORD\", \"stream\": \"store-sales\", \"record\": {\"Customer Name\": \"Casey Placeholder\", \"Sales\": \"$2,970.27\", \"Region\": \"West\", \"Product Category\": \"Grocery\", \"Date\": \"04/04/2014\", \"Product\": \"Fruits and Vegetables\", \"Cost\": \"$1,635.85\"}, \"version\": 1586332605473, \"time_extracted\": \"2020-04-08T07:56:45.474222Z\"}");
		DATA_TO_BE_EMMITED.add(
				"{\"type\": \"RECORD\", \"stream\": \"store-sales\", \"record\": {\"Customer Name\": \"Morgan Testname\", \"Sales\": \"$190.05\", \"Region\": \"East\", \"Product Category\": \"Stationery\", \"Date\": \"06/04/2014\", \"Product\": \"File Labels\", \"Cost\": \"$90.85\"}, \"version\": 1586332605473, \"time_extracted\": \"2020-04-08T07:56:45.474222Z\"}");
		DATA_TO_BE_EMMITED.add(
				"{\"type\": \"RECORD\", \"stream\": \"store-sales\", \"record\": {\"Customer Name\": \"Riley Demo\", \"Sales\": \"$5,342.57\", \"Region\": \"West\", \"Product Category\": \"Grocery\", \"Date\": \"09/04/2014\", \"Product\": \"Fruits and Vegetables\", \"Cost\": \"$1,929.65\"}, \"version\": 1586332605473, \"time_extracted\": \"2020-04-08T07:56:45.474222Z\"}");

		DATA_TO_BE_EMMITED.add("{\"type\": \"STATE\", \"value\": {\"currently_syncing\": \"store-sales\"}}");
		DATA_TO_BE_EMMITED.add(
				"{\"type\": \"ACTIVATE_VERSION\", \"stream\": \"store-sales\", \"version\": 1586332605473}");

		// The last two STATE messages mark the initial full-table load as complete under
		// bookmarks, and the final one also sets currently_syncing to null.
		DATA_TO_BE_EMMITED.add(
				"{\"type\": \"STATE\", \"value\": {\"currently_syncing\": \"store-sales\", \"bookmarks\": {\"store-sales\": {\"initial_full_table_complete\": true}}}}");
		DATA_TO_BE_EMMITED.add(
				"{\"type\": \"STATE\", \"value\": {\"currently_syncing\": null, \"bookmarks\": {\"store-sales\": {\"initial_full_table_complete\": true}}}}");
	}

	/**
	 * Wraps one input object as a RECORD for stream "example", the stream declared by the SCHEMA
	 * written in main; for {"Name":"A"} it returns an object with type RECORD, stream example and
	 * record {"Name":"A"}, with no version or extraction time.
	 */
	private static String getRecord(JSONObject data) throws JSONException {
		JSONObject record = new JSONObject();
		record.put("type", "RECORD");
		record.put("stream", "example");
		record.put("record", data);
		return record.toString();
	}

	public static void main(String[] args) throws Exception {
		
		JSONArray data;
		// The whole file is read into one string and must parse as a top-level JSON array,
		// otherwise a JSONException leaves main before anything is written; try-with-resources
		// closes the stream either way.
		try (FileInputStream in = new FileInputStream("/home/sample-user/creator/data.json")) {
			data = new JSONArray(IOUtils.toString(in));
		}
		// Goes through the error log rather than writeData, so it is not one of the emitted
		// messages.
		DPIOUtil.logError("Starting to emit");
		// The SCHEMA has to come before the records; it declares six string properties for stream
		// "example".
		DPIOUtil.writeData(new JSONObject("{\"schema\":{\"properties\":{\"Email\":{\"type\":\"string\"},\"DOB\":{\"type\":\"string\"},\"Phone_Number\":{\"type\":\"string\"},\"Name\":{\"type\":\"string\"},\"User\":{\"type\":\"string\"},\"No_of_days\":{\"type\":\"string\"}}},\"stream\":\"example\",\"type\":\"SCHEMA\"}").toString());
		
		// Emit every record of the file 20 times
		int dataLen = data.length(); 
		// Makes 20 passes, so a file holding 3 objects yields 60 RECORD messages, in file order on
		// each pass; getJSONObject throws if an element is not an object.
		for(int j=0;j<20;j++) {
		for (int i = 0; i < dataLen; i++) {
			DPIOUtil.writeData(getRecord(data.getJSONObject(i)));
		}
		}
	} 
}
